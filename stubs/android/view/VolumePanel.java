package android.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioService;
import android.media.ToneGenerator;
import android.widget.LinearLayout;

/**
 * Stand-in of Android 4.4's system volume panel (hidden, and gone from later Android), with just
 * what the module hooks: the panel view that a volume change shows, and the key beep.
 */
public class VolumePanel {
	private static final int BEEP_VOLUME = ToneGenerator.MAX_VOLUME / 2;

	private final Context mContext;
	private final AudioService mAudioService;
	private final boolean mVoiceCapable;
	private final View mPanel;
	private ToneGenerator mToneGenerator;

	public VolumePanel(Context context, AudioService volumeService) {
		mContext = context;
		mAudioService = volumeService;
		mVoiceCapable = context.getResources().getBoolean(com.android.internal.R.bool.config_voice_capable);
		mPanel = new LinearLayout(context);
		mPanel.setVisibility(View.GONE);
	}

	protected void onPlaySound(int streamType, int flags) {
		// Only one generator is kept, built for the first stream asked, and the tone is never
		// stopped. Android 4.4 keeps one generator per stream and stops each beep shortly after it
		// starts.
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(streamType, BEEP_VOLUME);
		}
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	}

	protected void onShowVolumeChanged(int streamType, int flags) {
		if ((flags & AudioManager.FLAG_SHOW_UI) != 0) {
			mPanel.setVisibility(View.VISIBLE);
		}
	}
}
