package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import views.MainGridView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	@Test
	public void phoneLoginGoesToTheGridAndTheNextStartLogsInByItself() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		assertTrue(AppRun.current() instanceof MainGridView);
		assertEquals("手机证券", AppRun.title());
		AppRun.snap("grid");
		AppRun.start();
		AppRun.until(() -> org.robolectric.Shadows.shadowOf(KDS.activity).peekNextStartedActivity() != null);
		AppRun.follow();
		assertTrue(AppRun.current() instanceof MainGridView);
		assertEquals("[5/1]", AppRun.server.log.toString());
	}
}
