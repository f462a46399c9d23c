/*
 * Starts StubServer and opens CategoryAct with the extras Type 0 and a title. It checks that the
 * row at position 2 shows a category name, and that tapping that row starts PublicVideosAct with
 * the category's id and name.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;

import stubs.server.StubServer;

/** The categories from the replacement server: one named row each, and a tap opens that category's videos. */
@RunWith(AppTestRunner.class)
public class CategoryActTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void categoriesAreListedAndOpenTheirVideos() {
		CategoryAct act = Robolectric.buildActivity(CategoryAct.class,
				new Intent(RuntimeEnvironment.getApplication(), CategoryAct.class).putExtra("Type", 0).putExtra("Title", "分类")).setup().get();
		final ListView list = act.getListView();
		// More than two rows means that position 2, used below, exists.
		Jobs.settle(() -> list.getCount() > 2);
		// Inflates a fresh row with no convertView, so the check does not depend on what is on
		// screen.
		TextView title = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.item_title);
		assertEquals("旅行", title.getText().toString());

		list.performItemClick(null, 2, 2);
		PublicVideosAct videos = Jobs.next(act, PublicVideosAct.class);
		// The tapped category's id reaches the video list as the string extra Param.
		assertEquals("3", videos.getIntent().getStringExtra("Param"));
		assertEquals("旅行", videos.getIntent().getStringExtra("Title"));
	}
}
