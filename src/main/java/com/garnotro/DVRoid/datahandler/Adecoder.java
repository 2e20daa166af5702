/*
 * Plays mu-law audio. decode expands each byte with ulawToLinear into a 16-bit sample and streams
 * the result to one AudioTrack, which is made on the first call and restarted whenever flush has
 * paused it. decode and flush share one lock, so a flush never lands in the middle of a write.
 */
package com.garnotro.DVRoid.datahandler;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio decoder: G.711 mu-law, 8 kHz mono, played as 16-bit PCM through one AudioTrack.
 */
public class Adecoder {
	public static final int SAMPLE_RATE = 8000;
	private AudioTrack track;

	public synchronized void decode(int ch, int data_type, byte[] buf, int len) {
		// Two output bytes per input byte, and AudioTrack's ByteBuffer write needs the samples in
		// native byte order.
		ByteBuffer pcm = ByteBuffer.allocate(len * 2).order(ByteOrder.nativeOrder());
		for (int i = 0; i < len; i++)
			pcm.putShort(ulawToLinear(buf[i]));
		// Sets the position back to 0 so write reads the samples just put.
		pcm.flip();

		if (track == null) {
			int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer holds at least SAMPLE_RATE bytes: 8000 bytes, which is 4000 samples or
			// half a second of audio.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SAMPLE_RATE), AudioTrack.MODE_STREAM);
		}
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			track.play();
		// Non-blocking, so a full buffer drops audio rather than holding up the video frames
		// that come on the same thread.
		track.write(pcm, len * 2, AudioTrack.WRITE_NON_BLOCKING);
	}

	/**
	 * Drops what is queued. The next decode starts playing again.
	 */
	public synchronized void flush() {
		if (track != null) {
			track.pause();
			track.flush();
		}
	}

	/**
	 * G.711 mu-law expansion of one byte to a 16-bit sample.
	 */
	static short ulawToLinear(byte ulaw) {
		// The byte is stored inverted. For example, 0xFF gives u=0 and sample 0, while 0x00 gives
		// u=0xFF and exponent 7; ((15<<3)+0x84)<<7 - 0x84 is 32124, and the sign bit makes it
		// -32124.
		int u = ~ulaw & 0xff;
		int exponent = (u >> 4) & 0x07;
		int sample = ((((u & 0x0f) << 3) + 0x84) << exponent) - 0x84;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}
}
