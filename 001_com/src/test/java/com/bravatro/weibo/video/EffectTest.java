/*
 * Runs CameraEffectAct on a 300000-byte clip that ShadowMediaPlayer reports as 10000 ms long. The
 * test drags the cut view to trim, picks the third music option and presses play, which starts the
 * trim and mix. Once the pause icon shows, workDir must hold two files, both byte-equal to the
 * input, and FilterExecutor must report progress 100.
 */
package com.bravatro.weibo.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.bravatro.FilterExecutor;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.player.VideocutView;
import com.bravatro.weibo.widget.PlayerSurfaceView;

/** The editor's trim and music mix (AlertDlgEffectProgress) through the native libraries' stand-ins. */
@RunWith(AppTestRunner.class)
public class EffectTest {

	@Test
	public void trimAndMusicGiveTheEditedVideo() throws Exception {
		// workDir is fixed when the class loads, maybe under an earlier test's folder
		new File(CameraEffectAct.DirMusic).mkdirs();
		File video = new File(MyEnvironment.APP_TMP_PATH, "rec.3gp");
		byte[] bytes = new byte[300000];
		bytes[9] = 3;
		Files.write(video.toPath(), bytes);
		// Every media source is reported as 10000 ms long with no preparation delay, so the cut
		// view has a duration to map touches onto.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ModelVideo model = new ModelVideo();
		model.storePath = video.getPath();
		CacheService.set("LocalVideo", model);
		CameraEffectAct act = Robolectric.buildActivity(CameraEffectAct.class).setup().get();
		PlayerSurfaceView screen = (PlayerSurfaceView) act.findViewById(R.id.video_view);
		// Calling surfaceCreated on each registered callback by hand gives the player its surface.
		for (SurfaceHolder.Callback c : shadowOf(screen).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(screen.getHolder());

		VideocutView cut = (VideocutView) act.findViewById(R.id.video_cut_view);
		// The cut view is drawn once before the touches. The down at x=1 and the move to half the
		// width then drag across half of it.
		cut.draw(new Canvas(Bitmap.createBitmap(cut.getWidth(), cut.getHeight(), Bitmap.Config.ARGB_8888)));
		cut.onTouch(cut, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 10, 0));
		cut.onTouch(cut, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cut.getWidth() / 2, 10, 0));
		act.findViewById(R.id.layout_bar_music).performClick();
		((ViewGroup) act.findViewById(R.id.layout_part_music_options)).getChildAt(2).performClick();
		act.findViewById(R.id.play_ico).performClick();

		Jobs.settle(() -> act.findViewById(R.id.pause_ico).isShown());
		assertTrue(act.findViewById(R.id.pause_ico).isShown()); // done, and the edited video plays
		File[] out = new File(CameraEffectAct.workDir).listFiles();
		// Exactly two files are expected, so any leftover file in workDir from earlier work fails
		// this count.
		assertEquals(2, out.length); // the clip and the mixed video
		for (File f : out)
			assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
		assertEquals(100, new FilterExecutor().progress());
	}
}
