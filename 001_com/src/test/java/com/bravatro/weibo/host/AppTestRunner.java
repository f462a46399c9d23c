package com.bravatro.weibo.host;

import java.util.Arrays;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from the app's class path (Apache httpclient 4.5) rather
 * than from android-all's old copies, so that the app's DefaultHttpClient runs in its own process;
 * the replacement server (stubs.server) stays outside the sandbox, one instance for every test class.
 * Each test gets a sandbox of its own, as each start of the app gets a process of its own: the app
 * keeps its session, database and services in static fields. The classes with native methods stay
 * outside too: the JVM binds a native library to one class loader only.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("stubs.server")
				.doNotAcquireClass("com.bravatro.FilterExecutor")
				.doNotAcquireClass("com.bravatro.weibo.common.MediaHelper")
				.doNotAcquireClass("com.bravatro.weibo.player.MediaLiver")
				// part of the configuration's equality: a sandbox for this test alone
				.doNotAcquireClass(AppTestRunner.class.getName() + "$" + method.getDeclaringClass().getName() + "$" + method.getName())
				.build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		Class<?>[] shadows = super.getExtraShadows(method);
		Class<?>[] all = Arrays.copyOf(shadows, shadows.length + 1);
		all[shadows.length] = RealViewAnimator.class;
		return all;
	}
}
