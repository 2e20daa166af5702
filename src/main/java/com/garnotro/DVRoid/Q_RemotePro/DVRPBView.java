/*
 * Plays back recorded video from a DVR through the application's shared DVRControl, starting at
 * the date, time and channel given in the launching Intent. Up to 30 channels are shown in 1x1,
 * 2x2, 3x3 or 4x4 grids of DVRImage views. onStreamData filters frames by playback speed and the
 * channel bit mask ch_mask, decodes JPEG with BitmapFactory and other video through native
 * per-channel Decoder contexts, then posts bitmaps to the views through StreamHandler. Buttons
 * drive pause, play, fast-forward and rewind. Swipes page through channels, double taps toggle
 * grid and single view, and in single view pinch and drag move a Matrix clamped to the view.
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

import java.nio.ByteBuffer;
import java.util.Calendar;

public class DVRPBView extends Activity implements DVRControlListener, View.OnClickListener, View.OnTouchListener{

	/**
	 * Layout codes double as the grid side length: updateScreenMode divides the display by
	 * screenMode and loops screenMode by screenMode cells, so 2X2 gives four cells of half width
	 * and half height.
	 */
	public static final int 				SCREEN_MODE_UNKNOWN 	= -1;
	public static final int 				SCREEN_MODE_MAX 		= 0;	
	public static final int 				SCREEN_MODE_1X1 		= 1;
	public static final int 				SCREEN_MODE_2X2 		= 2;
	public static final int 				SCREEN_MODE_3X3 		= 3;
	public static final int 				SCREEN_MODE_4X4 		= 4;
	
	/**
	 * Upper bound on channels and on the views array; channel masks use bits 0 to 29 of an int, so
	 * the bound must stay below 32.
	 */
	public static final int 				MAX_VIEW 				= 30;

	/**
	 * Static, so the layout outlives a single instance; onCreate resets it, and UNKNOWN makes the
	 * first updateScreenMode call never hit its unchanged-state return.
	 */
	private static int 		screenMode			= SCREEN_MODE_UNKNOWN;
	/**
	 * The last grid layout and its start channel, recorded whenever a non-1x1 layout is applied,
	 * so a double tap in single view can go back to that grid page.
	 */
	private static int 		screenMode_old		= SCREEN_MODE_MAX;
	private static int 		screenStartCH		= 0;
	private static int 		screenStartCH_old	= 0;
	

	public static final int			DEFAULT_TEXT_SIZE = 18; 
	public static final int 		RESULT_CLOSE = 10;
	public static final int 		RESULT_BACK = 20;
	
	public static final int 		BUTTON_STATE_INVISIBLE = 0; 
	public static final int 		BUTTON_STATE_DISABLED = 1;
	public static final int 		BUTTON_STATE_NORMAL = 2;

	/**
	 * Codes passed to setButtonState to pick which playback button shows its active image.
	 */
	public static final short			PB_BTN_STATE_NORMAL = 0;
	public static final short			PB_BTN_STATE_PAUSE = 1;
	public static final short			PB_BTN_STATE_FF = 2;
	public static final short			PB_BTN_STATE_REW = 3;

	/**
	 * Touch gesture state held in mmode: DRAG pans a zoomed single view, ZOOM scales it with two
	 * fingers.
	 */
	private static final int 		NONE = 0;
	private static final int 		DRAG = 1;
	private static final int 		ZOOM = 2;
	private int 					mmode = NONE;
	/**
	 * Pinch enlargement stops once either scale factor in value reaches this.
	 */
	private static final float MAX_ZOOMX = 128.0f;

	/**
	 * Swipe and move thresholds in pixels, recomputed in onCreate and onConfigurationChanged as
	 * one tenth of the display size, e.g. 80 for an 800 pixel wide display.
	 */
	private static int 	   m_touch_xTH = 10;			
	private static int 	   m_touch_yTH = 10;			
			
	// Remember some things for zooming
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * matrix is the live image transform of the single view; moveMatrix is a snapshot taken at
	 * drag or pinch start so each move event is applied to the starting transform instead of
	 * compounding.
	 */
	private Matrix matrix = new Matrix();
	private Matrix moveMatrix = new Matrix();
	private float oldDist = 1f;
	/**
	 * The nine Matrix entries used as scratch space by the fit, center and clamp helpers, indexed
	 * with Matrix.MSCALE_X and the like.
	 */
	private float[] value = new float[9];
	private boolean m_zoomed = false;
	private boolean m_multi_touching = false;
	boolean m_finish = false;		// set when this activity finishes itself, so onPause doesn't disconnect
	boolean m_audio_onoff = false;

	private ProgressBar 	progress;

	private DVRImage[] 		views;
	private int 			displayHeight;
	private int 			displayWidth;
	private int 			viewHeight;
	private int 			viewWidth;
	private Bitmap			blankImage;
	private DVRControl		dvr;
	private Adecoder m_aDecoder;	
	private boolean closeRequested;
	/**
	 * Native decoder handle per channel; -1 means no decoder is open for that channel.
	 */
	private long[]			decoderContext;
	/**
	 * Shared RGB output buffer taken from the application; onStreamData refuses frames whose width
	 * times height exceeds its length.
	 */
	private int[]			decoderBuffer;
	
	private int[]			streamDataType;		// 0xf: codec
	private int[]			decoderWidth;
	private int[]			decoderHeight;
	
	private Calendar 		startTime;

	private boolean fpson;
	QtumApp app;
	private int imageWidth;
	private int imageHeight;
	private int scaledImageWidth;
	private int scaledImageHeight;
	private int vheight;
	private int vwidth;
	
	/**
	 * pb_mode is 1 while playing and 2 while paused; pb_speed is 1 for normal, 2 for fast forward,
	 * -2 for rewind and 0 for pause, and check_pb_speed compares incoming frames against it.
	 */
	private int pb_mode = 1;
	public int pb_speed = 1;
	private int pb_direction = 0;
	/**
	 * Bit i set means channel i is in the current layout; written only by updateScreenMode and
	 * read by onStreamData and StreamHandler to drop frames of channels no longer shown.
	 */
	private int ch_mask = 0;
	
	/**
	 * Set to 1 by the live and search buttons so onDestroy skips stopping playback and
	 * disconnecting, leaving the connection to the activity that receives the result.
	 */
	int dummy_disconnect = 0;
	/**
	 * Per-channel bit flags: a set bit makes onStreamData drop video for that channel until a
	 * frame with picture_type 0 arrives.
	 */
	int dec_waitI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvrplayer);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// -1 has every bit set, so every channel starts out waiting for picture_type 0 before its
		// first frame is decoded.
		dec_waitI = -1;
		decoderContext = new long[MAX_VIEW];
		streamDataType = new int[MAX_VIEW];
		decoderWidth = new int[MAX_VIEW];
		decoderHeight = new int[MAX_VIEW];
		// Width and height start at 10 so the first real frame of a channel differs from them and
		// forces decoder initialisation; init_matrix may use these placeholder sizes before any
		// frame arrives.
		for (int i = 0; i < MAX_VIEW; i++) {
			decoderContext[i] = -1;
			streamDataType[i] = -1;
			decoderWidth[i] = 10;
			decoderHeight[i] = 10;
		}
		// The screen state fields are static, so they are reset here rather than relying on their
		// initialisers, which run only once per process.
		screenMode = SCREEN_MODE_UNKNOWN;
		screenMode_old = SCREEN_MODE_MAX;
		screenStartCH = 0;
		screenStartCH_old = 0;
		prev_down_time  = 0;
		double_clicked = false;
		touch_moved = false;

		blankImage = BitmapFactory.decodeResource( getResources(), R.drawable.blank_bg);
		progress = (ProgressBar)findViewById(R.id.dvrpbview_progressbar);

		// load preferences
		SharedPreferences	preference = getSharedPreferences("Preferences", MODE_PRIVATE);
		fpson = preference.getBoolean("Show FPS", true);

		
		// better to get display dim. from activity rather than DVRImage
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		displayHeight = display.getHeight();
		viewHeight = displayHeight;
		displayWidth = display.getWidth();
		viewWidth = displayWidth;
		
		// One tenth of the display in each direction is the distance a finger must travel to count
		// as a swipe or a move.
		m_touch_xTH = displayWidth / 10;
		m_touch_yTH = displayHeight / 10;
		Log.d("DVRView", "Display=(" + displayWidth + "," + displayHeight + ")");
		
		// attach button listeners
		ImageButton btn = (ImageButton)findViewById(R.id.dvrpbview_btn_pause);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_play);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_rew);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_ff);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_search);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_close);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_live);
		btn.setOnClickListener(this);

		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_1);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_4);
		btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.dvrpbview_btn_audio);
		btn.setOnClickListener(this);

		showViewBg(false);


		views = new DVRImage[MAX_VIEW];
		views[0] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage1);
		views[1] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage2);
		views[2] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage3);
		views[3] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage4);
		views[4] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage5);
		views[5] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage6);
		views[6] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage7);
		views[7] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage8);
		views[8] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage9);
		views[9] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage10);
		views[10] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage11);
		views[11] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage12);
		views[12] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage13);
		views[13] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage14);
		views[14] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage15);
		views[15] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage16); 
		views[16] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage17);
		views[17] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage18);
		views[18] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage19);
		views[19] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage20); 
		views[20] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage21);
		views[21] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage22);
		views[22] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage23);
		views[23] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage24); 
		views[24] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage25);
		views[25] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage26);
		views[26] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage27);
		views[27] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage28); 
		views[28] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage29);
		views[29] = (DVRImage)findViewById(R.id.dvrplayer_dvrimage30);

		// Every view starts with a generic CAM name and the blank bitmap; real camera names
		// replace these once the connection reports success.
		for (int ch = 0; ch < MAX_VIEW; ch ++){
			views[ch].setDvrName("CAM"+ ch);
			views[ch].setTextSize(DEFAULT_TEXT_SIZE);
			views[ch].setShowfps(fpson);
			views[ch].setImageBitmap(blankImage);
			views[ch].setScaleType(ImageView.ScaleType.FIT_XY);
			views[ch].set_dz(getString(R.string.digital_zoom));
			views[ch].set_resolution_string(getString(R.string.resolution_over));
		}

		// The connection, audio decoder and decode buffer belong to the application object, so
		// they are shared with other activities rather than created here.
		app = (QtumApp)getApplicationContext();
		app.create();
		
		dvr = app.dvr;
		m_aDecoder = app.m_aDecoder;
		decoderBuffer = app.m_decoderBuffer;
		connectDVR();


	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Any pause not preceded by this activity finishing itself, for example the user leaving
		// the app, drops the DVR connection.
		if (m_finish){
			m_finish = false;
		}
		else{
			Log.i("DVRPBView", "unexpected onPause");
			dvr.disconnect();
		}
	}

	public void connectDVR() {
		Intent intent = getIntent();

		// Load connection info from the intent
		String ip = intent.getStringExtra("address");
		int port = intent.getIntExtra("port", 0);
		String id = intent.getStringExtra("id");
		String password = intent.getStringExtra("passwd");
		// The requested channel becomes the start channel used by the first 1x1 layout and by the
		// playback mask.
		screenStartCH = intent.getIntExtra("channel", 0);
		
		int hour = intent.getIntExtra("hour", 12);
		int minute = intent.getIntExtra("minute", 0);
		int year = intent.getIntExtra("year", 2012);
		int month = intent.getIntExtra("month", 1); 
		int date = intent.getIntExtra("date", 1);
		
		startTime = Calendar.getInstance();
		// Intent months are 1-based while Calendar months are 0-based, so a month extra of 3
		// becomes Calendar.MARCH; missing extras give noon on the first day of 2012.
		startTime.set(year, month - 1, date, hour, minute);

		Log.d("DVRPBView", "START Playback, time=" + startTime.get(Calendar.YEAR)
				+ "/" + (startTime.get(Calendar.MONTH) + 1) + "/"
				+ startTime.get(Calendar.DAY_OF_MONTH) + " "
				+ startTime.get(Calendar.HOUR) + ":"
				+ startTime.get(Calendar.MINUTE)
				+ ", channel=" + screenStartCH);
		

		// Cleared before connecting so connection events that arrive later are allowed to close
		// the activity through the default branch of onConnectionEvent.
		closeRequested = false;
		dvr.connect(ip, port, id, password, this);
	}


	@Override
	public void onConnectionEvent(int eventId) {


		Log.d("DVRPBView", "onConnectionEvent, code=" + DVRControl.getEventName(eventId));
		switch(eventId)
		{
			// The connected work touches views and so runs through runOnUiThread: it hides the
			// progress bar, names cameras, starts playback masked to the start channel, highlights
			// the play button and lays out a 1x1 view.
			case DVRControl.DVR_EVENT_CONNECTED:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);

						// set camera names
						for (int i = 0; i < dvr.getNumChannels(); i ++){
							views[i].setDvrName(dvr.UniCameraName(i));
						}
						showViewBg(true);
						
						// set playback mask and play
						dvr.startPlayBack(startTime, createChannelMask(screenStartCH));

						// reset pb speed
						setButtonState(PB_BTN_STATE_NORMAL);

						// set screen layout
						updateScreenMode(SCREEN_MODE_1X1, screenStartCH);
						
					}
				});
				break;
				
			case DVRControl.DVR_EVENT_RIGHT_CHANGED:
				// leave when the user has no playback right
				if (!dvr.checkRight(4)) {
					closeRequested = true;
					dvr.stopPlayBack();
					dvr.disconnect();
					m_aDecoder.flush();
					setResult(RESULT_OK);
					m_finish = true;
					finish();
				}
				break;
		// Any other event closes the activity with DVR_EVENT_PB_CLOSE as the result, unless a
		// close was already started by a button, back press or loss of rights.
		default:
			if (!closeRequested) {
				setResult(DVRControl.DVR_EVENT_PB_CLOSE);
				m_finish = true;
				finish();
			}
			break;
		}
	}
	
	/**
	 * Returns 0 when a frame's speed matches the current playback state and -1 otherwise, so
	 * frames still in flight from before a speed change are dropped; with HN1000 equal to 0 every
	 * speed is accepted.
	 */
	public int check_pb_speed(int speed){
		if (dvr.HN1000 == 0)	return 0;
		// While paused only speeds 0, -100, 101 and -101 pass; at normal speed only 1 passes, e.g.
		// a frame tagged 2 just after leaving fast forward is rejected.
		if (pb_speed == 0){
			if (speed == 0 ||
					speed == -100 ||
					speed == 101 ||
					speed == -101){
				return 0;
			}else{
				return -1;
			}
		}else if (pb_speed == 1){
			if (speed == 1) return 0;
			else	return -1;
		}else if (pb_speed > 1){
			if ( (speed >= 1)  && (speed <= 6)){
				return 0;
			}else{
				return -1;
			}
		}else{
			if ( (speed <= -1)  && (speed >= -6)){
				return 0;
			}else{
				return -1;
			}
		}
	}

	/**
	 * Scratch copy of a view's resolution-too-large flag, used only inside onStreamData.
	 */
	private int resol_chk_old = 0;

	@Override
	public int onStreamData(DvrStreamInfo s, byte[] buffer) {
		int init_zoom = 0;
		boolean video;

		// Returns -1 when a frame is dropped and 0 when it was drawn, sent to audio or quietly
		// ignored; only stream mode 1 and channels within the views array are handled.
		if (dvr.stream_mode != 1){
			return -1;
		}

		if (s.ch < 0 || s.ch >= MAX_VIEW){
			return -1;
		}

		// Width times height is computed in long so large reported sizes cannot overflow int. The
		// first oversized frame sets the view's flag, posts a handler with no bitmap and init_zoom
		// 1, and makes the channel wait for a picture_type 0 frame; later oversized frames only
		// return -1.
		if ((long) s.width * s.height > QtumApp.MAX_VIDEO_WIDTH * QtumApp.MAX_VIDEO_HEIGHT){
			resol_chk_old =  views[s.ch].get_resolution_chk();
			if (resol_chk_old == 0){
				resol_chk_old = 1;
				views[s.ch].set_resolution_chk(resol_chk_old);
				views[s.ch].post(new StreamHandler(views[s.ch], null, s.ch, 1));
				dec_waitI |= (1<<s.ch);
			}
			return -1;
		}
		
		// A frame within the size limit clears the flag set by the oversized branch above.
		resol_chk_old = views[s.ch].get_resolution_chk();
		if (resol_chk_old == 1){
			resol_chk_old = 0;
			views[s.ch].set_resolution_chk(resol_chk_old);
		}
		// Audio is only played in 1x1 layout, at speed 1, with the audio button on; otherwise
		// audio frames are ignored with 0 rather than counted as failures.
		if ((s.data_type &0xf) == 2){		// audio
			if (screenMode != SCREEN_MODE_1X1)	return 0;
			if (s.speed != 1)	return 0;
			if (!m_audio_onoff)	return 0;
			video = false;
		}else{
			video = true;
		}

		// Rejected video frames also set the wait bit, so decoding resumes only at the next
		// picture_type 0 frame once speed or channel selection matches again.
		if (check_pb_speed(s.speed) != 0){
			if (!video) return 0;
			dec_waitI |= (1<<s.ch);
			return -1;
		}
		if ( (ch_mask & (1<<s.ch)) == 0){	// check channel is still selected
			if (!video) return 0;
			dec_waitI |= (1<<s.ch);
			return -1;
		}
	
		// BE AWARE OF CH
		// in 1-ch playback, it's okay
		// in multiple view playback, must consider channel index

		if (dvr.ED1000 != 0 && (s.height == 480 || s.height == 576)){
			s.height = s.height >> 1;
		}
		
		// When HN1000 is 0 audio is dropped and every video frame is given type 769, which is none
		// of 257, 513 or 1025 and so goes to the H.264 decoder below.
		if (dvr.HN1000 == 0) {
			if (!video) return 0;
	
			s.data_type = 769;
		}
		
		// Audio reaching this point is handed to the shared audio decoder by channel and type.
		if (!video){
			m_aDecoder.decode(s.ch, s.data_type, buffer, s.cur_size);
			return 0;
		}
		// Check (Re-)Initialize necessity of decoder
		if ((s.data_type != streamDataType[s.ch]) ||
				s.width != decoderWidth[s.ch] ||
				s.height != decoderHeight[s.ch]){
			// A change of type, width or height closes any open decoder for the channel, marks
			// zoom for reset and makes the channel wait for a picture_type 0 frame.
			dec_waitI |= (1<<s.ch);
			streamDataType[s.ch] = s.data_type;
			decoderWidth[s.ch] = s.width;
			decoderHeight[s.ch] = s.height;
			if (decoderContext[s.ch] >= 0) {
				Decoder.closeDecoder(decoderContext[s.ch]);
				decoderContext[s.ch] = -1;
			}
			
			init_zoom = 1;
			
			// 513 opens an MPEG-4 decoder, 1025 an H.265 decoder and any other non-JPEG type an
			// H.264 decoder, each sized to the frame.
			if (s.data_type != 257){		// JPEG needs no decoder context
				if (s.data_type == 513){
					decoderContext[s.ch] = Decoder.initPbDecoder(Decoder.CODEC_MPEG4, s.ch, s.width, s.height);
				}else if (s.data_type == 1025) {
					decoderContext[s.ch] = Decoder.initPbDecoder(Decoder.CODEC_H265, s.ch, s.width, s.height);
				}else{
					decoderContext[s.ch] = Decoder.initPbDecoder(Decoder.CODEC_H264, s.ch, s.width, s.height);
				}
				Log.d("initDecoder", "ch" + s.ch + " decoderContext:" + decoderContext[s.ch]);
			}
			Log.d("DVRPBView", "Re-initialized " + screenStartCH + "th decoder. width " + s.width + " height " + s.height);
		}
		
		// Decode and draw
		if (s.data_type == 257){
			// JPEG frames are decoded straight to a Bitmap; after an OutOfMemoryError the decode
			// is retried once after System.gc(), and a second failure drops the frame.
			Bitmap bit = null;
			try {
				bit = BitmapFactory.decodeByteArray(buffer, 0, s.cur_size);
			}catch (OutOfMemoryError err) {
				Log.d("jpeg", "out of memory 1");
				System.gc();
				try{
					bit = BitmapFactory.decodeByteArray(buffer, 0, s.cur_size);
				}catch (OutOfMemoryError err2) {
					Log.d("jpeg", "out of memory 2");
					dec_waitI |= (1<<s.ch);
					return -1;
				}
			}
			views[s.ch].post(new StreamHandler(views[s.ch], bit, s.ch, init_zoom));
		} else {
			// See if decoder is good to use
			if (decoderContext[s.ch] < 0) {
				// A failed decoder initialisation leaves the context at -1; resetting the stored
				// type makes the next frame retry initialisation.
				streamDataType[s.ch] = -1;	// invalidate previous stream data type to force decoder reinit
				dec_waitI |= (1<<s.ch);
				return -1;
			}

			// wait for a key frame after a reset
			if ( (dec_waitI & (1<<s.ch)) != 0){
				// Only picture_type 0 may end the wait; the bit is cleared as soon as such a frame
				// is accepted.
				if (s.picture_type != 0)	return -1;
			}
			dec_waitI &= ~(1<<s.ch);

			// Guards the shared buffer: a frame of 1920 by 1080 needs 2073600 entries in
			// decoderBuffer or it is dropped.
			if (s.width <= 0 || s.height <= 0 ||
					(long) s.width * s.height > decoderBuffer.length) {
				dec_waitI |= (1<<s.ch);
				return -1;
			}

			// A negative result from the native decoder drops the frame and restarts the wait for
			// picture_type 0.
			int nDecode = Decoder.decode(decoderContext[s.ch], buffer, s.cur_size, decoderBuffer);
			if (nDecode < 0) {
				Log.e("DVRView.onStreamData", "error during decoding : " + nDecode);
				dec_waitI |= (1<<s.ch);
				return -1;
			}
			Bitmap bit;
			try {
				// The decoded pixels are copied into an RGB_565 bitmap with a stride equal to the
				// frame width, using the same one-retry-after-gc handling as the JPEG path.
				bit = Bitmap.createBitmap(decoderBuffer, 0, s.width, s.width, s.height, Bitmap.Config.RGB_565);
			}catch (OutOfMemoryError err) {
				Log.d("decode", "out of memory 1");
				System.gc();
				try{
					bit = Bitmap.createBitmap(decoderBuffer, 0, s.width, s.width, s.height, Bitmap.Config.RGB_565);
				}catch (OutOfMemoryError err2) {
					Log.d("decode", "out of memory 2");
					dec_waitI |= (1<<s.ch);
					return -1;
				}
			}
			views[s.ch].post(new StreamHandler(views[s.ch], bit, s.ch, init_zoom));
			
		}

		// Stream details are passed to the view only for frames that reached a view.
		views[s.ch].updateInfo(s);

		return 0;
	}

	/**
	 * Runs on the UI thread through View.post to set a channel's bitmap and optionally reset zoom,
	 * since views and the shared matrix are changed there.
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

		@Override
		public void run() {
			// The mask is checked again because the layout may change between posting and running;
			// frames for channels no longer shown are discarded.
			if ( (ch_mask & (1<<ch)) != 0){	// check channel is still selected
				image.setImageBitmap(bit);
			
				// reinit zoom on the UI thread
				if (init_zoom != 0){
					// Passing 0 for both sizes keeps the current view size and only recomputes
					// scale and centre for the new frame size.
					init_matrix(0, 0);
				}
			}
		}
	}

	/**
	 * Playback replies start with a result code read as a big-endian short at offset 0; a non-zero
	 * result is only logged.
	 */
	@Override
	public void onResponseData(int pktId, byte[] data, int size) {
		Log.d("onResponseData()", "Got " + DVRControl.getPacketName(pktId) + ", len=" + size);
		 ByteBuffer byteBuffer;
		// Handle playback-related feedbacks
		switch(pktId)
		{
		case DVRControl.CMD_PB_REC_DATE_RES:
		{
			byteBuffer = ByteBuffer.wrap(data);
			short result = byteBuffer.getShort(0);
			if (result != 0) {
				Log.d("onResponseData", "CMD_PB_REC_DATE_RES = Not OK");
				break;
			}
			// The date reply carries a second short at offset 2, read only when the result is 0.
			byteBuffer.getShort(2);
		}
		break;

		case DVRControl.CMD_PB_REC_TIME_RES:
		{
			byteBuffer = ByteBuffer.wrap(data);
			short result = byteBuffer.getShort(0);
			if (result!=0) {
				Log.d("onResponseData", "CMD_PB_REC_TIME_RES = Not OK");
				break;
			}
		}
		break;

		case DVRControl.CMD_PB_REC_EVENT_RES:
		{
			byteBuffer = ByteBuffer.wrap(data);
			short result = byteBuffer.getShort(0);
			if (result!=0) {
				Log.d("onResponseData", "CMD_PB_REC_TIME_RES = Not OK");
				break;
			}
		}
		break;
		case DVRControl.CMD_PB_END_RES:
		{
			Log.d("onResponseData", "got CMD_PB_END_RES");
		}
		break;
		}
	}

	public void selectNewTime(){
		getIntent();
	}

	/**
	 * Advances to the next page of the current layout and reapplies it. In 1x1 this steps one
	 * channel and wraps, e.g. channel 15 of 16 goes to 0. In 2x2 pages step by 4 and wrap to 0.
	 */
	public void nextIndex() {
		int newStart = 0;
		int chs = dvr.getNumChannels();
		
		switch (screenMode) {
		case SCREEN_MODE_1X1:
			newStart = (screenStartCH + 1) % chs;
			break;
		case SCREEN_MODE_2X2:
			if (chs > 4) {
				newStart = screenStartCH + 4;
				if (newStart >= chs) newStart = 0;
			}
			break;
		// 3x3 pages start at 0, 7, 14 and 21: with up to 16 channels they alternate between 0 and
		// 7, with more they cycle through all four; 9 or fewer channels always give page 0.
		case SCREEN_MODE_3X3:									// 7, 16, 30
			if (chs > 9){
				if (screenStartCH < 7){
					newStart = 7;
				}else if (chs > 16){
					if (screenStartCH < 14){
						newStart = 14;
					}else if (screenStartCH < 21){
						newStart = 21;
					}else{
						newStart = 0;
					}
				}else{
					newStart = 0;
				}
			}
			break;
		// 4x4 pages start at 0 and 14, and only exist when there are more than 16 channels.
		case SCREEN_MODE_4X4:									// 16, 30
			if (chs > 16){
				if (screenStartCH < 14){
					newStart = 14;
				}else{
					newStart = 0;
				}
			}
			break;
		}
		updateScreenMode(screenMode, newStart);
	}

	/**
	 * Mirror of nextIndex that steps back one page and wraps to the last page.
	 */
	public void previousIndex() {
		int newStart = 0;
		int chs = dvr.getNumChannels();
		
		// 2x2 : (30) 28 24 ... 0
		// 3x3 : (30) 21 14 7 0
		// 4x4 : (30) 14 0
		switch (screenMode) {
		case SCREEN_MODE_1X1:
			newStart = screenStartCH - 1;
			// Wraps from channel 0 to the last channel, e.g. 15 when there are 16.
			if (newStart < 0) newStart = chs - 1;
			break;
		case SCREEN_MODE_2X2:
			if (chs > 4)	{
				newStart = screenStartCH - 4;
				if (newStart < 0) {
					// Going back from the first 2x2 page picks the last page: 28 for 30 channels,
					// 4 for 7, otherwise chs minus 4, e.g. 12 for 16.
					if (chs == 30)	newStart = 28;
					else if (chs == 7) newStart = 4;
					else newStart = chs - 4;
				}
			}
			break;
		case SCREEN_MODE_3X3:
			if (chs > 9){
				// Going back from the first 3x3 page picks 21 for 30 channels, otherwise chs minus
				// 9, e.g. 7 for 16.
				if (screenStartCH < 7){
					if (chs == 30)	newStart = 21;
					else	newStart = chs - 9;
				}else if (screenStartCH < 14){
					newStart = 0;
				}else if (screenStartCH < 21){
					newStart = 7;
				}else{
					newStart = 14;
				}
			}
			break;				
		case SCREEN_MODE_4X4:
			if (chs > 16){
				if (screenStartCH < 14){
					newStart = 14;
				}else{
					newStart = 0;
				}
			}
			break;
		}
		updateScreenMode(screenMode, newStart);
	}
	
	
	/**
	 * Double-tap state shared by touch_down and touch_up: a second down within 500 ms sets
	 * double_clicked, and any move past the threshold cancels it.
	 */
	private boolean touch_moved;
	private long prev_down_time;
	private boolean double_clicked;


	/**
	 * Touch handling happens in onTouchEvent instead; returning false leaves events to other
	 * handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;		
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Pressing the button of the layout already shown pages forward; otherwise it switches to
		// that layout at the current start channel.
		case R.id.dvrpbview_btn_1:
			if (screenMode == SCREEN_MODE_1X1)	nextIndex();
			else		updateScreenMode(SCREEN_MODE_1X1, screenStartCH);
			break;
		case R.id.dvrpbview_btn_4:
			if (screenMode == SCREEN_MODE_2X2)	nextIndex();
			else		updateScreenMode(SCREEN_MODE_2X2, screenStartCH);
			break;
		case R.id.dvrview_btn_9:
			if (screenMode == SCREEN_MODE_3X3)	nextIndex();
			else		updateScreenMode(SCREEN_MODE_3X3, screenStartCH);
			break;
		case R.id.dvrview_btn_16:
			if (screenMode == SCREEN_MODE_4X4)	nextIndex();
			else		updateScreenMode(SCREEN_MODE_4X4, screenStartCH);
			break;
		case R.id.dvrpbview_btn_rew:
			playBackward();
			break;
		case R.id.dvrpbview_btn_pause:
			playPause();
			break;
		case R.id.dvrpbview_btn_play:
			playNormal();
			break;
		case R.id.dvrpbview_btn_ff:
			playForward();
			break;
		case R.id.dvrpbview_btn_audio:
			// Audio can only be toggled in 1x1; turning it off also flushes the audio decoder so
			// buffered sound stops.
			if (screenMode == SCREEN_MODE_1X1){
				if (m_audio_onoff){
					m_audio_onoff = false;
					dvr.audio_onoff(0);
					m_aDecoder.flush();
				}else{
					m_audio_onoff = true;
					if (screenMode == SCREEN_MODE_1X1){
						dvr.audio_onoff(1);
					}
				}
				ImageButton btn=(ImageButton)findViewById(R.id.dvrpbview_btn_audio);
				btn.setSelected(m_audio_onoff);
			}
			break;
		case R.id.dvrpbview_btn_live:
			// Live and search stop playback and flush audio but keep the connection, set
			// dummy_disconnect so onDestroy does not disconnect, and return the launching Intent
			// with the result code.
			closeRequested = true;
			dvr.stopPlayBack();
			m_aDecoder.flush();
			dummy_disconnect = 1;
			setResult(DVRControl.DVR_EVENT_LIVE, getIntent());
			m_finish = true;
			finish();
			break;
		case R.id.dvrpbview_btn_search:
			closeRequested = true;
			dvr.stopPlayBack();
			m_aDecoder.flush();
			dummy_disconnect = 1;
			setResult(DVRControl.DVR_EVENT_SEARCH_CLOSE, getIntent());
			m_finish = true;
			finish();
			break;
		case R.id.dvrpbview_btn_close:
			onBackPressed();
			break;
		}
	}

	/**
	 * Applies a layout and start channel: normalises both, lays out the visible views, resets
	 * zoom, turns audio on or off, and sends the new channel mask to the DVR. Calls with the
	 * current mode and start do nothing.
	 */
	public void updateScreenMode(int mode, int start){
		int chs = dvr.getNumChannels();
		
		Log.d("DVRView", "updateScreenMode, Mode=" + mode + ", start=" + start);

		// MAX maps to 2x2, and when HN1000 is 1 no layout larger than 2x2 is used.
		if (mode == SCREEN_MODE_MAX)	mode = SCREEN_MODE_2X2;

		if (dvr.HN1000 == 1 && mode > SCREEN_MODE_2X2)	mode = SCREEN_MODE_2X2;

		// align the start channel to the page of the layout
		switch (mode){
		case SCREEN_MODE_1X1:
			break;
		case SCREEN_MODE_2X2:
			// Start channels are rounded down to the page start, e.g. channel 6 in 2x2 gives start
			// 4.
			start = (start / 4) * 4;
			break;
		case SCREEN_MODE_3X3:								// 7, 16, 30
			// 3x3 pages start on multiples of 7 when there are more than 16 channels, e.g. channel
			// 17 gives 14; with 10 to 16 channels they start at 0 or 7; with 9 or fewer at 0.
			if (chs > 16){	start = (start / 7) * 7;	}	
			else if (chs > 9){
				if ( start < 7){		start = 0;		}
				else{		start = 7;			}
			}else{
				start = 0;
			}
			break;
		case SCREEN_MODE_4X4:									// 16, 30
			if (chs > 16){
				// 4x4 pages start at 0 or 14 when there are more than 16 channels, otherwise
				// always at 0.
				if (start < 14){	start = 0;		}
				else{	start = 14;				}
			}else{
				start = 0;
			}
			break;
		}
		// Out-of-range starts fall back to 0 and unknown modes to 1x1, so later indexing of views
		// stays within bounds.
		if ( (start < 0) || (start >= MAX_VIEW) || start >= chs){
			start = 0;
		}
		if ( (mode < SCREEN_MODE_1X1) || (mode > SCREEN_MODE_4X4) )	mode = SCREEN_MODE_1X1;
		
		if (screenMode == mode && screenStartCH == start)	return;

		screenMode = mode;
		boolean osdOn;
		// The OSD is only on in single view; grid layouts are recorded in the old fields for the
		// double-tap return.
		if (screenMode == SCREEN_MODE_1X1){
			osdOn = true;
		}else{
			osdOn = false;
			screenMode_old = mode;
			screenStartCH_old = start;
		}

		screenStartCH = start;		

		// Cell size is the display divided by the grid side, e.g. 800 by 480 in 2x2 gives 400 by
		// 240 cells.
		viewHeight = displayHeight / screenMode;
		viewWidth = displayWidth / screenMode;
		
		// Text shrinks by 2 per grid step and scales with display height against 320: 1x1 on a 480
		// high display gives (18 minus 2) times 1.5, that is 24.
		int textsize = (int) ((DEFAULT_TEXT_SIZE - screenMode * 2) * ((float) displayHeight / 320.0));

		// All views are hidden first and given MATRIX scaling in single view so pinch zoom can
		// work, or FIT_XY in grids.
		for (int i = 0; i < MAX_VIEW; i ++){
			views[i].setVisibility(View.GONE);
			if (screenMode == SCREEN_MODE_1X1){
				views[i].setScaleType(ImageView.ScaleType.MATRIX);
			}else {
				views[i].setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
		
		// Cells fill row by row from the start channel, e.g. 3x3 from 7 shows channels 7 to 15;
		// cells past the channel count stay hidden.
		for(int ym = 0; ym < screenMode; ym ++ ){
			for (int xn = 0; xn < screenMode; xn ++){
				int current = screenStartCH + ym * screenMode + xn;
				if (current < chs){
					((AbsoluteLayout.LayoutParams)views[current].getLayoutParams()).x = viewWidth * xn; 
					((AbsoluteLayout.LayoutParams)views[current].getLayoutParams()).y = viewHeight * ym;
					((AbsoluteLayout.LayoutParams)views[current].getLayoutParams()).width = viewWidth;
					((AbsoluteLayout.LayoutParams)views[current].getLayoutParams()).height = viewHeight;
					views[current].setVisibility(View.VISIBLE);
					views[current].setTextSize(textsize);
					views[current].setOsdOn(osdOn);
					views[current].setImageBitmap(blankImage);
				}
			}			
		}
		// Zoom is reset for the start channel's view using the new cell size.
		init_matrix(viewWidth, viewHeight);
		
		// Audio follows the layout: restored in 1x1 if it was on, and in grids forced off with the
		// button deselected.
		if (screenMode == SCREEN_MODE_1X1){
			if (m_audio_onoff){
				dvr.audio_onoff(1);
			}
		}else{
			dvr.audio_onoff(0);
			m_aDecoder.flush();
			if (m_audio_onoff) {
				m_audio_onoff = false;
				ImageButton btn=(ImageButton)findViewById(R.id.dvrpbview_btn_audio);
				btn.setSelected(m_audio_onoff);
			}
		}
		
		// The mask covers side squared channels from the start, capped at MAX_VIEW: 2x2 from 4
		// sets bits 4 to 7, which is 240.
		int mask = 0;
		int lastindex = screenStartCH + screenMode * screenMode;
		for (int i = screenStartCH; i < lastindex && i < MAX_VIEW; i ++){
			mask += Math.pow(2.0, i);
		}
		// The DVR is told which channels to send, and ch_mask is stored for filtering frames
		// already in flight.
		dvr.setChMask(mask);
		ch_mask = mask;
	}

	/**
	 * Resets all four playback buttons to their normal images, then highlights the one for the
	 * given state; unknown states highlight play.
	 */
	public void setButtonState(int state) {
		ImageButton btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_pause);	
		btnImgView.setImageResource(R.drawable.button_pb_pause_normal);

		btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_play);	
		btnImgView.setImageResource(R.drawable.button_pb_play_normal);

		btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_ff);	
		btnImgView.setImageResource(R.drawable.button_pb_ff_normal);

		btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_rew);	
		btnImgView.setImageResource(R.drawable.button_pb_rew_normal);

		switch (state) {
		case PB_BTN_STATE_PAUSE:
			btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_pause);	
			btnImgView.setImageResource(R.drawable.button_pb_pause_active);
			break;
		case PB_BTN_STATE_FF:
			btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_ff);	
			btnImgView.setImageResource(R.drawable.button_pb_ff_active);
			break;
		case PB_BTN_STATE_REW:
			btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_rew);	
			btnImgView.setImageResource(R.drawable.button_pb_rew_active);
			break;
		case PB_BTN_STATE_NORMAL:
		default:
			btnImgView = (ImageButton)findViewById(R.id.dvrpbview_btn_play);	
			btnImgView.setImageResource(R.drawable.button_pb_play_active);
			break;
		}
		
	}
	
	/**
	 * true shows the button background and hides the connecting background; false does the
	 * opposite, as used before the connection is made.
	 */
	private void showViewBg(boolean state){
		ImageView view = (ImageView)findViewById(R.id.dvrpbview_connect_bg);
		ImageView button = (ImageView)findViewById(R.id.dvrpbview_btn_bg);
		if (state){
			view.setVisibility(View.INVISIBLE);
			button.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.VISIBLE);
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns to speed 1 forwards; from fast forward the DVR is paused before the forward command,
	 * while from pause or rewind the forward command is sent directly. Calling it at normal speed
	 * does nothing.
	 */
	public void playNormal(){
		if (pb_mode == 1){
			if (pb_speed == 1)	return;	// NORMAL
			if (pb_speed > 1){
				dvr.pausePlayBack();
			}
		}
		pb_mode = 1;
		pb_speed = 1;
		pb_direction = 0;
		dvr.forwardPlayBack(pb_speed);
		setButtonState(PB_BTN_STATE_NORMAL);
	}
	
	/**
	 * Pausing is ignored when already paused; otherwise speed becomes 0 and buffered audio is
	 * flushed.
	 */
	public void playPause(){
		if (pb_mode == 2)	return;
		pb_mode = 2;
		pb_speed = 0;
		pb_direction = 0;
		dvr.pausePlayBack();
		m_aDecoder.flush();
		setButtonState(PB_BTN_STATE_PAUSE);
	}
	
	/**
	 * While playing this sets forward speed 2; while paused it asks the DVR to step forward
	 * instead.
	 */
	public void playForward(){
		if (pb_mode == 1){
			pb_speed = 2;
			pb_direction = 0;
			dvr.forwardPlayBack(pb_speed);
			m_aDecoder.flush();
			setButtonState(PB_BTN_STATE_FF);
		}else {
			dvr.stepForwardPlayBack();
		}
	}
	
	/**
	 * While playing this sets reverse speed -2; while paused it asks the DVR to step backward
	 * instead.
	 */
	public void playBackward(){
		if (pb_mode == 1){
			pb_speed = -2;
			dvr.backwardPlayBack(pb_speed);
			m_aDecoder.flush();
			setButtonState(PB_BTN_STATE_REW);		
		}else {
			dvr.stepBackwardPlayBack();
		}
	}

	/**
	 * Stops and disconnects unless live or search already handed the connection on, then always
	 * closes every native decoder that is still open.
	 */
	@Override
	protected void onDestroy() {
		if (dummy_disconnect == 0){
			dvr.stopPlayBack();
			dvr.disconnect();
			m_aDecoder.flush();
		}
		for (int i =0; i < MAX_VIEW; i ++) {
			if (decoderContext[i] >= 0) {
				Decoder.closeDecoder(decoderContext[i]);
				decoderContext[i] = -1;
			}
		}
		super.onDestroy();
	}

	/**
	 * Mask with only the given channel's bit, e.g. channel 3 gives 8; used for the first playback
	 * request.
	 */
	private int createChannelMask(int startch) {
		return 1 << startch;
	}

	/**
	 * Coordinates of the last single-finger down, used as the origin for swipe and move
	 * thresholds.
	 */
	private float mX = 0;
	private float mY = 0;
	
	/**
	 * Records the down point and detects double taps; when zoomed it also snapshots the matrix and
	 * starts a drag.
	 */
	public void touch_down(float x, float y, MotionEvent event) {
		mX = x;
		mY = y;
		
		// A down within 500 ms of the previous one counts as a double tap, and the timer is
		// cleared so a third tap starts a new pair.
		if (prev_down_time > 0 && prev_down_time + 500 > System.currentTimeMillis()){
			double_clicked = true;
			prev_down_time = 0;
		}else{
			prev_down_time = System.currentTimeMillis();
		}
		
		if (m_zoomed) {
			moveMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mmode = DRAG;					
		}
	}

	/**
	 * Interprets a finger lift: when zoomed a double tap resets zoom; otherwise a horizontal swipe
	 * pages and a double tap toggles between grid and single view.
	 */
	public void touch_up(float x, float y) {
		
		// Any move past the threshold during this touch cancels a pending double tap.
		if (touch_moved){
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

			// Swipes are ignored after a two-finger gesture; moving right by more than the
			// threshold goes to the previous page and moving left to the next.
			if (!m_multi_touching){
				// horizontal swipe changes the page
				if (x > mX + m_touch_xTH) {
					previousIndex();
				} 
				else if (mX > x + m_touch_xTH) {
					nextIndex();
				}
				
				if (double_clicked) {
					if (screenMode != SCREEN_MODE_1X1){
						int startChannel = 0;
						// Searches views from the start channel for one containing the tap; if
						// none does, channel 0 is opened.
						for (int i = screenStartCH; i < dvr.getNumChannels(); i ++){
							if (views[i].isClicked(x, y)){
								startChannel = i;
								break;
							}
						}
						updateScreenMode(SCREEN_MODE_1X1, startChannel);
					}
					else {
						// The remembered grid page is moved to the current channel when that
						// channel lies outside it, e.g. 2x2 page 0 while viewing channel 5 becomes
						// start 5, which updateScreenMode rounds down to 4.
						switch (screenMode_old) {
						case SCREEN_MODE_2X2:
							if (screenStartCH < screenStartCH_old || screenStartCH >= screenStartCH_old+4)	screenStartCH_old = screenStartCH;
							break;
						case SCREEN_MODE_3X3:
							if (screenStartCH < screenStartCH_old || screenStartCH >= screenStartCH_old+9)	screenStartCH_old = screenStartCH;
							break;
						case SCREEN_MODE_4X4:
							if (screenStartCH < screenStartCH_old || screenStartCH >= screenStartCH_old+16)	screenStartCH_old = screenStartCH;
							break;
						case SCREEN_MODE_MAX:
						default:
							screenMode_old = SCREEN_MODE_MAX;
							screenStartCH_old = 0;
							break;
						}
						updateScreenMode(screenMode_old, screenStartCH_old);
					}
					double_clicked = false;
					prev_down_time = 0;
				}
			}

		}
		touch_moved = false;
		mmode = NONE;
	}

	/**
	 * Flags the touch as moved once it passes either threshold; while dragging, the matrix is
	 * rebuilt from the snapshot plus the finger offset from the drag start.
	 */
	public void touch_move(float x, float y, MotionEvent event) {
		if (Math.abs(x - mX) > m_touch_xTH || Math.abs(y - mY) > m_touch_yTH){
			touch_moved = true;
		}
		
		if (m_zoomed) {
			if (mmode == DRAG) {
				matrix.set(moveMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			} 
		}
	}

	/**
	 * Distance between the first two pointers, with each coordinate difference truncated to int
	 * before squaring.
	 */
	int getDistance(MotionEvent event) {
		int dx = (int) (event.getX(0) - event.getX(1));
		int dy = (int) (event.getY(0) - event.getY(1));

		return (int) (Math.sqrt(dx * dx + dy * dy));
	}

	/**
	 * Resets the view transform to fit the start channel's last decoded frame into the view and
	 * centres it; sizes of 0 keep the previous view size.
	 */
	private void init_matrix(int vw, int vh) {
		m_zoomed = false;
		mmode = NONE;
		matrix.reset();
		matrix.getValues(value);
		if (vw > 0) vwidth = vw;
		if (vh > 0) vheight = vh;
		// The image size is the start channel's decoder size, which is 10 by 10 until its first
		// frame arrives.
		imageWidth = decoderWidth[screenStartCH];
		imageHeight = decoderHeight[screenStartCH];
		setImageFitOnView();
		setCenter();
		matrix.setValues(value);
		// Only single view uses the matrix; grids report zoom factor 1 to the view.
		if (screenMode == SCREEN_MODE_1X1){
			views[screenStartCH].set_zoom(m_zoomed, (float)(scaledImageWidth) / vwidth);
			views[screenStartCH].setImageMatrix(matrix);
		}else{
			views[screenStartCH].set_zoom(m_zoomed, 1);
		}
	}
	
	/**
	 * Scales each axis independently so the frame fills the view, e.g. 704 by 480 into 800 by 480
	 * gives scale about 1.136 by 1.0.
	 */
	private void setImageFitOnView() {
		value[Matrix.MSCALE_X] = (float) vwidth / imageWidth;
		value[Matrix.MSCALE_Y] = (float) vheight / imageHeight;
		scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
	}
	private void setImageWidthFitOnView() {
		value[Matrix.MSCALE_X] = (float) vwidth / imageWidth;
		scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
	}
	private void setImageHeightFitOnView() {
		value[Matrix.MSCALE_Y] = (float) vheight / imageHeight;
		scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
	}
	/**
	 * Sets translation to centre an axis only when the scaled image is smaller than the view on
	 * that axis; larger axes keep their translation.
	 */
	private void setCenter() {		// center the image in the empty space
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
	 * After every touch in single view, reads the live matrix and clamps it so the image neither
	 * shrinks below the view nor leaves a gap at an edge, then applies it to the view.
	 */
	private void changeMatrixValue(Matrix matrix,  DVRImage view) {
		if (screenMode != SCREEN_MODE_1X1)	return;
		matrix.getValues(value);
		scaledImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaledImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
	
		// Translation is kept between view size minus scaled size and 0, e.g. a 1600 wide image in
		// an 800 wide view can shift from -800 to 0.
		if (value[Matrix.MTRANS_X] < vwidth - scaledImageWidth)	value[Matrix.MTRANS_X] = vwidth - scaledImageWidth; 
		if (value[Matrix.MTRANS_Y] < vheight - scaledImageHeight)	value[Matrix.MTRANS_Y] = vheight - scaledImageHeight;
		if (value[Matrix.MTRANS_X] > 0)	value[Matrix.MTRANS_X] = 0;
		if (value[Matrix.MTRANS_Y] > 0)	value[Matrix.MTRANS_Y] = 0;
		
		// An axis scaled smaller than the view is refitted to it, and the clamps are repeated with
		// the new scale.
		if (scaledImageWidth < vwidth) setImageWidthFitOnView();
		if (scaledImageHeight < vheight) setImageHeightFitOnView();
		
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
		// The view is given m_zoomed as it stood before this call; the new value below takes
		// effect from the next touch event.
		view.set_zoom(m_zoomed, (float)(scaledImageWidth) / vwidth );
		view.setImageMatrix(matrix);
		
		// Zoomed means the image is larger than the view on either axis, which enables dragging
		// and double-tap reset.
		if (scaledImageWidth <= vwidth && scaledImageHeight <= vheight) {
			m_zoomed = false;
		} else {
			m_zoomed = true;
		}
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Euclidean distance between the first two pointers in float, the base for the pinch scale
		// ratio.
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
	 * Touch input is ignored until connected; afterwards two fingers pinch and one finger taps,
	 * swipes or drags, and the matrix is clamped after every event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dvr.isConnected()){
			return super.onTouchEvent(event);
		}
		
		int pointCount;
		float newDist;
		// ACTION_MASK strips the pointer index so second-finger down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		pointCount = event.getPointerCount();
		
		if (pointCount == 2) {
			// pinch zoom only in 1x1 mode
			if (screenMode != SCREEN_MODE_1X1)	action = 0;
			
			// Outside 1x1 the action is replaced with ACTION_DOWN, which this switch ignores, so
			// two fingers do nothing in grids.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				
				// A pinch starts only when the fingers are more than 20 pixels apart, which also
				// keeps the ratio below from dividing by a tiny distance.
				if (oldDist > 20f) {
					moveMatrix.set(matrix);
					midPoint(mid, event);
					mmode = ZOOM;
				} 
				m_multi_touching = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (mmode == ZOOM) {
					newDist = spacing(event);
					
					// Spreading the fingers further is ignored once either scale in value has
					// reached MAX_ZOOMX, while pinching in still works.
					if (newDist > oldDist && (value[Matrix.MSCALE_X] >= MAX_ZOOMX || value[Matrix.MSCALE_Y] >= MAX_ZOOMX)) {
						return super.onTouchEvent(event);
					}
					
					if (newDist > 5f) {
						matrix.set(moveMatrix);
						// Scale is the ratio to the starting distance applied to the snapshot
						// around the midpoint, e.g. 100 to 150 pixels gives 1.5.
						float scale = (newDist / oldDist);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				mmode = NONE;
				break;
			}
		} else if (pointCount == 1) {
			switch (action) {
		    case MotionEvent.ACTION_DOWN:
		    	touch_down(event.getX(), event.getY(), event);
		    	break;
		    case MotionEvent.ACTION_UP:
		    	touch_up(event.getX(), event.getY());
		    	mmode = NONE;
		    	m_multi_touching = false;
		    	break;
		    case MotionEvent.ACTION_MOVE:
		    	touch_move(event.getX(), event.getY(), event);
		    	break;
		    }
		}
		// Called for every event; it returns at once unless the layout is 1x1.
		changeMatrixValue(matrix, views[screenStartCH]);
		
		return super.onTouchEvent(event);
	}

	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("DVRPBView", "Orientation change");

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("DVRPBView", "ORIENTATION_LANDSCAPE");
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			Log.d("DVRPBView", "ORIENTATION_PORTRAIT");
		}
		
		// Display size and swipe thresholds are re-read because orientation swaps width and
		// height.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
		
		m_touch_xTH = displayWidth / 10;
		m_touch_yTH = displayHeight / 10;

		// force a relayout with the saved mode
		final int save_mode = screenMode;
		// Forces updateScreenMode past its unchanged-state return. The layout keeps its start
		// channel at the new display size.
		screenMode = SCREEN_MODE_UNKNOWN;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateScreenMode(save_mode, screenStartCH);
			}});
    }

	/**
	 * Back and the close button end the session fully: stop playback, disconnect, flush audio and
	 * return RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		closeRequested = true;
		dvr.stopPlayBack();
		dvr.disconnect();
		m_aDecoder.flush();

		setResult(Activity.RESULT_CANCELED);
		m_finish = true;
		finish();
	}
}
