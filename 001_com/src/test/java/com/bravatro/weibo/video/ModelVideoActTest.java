package com.bravatro.weibo.video;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;

/** Job 59: local videos: each video the media store knows whose file exists gets a row with its name, length, size and state. */
@RunWith(AppTestRunner.class)
public class ModelVideoActTest {
	static String sClip, sSecond = "/nowhere.3gp";

	/** The host's media store: one video with a file, one whose file is gone (until a test makes it). */
	public static class MediaStoreHost extends ContentProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { 1, "海边", sClip, 65000, 2048 });
			c.addRow(new Object[] { 2, "丢失", sSecond, 1000, 10 });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void mediaStoreVideosAreListed() throws Exception {
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.3gp");
		FileOutputStream out = new FileOutputStream(clip);
		out.write(new byte[2048]);
		out.close();
		sClip = clip.getPath();
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");

		ModelVideoAct videos = Robolectric.buildActivity(ModelVideoAct.class).setup().get();
		final ListView list = videos.getListView();
		Jobs.settle(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("海边", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("01:05  2KB", ((TextView) row.findViewById(R.id.des)).getText().toString().substring(0, 10));
		assertEquals("未发布", ((TextView) row.findViewById(R.id.status)).getText().toString());

		// refresh lists a video that the media store gained meanwhile
		sSecond = sClip;
		videos.findViewById(R.id.refresh).performClick();
		Jobs.settle(() -> list.getCount() == 2);
		assertEquals(2, list.getCount());
	}
}
