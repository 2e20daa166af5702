/*
 * Shows live DVR camera streams in a grid of up to 30 image views and lets the user change the
 * layout, page through channels, zoom one channel and steer pan-tilt-zoom cameras. onCreate builds
 * the views and asks the shared DVRControl to connect. The connected event starts live streaming
 * and applies the saved layout through updateScreenMode, which places the visible views and sends
 * a channel bit mask to the DVR. onStreamData decodes each packet, JPEG through BitmapFactory and
 * other video through per-channel native decoder contexts, and posts bitmaps to the views through
 * StreamHandler, which checks the same mask again. The m_finish flag tells onPause whether leaving
 * the screen was intended or should disconnect.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garnotro.DVRoid.datahandler.Adecoder;
import com.garnotro.DVRoid.datahandler.DVRControl;
import com.garnotro.DVRoid.datahandler.DVRControlListener;
import com.garnotro.DVRoid.datahandler.Decoder;
import com.garnotro.DVRoid.datahandler.DvrStreamInfo;
import com.garnotro.DVRoid.view.DVRImage;

/**
 * Registered as click listener for the layout, close, search, PTZ-return and audio buttons, and as
 * touch listener for the press-and-hold PTZ buttons, so one press both starts and stops a
 * movement.
 */
public class DVRView extends Activity implements DVRControlListener, View.OnClickListener, View.OnTouchListener {
	/**
	 * Consumed by setButtonState; any value other than INVISIBLE or DISABLED behaves as NORMAL.
	 */
	public static final int BUTTON_STATE_INVISIBLE = 0;
	public static final int BUTTON_STATE_DISABLED = 1;
	public static final int BUTTON_STATE_NORMAL = 2;

	/**
	 * The 1X1 to 4X4 values double as the grid side length: updateScreenMode divides the display
	 * size by the mode, so 2X2 gives half-width views. MAX is resolved to a concrete mode from the
	 * channel count, and UNKNOWN never equals a chosen mode, so the next updateScreenMode call
	 * always lays the views out again.
	 */
	public static final int SCREEN_MODE_UNKNOWN = -1;
	public static final int SCREEN_MODE_MAX = 0;
	public static final int SCREEN_MODE_1X1 = 1;
	public static final int SCREEN_MODE_2X2 = 2;
	public static final int SCREEN_MODE_3X3 = 3;
	public static final int SCREEN_MODE_4X4 = 4;
	/**
	 * Number of DVRImage views and the size of every per-channel array; onStreamData rejects
	 * channels at or above it.
	 */
	public static final int MAX_VIEW = 30;

	public static final int DEFAULT_TEXT_SIZE = 18;

	/**
	 * Static, so the values outlive one activity instance; onCreate resets them. The _old pair
	 * remembers the last multi-view layout so a double tap in 1x1 can return to it.
	 */
	private static int screenMode;
	private static int screenStartCH;
	private static int screenMode_old;
	private static int screenStartCH_old;
	
	QtumApp app;

	private DVRImage[] views;

	private ProgressBar progress;

	private DVRControl dvr;
	private Adecoder m_aDecoder;
	/**
	 * Shared pixel buffer taken from the application object; onStreamData drops frames whose width
	 * times height exceed its length.
	 */
	private int[] decoderBuffer;

	/**
	 * Set when the user leaves through back or search, so the connection-ended event that follows
	 * does not overwrite the result already set.
	 */
	private boolean closeRequested;
	private boolean ptzmode;
	/**
	 * Last PTZ command sent by a swipe, 0 when none; a swipe sends at most one command until
	 * touch_up sends stop and clears it.
	 */
	private int ptz_state;
	private boolean fpson;

	private int displayWidth;
	private int displayHeight;

	/**
	 * Time of the last touch-down in milliseconds, 0 when no first tap is pending; touch_down
	 * compares it against a 500 ms window.
	 */
	private long prev_down_time;
	private boolean double_clicked;
	private boolean touch_moved;
	/**
	 * Swipe thresholds in pixels; onCreate and onConfigurationChanged replace them with a tenth of
	 * the display size.
	 */
	private static int m_touch_xTH = 10;
	private static int m_touch_yTH = 10;
	private Bitmap blankImage;

	/**
	 * Indexed by channel. A decoderContext of -1 means no native decoder is open; a streamDataType
	 * of -1 forces the next packet to reinitialise. The 10x10 starting sizes make the first real
	 * frame differ and trigger decoder setup, and the sizes also feed the zoom matrix as the image
	 * size.
	 */
	private long[] decoderContext;
	private int[] streamDataType;
	private int[] decoderWidth;
	private int[] decoderHeight;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Touch-down position, the origin for swipe distance and PTZ direction in touch_move and
	 * touch_up.
	 */
	private float mX = 0, mY = 0;

	/**
	 * When true, every PTZ direction is swapped with its opposite, for both the buttons and the
	 * swipes.
	 */
	private boolean reversePtz;

	/**
	 * Request codes and "caller" extras for the dialogs; currentDialog holds the open one so a
	 * rights change can close it with finishActivity, and -1 means none.
	 */
	static final int callPresetDialog = 0;
	static final int tourDialog = 1;
	static final int noRightDialog = 2;
	static final int invalidVerDialog = 3;
	int currentDialog = -1;
	/**
	 * Set to 1 on the search path so onDestroy keeps the connection open instead of stopping and
	 * disconnecting.
	 */
	int dummy_disconnect = 0;

	/**
	 * Builds the UI in a fixed order: decoder state and static layout state first, then buttons,
	 * then the views, and only then connect, because the connection callbacks use all of them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dvrview);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int i;

		dec_waitI = -1;

		decoderContext = new long[MAX_VIEW];
		streamDataType = new int[MAX_VIEW];
		decoderWidth = new int[MAX_VIEW];
		decoderHeight = new int[MAX_VIEW];
		for (i = 0; i < MAX_VIEW; i++) {
			decoderContext[i] = -1;
			streamDataType[i] = -1;
			decoderWidth[i] = 10;
			decoderHeight[i] = 10;
		}
		// UNKNOWN guarantees that the first updateScreenMode call after connecting never takes its
		// early return.
		screenMode = SCREEN_MODE_UNKNOWN;
		screenMode_old = 0;
		screenStartCH = 0;
		screenStartCH_old = 0;

		ptzmode = false;
		ptz_state = 0;

		prev_down_time = 0;
		double_clicked = false;
		touch_moved = false;

		blankImage = BitmapFactory.decodeResource(getResources(), R.drawable.blank_bg);

		progress = (ProgressBar) findViewById(R.id.dvrview_progress_bar);

		SharedPreferences preference = getSharedPreferences("Preferences", MODE_PRIVATE);
		// Frame-rate overlay preference, shown by default when the key is absent.
		fpson = preference.getBoolean("Show FPS", true);

		ImageButton mode1btn = (ImageButton) findViewById(R.id.dvrview_btn_1);
		mode1btn.setOnClickListener(this);
		ImageButton mode4btn = (ImageButton) findViewById(R.id.dvrview_btn_4);
		mode4btn.setOnClickListener(this);
		ImageButton mode9btn = (ImageButton) findViewById(R.id.dvrview_btn_9);
		mode9btn.setOnClickListener(this);
		ImageButton mode16btn = (ImageButton) findViewById(R.id.dvrview_btn_16);
		mode16btn.setOnClickListener(this);
		ImageButton ptzbtn = (ImageButton) findViewById(R.id.dvrview_btn_ptz);
		ptzbtn.setOnClickListener(this);
		ImageButton closebtn = (ImageButton) findViewById(R.id.dvrview_btn_close);
		closebtn.setOnClickListener(this);
		ImageButton searchbtn = (ImageButton) findViewById(R.id.dvrview_btn_search);
		searchbtn.setOnClickListener(this);

		ImageButton ptzreturnbtn = (ImageButton) findViewById(R.id.dvrview_btn_ptz_return);
		ptzreturnbtn.setOnClickListener(this);

		// The direction and zoom buttons use a touch listener rather than a click listener, so
		// finger down starts a movement and finger up sends stop.
		ImageButton ptzupbtn = (ImageButton) findViewById(R.id.dvrview_btn_ptz_up);
		ptzupbtn.setOnTouchListener(this);
		ImageButton ptzdownbtn = (ImageButton) findViewById(R.id.dvrview_btn_ptz_down);
		ptzdownbtn.setOnTouchListener(this);
		ImageButton ptzleftbtn = (ImageButton) findViewById(R.id.dvrview_btn_ptz_left);
		ptzleftbtn.setOnTouchListener(this);
		ImageButton ptzrightbtn = (ImageButton) findViewById(R.id.dvrview_btn_ptz_right);
		ptzrightbtn.setOnTouchListener(this);
		ImageButton zoominbtn = (ImageButton) findViewById(R.id.dvrview_btn_zoomin);
		zoominbtn.setOnTouchListener(this);
		ImageButton zoomoutbtn = (ImageButton) findViewById(R.id.dvrview_btn_zoomout);
		zoomoutbtn.setOnTouchListener(this);
		ImageButton ptzcallpresetbtn = (ImageButton) findViewById(R.id.dvrview_btn_call_preset);
		ptzcallpresetbtn.setOnTouchListener(this);
		ImageButton ptztourbtn = (ImageButton) findViewById(R.id.dvrview_btn_tour);
		ptztourbtn.setOnTouchListener(this);
		ImageButton reverseptzbtn = (ImageButton) findViewById(R.id.dvrview_btn_reverse_ptz);
		reverseptzbtn.setOnTouchListener(this);

		reversePtz = false;

		// Audio
		ImageButton audiobtn = (ImageButton) findViewById(R.id.dvrview_btn_audio);
		audiobtn.setOnClickListener(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
		// Swipe thresholds scale with the screen; for example a 1280 px wide display gives 128 px.
		m_touch_xTH = displayWidth / 10;
		m_touch_yTH = displayHeight / 10;

		// Until the DVR connects only the close button is usable; showPtzButtons(false) in the
		// connected handler brings the normal set back.
		setButtonState(R.id.dvrview_btn_zoomin, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_zoomout, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_ptz_up, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_ptz_down, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_ptz_left, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_ptz_right, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_ptz_return, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_call_preset, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_tour, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_reverse_ptz, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_ptz, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_search, BUTTON_STATE_INVISIBLE);
		setButtonState(R.id.dvrview_btn_close, BUTTON_STATE_NORMAL);
		setButtonState(R.id.dvrview_btn_audio, BUTTON_STATE_INVISIBLE);

		// false shows the connecting background and hides the button bar; the connected handler
		// calls it with true.
		showViewBg(false);

		// views[n] always shows channel n, so every per-channel array and the channel mask bits
		// share one index.
		views = new DVRImage[MAX_VIEW];
		views[0] = (DVRImage) findViewById(R.id.DVRImage_1);
		views[1] = (DVRImage) findViewById(R.id.DVRImage_2);
		views[2] = (DVRImage) findViewById(R.id.DVRImage_3);
		views[3] = (DVRImage) findViewById(R.id.DVRImage_4);
		views[4] = (DVRImage) findViewById(R.id.DVRImage_5);
		views[5] = (DVRImage) findViewById(R.id.DVRImage_6);
		views[6] = (DVRImage) findViewById(R.id.DVRImage_7);
		views[7] = (DVRImage) findViewById(R.id.DVRImage_8);
		views[8] = (DVRImage) findViewById(R.id.DVRImage_9);
		views[9] = (DVRImage) findViewById(R.id.DVRImage_10);
		views[10] = (DVRImage) findViewById(R.id.DVRImage_11);
		views[11] = (DVRImage) findViewById(R.id.DVRImage_12);
		views[12] = (DVRImage) findViewById(R.id.DVRImage_13);
		views[13] = (DVRImage) findViewById(R.id.DVRImage_14);
		views[14] = (DVRImage) findViewById(R.id.DVRImage_15);
		views[15] = (DVRImage) findViewById(R.id.DVRImage_16);
		views[16] = (DVRImage) findViewById(R.id.DVRImage_17);
		views[17] = (DVRImage) findViewById(R.id.DVRImage_18);
		views[18] = (DVRImage) findViewById(R.id.DVRImage_19);
		views[19] = (DVRImage) findViewById(R.id.DVRImage_20);
		views[20] = (DVRImage) findViewById(R.id.DVRImage_21);
		views[21] = (DVRImage) findViewById(R.id.DVRImage_22);
		views[22] = (DVRImage) findViewById(R.id.DVRImage_23);
		views[23] = (DVRImage) findViewById(R.id.DVRImage_24);
		views[24] = (DVRImage) findViewById(R.id.DVRImage_25);
		views[25] = (DVRImage) findViewById(R.id.DVRImage_26);
		views[26] = (DVRImage) findViewById(R.id.DVRImage_27);
		views[27] = (DVRImage) findViewById(R.id.DVRImage_28);
		views[28] = (DVRImage) findViewById(R.id.DVRImage_29);
		views[29] = (DVRImage) findViewById(R.id.DVRImage_30);

		// Each view starts blank with a placeholder name, replaced by the DVR's camera names once
		// connected.
		for (i = 0; i < MAX_VIEW; i++) {
			views[i].setDvrName("CAM" + i);
			views[i].setTextSize(DEFAULT_TEXT_SIZE);
			views[i].setShowfps(fpson);
			views[i].setImageBitmap(blankImage);
			views[i].setScaleType(ImageView.ScaleType.FIT_XY);
			
			views[i].set_dz(getString(R.string.digital_zoom));
			views[i].set_resolution_string(getString(R.string.resolution_over));
				
		}

		// Connect to DVR server
		Log.d("DVRVIEW_onCreate", "Screen initialized");
		Log.d("DVRVIEW_onCreate", "Try to connect DVR ...");

		// dvr, the audio decoder and the pixel buffer are read from the application object after
		// app.create(), so they are not created by this activity.
		app = (QtumApp) this.getApplicationContext();
		app.create();

		dvr = app.dvr;
		m_aDecoder = app.m_aDecoder;
		decoderBuffer = app.m_decoderBuffer;
		closeRequested = false;
		Intent intent = getIntent();
		String address = intent.getStringExtra("address");
		// Port falls back to 0 when the launching intent does not carry it.
		int port = intent.getIntExtra("port", 0);
		String id = intent.getStringExtra("id");
		String passwd = intent.getStringExtra("passwd");

		// Passes this activity as listener; the outcome arrives in onConnectionEvent and packets
		// in onStreamData.
		dvr.connect(address, port, id, passwd, this);
	} 
	
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * Set to true just before any intended navigation (dialog, result, finish) so the following
	 * onPause does not disconnect.
	 */
	boolean m_finish = false;
	
	protected void onPause(){
		
		
		super.onPause();
		
		
		// A pause without the flag, such as leaving the app, disconnects from the DVR; an expected
		// pause only clears the flag, so the next pause is judged again.
		if(m_finish==false){
			Log.i( "DVRView","unexpected onPause");
			dvr.disconnect();
		}
		else
			m_finish = false;
		 
	}

	/**
	 * Computes the next start channel for the current mode and lets updateScreenMode normalise it.
	 * For example in 2x2 with 10 channels, start 8 gives 12, which is past the end, so paging
	 * wraps to 0. 3x3 pages step by 7 (0, 7, 14, 21 above 16 channels; 0 and 7 for 10 to 16
	 * channels), and 4x4 toggles between 0 and 14. When the channels fit on one page the start
	 * stays 0.
	 */
	public void nextIndex() {
		int newScreenStartCH;
		int chs = dvr.getNumChannels();

		newScreenStartCH = 0;
		switch (screenMode) {
		case SCREEN_MODE_1X1:
			newScreenStartCH = (screenStartCH + 1) % chs;
			break;
		case SCREEN_MODE_2X2:
			if (chs > 4) {
				newScreenStartCH = screenStartCH + 4;
				if (newScreenStartCH >= chs) {
					newScreenStartCH = 0;
				}
			}
			break;
		case SCREEN_MODE_3X3:
			if (chs > 9) {
				if (screenStartCH < 7) {
					newScreenStartCH = 7;
				} else if (chs > 16) {
					if (screenStartCH < 14) {
						newScreenStartCH = 14;
					} else if (screenStartCH < 21) {
						newScreenStartCH = 21;
					} else {
						newScreenStartCH = 0;
					}
				} else {
					newScreenStartCH = 0;
				}
			}
			break;
		case SCREEN_MODE_4X4:
			if (chs > 16) {
				if (screenStartCH < 14) {
					newScreenStartCH = 14;
				} else {
					newScreenStartCH = 0;
				}
			}
			break;
		}

		updateScreenMode(screenMode, newScreenStartCH);
	}

	/**
	 * Mirror of nextIndex, wrapping from the first page to the last. In 2x2, 30 channels wrap to
	 * 28, 7 channels to 4, and otherwise to chs - 4; with 10 channels that is 6, which
	 * updateScreenMode rounds down to 4. In 3x3 with 20 channels the wrap value 11 is rounded to
	 * 7.
	 */
	public void previousIndex() {
		int newScreenStartCH;
		int chs = dvr.getNumChannels();

		newScreenStartCH = 0;
		switch (screenMode) {
		case SCREEN_MODE_1X1:
			newScreenStartCH = screenStartCH - 1;
			if (newScreenStartCH < 0) {
				newScreenStartCH = chs - 1;
			}
			break;
		case SCREEN_MODE_2X2:
			if (chs > 4) {
				newScreenStartCH = screenStartCH - 4;
				if (newScreenStartCH < 0) {
					if (chs == 30) {
						newScreenStartCH = 28;
					} else if (chs == 7) {
						newScreenStartCH = 4;
					} else {
						newScreenStartCH = chs - 4;
					}
				}
			}
			break;
		case SCREEN_MODE_3X3:
			if (chs > 9) {
				if (screenStartCH < 7) {
					if (chs == 30) {
						newScreenStartCH = 21;
					} else {
						newScreenStartCH = chs - 9;
					}
				} else if (screenStartCH < 14) {
					newScreenStartCH = 0;
				} else if (screenStartCH < 21) {
					newScreenStartCH = 7;
				} else {
					newScreenStartCH = 14;
				}
			}
			break;
		case SCREEN_MODE_4X4:
			if (chs > 16) {
				if (screenStartCH < 14) {
					newScreenStartCH = 14;
				} else {
					newScreenStartCH = 0;
				}
			}
			break;
		}
		updateScreenMode(screenMode, newScreenStartCH);
	}

	/**
	 * Resets the zoom first, keeping the stored view size. true swaps the layout, close, search
	 * and audio buttons for the PTZ controls; false shows all four layout buttons as normal, so
	 * callers follow it with updateScreenMode, which sets their real states before its early
	 * return.
	 */
	public void showPtzButtons(boolean state) {
		init_matrix(0, 0);
		
		if (state) {
			ptzmode = true;
			setButtonState(R.id.dvrview_btn_zoomin, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_zoomout, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_ptz_up, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_ptz_down, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_ptz_left, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_ptz_right, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_ptz_return, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_call_preset, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_tour, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_reverse_ptz, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_ptz, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_close, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_search, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_audio, BUTTON_STATE_INVISIBLE);
		} else {
			ptzmode = false;
			setButtonState(R.id.dvrview_btn_zoomin, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_zoomout, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_ptz_up, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_ptz_down, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_ptz_left, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_ptz_right, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_ptz_return, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_call_preset, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_tour, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_reverse_ptz, BUTTON_STATE_INVISIBLE);
			setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_ptz, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_close, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_search, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_audio, BUTTON_STATE_NORMAL);
		}
	}

	// PTZ commands: 0 stop, 1 up, 2 down, 3 left, 4 right, 5 zoom in, 6 zoom out
	public boolean onTouch(View v, MotionEvent event) {
		// Drives the press-and-hold PTZ buttons: ACTION_DOWN sends the movement for the single
		// channel on screen, ACTION_UP sends stop, and reversePtz swaps each direction with its
		// opposite. The log adds 1 to show a 1-based channel. Returning false lets the button keep
		// handling the event itself.
		int action = event.getAction();

		switch (v.getId()) {
		case R.id.dvrview_btn_ptz_up:
			if (action == MotionEvent.ACTION_DOWN) {
				if(reversePtz){
					dvr.ptzControl(screenStartCH, 2);
					Log.d("onTouch", "PTZ_MOVE_DOWN, CH=" + (screenStartCH + 1));
				}else{
					dvr.ptzControl(screenStartCH, 1);
					Log.d("onTouch", "PTZ_MOVE_UP, CH=" + (screenStartCH + 1));
				}
			} else if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControl(screenStartCH, 0);
				Log.d("onTouch", "PTZ_MOVE_STOP, CH=" + (screenStartCH + 1));
			}
			break;
		case R.id.dvrview_btn_ptz_down:
			if (action == MotionEvent.ACTION_DOWN) {
				if(reversePtz){
					dvr.ptzControl(screenStartCH, 1);
					Log.d("onTouch", "PTZ_MOVE_UP, CH=" + (screenStartCH + 1));
				}else{
					dvr.ptzControl(screenStartCH, 2);
					Log.d("onTouch", "PTZ_MOVE_DOWN, CH=" + (screenStartCH + 1));
				}
			} else if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControl(screenStartCH, 0);
				Log.d("onTouch", "PTZ_MOVE_STOP, CH=" + (screenStartCH + 1));
			}
			break;
		case R.id.dvrview_btn_ptz_left:
			if (action == MotionEvent.ACTION_DOWN) {
				if(reversePtz){
					dvr.ptzControl(screenStartCH, 4);
					Log.d("onTouch", "PTZ_MOVE_RIGHT, CH=" + (screenStartCH + 1));
				}else{
					dvr.ptzControl(screenStartCH, 3);
					Log.d("onTouch", "PTZ_MOVE_LEFT, CH=" + (screenStartCH + 1));
				}
			} else if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControl(screenStartCH, 0);
				Log.d("onTouch", "PTZ_MOVE_STOP, CH=" + (screenStartCH + 1));
			}
			break;
		case R.id.dvrview_btn_ptz_right:
			if (action == MotionEvent.ACTION_DOWN) {
				if(reversePtz){
					dvr.ptzControl(screenStartCH, 3);
					Log.d("onTouch", "PTZ_MOVE_LEFT, CH=" + (screenStartCH + 1));
				}else{
					dvr.ptzControl(screenStartCH, 4);
					Log.d("onTouch", "PTZ_MOVE_RIGHT, CH=" + (screenStartCH + 1));
				}
			} else if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControl(screenStartCH, 0);
				Log.d("onTouch", "PTZ_MOVE_STOP, CH=" + (screenStartCH + 1));
			}
			break;
		case R.id.dvrview_btn_zoomin:
			if (action == MotionEvent.ACTION_DOWN) {
				dvr.ptzControl(screenStartCH, 5);
				Log.d("onTouch", "ZOOM_IN, CH=" + (screenStartCH + 1));
			} else if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControl(screenStartCH, 0);
				Log.d("onTouch", "ZOOM_IN STOP, CH=" + (screenStartCH + 1));
			}
			break;
		case R.id.dvrview_btn_zoomout:
			if (action == MotionEvent.ACTION_DOWN) {
				dvr.ptzControl(screenStartCH, 6);
				Log.d("onTouch", "ZOOM_OUT, CH=" + (screenStartCH + 1));
			} else if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControl(screenStartCH, 0);
				Log.d("onTouch", "ZOOM_OUT STOP, CH=" + (screenStartCH + 1));
			}
			break;
		// Opens the preset number dialog; the chosen number is sent in onActivityResult. m_finish
		// keeps onPause from disconnecting while the dialog covers this screen.
		case R.id.dvrview_btn_call_preset:
			if (action == MotionEvent.ACTION_UP) {
				Intent intent = new Intent(this, EdittextDialog.class);
				intent.putExtra("caller", callPresetDialog);
				currentDialog = callPresetDialog;
				m_finish = true;
				startActivityForResult(intent, currentDialog);
			}
			break;
		case R.id.dvrview_btn_tour:
			if (action == MotionEvent.ACTION_UP) {
				dvr.ptzControlTour(screenStartCH);
			}
			break;
		// Toggles the direction swap and its icon on finger up only.
		case R.id.dvrview_btn_reverse_ptz:
			if (action == MotionEvent.ACTION_UP) {
				ImageButton btn = (ImageButton) findViewById(R.id.dvrview_btn_reverse_ptz);
				if(!reversePtz){
					reversePtz = true;
					btn.setImageResource(R.drawable.dvrview_reverse_ptz_on);
				}else{
					reversePtz = false;
					btn.setImageResource(R.drawable.dvrview_reverse_ptz_off);
				}
			}
			break;
		}

		return false;
	}

	/**
	 * Clears currentDialog for any result; only an OK result from the preset dialog sends a
	 * call-preset command, with preset 0 when the "num" extra is missing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		currentDialog = -1;
		if (requestCode == callPresetDialog) {
			if (resultCode == RESULT_OK) {
				int num = data.getIntExtra("num", 0);
				dvr.ptzControlCallPreset(screenStartCH, num);
			}
		}
	}

	/**
	 * Pressing the button of the mode already shown pages forward; any other layout button
	 * switches mode and keeps the current start, which updateScreenMode realigns.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dvrview_btn_1:
			if (screenMode == SCREEN_MODE_1X1) {
				nextIndex();
			} else {
				updateScreenMode(SCREEN_MODE_1X1, screenStartCH);
			}
			break;
		case R.id.dvrview_btn_4:
			if (screenMode == SCREEN_MODE_2X2) {
				nextIndex();
			} else {
				updateScreenMode(SCREEN_MODE_2X2, screenStartCH);
			}
			break;
		case R.id.dvrview_btn_9:
			if (screenMode == SCREEN_MODE_3X3) {
				nextIndex();
			} else {
				updateScreenMode(SCREEN_MODE_3X3, screenStartCH);
			}
			break;
		case R.id.dvrview_btn_16:
			if (screenMode == SCREEN_MODE_4X4) {
				nextIndex();
			} else {
				updateScreenMode(SCREEN_MODE_4X4, screenStartCH);
			}
			break;
		// Enters PTZ mode only with right 1; otherwise shows the no-right dialog.
		case R.id.dvrview_btn_ptz:
			// right 1: PTZ control
			if (dvr.checkRight(1)) {
				showPtzButtons(true);
			} else {
				Intent intent = new Intent(this, MyDialog.class);
				intent.putExtra("caller", noRightDialog);
				m_finish = true;
				startActivity(intent);
			}

			break;
		// Recorded video needs a DVR version of at least 2 and right 4. On success live streaming
		// stops and audio is flushed, but the connection stays open (dummy_disconnect) and the
		// caller gets DVR_EVENT_SEARCH_CLOSE as result code; closeRequested keeps a later
		// connection-ended event from replacing it.
		case R.id.dvrview_btn_search:
			int version = dvr.getVersion();
			if (version < 2) {
				Intent intent = new Intent(this, MyDialog.class);
				intent.putExtra("caller", invalidVerDialog);
				m_finish = true;
				startActivity(intent);
			} else {
				// right 4: view recorded video
				if (dvr.checkRight(4)) {
					closeRequested = true;
					dvr.stopLive();
					m_aDecoder.flush();
					dummy_disconnect = 1;

					setResult(DVRControl.DVR_EVENT_SEARCH_CLOSE, getIntent());
					m_finish = true;
					finish();
				} else {
					Intent intent = new Intent(this, MyDialog.class);
					intent.putExtra("caller", noRightDialog);
					m_finish = true;
					startActivity(intent);
				}
			}
			break;
		case R.id.dvrview_btn_close:
			onBackPressed();
			break;
		// updateScreenMode with the unchanged mode still resets the layout button states that
		// showPtzButtons(false) set to normal.
		case R.id.dvrview_btn_ptz_return:
			showPtzButtons(false);

			updateScreenMode(screenMode, screenStartCH);
			break;
		// Audio is only toggled in 1x1; turning it off also flushes the audio decoder, and the
		// button's selected state mirrors m_audio_onoff.
		case R.id.dvrview_btn_audio:
			if (screenMode == SCREEN_MODE_1X1) {
				if(m_audio_onoff){
					m_audio_onoff = false;
					dvr.audio_onoff(0);
					m_aDecoder.flush();
				}else{
					m_audio_onoff = true;
					if(screenMode == SCREEN_MODE_1X1){
						dvr.audio_onoff(1);
					}
				}
				ImageButton btn = (ImageButton) findViewById(R.id.dvrview_btn_audio);
				btn.setSelected(m_audio_onoff);
			}
			break;
		}
	}

	/**
	 * Applies a layout in stages: button availability from the channel count, mode resolution and
	 * start alignment, an early return when nothing changed, then view placement, zoom reset,
	 * audio and finally the channel mask sent to the DVR.
	 */
	public void updateScreenMode(int mode, int start) {
		int chs = dvr.getNumChannels();

		Log.d("DVRView", "updateScreenMode, Mode=" + mode + ", start=" + start);

		// When HN1000 is 1 only 1x1 and 2x2 are offered; otherwise 3x3 needs more than 4 channels
		// and 4x4 more than 9.
		if (dvr.HN1000 == 1) {
			setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_DISABLED);
			setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_DISABLED);
			setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_NORMAL);
		} else if (chs > 9) {
			setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_NORMAL);
		} else if (chs > 4) {
			setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_DISABLED);
			setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_NORMAL);
		} else {
			setButtonState(R.id.dvrview_btn_16, BUTTON_STATE_DISABLED);
			setButtonState(R.id.dvrview_btn_9, BUTTON_STATE_DISABLED);
			setButtonState(R.id.dvrview_btn_4, BUTTON_STATE_NORMAL);
			setButtonState(R.id.dvrview_btn_1, BUTTON_STATE_NORMAL);
		}

		// MAX picks the largest useful grid; for example 12 channels give 4x4, 6 give 3x3 and 3
		// give 2x2.
		if (mode == SCREEN_MODE_MAX) {
			if (dvr.HN1000 == 1) {
				mode = SCREEN_MODE_2X2;
			} else if (chs > 9) {
				mode = SCREEN_MODE_4X4;
			} else if (chs > 4) {
				mode = SCREEN_MODE_3X3;
			} else {
				mode = SCREEN_MODE_2X2;
			}
		}

		if (dvr.HN1000 == 1 && mode > SCREEN_MODE_2X2) {
			mode = SCREEN_MODE_2X2;
		}

		// Filter out invalid start index
		switch (mode) {
		case SCREEN_MODE_2X2:
			start = (start / 4) * 4;
			break;
		case SCREEN_MODE_3X3:
			if (chs > 16) {
				start = (start / 7) * 7;
			} else if (chs > 9) {
				if (start < 7) {
					start = 0;
				} else {
					start = 7;
				}
			} else {
				start = 0;
			}
			break;
		case SCREEN_MODE_4X4:
			// With more than 16 channels, 4x4 starts below 14 become 0 and all others become 14.
			if (chs > 16) {
				if (start < 14) {
					start = 0;
				} else {
					start = 14;
				}
			} else {
				start = 0;
			}
			break;
		}
		// A start outside both the views and the DVR's channels falls back to channel 0.
		if (start < 0 || start >= MAX_VIEW || start >= chs) {
			start = 0;
		}
		// Catches UNKNOWN or any other mode outside 1 to 4 and shows a single channel.
		if (mode < SCREEN_MODE_1X1 || mode > SCREEN_MODE_4X4) {
			mode = SCREEN_MODE_1X1;
		}

		boolean osdOn;
		// Button states above are already applied before this return; onConfigurationChanged
		// resets screenMode to UNKNOWN to force a full relayout.
		if (screenMode == mode && screenStartCH == start) {
			return;
		} else {
			screenMode = mode;
			if (mode == SCREEN_MODE_1X1) {
				setButtonState(R.id.dvrview_btn_ptz, BUTTON_STATE_NORMAL);
				osdOn = true;
			} else {
				setButtonState(R.id.dvrview_btn_ptz, BUTTON_STATE_DISABLED);
				osdOn = false;
				// Only grid layouts are remembered, so a double tap in 1x1 returns to the last
				// grid and its start.
				screenMode_old = mode;
				screenStartCH_old = start;
			}
			screenStartCH = start;
		}

		int i, j;
		// Each cell is an equal share of the display; for example a 1920x1080 display in 3x3 gives
		// 640x360 views.
		viewHeight = displayHeight / screenMode;
		viewWidth = displayWidth / screenMode;

		// Text shrinks by 2 points per grid step and scales with display height; for example 2x2
		// on a 640 px high display gives (18 - 4) * 2 = 28.
		int textsize = (int) ((DEFAULT_TEXT_SIZE - screenMode * 2) * ((float) displayHeight / 320.0));
		// All views are hidden first and only this page's cells shown again; 1x1 uses MATRIX
		// scaling so the zoom matrix applies, grids stretch to fit.
		for (i = 0; i < MAX_VIEW; i++) {
			views[i].setVisibility(View.GONE);
			if(screenMode == SCREEN_MODE_1X1)
				views[i].setScaleType(ImageView.ScaleType.MATRIX);
			else
				views[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}

		// Cells fill row by row from the start channel: in 2x2 starting at 4, row 1 column 0 is
		// channel 4 + 2 + 0 = 6. Cells past the last channel stay hidden.
		for (i = 0; i < screenMode; i++) {
			for (j = 0; j < screenMode; j++) {
				int current = screenStartCH + (screenMode * i) + j;
				if (current < chs) {
					((AbsoluteLayout.LayoutParams) views[current].getLayoutParams()).x = viewWidth * j;
					((AbsoluteLayout.LayoutParams) views[current].getLayoutParams()).y = viewHeight * i;
					((AbsoluteLayout.LayoutParams) views[current].getLayoutParams()).width = viewWidth;
					((AbsoluteLayout.LayoutParams) views[current].getLayoutParams()).height = viewHeight;
					views[current].setVisibility(View.VISIBLE);
					views[current].setTextSize(textsize);
					views[current].setOsdOn(osdOn);
					// Each shown view is blanked until a frame for the new layout arrives.
					views[current].setImageBitmap(blankImage);
				}
			}
		}

		// Stores the new view size and resets any zoom for the channel now at the start.
		init_matrix(viewWidth, viewHeight);
		
		// Audio plays only in 1x1; entering a grid turns it off on the DVR, flushes the decoder
		// and clears the toggle and its button.
		if(screenMode == SCREEN_MODE_1X1){
			if(m_audio_onoff) {
				dvr.audio_onoff(1);
			}
		} else {
			dvr.audio_onoff(0);
			m_aDecoder.flush();
			if(m_audio_onoff){
				m_audio_onoff = false;
				ImageButton btn = (ImageButton) findViewById(R.id.dvrview_btn_audio);
				btn.setSelected(m_audio_onoff);
			}
		}
		
		// Set channel mask
		int mask = 0;
		i = screenStartCH;
		int lastindex=screenStartCH + (screenMode * screenMode);
		// One bit per visible channel, capped at bit 29 (below MAX_VIEW). Example: 2x2
		// starting at 4 sets bits 4..7, so the mask is 0xF0 = 240. The same mask gates decoding in
		// onStreamData.
		while (i < lastindex && i < MAX_VIEW) {
			// Math.pow gives a double; the compound assignment converts the sum back to int.
			mask += Math.pow(2, i);
			i++;
		}
		dvr.setChMask(mask);
		// Kept locally so onStreamData and StreamHandler can drop channels no longer on screen.
		ch_mask = mask;
	}

	boolean m_audio_onoff = false;
	
	
	/**
	 * INVISIBLE still keeps the button's space in the layout; DISABLED shows it greyed and
	 * unclickable.
	 */
	private void setButtonState(int resId, int state) {
		ImageButton btn = (ImageButton) findViewById(resId);

		switch (state) {
		case BUTTON_STATE_INVISIBLE:
			btn.setVisibility(View.INVISIBLE);
			break;
		case BUTTON_STATE_DISABLED:
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(false);
			break;
		default:
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(true);
			break;
		}
	}

	/**
	 * true is the connected look: connecting background hidden, button bar shown.
	 */
	private void showViewBg(boolean state) {
		ImageView view_bg = (ImageView) findViewById(R.id.dvrview_connect_bg);
		ImageView button_bg = (ImageView) findViewById(R.id.dvrview_btn_bg);

		if (state) {
			view_bg.setVisibility(View.INVISIBLE);
			button_bg.setVisibility(View.VISIBLE);
		} else {
			view_bg.setVisibility(View.VISIBLE);
			button_bg.setVisibility(View.INVISIBLE);
		}
	}

	// DVRControlListener Implementations

	public void onConnectionEvent(int eventId) {
		// Events come from DVRControl; all UI changes go through runOnUiThread.
		Log.d("DVRView", "onConnectionEvent, code=" + DVRControl.getEventName(eventId));

		// 0: connected, 16: rights changed, others: connection ended
		if (eventId == DVRControl.DVR_EVENT_CONNECTED) {
			// Live streaming starts before the layout is applied; packets for channels not yet in
			// the mask are dropped in onStreamData.
			dvr.startLive();
			runOnUiThread(new Runnable() {
				public void run() {
					progress.setVisibility(View.GONE);

					for (int i = 0; i < dvr.getNumChannels(); i++) {
						views[i].setDvrName(dvr.UniCameraName(i));
					}
					showViewBg(true);
					showPtzButtons(false);
					SharedPreferences preference = getSharedPreferences("Preferences", MODE_PRIVATE);
					// Restores the saved layout, falling back to the largest grid, always starting
					// at channel 0.
					int scrmode = preference.getInt("Screen Size", SCREEN_MODE_MAX);
					updateScreenMode(scrmode, 0);
				}
			});
		} else if (eventId == DVRControl.DVR_EVENT_RIGHT_CHANGED) {
			// Only a lost PTZ right while in PTZ mode matters: the open dialog is closed, the
			// no-right dialog shown and the layout buttons restored.
			if (dvr.checkRight(1) == false && ptzmode) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						if (currentDialog != -1) {
							finishActivity(currentDialog);
						}
						Intent intent = new Intent(DVRView.this, MyDialog.class);
						intent.putExtra("caller", noRightDialog);
						m_finish = true;
						startActivity(intent);
						showPtzButtons(false);
						updateScreenMode(screenMode, screenStartCH);
					}
				});
			}
		} else {
			// Any other event ends the session: the event id becomes the result code, unless the
			// user already closed this screen and set a result.
			if(closeRequested == true)
				return;
			
			setResult(eventId);
			m_finish = true;
			finish();
		}
	}

	/**
	 * Delivers one decoded frame to its view on the UI thread through View.post. The mask is
	 * checked again when it runs because the layout may change between decoding and drawing, so a
	 * frame for a hidden channel is discarded. A nonzero init_zoom means the decoder was reset and
	 * the frame size may differ, so the zoom matrix is rebuilt.
	 */
	private class StreamHandler implements Runnable {
		private DVRImage image;
		private Bitmap bit;
		private int ch;

		private int init_zoom;
		public StreamHandler(DVRImage image, Bitmap bit, int ch, int init_zoom) {
			this.image = image;
			this.bit = bit;
			this.ch = ch;
			this.init_zoom = init_zoom;
		}

		public void run() {
			if ((ch_mask & (1 << ch)) != 0){
				image.setImageBitmap(bit);
				if(init_zoom != 0){
					init_matrix(0,0);
				}
			}
		}
	}

	public void onResponseData(int pktId, byte[] pktBuf, int pktlen) {
		// Nothing to do here
	}

	private int ch_mask = 0;
	int dec_waitI;
	
	private int resol_chk_old = 0;
	
	/**
	 * Handles one packet: range and mode checks, the resolution cap, audio routing, mask check,
	 * decoder (re)setup, then JPEG or native decoding and posting the bitmap. Returns -1 when the
	 * packet was dropped or failed and 0 otherwise; most video failures also set the channel's
	 * wait bit.
	 */
	public int onStreamData(DvrStreamInfo sinfo, byte[] inBuffer) {
		int init_zoom = 0;
		{
			if (sinfo.ch < 0 || sinfo.ch >= MAX_VIEW) {
				return -1;
			}
			// Check for low or high resolution
			if(dvr.stream_mode != 0){
				return -1;
			}
			else if((sinfo.width*sinfo.height) > (1280*720*2.5)){
				resol_chk_old = views[sinfo.ch].get_resolution_chk();
				if(resol_chk_old==0){ // just once
					resol_chk_old = 1;
					views[sinfo.ch].set_resolution_chk(resol_chk_old);
					// A null bitmap with init_zoom 1 clears the view's picture, under the notice
					// that resolution_chk draws, and resets the zoom matrix.
					views[sinfo.ch].post(new StreamHandler(views[sinfo.ch], null, sinfo.ch, 1));
					
					dec_waitI |= 1 << sinfo.ch; // pass until I frame, preventing image corrupt
				}
				return -1;
			}
			else{
				// Back under the cap, the view's notice flag is cleared.
				resol_chk_old = views[sinfo.ch].get_resolution_chk();
				if(resol_chk_old == 1){
					resol_chk_old = 0;
					views[sinfo.ch].set_resolution_chk(resol_chk_old);
				}
			}

			Bitmap bit;
			boolean video = true;
			if((sinfo.data_type & 0xF) == 2){ // audio
				video = false;
				if(screenMode != SCREEN_MODE_1X1) return 0;
				if(!m_audio_onoff) return 0;
			}

			if((ch_mask & (1 << sinfo.ch)) == 0){
				if(!video)
					return 0;
				dec_waitI |= 1 << sinfo.ch;
				return -1;
			}
				
			// A nonzero ED1000 forces the width to 176. When HN1000 is 0 audio is dropped and
			// every video packet is treated as JPEG.
			if(dvr.ED1000 != 0) {
				sinfo.width = 176;
			}
			if(dvr.HN1000 == 0) {
				if(!video)
					return 0;
				sinfo.data_type = 0x0101;
			}

			if(!video){
				m_aDecoder.decode(sinfo.ch, sinfo.data_type, inBuffer, sinfo.cur_size);
				return 0;
			}
				
			// Any change of data type or size reopens the decoder, which includes the first frame
			// after the 10x10 start values. The old context is closed before a new one is made:
			// 0x201 maps to MPEG-4, 0x401 to H.265 and anything else except JPEG to H.264. JPEG
			// gets no context.
			if(sinfo.data_type != streamDataType[sinfo.ch] || sinfo.width != decoderWidth[sinfo.ch] || sinfo.height != decoderHeight[sinfo.ch]) {
				dec_waitI |= 1 << sinfo.ch; // wait for the next I frame to prevent a corrupted image
				streamDataType[sinfo.ch] = sinfo.data_type;
				decoderWidth[sinfo.ch] = sinfo.width;
				decoderHeight[sinfo.ch] = sinfo.height;

				if (decoderContext[sinfo.ch] >= 0) {
					Decoder.closeDecoder(decoderContext[sinfo.ch]);
					decoderContext[sinfo.ch] = -1;
				}
				if (sinfo.data_type != 0x101) {
					if (sinfo.data_type == 0x201) {
						decoderContext[sinfo.ch] = Decoder.initDecoder(Decoder.CODEC_MPEG4, sinfo.ch, sinfo.width, sinfo.height);
					} else if (sinfo.data_type == 0x401) {
						decoderContext[sinfo.ch] = Decoder.initDecoder(Decoder.CODEC_H265, sinfo.ch, sinfo.width, sinfo.height);
					} else {
						decoderContext[sinfo.ch] = Decoder.initDecoder(Decoder.CODEC_H264, sinfo.ch, sinfo.width, sinfo.height);
					}
					Log.d("initDecoder", "ch" + sinfo.ch + " decoderContext:" + decoderContext[sinfo.ch]);
				}
				Log.d("DVRview", "Re-initialized " + screenStartCH + "th decoder. width " + sinfo.width + " height " + sinfo.height);
				init_zoom = 1;
			}
			
			if (sinfo.data_type == 0x101) { // JPEG
				try {
					bit = BitmapFactory.decodeByteArray(inBuffer, 0, sinfo.cur_size);
				} catch (OutOfMemoryError e) {
					Log.d("jpeg","out of memory 1");
					System.gc();
					try{
						bit = BitmapFactory.decodeByteArray(inBuffer, 0, sinfo.cur_size);
					}catch(OutOfMemoryError e2){
						Log.d("jpeg","out of memory 2");
						dec_waitI |= 1 << sinfo.ch;
						return -1;
					}
				}
				views[sinfo.ch].post(new StreamHandler(views[sinfo.ch], bit, sinfo.ch, init_zoom));
			} else {
				// No context, for example after a failed init, resets the type to -1 so the next
				// packet tries initialising again.
				if(decoderContext[sinfo.ch]<0){
					streamDataType[sinfo.ch] = -1;
					dec_waitI |= 1 << sinfo.ch;
					
					 return -1;
				}
				if((dec_waitI & (1 << sinfo.ch)) != 0 && sinfo.picture_type != 0) {
					

					return -1; // wait for I frame, preventing image corrupt
				}
				dec_waitI &= ~(1 << sinfo.ch);
				
				// The product is taken in long so huge sizes cannot overflow int and slip past the
				// buffer check; for example 50000 x 50000 would overflow int.
				if (sinfo.width <= 0 || sinfo.height <= 0 || (long) sinfo.width * (long) sinfo.height > decoderBuffer.length) {
					dec_waitI |= 1 << sinfo.ch;
					return -1;
				}
				
				// Decodes into the shared buffer; the bitmap is built from it with a stride equal
				// to the width in RGB_565, again retried once after System.gc() on
				// OutOfMemoryError.
				int decodeResult = Decoder.decode(decoderContext[sinfo.ch], inBuffer, sinfo.cur_size, decoderBuffer);
				if(decodeResult<0){
					android.util.Log.e("DVRView.onStreamData", "error during decoding : "+decodeResult);
				  dec_waitI |= 1 << sinfo.ch;
					return -1;
				}

				try{
					bit = Bitmap.createBitmap(decoderBuffer, 0, sinfo.width, sinfo.width, sinfo.height, Bitmap.Config.RGB_565);
				}
				catch(OutOfMemoryError e){
					Log.d("decode","out of memory 1");
					System.gc();
					try{
						bit = Bitmap.createBitmap(decoderBuffer, 0, sinfo.width, sinfo.width, sinfo.height, Bitmap.Config.RGB_565);
					}
					catch(OutOfMemoryError e2){
						Log.d("decode","out of memory 2");
						dec_waitI |= 1 << sinfo.ch;
						return -1;
					}
				}
				views[sinfo.ch].post(new StreamHandler(views[sinfo.ch], bit, sinfo.ch, init_zoom));
			}

			// Runs for every frame that reached a view, JPEG or decoded.
			views[sinfo.ch].updateInfo(sinfo);
		}
		return 0;
	}

	/**
	 * Integer distance between the first two pointers; spacing below is the float variant used for
	 * pinch zoom.
	 */
	int getDistance(MotionEvent event) {
		int dx = (int) (event.getX(0) - event.getX(1));
		int dy = (int) (event.getY(0) - event.getY(1));
		return (int) (Math.sqrt(dx * dx + dy * dy));
	}

	/**
	 * Zoom state for the 1x1 view: vwidth/vheight are the view size, imageWidth/imageHeight the
	 * decoded frame size, and the scaled sizes the frame size after the current scale.
	 */
	private boolean m_zoomed = false;
	private boolean m_multi_touching = false;
	private int vwidth;
	private int vheight;
	private int imageWidth;
	private int imageHeight;
	private int scaledImageWidth;
	private int scaledImageHeight;
	/**
	 * matrix is the live image matrix; moveMatrix is the snapshot taken when a drag or pinch
	 * starts, so each move applies its total offset or scale to it rather than adding up.
	 */
	private Matrix matrix = new Matrix();
	private Matrix moveMatrix = new Matrix();

	// Touch modes
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Pinch-out stops once either scale reaches 128.
	 */
	private static final float MAX_ZOOMX = 128;
	private int mmode = NONE;

	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * Working copy of the matrix's nine values; the helper methods edit it and callers write it
	 * back with setValues.
	 */
	private float[] value = new float[9];
	
	/**
	 * Rebuilds the fit-to-view matrix for the channel at the start. A vw or vh of 0 keeps the
	 * stored size. For example a 704x480 frame in a 1280x720 view gets scales of about 1.82 and
	 * 1.5, filling the view so no centring offset is needed. Only 1x1 applies the matrix; grids
	 * just tell the view that zoom is 1.
	 */
	private void init_matrix(int vw, int vh) {
		m_zoomed = false;
		mmode = NONE;

		matrix.reset();
		matrix.getValues(value);
		if(vw>0)
			vwidth = vw;
		if(vh>0)
			vheight = vh;
		imageWidth = decoderWidth[screenStartCH];
		imageHeight = decoderHeight[screenStartCH];

		setImageFitOnView();
		setCenter();
		
		matrix.setValues(value);

	
		if(screenMode == SCREEN_MODE_1X1){
			views[screenStartCH].set_zoom(m_zoomed, (float)scaledImageWidth/vwidth);
			views[screenStartCH].setImageMatrix(matrix);
		}
		else{
			views[screenStartCH].set_zoom(m_zoomed, 1 );
		}
	}

	/**
	 * Scales x and y separately, so the frame stretches to fill the view without keeping its
	 * aspect ratio.
	 */
	private void setImageFitOnView() {
		value[Matrix.MSCALE_X] = (float) (vwidth) / imageWidth;
		value[Matrix.MSCALE_Y] = (float) (vheight) / imageHeight;

		scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
	}

	private void setImageWidthFitOnView() {
		value[Matrix.MSCALE_X] = (float) (vwidth) / imageWidth;

		scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
	}

	private void setImageHeightFitOnView() {
		value[Matrix.MSCALE_Y] = (float) (vheight) / imageHeight;

		scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
	}

	/**
	 * Centres only along an axis where the image is smaller than the view; for example a 1000 px
	 * wide image in a 1280 px view gets an x offset of 640 - 500 = 140.
	 */
	private void setCenter() {
		scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		if (scaledImageWidth < vwidth) {
			value[Matrix.MTRANS_X] = (float) (vwidth / 2) - (scaledImageWidth / 2);
		}
		if (scaledImageHeight < vheight) {
			value[Matrix.MTRANS_Y] = (float) (vheight / 2) - (scaledImageHeight / 2);
		}
	}

	/**
	 * Keeps a pinch or drag within bounds in 1x1. The offset is clamped so no edge pulls inside
	 * the view; for example a 2560 px wide image in a 1280 px view allows x offsets from -1280 to
	 * 0. An axis smaller than the view is refitted, so zooming out stops at the fit size, then the
	 * offsets are clamped again and centred. m_zoomed becomes true when either axis exceeds the
	 * view.
	 */
	private void changeMatrixValue(Matrix matrix, DVRImage view) {
		if (screenMode == SCREEN_MODE_1X1) {
			matrix.getValues(value);

			scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

			if (value[Matrix.MTRANS_X] < vwidth - scaledImageWidth) {
				value[Matrix.MTRANS_X] = vwidth - scaledImageWidth;
			}
			if (value[Matrix.MTRANS_Y] < vheight - scaledImageHeight) {
				value[Matrix.MTRANS_Y] = vheight - scaledImageHeight;
			}
			if (value[Matrix.MTRANS_X] > 0) {
				value[Matrix.MTRANS_X] = 0;
			}
			if (value[Matrix.MTRANS_Y] > 0) {
				value[Matrix.MTRANS_Y] = 0;
			}

			if (scaledImageWidth < vwidth) {
				setImageWidthFitOnView();
			}
			if (scaledImageHeight < vheight) {
				setImageHeightFitOnView();
			}

			scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

			if (value[Matrix.MTRANS_X] < vwidth - scaledImageWidth) {
				value[Matrix.MTRANS_X] = vwidth - scaledImageWidth;
			}
			if (value[Matrix.MTRANS_Y] < vheight - scaledImageHeight) {
				value[Matrix.MTRANS_Y] = vheight - scaledImageHeight;
			}
			if (value[Matrix.MTRANS_X] > 0) {
				value[Matrix.MTRANS_X] = 0;
			}
			if (value[Matrix.MTRANS_Y] > 0) {
				value[Matrix.MTRANS_Y] = 0;
			}

			setCenter();
			
			matrix.setValues(value);

			view.set_zoom(m_zoomed, (float)scaledImageWidth/vwidth);
			view.setImageMatrix(matrix);

			if (scaledImageWidth <= vwidth && scaledImageHeight <= vheight) {
				m_zoomed = false;
			} else {
				m_zoomed = true;
			}
		}

	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Ignored until connected. Two pointers pinch-zoom only in 1x1: a zoom starts when the fingers
	 * are more than 20 px apart and scales the snapshot about their midpoint; for example fingers
	 * moving from 200 to 300 px apart give a scale of 1.5. One pointer is routed to the touch_
	 * helpers. Every event ends with changeMatrixValue to clamp the result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dvr.isConnected()) {
			return super.onTouchEvent(event);
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int pointCount = event.getPointerCount();
		if (pointCount == 2) {
			if (screenMode == SCREEN_MODE_1X1) {
				switch (action) {
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					if (oldDist > 20f) {
						moveMatrix.set(matrix);
						midPoint(mid, event);
						mmode = ZOOM;
					}
					m_multi_touching = true;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mmode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mmode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > oldDist && (value[Matrix.MSCALE_X] >= (MAX_ZOOMX) || value[Matrix.MSCALE_Y] >= MAX_ZOOMX)) {
							return super.onTouchEvent(event);
						}
						// Pinch moves with the fingers 5 px or less apart are ignored.
						if (newDist > 5f) {
							matrix.set(moveMatrix);
							float scale = newDist / oldDist;
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}
			}
		} else if (pointCount == 1) {
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touch_down(event.getX(), event.getY(), event);
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(event.getX(), event.getY(), event);
				break;
			case MotionEvent.ACTION_UP:
				touch_up(event.getX(), event.getY());
				mmode = NONE;
				m_multi_touching = false;
				break;
			}
		}

		changeMatrixValue(matrix, views[screenStartCH]);
		return super.onTouchEvent(event);
	}

	/**
	 * A second down within 500 ms marks a double tap and clears the timer, so a third tap starts a
	 * new pair. When zoomed, the touch begins a drag from a snapshot of the matrix.
	 */
	public void touch_down(float x, float y, MotionEvent event) {
		mX = x;
		mY = y;

		// Check double click
		if (prev_down_time > 0 && prev_down_time + 500 > System.currentTimeMillis()) {
			double_clicked = true;
			prev_down_time = 0;
		} else {
			prev_down_time = System.currentTimeMillis();
		}

		if (m_zoomed) {
			moveMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mmode = DRAG;
		}
	}

	/**
	 * Moving beyond the threshold cancels a pending double tap. When zoomed a drag shifts the
	 * snapshot by the offset from the start point. Otherwise in PTZ mode the dominant axis picks
	 * one command per gesture: dragging right sends 3 and dragging down sends 1, left sends 4 and
	 * up sends 2, with reversePtz swapping each pair.
	 */
	public void touch_move(float x, float y, MotionEvent event) {

		// Check position change (to make it not double click)
		if (Math.abs(x - mX) > m_touch_xTH || Math.abs(y - mY) > m_touch_yTH) {
			touch_moved = true;
		}

		if (m_zoomed) {
			if (mmode == DRAG) {
				matrix.set(moveMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			}
		} else {
			if (!m_multi_touching) {
				/// pan/drag
				if (ptzmode) {
					if (Math.abs(x - mX) > Math.abs(y - mY)) { // horizontal
						if (x > mX + m_touch_xTH) {
							if (ptz_state == 0) {
								if(reversePtz){
									dvr.ptzControl(screenStartCH, 4);
									ptz_state = 4;
								}else{
									dvr.ptzControl(screenStartCH, 3);
									ptz_state = 3;
								}
							}
						} else if (mX > x + m_touch_xTH) {
							if (ptz_state == 0) {
								if(reversePtz){
									dvr.ptzControl(screenStartCH, 3);
									ptz_state = 3;
								}else{
									dvr.ptzControl(screenStartCH, 4);
									ptz_state = 4;
								}
							}
						}
					} else {
						// vertical
						if (y > mY + m_touch_yTH) {
							if (ptz_state == 0) {
								if(reversePtz){
									dvr.ptzControl(screenStartCH, 2);
									ptz_state = 2;
								}else{
									dvr.ptzControl(screenStartCH, 1);
									ptz_state = 1;
								}
							}
						} else if (mY > y + m_touch_yTH) {
							if (ptz_state == 0) {
								if(reversePtz){
									dvr.ptzControl(screenStartCH, 1);
									ptz_state = 1;
								}else{
									dvr.ptzControl(screenStartCH, 2);
									ptz_state = 2;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ends a gesture. When zoomed, only a double tap acts, resetting the zoom. Otherwise PTZ mode
	 * sends stop; without PTZ a horizontal swipe pages, right to the previous page and left to the
	 * next. A double tap on a grid opens the tapped view in 1x1, channel 0 if none matches; in 1x1
	 * it returns to the remembered grid.
	 */
	public void touch_up(float x, float y) {
		if(touch_moved ==true){
			double_clicked = false;
			prev_down_time = 0;
		}
		
		if (m_zoomed) {
			if (double_clicked) {
				init_matrix(0, 0);

				double_clicked = false;
				prev_down_time = 0;
			}
		} else {
			if (!m_multi_touching) {
				if (ptzmode) {
					dvr.ptzControl(screenStartCH, 0);
					ptz_state = 0;
				} else {
					// Check left or right
					if (x > mX + m_touch_xTH) {
						previousIndex();
					} else if (mX > x + m_touch_xTH) {
						nextIndex();
					}
				}
				if (double_clicked) {
					if (screenMode != SCREEN_MODE_1X1) {
						int i, startChannel = 0;
						for (i = screenStartCH; i < dvr.getNumChannels(); i++) {
							if (views[i].isClicked(x, y)) {
								startChannel = i;
								break;
							}
						}
						updateScreenMode(SCREEN_MODE_1X1, startChannel);
					} else {
						showPtzButtons(false);
						// The remembered grid keeps its start if the current channel still lies on
						// that page, otherwise it starts at the current channel and
						// updateScreenMode realigns it; for example an old 2x2 at 4 while showing
						// channel 9 becomes a 2x2 at 8. With no grid remembered, mode 0 (MAX) is
						// used.
						switch (screenMode_old) {
						case SCREEN_MODE_2X2:
							if (!(screenStartCH >= screenStartCH_old && screenStartCH < (screenStartCH_old + 4))) {
								screenStartCH_old = screenStartCH;
							}
							break;
						case SCREEN_MODE_3X3:
							if (!(screenStartCH >= screenStartCH_old && screenStartCH < (screenStartCH_old + 9))) {
								screenStartCH_old = screenStartCH;
							}
							break;
						case SCREEN_MODE_4X4:
							if (!(screenStartCH >= screenStartCH_old && screenStartCH < (screenStartCH_old + 16))) {
								screenStartCH_old = screenStartCH;
							}
							break;
						default:
							screenMode_old = 0;
							screenStartCH_old = 0;

						}
						updateScreenMode(screenMode_old, screenStartCH_old);
					}
					double_clicked = false;
					prev_down_time = 0;
				}
			}
		}
		// Cleared on every finger up so the next gesture starts without movement or drag state.
		touch_moved = false;
		mmode = NONE;
		
	}

	/**
	 * Except after the search path, streaming stops and the DVR is disconnected; every open native
	 * decoder is closed in all cases.
	 */
	protected void onDestroy() {
		if (dummy_disconnect == 0) {
			dvr.stopLive();
			dvr.disconnect();
			m_aDecoder.flush();
		}
		for (int i = 0; i < MAX_VIEW; i++) {
			if (decoderContext[i] >= 0) {
				Decoder.closeDecoder(decoderContext[i]);
				decoderContext[i] = -1;
			}
		}
		super.onDestroy();
	}

	/**
	 * Display size and swipe thresholds are read again so the relayout uses the new orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("DVRView", "Orientation change");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("DVRView", "ORIENTATION_LANDSCAPE");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d("DVRView", "ORIENTATION_PORTRAIT");
		}
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
		m_touch_xTH = displayWidth / 10;
		m_touch_yTH = displayHeight / 10;

		// Reset the stored mode so the layout is rebuilt with the saved one and its start channel
		final int screenMode = DVRView.screenMode;
		DVRView.screenMode = SCREEN_MODE_UNKNOWN;
		runOnUiThread(new Runnable() {
			public void run() {
				updateScreenMode(screenMode, screenStartCH);
			}
		});

	}

	public void onBackPressed() {
		// This is set before disconnecting, so the connection-ended event that follows does not
		// replace RESULT_CANCELED.
		closeRequested = true;
		// Audio is flushed and RESULT_CANCELED returned; m_finish keeps the following onPause from
		// disconnecting a second time.
		dvr.stopLive();
		dvr.disconnect();
		m_aDecoder.flush();

		setResult(RESULT_CANCELED);
		m_finish = true;
		finish();
	}

}
