/*
 * Robolectric tests of the module's own VolumePanel. Each test posts a volume change, runs the
 * main looper's queued work, then checks the one-line summary that ModuleExample.moduleShows
 * returns: either "Label volume/max" for each slider in row order, or "hidden". setUp stores ring
 * 3, alarm 5 and media 9 before the panel is built, so every test starts from those values. The
 * slider helper reaches a row's SeekBar in the latest dialog, so a test can fire its listener as a
 * user's drag.
 */
package com.zaltevel.statusbarvolume;

import static com.zaltevel.statusbarvolume.ModuleExample.moduleShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VolumePanelTest extends AppCase {
	private AudioManager mAudio;
	private VolumePanel mPanel;

	@Before
	public void setUp() {
		mAudio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		mAudio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		mAudio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		mPanel = new VolumePanel(app);
	}

	private String change(int stream) {
		// FLAG_SHOW_UI asks for the panel, and idle() then runs what was posted, so the summary is
		// read only after the panel has updated.
		mPanel.postVolumeChanged(stream, AudioManager.FLAG_SHOW_UI);
		idle();
		return moduleShows();
	}

	private SeekBar slider(int row) {
		ViewGroup sliders = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.slider_group);
		return (SeekBar) sliders.getChildAt(row).findViewById(R.id.slider_seekbar);
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsASliderForEachStreamWithItsVolume() {
		// With flags 0 no panel is shown.
		mPanel.postVolumeChanged(AudioManager.STREAM_MUSIC, 0);
		idle();
		assertEquals("hidden", moduleShows());

		mAudio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
		// Volumes set after the panel was built still appear (Ring 6/7, Media 12/15), so they are
		// read when the panel shows.
		assertEquals("Ring 6/7, Alarm 5/7, Media 12/15", change(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void sliderMoveSetsTheStreamVolume() {
		change(AudioManager.STREAM_ALARM);
		SeekBar alarm = slider(1);
		// Row 1 is Alarm in the Ring, Alarm, Media order; fromUser true acts as a user's drag and
		// sets the alarm stream to 2.
		shadowOf(alarm).getOnSeekBarChangeListener().onProgressChanged(alarm, 2, true);
		assertEquals(2, mAudio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void hidesOnceTheTimeoutHasPassed() {
		mPanel.setTimeoutTime(3000);
		change(AudioManager.STREAM_RING);
		idleFor(2000);
		SeekBar ring = slider(0);
		shadowOf(ring).getOnSeekBarChangeListener().onProgressChanged(ring, 1, true);
		// The drag at 2000 ms restarts the 3000 ms timeout, so the panel is still shown at 4999 ms
		// and hidden at 5000 ms.
		idleFor(2999);
		assertEquals("Ring 3/7, Alarm 5/7, Media 9/15", moduleShows());
		idleFor(1);
		assertEquals("hidden", moduleShows());
	}

	@Test
	public void slidersFollowTheLinkAndTheSet() {
		mPanel.updateLinkVolumes(false);
		assertEquals("Ring 3/7, Notification 0/7, Alarm 5/7, Media 9/15", change(AudioManager.STREAM_RING));
		// While volumes are unlinked, keeping only stream type 3 (music) still leaves the
		// Notification slider; linking then drops it, leaving Media.
		mPanel.setPanelSliders(Collections.singleton("3"));
		assertEquals("Notification 0/7, Media 9/15", moduleShows());
		mPanel.updateLinkVolumes(true);
		assertEquals("Media 9/15", moduleShows());
	}
}
