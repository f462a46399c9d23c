/*
 * Walks a skin change from end to end: it lists the skins, confirms one, lets the screen write out
 * the APK and ask the installer for it, and plays the installer's part. After that the screen
 * starts itself again and its colours are checked. A second test restarts the application with the
 * choice already stored, once with the skin package registered and once after it has been removed.
 * Skin state lives in MyEnvironment's static themeContext and themePkg and in the preference keys
 * "1000" (the row's label) and "1001" (the package), which the tests read and the @After method
 * clears.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;

/** Job 63: changing the skin: ThemeSkinAct installs the skin APK it carries, switches to it, and the next start restores it. */
@RunWith(AppTestRunner.class)
public class ThemeSkinTest {
	/**
	 * Package under which install registers the skin, and the value key "1001" is expected to hold
	 * once the skin is chosen.
	 */
	static final String SKIN = "melrato.skin.skyblue";
	/** list_bg in 002_skyblue's colors.xml */
	static final int SKIN_LIST_BG = 0xFFE3F4FD;

	/**
	 * Clears the static theme fields and both skin preference keys that the tests set.
	 */
	@After
	public void defaultSkin() {
		MyEnvironment.themeContext = null;
		MyEnvironment.themePkg = null;
		Prefers.getPrefers().setValue("1000", null);
		Prefers.getPrefers().setValue("1001", null);
	}

	/** The host's part: the package installer installs the APK at that path. */
	static void install(String apkPath) {
		// Registers the skin with the shadow package manager as an installer would. sourceDir and
		// publicSourceDir both name the given file, which is where the skin's colours come from
		// once it is installed.
		PackageInfo pi = new PackageInfo();
		pi.packageName = SKIN;
		pi.versionCode = 104;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = SKIN;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apkPath;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	@Test
	public void pickingSkyblueInstallsTheSkinAndTheScreensTakeItsColours() {
		ThemeSkinAct act = Robolectric.buildActivity(ThemeSkinAct.class).setup().get();
		ListView list = act.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("默认", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText());
		assertEquals("天蓝", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText());

		// Row 1 is the second skin. Its dialog's sure button makes the screen write the APK into
		// the app's temp folder and start the installer for a result, with ACTION_VIEW and the
		// package-archive MIME type.
		shadowOf(list).performItemClick(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		ShadowActivity.IntentForResult install = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		File apk = new File(install.intent.getData().getPath());
		assertEquals(MyEnvironment.APP_TMP_PATH + "skyblue.apk", apk.getPath());
		assertTrue(apk.length() > 0);

		// The test plays the installer: it registers the package, then answers the request with
		// RESULT_OK, after which the screen starts itself again.
		install(apk.getPath());
		shadowOf(act).receiveResult(install.intent, Activity.RESULT_OK, null);
		Intent again = shadowOf(act).getNextStartedActivity();

		// the list is inflated again through the skin
		act = Robolectric.buildActivity(ThemeSkinAct.class, again).setup().get();
		assertEquals(SKIN_LIST_BG, ((ColorDrawable) act.getListView().getBackground()).getColor());

		// leaving keeps the choice for the next start
		act.findViewById(R.id.back).performClick();
		// Back stores the package under "1001" and the row's label under "1000", then opens
		// MoreAct.
		assertEquals(SKIN, Prefers.getPrefers().getValue("1001"));
		assertEquals("天蓝", Prefers.getPrefers().getValue("1000"));
		assertEquals(MoreAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNextStartRestoresAnInstalledSkinAndForgetsAMissingOne() {
		Prefers.getPrefers().setValue("1001", SKIN);
		Prefers.getPrefers().setValue("1000", "天蓝");
		// The skin built by the 002_skyblue module, found by a path relative to the working
		// directory. onCreate then reads the stored package, finds it installed and applies it.
		install(new File("../002_skyblue/target/assets/skyblue.3gp").getAbsolutePath());
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(SKIN, MyEnvironment.themePkg);
		assertEquals(SKIN_LIST_BG, MyEnvironment.getColor(R.color.list_bg));

		// The applied skin is cleared and the package removed, so the second onCreate finds a
		// stored package that is no longer installed: it applies nothing and drops the stored
		// label.
		MyEnvironment.themeContext = null;
		MyEnvironment.themePkg = null;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(SKIN);
		RuntimeEnvironment.getApplication().onCreate();
		assertNull(MyEnvironment.themeContext);
		assertNull(Prefers.getPrefers().getValue("1000"));
	}
}
