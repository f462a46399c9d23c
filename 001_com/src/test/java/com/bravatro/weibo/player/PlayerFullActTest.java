/*
 * Plays a registered clip in PlayerFullAct and drives it as a user would. The surface callback
 * starts playback, taps on the seek and volume bars move the position and the music volume, and a
 * ringing broadcast pauses the player. The main looper is idled after each step so that posted
 * work runs before the checks. The activity is finished at the end.
 */
package com.bravatro.weibo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.widget.PlayerSurfaceView;

/** Watching a video: it plays once its surface exists, the bars seek and set the volume, and a call pauses it. */
@RunWith(AppTestRunner.class)
public class PlayerFullActTest {
	static final String URL = "http://download.videoapp.example/v/1.3gp";

	@Test
	public void barsSeekAndSetVolumeAndACallPauses() {
		Context app = RuntimeEnvironment.getApplication();
		// the host's media player knows the clip: 200 s long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(200000, 0));
		// The clip's title and URL reach the player as a PlayItemInfo's bundle.
		PlayerFullAct act = Robolectric.buildActivity(PlayerFullAct.class,
				new Intent(app, PlayerFullAct.class).putExtras(new PlayItemInfo("片", URL).getBundle())).setup().get();
		PlayerSurfaceView surface = (PlayerSurfaceView) act.findViewById(R.id.player_videofull);
		// Robolectric's fake holder never creates a surface; calling surfaceCreated on each
		// registered callback is what lets playback start.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		// mediaPlayer is read straight from the activity, so the test must stay in the player's
		// package.
		ShadowMediaPlayer player = shadowOf(act.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		tap(act.findViewById(R.id.controlbar_seek), 0.4f);
		// A tap at 0.4 of the bar on a 200000 ms clip seeks to 80000 ms; the 200 ms slack covers
		// rounding of the pixel position.
		assertEquals(80000, act.mediaPlayer.getCurrentPosition(), 200);
		tap(act.findViewById(R.id.volume_seek), 0.6f);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A tap at 0.6 sets 60 percent of the stream's maximum, rounded down by integer division;
		// a maximum of 15, for example, gives 9.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the phone rings: the system's broadcast reaches the player through the manifest's receiver
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// Finishing the screen runs its teardown inside the test.
		act.finish();
	}

	/** A tap at the given fraction along a horizontal bar. */
	static void tap(View bar, float along) {
		// A tap at mid-height keeps the touch inside the bar; x is the fraction times the laid-out
		// width.
		float x = bar.getWidth() * along, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the work the bar's listeners posted, so the effect is visible when this method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
