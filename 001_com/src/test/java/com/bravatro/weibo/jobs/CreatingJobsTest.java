package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.user.ShareLoginAct;
import com.bravatro.weibo.user.ShareLoginSinaAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.CameraEffectAct;
import com.bravatro.weibo.video.CameraLocalConfirmAct;
import com.bravatro.weibo.video.CameraPostAct;
import com.bravatro.weibo.video.ModelVideoAct;

import stubs.server.StubServer;

/** Jobs 53, 55, 57, 58, 60 and 61: creating videos, against the replacement server (54, 56 and 59 have theirs in video/). */
@RunWith(AppTestRunner.class)
@Config(shadows = CreatingJobsTest.Recorder.class)
public class CreatingJobsTest {

	/** The host's recorder: it writes sBytes to its output file when it starts. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		static int sBytes = 40000;

		@Implementation
		protected void start() {
			super.start();
			try (RandomAccessFile f = new RandomAccessFile(getOutputPath(), "rw")) {
				f.setLength(sBytes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The app that shares a video in: its content URI names the file in the media column. */
	public static class Sender extends ContentProvider {
		static String sPath;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { sPath == null ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { sPath == null ? "shared.3gp" : sPath });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "video/3gpp"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static void surfaceCreated(Activity act, int id) {
		SurfaceView view = (SurfaceView) act.findViewById(id);
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(view.getHolder());
	}

	/** Records for a little over 2 s (no shorter recording stops) and returns the screen the camera started. */
	static Intent record() throws Exception {
		CameraAct camera = Robolectric.buildActivity(CameraAct.class).setup().get();
		surfaceCreated(camera, R.id.camera_surface);
		shadowOf(Looper.getMainLooper()).idle();
		camera.findViewById(R.id.camera_record).performClick();
		Thread.sleep(2100);
		camera.findViewById(R.id.camera_record).performClick();
		assertTrue(camera.isFinishing());
		return shadowOf(camera).getNextStartedActivity();
	}

	/** A 40 KB recording in the camera folder. */
	static String file(String name) throws Exception {
		String path = MyEnvironment.PATH_CAMERA + name;
		new File(MyEnvironment.PATH_CAMERA).mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			f.setLength(40000);
		}
		return path;
	}

	/** A recording kept among the local videos, as the review keeps it. */
	static ModelVideo clip(String name) throws Exception {
		ModelVideo video = new ModelVideo();
		video.storePath = file(name);
		new ModelVideoDB().insert(video);
		return video;
	}

	static List<VBlog> published(long uid) {
		List<VBlog> blogs = new VBlogService().loadUserBlogs(uid, 0);
		return blogs != null && !blogs.isEmpty() ? blogs : null;
	}

	/** Job 53: the camera records a 3GP clip and hands it to the review. */
	@Test
	public void aRecordingGoesToTheReview() throws Exception {
		Jobs.logIn("amy");
		Intent review = record();
		assertEquals(CameraPostAct.class.getName(), review.getComponent().getClassName());
		String path = review.getStringExtra("VideoPath");
		assertTrue(path, path.startsWith(MyEnvironment.PATH_CAMERA) && path.endsWith(".3gp"));
		assertEquals(40000, new File(path).length());
	}

	/** Job 53: a recording that leaves less than 30 KB failed; the camera offers the way out. */
	@Test
	public void anAlmostEmptyRecordingLeadsToTheWayOut() throws Exception {
		Jobs.logIn("amy");
		Recorder.sBytes = 1000;
		assertEquals(CameraLocalConfirmAct.class.getName(), record().getComponent().getClassName());
	}

	/** Job 55: the review shows a still of the clip, plays it through, keeps it among the local videos and hands it to the editor. */
	@Test
	public void theReviewPlaysTheClipAndHandsItToTheEditor() throws Exception {
		Jobs.logIn("amy");
		String path = file("rec.3gp");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		CameraPostAct post = Robolectric.buildActivity(CameraPostAct.class, new Intent().putExtra("VideoPath", path)).setup().get();
		assertTrue(new ModelVideoDB().getVideos().containsKey(path));
		surfaceCreated(post, R.id.video_view);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the still
		post.findViewById(R.id.play_ico).performClick();
		assertEquals(View.VISIBLE, post.findViewById(R.id.layout_bar_play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, post.findViewById(R.id.play_ico).getVisibility()); // played to the end

		post.findViewById(R.id.camera_publish).performClick();
		assertEquals(CameraEffectAct.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		assertEquals(path, ((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
	}

	/** Job 57: the publish screen sends the text, the chosen visibility and the place; the upload runs in the background. */
	@Test
	public void aPublishedVideoCarriesTextVisibilityAndPlace() throws Exception {
		long amy = Jobs.logIn("amy").uid;
		CacheService.set("LocalVideo", clip("sea.3gp")); // as the editor hands it over
		PublishAct publish = Robolectric.buildActivity(PublishAct.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		shadowOf((LocationManager) publish.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) publish.findViewById(R.id.content)).setText("#海边# 给@bob看");
		publish.findViewById(R.id.visible_friend).performClick();
		publish.findViewById(R.id.submit).performClick();

		Jobs.settle(publish::isFinishing);
		assertEquals(ModelVideoAct.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
		Jobs.settle(() -> published(amy) != null);
		VBlog blog = published(amy).get(0);
		assertEquals("#海边# 给@bob看", blog.des);
		assertEquals(1, blog.visibility);
		assertEquals("39.9,116.4", blog.lbs);
	}

	/** Job 58: an upload waits while there is no network; in the uploads tab it is paused and continued, and it gets published. */
	@Test
	public void anUploadWaitsForTheNetworkAndIsContinuedFromTheUploadsTab() throws Exception {
		long amy = Jobs.logIn("amy").uid;
		ModelVideo video = clip("late.3gp");
		video.des = "路上拍的";
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		assertTrue(PublishObject.publish(-1, video, RuntimeEnvironment.getApplication()));

		ModelVideoAct videos = Robolectric.buildActivity(ModelVideoAct.class).setup().get();
		videos.findViewById(R.id.tab_upload).performClick();
		ListView list = videos.getListView();
		Jobs.settle(() -> "等待网络就绪...".equals(text(row(list), R.id.progress_des)));
		shadowOf(net).setActiveNetworkInfo(up);
		row(list).findViewById(R.id.button_pause).performClick();
		View paused = row(list);
		assertEquals("暂停", text(paused, R.id.progress_des));
		paused.findViewById(R.id.button_pause).performClick(); // 继续
		Jobs.settle(() -> published(amy) != null);
		assertEquals("路上拍的", published(amy).get(0).des);
		Jobs.settle(() -> list.getCount() == 0);
	}

	static View row(ListView list) {
		return list.getAdapter().getView(0, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Job 60: a video shared in from another app through the Sina target logs in with the stored account, opens in the editor, and publishing asks for the Sina binding. */
	@Test
	public void aSharedInVideoOpensInTheEditorAndPublishesToItsPlatform() throws Exception {
		long amy = Jobs.logIn("amy").uid;
		CacheService.User_token = null; // the app is started by the share
		Sender.sPath = clip("shared.3gp").storePath;
		Robolectric.setupContentProvider(Sender.class, "gallery.example");
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/3gpp")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery.example/video/7"));
		ShareLoginAct share = Robolectric.buildActivity(ShareLoginSinaAct.class, send).setup().get();
		assertEquals(amy, CacheService.User_Id);
		assertEquals(Sender.sPath, ((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		CameraEffectAct editor = Jobs.next(share, CameraEffectAct.class);
		editor.findViewById(R.id.submit).performClick();
		Intent publish = shadowOf(editor).getNextStartedActivity();
		assertEquals("sina", publish.getStringExtra("AssignShareFlag"));
		PublishAct act = Robolectric.buildActivity(PublishAct.class, publish).setup().get();
		SyncAccount sina = (SyncAccount) CacheService.get("SyncAccount", false);
		assertEquals(SyncAccount.ID_sina, sina.accoutId);
		assertEquals(sina.getLoginActClass().getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		Sender.sPath = null; // a provider that names no file: the share goes to the square
		assertTrue(Robolectric.buildActivity(ShareLoginSinaAct.class, send).setup().get().isFinishing());
	}

	/** Job 61: a campaign page's shoot link opens the camera; the publish screen starts with the topic, and leaving public warns. */
	@Test
	public void aCampaignsShootLinkCarriesItsTopicToThePublishScreen() throws Exception {
		Jobs.logIn("amy");
		WebviewAct page = Robolectric.buildActivity(WebviewAct.class, new Intent()
				.putExtra("Url", "http://service.example:8080/ad/1").putExtra("Topic", "海边").putExtra("TopicID", "1001")).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://service.example:8080/ad/1?cmd=1"));
		Jobs.next(page, CameraAct.class);

		CacheService.set("LocalVideo", clip("topic.3gp")); // recorded, reviewed and edited
		PublishAct publish = Robolectric.buildActivity(PublishAct.class).setup().get();
		assertEquals("#海边#", ((EditText) publish.findViewById(R.id.content)).getText().toString());
		publish.findViewById(R.id.visible_friend).performClick();
		assertEquals("非公开视频将无法参与本次活动", ShadowToast.getTextOfLatestToast());
	}
}
