package com.garnotro.DVRoid.datahandler;

import android.os.SystemClock;

public class Decoder {

	public final static int CODEC_MPEG4 = 2;
	public final static int CODEC_H264 = 3;
	public final static int CODEC_H265 = 4;
	
    static {
        System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("ntil");
    }
    
    public static long initDecoder(int type, int ch, int width, int height) {
    	return initializeDecoder(type, ch, width, height);
    }

    public static long initPbDecoder(int type, int ch, int width, int height) {
    	long farray = initializeDecoder(type, ch, width, height);
    	// This differs from initDecoder only in blocking the calling thread for 200 ms after the
    	// decoder is created. The handle is returned unchanged.
    	SystemClock.sleep(200);
    	return farray;
    }
    
    /** 
     * Creates a native decoder.
     * @return The decoder handle, to be kept for later calls
     */
    public static native long initializeDecoder(int type, int ch, int width, int height); 
    
    /** 
     * Decodes one encoded frame with the decoder given by its handle.
     */
    public static native int decode(long decoderInt, byte[] encodedFrame, int length, int[] returnedValues); // decode the image
    
    /**
     * Closes the decoder given by its handle.
     */
    public static native void closeDecoder(long decoder);
}
