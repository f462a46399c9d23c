/*
 * Drives the app's browsing and discovery screens end to end under Robolectric, against a stub
 * server that is started before each test and stopped after it. Each test logs a user in and seeds
 * the server through Jobs (publishing, following) or a service call. It then builds a screen,
 * waits for the rows it loads and follows taps or links to the next screen, which Jobs.next takes
 * from the started intent. The helpers share one pattern: list reads a list screen's adapter,
 * firstRow waits for and returns the first row, tapRow clicks by position, and tile finds a square
 * tile by its title.
 */
package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import com.bravatro.weibo.AdListAct;
import com.bravatro.weibo.CategoryAct;
import com.bravatro.weibo.HomeAct;
import com.bravatro.weibo.HomeGroupSelAct;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.PopHelpAct;
import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SearchAct;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.TopicAct;
import com.bravatro.weibo.VideoListAct;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.adapters.BlogListAdapterWeibo;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.Ader;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;

import stubs.server.StubServer;

/** Jobs 20-27: browsing and discovery, through the screens against the replacement server. */
@RunWith(AppTestRunner.class)
public class BrowsingJobsTest {

	@Before
	public void setUp() throws Exception {
		// The server runs for the whole test, so every screen built in a test talks to the same
		// data that the test's Jobs calls seeded.
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through creation and resume, so its views exist and its first
		// load has been started when it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static ListBaseAdapter<?> list(ListActivity screen) {
		return (ListBaseAdapter<?>) screen.getListAdapter();
	}

	/** Waits for the first rows of a list screen and gives the first. */
	static Object firstRow(ListActivity screen) {
		// The count check must hold before getItem(0), which would fail on a list that has not
		// loaded yet.
		Jobs.settle(() -> list(screen).getCount() > 0);
		return list(screen).getItem(0);
	}

	static void tapRow(ListActivity screen, int position) {
		// No view and id 0 are passed, so only the position tells the screen which row was tapped.
		screen.getListView().performItemClick(null, position, 0);
	}

	/** The tile of the square with the given title. */
	static View tile(SquareAct square, String title) {
		ViewGroup tiles = square.findViewById(R.id.layout_square);
		// The tiles arrive after the square loads, so the search waits for at least one child
		// before scanning.
		Jobs.settle(() -> tiles.getChildCount() > 0);
		// Only ImageSwitcher children count as tiles, and each carries its SquareItem as the tag
		// whose title is matched.
		for (int i = 0; i < tiles.getChildCount(); i++)
			if (tiles.getChildAt(i) instanceof ImageSwitcher && title.equals(((SquareItem) tiles.getChildAt(i).getTag()).title))
				return tiles.getChildAt(i);
		// The unmatched title becomes the failure message.
		throw new AssertionError(title);
	}

	/** Job 20: the square lays out the server's tiles, a refresh brings new videos' pictures to rotate, and a tile opens its videos. */
	@Test
	public void theSquareShowsTilesThatOpenTheirVideos() throws Exception {
		Jobs.logIn("amy");
		SquareAct square = Robolectric.buildActivity(SquareAct.class).setup().get();
		// Before anything is published, the tile has one logo, the server's own picture.
		assertTrue(logos(square, "萌宠")[0].endsWith("/img/c50a050.jpg"));
		Jobs.publish("我的猫");
		Jobs.publish("我的狗");
		square.findViewById(R.id.refresh).performClick();
		// After two publishes and a refresh, the tile has two logos to rotate, so the test waits
		// for that count.
		Jobs.settle(() -> logos(square, "萌宠").length == 2);
		// The added logo lies under /img/v, where the server keeps video pictures.
		assertTrue(logos(square, "萌宠")[1].contains("/img/v"));
		tile(square, "萌宠").performClick();
		PublicVideosAct videos = Jobs.next(square, PublicVideosAct.class);
		// "我的狗" was published second yet is the first row, so the tile's videos list the newest
		// first.
		assertEquals("我的狗", ((VBlog) firstRow(videos)).des);
	}

	static String[] logos(SquareAct square, String title) {
		return ((SquareItem) tile(square, title).getTag()).logos;
	}

	/** Job 21: the home timeline shows followed users' videos with its help once, switches group and list style, and works from its cache offline. */
	@Test
	public void theHomeTimelineByGroupAndOffline() throws Exception {
		// Amy's uid is kept so that bob can follow her after the login switches.
		long amy = Jobs.logIn("amy").uid;
		Jobs.publish("我的猫");
		Jobs.logIn("bob");
		new UserService().followingAdd(amy);
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		assertEquals("我的猫", ((VBlog) firstRow(home)).des);
		// The help screen is started on this first visit, beside the timeline.
		assertEquals(PopHelpAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.layout_title).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		HomeGroupSelAct groups = open(HomeGroupSelAct.class, pick.intent);
		groups.findViewById(R.id.txt_my).performClick();
		// Robolectric does not pass results between built activities, so the picker's result
		// intent is handed to home by hand.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
		// Bob has published nothing, so choosing the "my" group leaves the list empty.
		Jobs.settle(() -> list(home).getCount() == 0);
		home.findViewById(R.id.relist).performClick();

		// With the server stopped, the second home screen can only fill its rows from the cache.
		StubServer.stop();
		HomeAct offline = Robolectric.buildActivity(HomeAct.class).setup().get();
		assertEquals("我的猫", ((VBlog) firstRow(offline)).des);
		// The adapter class checks the list style that the relist tap chose before the server
		// stopped.
		assertTrue(offline.getListAdapter() instanceof BlogListAdapterWeibo);
	}

	/** Job 22: the rankings list opens a ranking's videos (the categories: job 20's tile, CategoryActTest). */
	@Test
	public void aRankingShowsItsVideos() throws Exception {
		Jobs.logIn("amy");
		Jobs.publish("旅行的第一天");
		// The extras Type 1 and the title pick the rankings list.
		CategoryAct ranks = open(CategoryAct.class, new Intent().putExtra("Type", 1).putExtra("Title", "排行榜"));
		firstRow(ranks);
		tapRow(ranks, 0);
		assertEquals("旅行的第一天", ((VBlog) firstRow(Jobs.next(ranks, PublicVideosAct.class))).des);
	}

	/** Job 23: a topic of the list, and a #topic# link in a video's text, open the topic's videos. */
	@Test
	public void topicsAndTopicLinksOpenTheTopicsVideos() throws Exception {
		Jobs.logIn("amy");
		Jobs.publish("#我家宠物# 我的猫");
		SquareAct square = Robolectric.buildActivity(SquareAct.class).setup().get();
		tile(square, "话题").performClick();
		TopicAct topics = Jobs.next(square, TopicAct.class);
		firstRow(topics);
		tapRow(topics, 1);
		PublicVideosAct videos = Jobs.next(topics, PublicVideosAct.class);
		VBlog blog = (VBlog) firstRow(videos);

		tapRow(videos, 1);
		BlogDetailAct detail = Jobs.next(videos, BlogDetailAct.class);
		TextView des = detail.findViewById(R.id.des);
		((Spanned) des.getText()).getSpans(0, 6, ClickableSpan.class)[0].onClick(des);
		// The linked screen is taken from the square, not from the detail screen.
		PublicVideosAct linked = Jobs.next(square, PublicVideosAct.class);
		// The link opens the same topic, so its first video is the one the topic list showed.
		assertEquals(blog.vId, ((VBlog) firstRow(linked)).vId);
	}

	/** Job 24: the square shows the campaign banner; the campaign list opens a campaign's page. */
	@Test
	public void campaignsFromTheBannerAndTheList() throws Exception {
		Jobs.logIn("amy");
		// The ads are loaded before the square is built, so that the square has a banner to show.
		Ader.getAder().load(false, true);
		SquareAct square = Robolectric.buildActivity(SquareAct.class).setup().get();
		tile(square, "活动"); // the square has loaded, the banner above its tiles
		square.findViewById(R.id.ad_head).performClick();
		// The banner opens the web screen for campaign "1".
		assertEquals("1", Jobs.next(square, WebviewAct.class).getIntent().getStringExtra("TopicID"));

		AdListAct ads = open(AdListAct.class, new Intent());
		firstRow(ads);
		// Tapping row 2 opens campaign 2, whose page URL and topic travel as extras.
		tapRow(ads, 2);
		Intent page = shadowOf(ads).getNextStartedActivity();
		assertEquals("http://service.example:8080/ad/2", page.getStringExtra("Url"));
		assertEquals("我家宠物", page.getStringExtra("Topic"));
	}

	/** Job 25: a campaign page's links run the app's commands: topic videos (cmd=2), a video (cmd=7), a user (cmd=8). */
	@Test
	public void webPageCommands() throws Exception {
		long amy = Jobs.logIn("amy").uid;
		Jobs.publish("#周末去哪儿# 爬山");
		WebviewAct web = open(WebviewAct.class, new Intent().putExtra("Url", "http://service.example:8080/ad/1")
				.putExtra("Topic", "周末去哪儿").putExtra("TopicID", "1"));
		ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.web_view));
		assertEquals("http://service.example:8080/ad/1", page.getLastLoadedUrl());
		// The command in the URL's query is what the client acts on; cmd=2 opens the videos of the
		// page's topic.
		page.getWebViewClient().shouldOverrideUrlLoading(null, "http://service.example:8080/ad/1?cmd=2");
		PublicVideosAct videos = Jobs.next(web, PublicVideosAct.class);
		assertEquals("#周末去哪儿# 爬山", ((VBlog) firstRow(videos)).des);

		page.getWebViewClient().shouldOverrideUrlLoading(null, "http://service.example:8080/ad/1?cmd=7&blog_id=1");
		// The detail screen is not started at once, so the test waits until an intent has been
		// started before taking it.
		Jobs.settle(() -> shadowOf(web).peekNextStartedActivity() != null);
		assertEquals("#周末去哪儿# 爬山", ((TextView) Jobs.next(web, BlogDetailAct.class).findViewById(R.id.des)).getText().toString());
		page.getWebViewClient().shouldOverrideUrlLoading(null, "http://service.example:8080/ad/1?cmd=8&user_id=" + amy);
		assertEquals(amy, Jobs.next(web, HomePageAct.class).getIntent().getLongExtra("UId", 0));
	}

	/** Job 26: search by a hot key, then for users; the typed key joins the history. */
	@Test
	public void searchVideosAndUsersWithHotKeysAndHistory() throws Exception {
		long amy = Jobs.logIn("amy").uid;
		Jobs.publish("我的猫");
		SearchAct search = open(SearchAct.class, new Intent());
		// Before anything is typed, the rows are hot keys as plain strings.
		assertEquals("猫", firstRow(search));
		tapRow(search, 0);
		// The rows may still be hot-key strings for a while, so the wait checks the type of the
		// first row too.
		Jobs.settle(() -> list(search).getCount() > 0 && list(search).getItem(0) instanceof VBlog);
		assertEquals("我的猫", ((VBlog) list(search).getItem(0)).des);

		((EditText) search.findViewById(R.id.edit_key)).setText("am");
		search.findViewById(R.id.tab_user).performClick();
		// The partial name "am" finds amy among the users.
		Jobs.settle(() -> list(search).getCount() > 0 && list(search).getItem(0) instanceof UserGeneral);
		tapRow(search, 0);
		assertEquals(amy, Jobs.next(search, HomePageAct.class).getIntent().getLongExtra("UId", 0));

		((EditText) search.findViewById(R.id.edit_key)).setText("爬山");
		search.findViewById(R.id.tab_video).performClick();
		// No video matches "爬山", so the video search leaves the list empty.
		Jobs.settle(() -> list(search).getCount() == 0);
		search.findViewById(R.id.back).performClick();
		// Going back shows the history, with the key just typed as its first row.
		Jobs.settle(() -> list(search).getCount() > 0 && "爬山".equals(list(search).getItem(0)));
	}

	/** Job 27: a user's list shows the public videos, says more are for friends, and its foot asks for friendship. */
	@Test
	public void aUsersVideoList() throws Exception {
		long amy = Jobs.logIn("amy").uid;
		Jobs.publish("公开的");
		Jobs.publish("只给好友");
		// Blog id 2 is made friends-only; the assertions below expect it to be the second video
		// published.
		new VBlogService().modifyBlogVisibility(2, VBlog.VISIBILITY_FRIEND, null);
		Jobs.logIn("bob");
		// The count of 2 passed in exceeds the one public row bob can see, and the footer reports
		// that difference.
		VideoListAct videos = open(VideoListAct.class, new Intent().putExtra("Uid", amy).putExtra("VideoCount", 2));
		assertEquals("公开的", ((VBlog) firstRow(videos)).des);
		assertEquals(1, list(videos).getCount());
		assertEquals("更多非公开视频,申请好友观看", ((TextView) videos.findViewById(R.id.foot_des)).getText().toString());
		videos.findViewById(R.id.footview).performClick();
		// The footer tap opens the write screen in its friend-request mode.
		assertEquals(WritePublishAct.FUNC_FRIEND_REQUEST, Jobs.next(videos, WritePublishAct.class).getIntent().getIntExtra("Func", -1));
	}
}
