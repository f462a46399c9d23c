package com.bravatro.weibo.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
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
