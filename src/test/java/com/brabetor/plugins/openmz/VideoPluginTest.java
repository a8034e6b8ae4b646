/*
 * Tests the video plugin through the Host. play opens a dialog kept in the static
 * VideoPlugin.dialog, and the tests find its views there, fire the VideoView shadow's listeners
 * and click its controls. The play call answers only when playback completes ("OK 1 1") or fails
 * ("ERROR 9" with the error code), so play is started with exec and awaited later. The flag
 * actions report state as "OK 1 true" or "OK 1 false".
 */
package com.brabetor.plugins.openmz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.brabetor.edustore.Host;
import com.brabetor.edustore.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
	/**
	 * A fresh directory for init's target file, removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	/**
	 * Callback id of the latest play, answered only once playback ends.
	 */
	private String playId;

	@Before
	public void start() throws Exception {
		host = Host.start();
	}

	private VideoView play(String args) {
		playId = host.exec("VideoPlugin", "play", args);
		// Fails unless play has already shown the dialog; the VideoView is then looked up inside
		// it.
		assertTrue(VideoPlugin.dialog.isShowing());
		return (VideoView) VideoPlugin.dialog.findViewById(R.id.videoView);
	}

	private String flag(String action) throws Exception {
		return host.call("VideoPlugin", action, "[]").toString();
	}

	@Test
	public void playLocalAnswersOnCompletion() throws Exception {
		// Args are URL, mode, x, y and two sizes; #packagename# becomes the app's package, and
		// mode "1" hands the URL to setVideoURI, while "0" (next test) uses setVideoPath.
		ShadowVideoView video = shadowOf(play("[\"file:///sdcard/#packagename#/a.mp4\",\"1\",10,20,300,400]"));
		assertEquals("file:///sdcard/com.brabetor.edustore/a.mp4", video.getVideoURIString());
		WindowManager.LayoutParams lp = VideoPlugin.dialog.getWindow().getAttributes();
		// The fifth argument, 300, becomes the window height and the sixth, 400, its width.
		assertEquals("10 20 300 400", lp.x + " " + lp.y + " " + lp.height + " " + lp.width);
		// A status query during playback leaves the play call's callback open.
		assertEquals("OK 1 true", flag("windowFlag"));
		// Firing completion answers the play call with OK 1 1 and clears the window flag.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("OK 1 1", host.await(playId, 2000).get(0).toString());
		assertEquals("OK 1 false", flag("windowFlag"));
	}

	@Test
	public void playRemoteErrorSetsErrorFlag() throws Exception {
		ShadowVideoView video = shadowOf(play("[\"http://localhost/b.mp4\",\"0\",0,0,300,400]"));
		assertEquals("http://localhost/b.mp4", video.getVideoPath());
		// An error with what = 1 answers ERROR 9 1, sets the error flag and dismisses the dialog.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals("ERROR 9 1", host.await(playId, 2000).get(0).toString());
		assertEquals("OK 1 true", flag("errorFlag"));
		assertFalse(VideoPlugin.dialog.isShowing());
	}

	@Test
	public void controlsPauseSeekAndToggle() throws Exception {
		VideoView video = play("[\"http://localhost/c.mp4\",\"0\",0,0,300,400]");
		View bar = VideoPlugin.dialog.findViewById(R.id.mediaControllerLayout);
		ImageView button = (ImageView) VideoPlugin.dialog.findViewById(R.id.playButton);
		// The control bar starts hidden, and each tap on vLayout toggles it.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		VideoPlugin.dialog.findViewById(R.id.vLayout).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		VideoPlugin.dialog.findViewById(R.id.vLayout).performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// Playback must be running for the first tap to pause it and show the play icon; the
		// second tap resumes and shows the pause icon.
		video.start();
		button.performClick();
		assertEquals("OK 1 true", flag("pauseFlag"));
		assertEquals(R.drawable.vp_play_shadow, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals("OK 1 false", flag("pauseFlag"));
		assertEquals(R.drawable.vp_pause_shadow, shadowOf(button.getDrawable()).getCreatedFromResId());

		shadowOf(video).setDuration(120000);
		SeekBar seekBar = (SeekBar) VideoPlugin.dialog.findViewById(R.id.videoSeekBar);
		// Progress 50 on a 120000 ms video seeks to 60000 ms, half the duration.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		assertEquals(60000, video.getCurrentPosition());

		// A second play dismisses the first dialog; with height 40, the new one shows its control
		// bar from the start.
		android.app.Dialog first = VideoPlugin.dialog;
		play("[\"http://localhost/c.mp4\",\"0\",0,0,40,400]");
		assertFalse(first.isShowing());
		assertEquals(View.VISIBLE, VideoPlugin.dialog.findViewById(R.id.mediaControllerLayout).getVisibility());
	}

	@Test
	public void initCopiesTheBundledFileOnce() throws Exception {
		File out = new File(tmp.getRoot(), "v/dm");
		// Args are asset path and target file; the parent folder v does not exist beforehand, so
		// init creates it.
		String args = "[\"www/content/dm\",\"" + out.getPath() + "\"]";
		assertEquals("OK 1 true", host.call("VideoPlugin", "init", args).toString());
		// The copy must be as long as the asset, measured with available() on the asset stream.
		assertEquals(host.activity.getAssets().open("www/content/dm").available(), out.length());
		// Backdating the file shows whether the second init rewrites it; a time still at 1000
		// means the file was left alone.
		out.setLastModified(1000);
		assertEquals("OK 1 true", host.call("VideoPlugin", "init", args).toString());
		assertEquals(1000, out.lastModified());
		// A bare relative target "dm" fails with ERROR 9 false.
		assertEquals("ERROR 9 false", host.call("VideoPlugin", "init", "[\"www/content/dm\",\"dm\"]").toString());
	}

	@Test
	public void closeFlagsAndUnknownAction() throws Exception {
		play("[\"http://localhost/d.mp4\",\"0\",0,0,300,400]");
		// Right after play, every flag is false except windowFlag, which stays true while the
		// dialog shows.
		assertEquals("OK 1 false", flag("flag"));
		assertEquals("OK 1 false", flag("errorFlag"));
		assertEquals("OK 1 false", flag("pauseFlag"));
		assertEquals("OK 1 true", flag("windowFlag"));
		assertEquals("OK 1 OK", flag("close"));
		assertFalse(VideoPlugin.dialog.isShowing());
		assertEquals("OK 1 false", flag("windowFlag"));
		// Unknown actions answer an error whose text means "invalid action!".
		assertEquals("ERROR 9 无效的动作！", flag("other"));
	}
}
