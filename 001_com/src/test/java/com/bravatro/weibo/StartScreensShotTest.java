package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.user.LoginChoiceAct;

/**
 * The start screen and, with no stored account, the login choice it leads to, drawn by the native
 * graphics and saved as target/initial.png and target/login_choice.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensShotTest {

	@Test
	public void startScreenThenLoginChoiceWithTheBundledAccounts() throws Exception {
		Activity start = Robolectric.buildActivity(InitialAct.class).setup().get();
		assertEquals("版本2.5.3", ((TextView) start.findViewById(R.id.initial_notice)).getText().toString());
		assertTrue(save(start, "target/initial.png") > 3);

		// the choice the start leads to without a stored account (StartJobTest), with the bundled account list
		Activity login = Robolectric.buildActivity(LoginChoiceAct.class).setup().get();
		GridView grid = (GridView) login.findViewById(R.id.grid);
		assertEquals(6, grid.getChildCount());
		assertEquals("新浪微博账号", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());
		LinearLayout more = (LinearLayout) login.findViewById(R.id.layout_more_account);
		assertEquals("豆瓣账号登录", ((TextView) more.getChildAt(more.getChildCount() - 1).findViewById(R.id.title)).getText().toString());
		assertTrue(save(login, "target/login_choice.png") > 3);
	}

	/** Draws the window to a PNG and returns the number of colours in it. */
	private static int save(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream(path);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < shot.getHeight(); y += 4)
			for (int x = 0; x < shot.getWidth(); x += 4)
				colours.add(shot.getPixel(x, y));
		return colours.size();
	}
}
