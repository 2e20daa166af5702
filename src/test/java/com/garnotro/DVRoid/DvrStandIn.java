/*
 * Starts stubs/DvrStub.java as a child JVM on a port that was just free and keeps every stdout
 * line in a shared list. Tests can wait for lines, send commands on its stdin and stop it.
 * waitUntil and newProcess are static helpers that the screen tests use as well.
 */
package com.garnotro.DVRoid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnotro.DVRoid.Q_RemotePro.QtumApp;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the DVR stand-in of stubs/ on a free loopback port and collects what it logs.
 */
public class DvrStandIn implements AutoCloseable {
	public final int port;
	private final Process process;
	private final Writer stdin;
	private final List<String> lines = new ArrayList<>();

	public DvrStandIn(String... options) throws Exception {
		// freePort closes its probe socket, so the port is free again for the child to bind.
		port = freePort();
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/DvrStub.java", String.valueOf(port)));
		cmd.addAll(Arrays.asList(options));
		// stderr goes to a file so it can't fill a pipe and stall the child; stdout is read below.
		process = new ProcessBuilder(cmd).redirectError(new File("target/dvr-stub.err")).start();
		stdin = new OutputStreamWriter(process.getOutputStream());
		// A daemon thread, so an unfinished read can't keep the test JVM alive. lines has its own
		// lock because this thread and the test thread both use it.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;)
					synchronized (lines) {
						lines.add(line);
					}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The constructor returns only once the child has logged LISTENING, so a test can connect
		// at once.
		awaitLog("LISTENING");
	}

	/** The lines logged so far that start with prefix. */
	public List<String> log(String prefix) {
		// A copy, so callers can read it while more lines arrive.
		List<String> found = new ArrayList<>();
		synchronized (lines) {
			for (String l : lines)
				if (l.startsWith(prefix))
					found.add(l);
		}
		return found;
	}

	/** Waits, running the main looper, until a logged line starts with prefix. */
	public void awaitLog(String prefix) {
		waitUntil(() -> !log(prefix).isEmpty(), "stand-in log " + prefix + " in " + log(""));
	}

	public void input(String line) throws Exception {
		// A line-based command, such as "rights 6"; flush sends it at once.
		stdin.write(line + "\n");
		stdin.flush();
	}

	@Override
	public void close() {
		// Ending the child closes its stdout, which ends the reader thread.
		process.destroy();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Each test is a new process for the app: QtumApp.create() runs its setup once per process,
	 * behind a static flag that would otherwise outlive the test that set it.
	 */
	public static QtumApp newProcess() throws Exception {
		Field created = QtumApp.class.getDeclaredField("bcreated");
		created.setAccessible(true);
		// The field is static, so the instance argument is null.
		created.setInt(null, 0);
		return (QtumApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until cond holds; fails after 15 s. */
	public static void waitUntil(BooleanSupplier cond, String what) {
		// Counted, not timed: Robolectric's clock stands still while the test waits.
		for (int i = 0; i < 750; i++) {
			// Idling first runs the UI work posted by other threads before the check; 750 rounds
			// of 20 ms sleep add up to 15 000 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt stops the wait and goes straight to the failure.
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
