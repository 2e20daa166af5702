/*
 * Renders the launcher activity once. It finds the activity that the manifest marks MAIN and
 * LAUNCHER in this package and builds it through Robolectric's full lifecycle. It then lets
 * pending main-looper work run, draws the decor view into a bitmap and writes that as a PNG.
 * Native graphics mode is what makes the drawing produce real pixels, and the qualifiers fix a
 * 360x640 dp portrait screen at xhdpi, 2 px per dp.
 */
package com.garnotro.DVRoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the manifest's launcher activity under Robolectric and saves a picture of its
 * screen as target/launcher.png. Its name keeps it out of the default test run. Run it with
 *
 *     mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// resolveActivity gives null when nothing matches, and the test then fails with the
		// package name.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		if (launcher == null)
			throw new AssertionError("no launcher activity in the manifest of " + context.getPackageName());
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// asSubclass throws if the named class isn't an Activity.
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// setup has already resumed the activity; idle runs what it posted afterwards, so the
		// picture shows that too.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Sized to the decor view's layout; a 360x640 dp screen at xhdpi is 720x1280 px.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/launcher.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("AppLauncher: " + type.getName() + " saved as " + file.getAbsolutePath());
	}
}
