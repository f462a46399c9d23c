package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.service.PublishService;

import stubs.server.StubServer;

/** The square with a video from the replacement server, and that video's detail, drawn by the native graphics into target/square.png and target/detail.png. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BrowseScreensShotTest.RealViewAnimator.class)
public class BrowseScreensShotTest {

	/**
	 * The host's part: Robolectric's own ShadowViewAnimator keeps a displayed index that
	 * ViewSwitcher.getNextView does not read, so every image would land in the same child; the
	 * framework's ViewAnimator runs as it does on a device instead.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// the native graphics look up their Java classes (NIO buffers among them) on first use: the main
		// thread uses them first, as Android's zygote does, before the app's loader threads decode and save
		Bitmap warm = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.logo);
		warm.copyPixelsToBuffer(IntBuffer.allocate(warm.getWidth() * warm.getHeight()));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		warm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		Jobs.logIn("alice");
		File clip = new File(MyEnvironment.APP_TMP_PATH, "clip.3gp");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[3000]);
		PublishObject task = new PublishObject();
		task.mStorePath = clip.getPath();
		PublishService pub = new PublishService();
		PublishObject post = pub.setup(task);
		pub.post(post.mPostUrl, post.mPostId, 0, new byte[3000]);
		pub.finish(post.mPostId, null);
		ModelVideo video = new ModelVideo();
		video.des = "我家的猫会握手";
		assertTrue(pub.publish(post.mPostId, video));
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void theSquareShowsTheVideosThumbnailAndItsDetailTheVideo() throws Exception {
		SquareAct square = Robolectric.buildActivity(SquareAct.class).setup().get();
		final ViewGroup tiles = (ViewGroup) square.findViewById(R.id.layout_square);
		Jobs.settle(() -> tiles.getChildCount() > 0 && allImagesArrived(tiles));
		ImageSwitcher pets = null;
		for (int i = 0; i < tiles.getChildCount(); i++)
			if (tiles.getChildAt(i) instanceof ImageSwitcher && "萌宠".equals(((SquareItem) tiles.getChildAt(i).getTag()).title))
				pets = (ImageSwitcher) tiles.getChildAt(i);
		save(square, "target/square.png");

		// the pets tile lists the cat video; its row opens the detail
		pets.performClick();
		PublicVideosAct list = Jobs.next(square, PublicVideosAct.class);
		final ListView rows = list.getListView();
		Jobs.settle(() -> rows.getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
		assertEquals(list.mAdapter.getItem(0).vProfile, ((SquareItem) pets.getTag()).logos[0]);
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		BlogDetailAct detail = Jobs.next(list, BlogDetailAct.class);
		final ImageView thumbnail = (ImageView) detail.findViewById(R.id.video_profile);
		final int placeholder = detail.getResources().getDrawable(R.drawable.video_profile).getIntrinsicWidth();
		Jobs.settle(() -> thumbnail.getDrawable().getIntrinsicWidth() != placeholder);
		assertEquals("alice", ((TextView) detail.findViewById(R.id.nickname)).getText().toString());
		assertEquals("我家的猫会握手", ((TextView) detail.findViewById(R.id.des)).getText().toString());
		save(detail, "target/detail.png");
	}

	/** Every tile shows its image from the server once LoaderService has put it in the switcher. */
	private static boolean allImagesArrived(ViewGroup tiles) {
		for (int i = 0; i < tiles.getChildCount(); i++)
			if (tiles.getChildAt(i) instanceof ImageSwitcher
					&& ((ImageView) ((ImageSwitcher) tiles.getChildAt(i)).getCurrentView()).getScaleType() != ImageView.ScaleType.FIT_XY)
				return false;
		return true;
	}

	/** Lets the host lay out and draw what arrived last, then saves the window as a PNG. */
	private static void save(Activity activity, String path) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream(path);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
