package android.media;

import android.content.Context;

/**
 * Stand-in of Android 4.4's AudioService (hidden, and moved in later Android), with just what the
 * module hooks: voice capability and the stream volume aliases.
 */
public class AudioService {
	// The stream whose volume each stream follows, by stream type: voice call, system, ring, music,
	// alarm, notification, bluetooth SCO, system enforced, DTMF, TTS.
	private static final int[] STREAM_VOLUME_ALIAS_VOICE = {0, 2, 2, 3, 4, 2, 6, 2, 2, 3};
	private static final int[] STREAM_VOLUME_ALIAS_NON_VOICE = {0, 3, 2, 3, 4, 2, 6, 3, 3, 3};

	private final boolean mVoiceCapable;
	private int[] mStreamVolumeAlias;

	public AudioService(Context context) {
		mVoiceCapable = context.getResources().getBoolean(com.android.internal.R.bool.config_voice_capable);
		updateStreamVolumeAlias(false);
	}

	/**
	 * The updateVolumes argument is ignored in this stub; in Android 4.4, passing true also
	 * refreshes the stream volumes.
	 */
	private void updateStreamVolumeAlias(boolean updateVolumes) {
		mStreamVolumeAlias = (mVoiceCapable ? STREAM_VOLUME_ALIAS_VOICE : STREAM_VOLUME_ALIAS_NON_VOICE).clone();
	}
}
