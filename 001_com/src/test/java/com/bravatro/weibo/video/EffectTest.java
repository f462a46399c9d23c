package com.bravatro.weibo.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.bravatro.FilterExecutor;
import com.bravatro.weibo.common.MediaHelper;
import com.bravatro.weibo.host.AppTestRunner;

/** The editor's trim and mix through the native libraries' stand-ins. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class EffectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trimAndMixWriteTheirOutputs() throws Exception {
		File in = tmp.newFile("in.3gp");
		byte[] video = new byte[300000];
		video[7] = 3;
		Files.write(in.toPath(), video);
		File clip = new File(tmp.getRoot(), "clip.3gp");
		assertTrue(new MediaHelper().mediaClip(in.getPath(), clip.getPath(), 1000, 3000));
		assertArrayEquals(video, Files.readAllBytes(clip.toPath()));
		FilterExecutor f = new FilterExecutor();
		File mix = new File(tmp.getRoot(), "mix.3gp");
		assertEquals(0, f.apply_all_audio(clip.getPath(), mix.getPath(), 50, new String[0], new int[0], "", 50, true));
		assertEquals(100, f.progress());
		assertTrue(mix.exists());
	}
}
