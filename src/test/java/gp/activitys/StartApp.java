/*
 * A single Robolectric test with native graphics that boots the app through AppRun, prints the
 * title and the class of RootLayout's current view, then writes a snapshot named start and prints
 * where it went.
 */
package gp.activitys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: starts the server stand-in in stubs/, points the app's settings at it, runs KDS
 * with Robolectric as its host, prints the first screen's title and saves a PNG of the window to
 * target/start.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun.start();
		System.out.println("KDS shows: " + AppRun.title() + ", " + views.RootLayout.getCurrView().getClass().getSimpleName());
		System.out.println("Window saved to " + AppRun.snap("start").getAbsolutePath());
	}
}
