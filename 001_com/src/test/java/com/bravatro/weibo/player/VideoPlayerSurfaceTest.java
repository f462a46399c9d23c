package com.bravatro.weibo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.widget.PlayerSurfaceView;

/** The clip preview's player: nothing plays until the surface exists, then it plays on that surface. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoPlayerSurfaceTest {

	@Test
	public void surfaceCreationStartsThePreview() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.3gp"), new ShadowMediaPlayer.MediaInfo(8000, 0));
		PlayerSurfaceView view = new PlayerSurfaceView(act, null);
		VideoPlayer player = new VideoPlayer(view, new SeekBar(act), "/sdcard/clip.3gp", false);
		assertEquals(VideoPlayer.State.IDLE, player.mState);
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(view.getHolder());
		assertEquals(VideoPlayer.State.STARTED, player.mState);
		assertEquals(8000, player.mediaPlayer.getDuration());
		player.mTimer.cancel();
	}
}
