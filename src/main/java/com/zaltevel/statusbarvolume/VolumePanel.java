/*
 * A Handler on the main looper that owns a top-of-screen dialog of volume sliders. Settings are
 * read once from Preferences in the constructor. Each setter stores its new value and rebuilds the
 * rows when it changes which rows exist. Volume changes arrive as messages through
 * postVolumeChanged, so callers on any thread are handled on the main thread. A change with
 * FLAG_SHOW_UI refreshes every slider, shows the dialog and restarts the hide timer, and moving a
 * slider by hand sets that stream's volume and restarts the timer as well.
 */
package com.zaltevel.statusbarvolume;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Set;

/**
 * Our own volume panel, shown at the top of the screen in place of the system one: a labelled
 * slider for each chosen stream, plus notification while it is not linked to ring. It hides itself
 * once the timeout has passed since the last change or slider move.
 */
public class VolumePanel extends Handler {
	/**
	 * MSG_TIMEOUT is the only message sent delayed, so removeMessages can cancel just the pending
	 * hide.
	 */
	private static final int MSG_VOLUME_CHANGED = 0;
	private static final int MSG_TIMEOUT = 1;

	// The sliders in panel order, with their labels.
	private static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
			AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC};
	/**
	 * LABELS is indexed in step with STREAMS, so reordering one means reordering the other.
	 */
	private static final int[] LABELS = {R.string.volume_ring, R.string.volume_notification,
			R.string.volume_alarm, R.string.volume_music};

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Dialog mDialog;
	private final ViewGroup mSliderGroup;
	/**
	 * Keyed by stream type and kept in step with the rows in mSliderGroup, since createSliders
	 * clears and refills both together.
	 */
	private final SparseArray<SeekBar> mSliders = new SparseArray<SeekBar>();

	/**
	 * Milliseconds, as sendEmptyMessageDelayed takes them.
	 */
	private int mTimeout;
	/**
	 * Holds stream types as decimal strings, matched against String.valueOf(stream).
	 */
	private Set<String> mStreamTypes;
	/**
	 * While true, the notification row is left out whatever mStreamTypes holds.
	 */
	private boolean mVolumesLinked;
	private int mForegroundColor;

	public VolumePanel(Context context) {
		// The main looper is used so message handling, including timeouts, runs on the thread that
		// owns the dialog.
		super(Looper.getMainLooper());
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		final Preferences prefs = Preferences.getInstance(context);
		mTimeout = prefs.getCustomTimeoutPeriod();
		mStreamTypes = prefs.getStreamTypes();
		mVolumesLinked = prefs.getLinkVolumes();
		// Color.parseColor throws IllegalArgumentException on a malformed string such as "123456"
		// without its '#'.
		mForegroundColor = Color.parseColor(prefs.getForegroundColor());

		mSliderGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.volume_panel, null);
		mDialog = new Dialog(context);
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mSliderGroup);
		final Window window = mDialog.getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_STATUS_BAR_PANEL);
		window.setGravity(Gravity.TOP);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Clearing the dim flag a Dialog window has by default leaves the screen behind unchanged.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Runs last because it reads every field set above.
		createSliders();
	}

	/**
	 * Only the next resetTimeout uses the new value; a hide already pending keeps its old delay.
	 */
	public void setTimeoutTime(int timeout) {
		mTimeout = timeout;
	}

	/**
	 * Rebuilds the rows in place, so a dialog that is already showing updates at once.
	 */
	public void setPanelSliders(Set<String> streamTypes) {
		mStreamTypes = streamTypes;
		createSliders();
	}

	public void updateLinkVolumes(boolean linked) {
		mVolumesLinked = linked;
		createSliders();
	}

	/**
	 * Recolours only the rows that exist now; createSliders calls this again after every rebuild.
	 */
	public void setForegroundColor(int color) {
		mForegroundColor = color;
		for (int i = 0; i < mSliderGroup.getChildCount(); i++) {
			final View row = mSliderGroup.getChildAt(i);
			((TextView) row.findViewById(R.id.slider_label)).setTextColor(color);
			final SeekBar slider = (SeekBar) row.findViewById(R.id.slider_seekbar);
			// SRC_IN paints the colour through the drawable's alpha, keeping the drawable's shape.
			slider.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			slider.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	public void postVolumeChanged(int streamType, int flags) {
		// arg1 carries the stream and arg2 the flags, which is how handleMessage reads them.
		obtainMessage(MSG_VOLUME_CHANGED, streamType, flags).sendToTarget();
	}

	/** The remote stream has no local slider: the panel shows as it is. */
	public void postRemoteVolumeChanged(int streamType, int flags) {
		postVolumeChanged(streamType, flags);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_VOLUME_CHANGED:
				// Without FLAG_SHOW_UI the message is dropped entirely: no slider refresh and no
				// timer change.
				if ((msg.arg2 & AudioManager.FLAG_SHOW_UI) != 0) {
					for (int i = 0; i < mSliders.size(); i++) {
						// Every slider is refreshed, not only the stream that changed. Because
						// setProgress from code has fromUser false, the listener does not write
						// the volume back.
						mSliders.valueAt(i).setProgress(mAudioManager.getStreamVolume(mSliders.keyAt(i)));
					}
					if (!mDialog.isShowing()) mDialog.show();
					// Restarting the timer on every change keeps the panel up while changes keep
					// arriving.
					resetTimeout();
				}
				break;
			case MSG_TIMEOUT:
				mDialog.dismiss();
				break;
			default:
				break;
		}
	}

	private void resetTimeout() {
		// Removing the pending hide first leaves only one queued. For example, with a 3000 ms
		// timeout, changes at 0 and 2000 ms hide the panel at 5000 ms.
		removeMessages(MSG_TIMEOUT);
		sendEmptyMessageDelayed(MSG_TIMEOUT, mTimeout);
	}

	private void createSliders() {
		mSliderGroup.removeAllViews();
		mSliders.clear();
		final LayoutInflater inflater = LayoutInflater.from(mContext);

		for (int i = 0; i < STREAMS.length; i++) {
			final int stream = STREAMS[i];
			// Notification is shown only when volumes are unlinked; every other stream is shown
			// only when its number string is in the set.
			final boolean shown = stream == AudioManager.STREAM_NOTIFICATION ? !mVolumesLinked
					: mStreamTypes.contains(String.valueOf(stream));
			if (!shown) continue;

			// Inflating against the parent without attaching gives the row the right layout
			// params; addView attaches it below.
			final View row = inflater.inflate(R.layout.volume_slider, mSliderGroup, false);
			((TextView) row.findViewById(R.id.slider_label)).setText(LABELS[i]);
			final SeekBar slider = (SeekBar) row.findViewById(R.id.slider_seekbar);
			// Max is set before progress because SeekBar clamps progress to the current max.
			slider.setMax(mAudioManager.getStreamMaxVolume(stream));
			slider.setProgress(mAudioManager.getStreamVolume(stream));
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The fromUser check stops programmatic refreshes from writing volumes or
					// restarting the timer.
					if (fromUser) {
						// Flags of 0 set the volume without asking the system for its own UI or
						// sound.
						mAudioManager.setStreamVolume(stream, progress, 0);
						resetTimeout();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			mSliderGroup.addView(row);
			mSliders.put(stream, slider);
		}
		setForegroundColor(mForegroundColor);
	}
}
