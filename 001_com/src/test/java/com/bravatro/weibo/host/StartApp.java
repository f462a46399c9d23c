/*
 * Runs the app's start from end to end without a device. main runs the single test through
 * JUnitCore under a watchdog. The test starts the replacement server, follows the launch intent
 * from screen to screen, then prints the visible texts and writes a screenshot of the last screen.
 * The server is stopped in a finally block whether or not the start succeeds.
 */
package com.bravatro.weibo.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import stubs.server.StubServer;

/**
 * The start: Android is the host, played by Robolectric. Starts the replacement server, has the
 * host start the app by its launch intent, follows the screens it opens until it settles, then
 * prints what a user would see and saves a screenshot to target/start.png. With
 * -Dstart.account=NAME an account is registered first and stored, as a previous login leaves it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		// After 180 s the watchdog halts the JVM with status 2, which ends the run even if an app
		// thread hangs. As a daemon it does not keep the JVM alive after a normal exit.
		Thread watchdog = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(180000);
				} catch (InterruptedException e) {
					return;
				}
				System.err.println("the start did not settle within 3 minutes");
				Runtime.getRuntime().halt(2);
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		Result result = new JUnitCore().run(StartApp.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		// Each failure's trace is printed first; the exit status is 0 on success and 1 on any
		// failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			// An empty or missing property skips the login.
			String account = System.getProperty("start.account", "");
			if (account.length() > 0)
				Jobs.logIn(account);
			Application app = RuntimeEnvironment.getApplication();
			// Native graphics are warmed on this thread before any screen's loaders decode images.
			Jobs.warmUpNativeGraphics();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = null;
			// At most five hops. Each screen is built from its intent, then the looper is idled in
			// 50 ms steps, up to 100 of them, until the screen starts another. An intent carrying
			// a RedirectIntent extra is replaced by that extra. The loop ends when a screen starts
			// nothing in time.
			for (int hop = 0; intent != null && hop < 5; hop++) {
				screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
				intent = null;
				for (int i = 0; i < 100 && intent == null; i++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					intent = shadowOf(screen).getNextStartedActivity();
				}
				Intent redirect = intent == null ? null : (Intent) intent.getParcelableExtra("RedirectIntent");
				if (redirect != null)
					intent = redirect;
			}
			// Another 2 s, in 40 steps of 50 ms, for the last screen's background work to land
			// before it is read.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			System.out.println("=== " + screen.getClass().getName() + " ===");
			View decor = screen.getWindow().getDecorView();
			printTexts(decor);
			// The decor view is drawn at its laid-out size into an ARGB bitmap and saved as a PNG
			// at quality 100.
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			File file = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot " + shot.getWidth() + "x" + shot.getHeight() + " -> " + file.getAbsolutePath());
		} finally {
			StubServer.stop();
		}
	}

	/**
	 * Depth first: a view that is not VISIBLE is skipped with all its children, and any TextView
	 * subclass with text is printed, indented.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
