/*
 * Covers two video screens under Robolectric. CameraLocalConfirmAct hides its description when the
 * VIEW_INVISIBLE extra is present. Otherwise, on sure, it starts the system video capture, passes
 * the returned file path to CameraPostAct and finishes. CameraEffectAct reads the clip cached
 * under "LocalVideo", records the chosen music in mEffectStorage, and on submit caches a new video
 * file and starts PublishAct. file() writes zero-filled files of a given size and creates their
 * parent folders.
 */
package com.bravatro.weibo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.ModelVideo;

/** Jobs 54 and 56: recording's way out through the phone's camera, and the editor collecting its effects before it mixes. */
@RunWith(AppTestRunner.class)
public class CameraScreensTest {

	static File file(String path, int size) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	@Test
	public void failedRecordingOffersThePhonesCamera() throws Exception {
		// Any VIEW_INVISIBLE value, here "1", hides the description on the retake screen.
		Activity retake = Robolectric.buildActivity(CameraLocalConfirmAct.class,
				new Intent().putExtra("VIEW_INVISIBLE", "1")).setup().get();
		assertEquals(View.GONE, retake.findViewById(R.id.des).getVisibility());

		CameraLocalConfirmAct act = Robolectric.buildActivity(CameraLocalConfirmAct.class).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.des).getVisibility());
		act.findViewById(R.id.sure).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		// The captured video is a 40000-byte file written by the test; its file URI comes back in
		// the result as the recording.
		File video = file(act.getFilesDir() + "/DCIM/v1.3gp", 40000);
		shadowOf(act).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		Intent post = shadowOf(act).getNextStartedActivity();
		assertEquals(CameraPostAct.class.getName(), post.getComponent().getClassName());
		assertEquals(video.getPath(), post.getStringExtra("VideoPath"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void editorCollectsTheChosenMusicAndMixesBeforePublishing() throws Exception {
		// The music file must exist at this path under PATH_OTHER, since the third music option is
		// expected to pick it with scale 50.
		File music = file(MyEnvironment.PATH_OTHER + "music/fuwa.aac", 3000);
		ModelVideo video = new ModelVideo();
		video.storePath = file(RuntimeEnvironment.getApplication().getFilesDir() + "/clip.3gp", 50000).getPath();
		CacheService.set("LocalVideo", video);
		CameraEffectAct act = Robolectric.buildActivity(CameraEffectAct.class).setup().get();

		act.findViewById(R.id.layout_bar_music).performClick();
		act.mViewMusicOptions[2].performClick();
		assertEquals(music.getPath(), act.mEffectStorage.getEffectMusic().mixpath);
		assertEquals(50, act.mEffectStorage.getEffectMusic().scale);

		act.findViewById(R.id.submit).performClick();
		Jobs.settle(act::isFinishing);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(PublishAct.class.getName(), next.getComponent().getClassName());
		ModelVideo mixed = (ModelVideo) CacheService.get("LocalVideo", false);
		// After mixing, the cached video must point to a new file that exists, not to the input
		// path.
		assertFalse(video.storePath.equals(mixed.storePath));
		assertTrue(new File(mixed.storePath).exists());
	}
}
