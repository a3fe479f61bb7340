package de.devmil.common.ui.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in of devmil's colour picker dialog (not served): red, green and blue sliders under a
 * swatch that shows the colour; OK hands it to the listener.
 */
public class ColorSelectorDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private static final String[] CHANNELS = {"red", "green", "blue"};

	private final SeekBar[] mChannels = new SeekBar[CHANNELS.length];
	private final View mSwatch;

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ColorSelectorDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mSwatch = new View(context);
		mSwatch.setTag("swatch");
		layout.addView(mSwatch, LinearLayout.LayoutParams.MATCH_PARENT, 96);
		int[] values = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
		for (int i = 0; i < CHANNELS.length; i++) {
			mChannels[i] = new SeekBar(context);
			mChannels[i].setTag(CHANNELS[i]);
			mChannels[i].setMax(255);
			mChannels[i].setProgress(values[i]);
			mChannels[i].setOnSeekBarChangeListener(this);
			layout.addView(mChannels[i]);
		}
		mSwatch.setBackgroundColor(color());
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.colorChanged(color());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	private int color() {
		return Color.rgb(mChannels[0].getProgress(), mChannels[1].getProgress(), mChannels[2].getProgress());
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mSwatch.setBackgroundColor(color());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
