/*
 * Attaches the platform echo canceler and noise suppressor to the audio session of a given
 * AudioRecord, and enables each one that starts out disabled. Each outcome is only logged, so the
 * recording goes on with or without the effects.
 */
package org.obvelia.media;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

public class RtpStreamSenderNew_SDK16 {

	private final static String TAG = "RecSend";

	// The effects of the last recording, kept so they are not finalized while it records, and
	// released when the next recording gets its own.
	private static AcousticEchoCanceler echoCanceler;
	private static NoiseSuppressor noiseSuppressor;

	//aec
	public static void aec(AudioRecord audioRecord)
	{

		if (AcousticEchoCanceler.isAvailable())
		{
			if (echoCanceler != null) echoCanceler.release();
			// create may return null, and the branches below only log that case. The static field
			// is then left null, so the next call has nothing to release.
			echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
			if ((echoCanceler!=null)&&(!echoCanceler.getEnabled()))
			{
				Log.i(TAG, "aec:   not-null  &&  not-enable" );
				echoCanceler.setEnabled(true);
			}
			else if (echoCanceler==null){
				Log.i(TAG, "aec:   null" );
			}
			else{
				Log.i(TAG, "aec:   enabled" );
			}
		}
		else
		{
			Log.i(TAG, "aec:   not-available" );
		}

		// Noise suppression is checked apart from echo cancellation, so either effect can be
		// missing while the other runs.
		if (NoiseSuppressor.isAvailable())
		{
			if (noiseSuppressor != null) noiseSuppressor.release();
			noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
			if ((noiseSuppressor!=null)&&(!noiseSuppressor.getEnabled()))
			{
				Log.i(TAG, "ns:   not-null  &&  not-enable" );
				noiseSuppressor.setEnabled(true);
			}
			else if (noiseSuppressor==null)
			{
				Log.i(TAG, "ns:   null" );
			}
			else
			{
				Log.i(TAG, "ns:   enabled" );
			}
		}
		else
		{
			Log.i(TAG, "ns:   not-available" );
		}


	}

}
