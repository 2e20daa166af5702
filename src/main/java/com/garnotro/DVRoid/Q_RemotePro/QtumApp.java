/*
 * Builds the app-wide DVRControl, Adecoder and decoded-frame buffer once when create() is called,
 * and registers a receiver that disconnects the DVR whenever the screen turns off.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garnotro.DVRoid.datahandler.Adecoder;
import com.garnotro.DVRoid.datahandler.DVRControl;

public class QtumApp extends Application {
	private static int bcreated = 0;
	public static final int MAX_VIDEO_HEIGHT = 1200;
	public static final int MAX_VIDEO_WIDTH = 1920;
	public DVRControl dvr;
	public Adecoder m_aDecoder;
	public int[] m_decoderBuffer;
	
	BroadcastReceiver screenoff = new BroadcastReceiver() {		    
		public static final String Screenoff = "android.intent.action.SCREEN_OFF";		     
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("QtumApp", "onReceive");
		    if(intent.getAction().equals(Screenoff)){
				//모든 접속을 끊는다.
				dvr.disconnect();
			}
		}
	};
	
	public void create(){
		// The static flag makes this setup run only on the first call in the process; later calls
		// keep the existing objects.
		if (bcreated == 0){
			dvr = new DVRControl();
			bcreated = 1;			
			IntentFilter offfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			// Registering after dvr is assigned means the receiver only fires once dvr exists.
			registerReceiver(screenoff, offfilter);
			m_aDecoder = new Adecoder();
			// Buffer for decoded frames
			m_decoderBuffer = new int[QtumApp.MAX_VIDEO_WIDTH*QtumApp.MAX_VIDEO_HEIGHT + 52];
		}
	}

}
