package com.bravatro.weibo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;

/** What the job tests share: a user of the replacement server, and waiting as the host would. */
public class Jobs {

	/** Registers by e-mail and logs in through the app's UserService, then caches the user as a login does. */
	public static LoginUser logIn(String nick) {
		UserService users = new UserService();
		users.registUser(nick + "@mail.example", "secret1", nick, 1);
		LoginUser user = users.login(nick + "@mail.example", "secret1", null);
		assertNotNull(users.getErrDes(), user);
		CacheService.getService().cacheUser(user);
		return user;
	}

	/** Uploads a short clip and publishes it, as the logged-in user, through the app's PublishService. */
	public static void publish(String des) throws Exception {
		File clip = new File(MyEnvironment.APP_TMP_PATH, "clip.3gp");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[3000]);
		PublishObject task = new PublishObject();
		task.mStorePath = clip.getPath();
		PublishService service = new PublishService();
		PublishObject post = service.setup(task);
		assertEquals(3000, service.post(post.mPostUrl, post.mPostId, 0, new byte[3000]));
		ModelVideo video = new ModelVideo();
		video.des = des;
		assertTrue(service.finish(post.mPostId, null) && service.publish(post.mPostId, video));
	}

	/** What the last toast says, also when it is the app's CustomToast. */
	public static String toast() {
		Toast shown = ShadowToast.getLatestToast();
		return shown == null || shown.getView() == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) shown.getView().findViewById(R.id.toast_title)).getText().toString();
	}

	/** The replacement server's log: events, reports, mails and texts it sent. */
	public static String serverLog() {
		try (InputStream in = new URL("http://service.example:8080/log").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper (and lets background threads work) until the condition holds, 10 s at most. */
	public static void settle(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The activity that the given one started, created and resumed by the host. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * The native graphics look up their Java classes (the NIO buffers among them) on first use: the
	 * main thread uses them first, as Android's zygote does, before the app's loader threads decode
	 * and save images (else the JVM aborts or hangs).
	 */
	public static void warmUpNativeGraphics() {
		Bitmap warm = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.logo);
		warm.copyPixelsToBuffer(IntBuffer.allocate(warm.getWidth() * warm.getHeight()));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		warm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
	}
}
