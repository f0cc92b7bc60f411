/*
 * Covers the phone login screen: logging in to the grid, logging in by itself on the next start,
 * the update prompt, the SMS password, a network failure and the other buttons of the login
 * screen. Fields of AppRun.server.login are set before the login click, because the prompt is
 * built from the server's reply to that login. Replies come asynchronously, so dialog and toast
 * texts are polled with AppRun.until.
 */
package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import views.LoginLHView;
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
		// The second start logs in without typing; it starts an activity, which the test waits for
		// and then follows to reach the grid.
		AppRun.start();
		AppRun.until(() -> shadowOf(KDS.activity).peekNextStartedActivity() != null);
		AppRun.follow();
		assertTrue(AppRun.current() instanceof MainGridView);
		// After both starts the server log holds a single entry.
		assertEquals("[5/1]", AppRun.server.log.toString());
	}

	@Test
	public void aNewerVersionAsksToUpdateForcedOrNot() throws Exception {
		AppRun.start();
		AppRun.server.login.newVersion = "3.1.0";
		AppRun.server.login.updateInfo = "修正错误";
		// With updateForced the prompt says only the new version can be used, and its positive
		// button finishes the activity.
		AppRun.server.login.updateForced = true;
		AppRun.type(R.id.edit_my_phone, "13800138000");
		AppRun.click(R.id.btn_login);
		AppRun.until(() -> AppRun.dialogText() != null);
		assertTrue(AppRun.dialogText(), AppRun.dialogText().contains("最新版本：3.1.0,只有升级到新版本才能正常使用! \n修正错误"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(KDS.activity.isFinishing());

		AppRun.start();
		AppRun.server.login.newVersion = "3.1.0";
		AppRun.type(R.id.edit_my_phone, "13800138000");
		AppRun.click(R.id.btn_login);
		// Without updateForced the prompt asks whether to upgrade, and confirming still leads on
		// to the grid after the started activity is followed.
		AppRun.until(() -> AppRun.dialogText().contains("确定升级吗"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.follow();
		assertTrue(AppRun.current() instanceof MainGridView);
	}

	@Test
	public void smsPasswordShowsTheServersTextOrAsksForThePhone() throws Exception {
		AppRun.start();
		AppRun.click(R.id.btn_send_sms);
		// An empty phone number is refused with a toast before any request.
		assertEquals("手机号码不可为空！", ShadowToast.getTextOfLatestToast());
		AppRun.type(R.id.edit_my_phone, "13800138000");
		AppRun.click(R.id.btn_send_sms);
		AppRun.until(() -> AppRun.dialogText() != null);
		assertEquals("登录密码已发送到手机13800138000，请查收短信。", AppRun.dialogText());
	}

	@Test
	public void aNetworkFailureComesBackToTheLogin() throws Exception {
		AppRun.start();
		// With the server stopped the login fails; the toast appears and the login view stays
		// current.
		AppRun.server.stop();
		AppRun.type(R.id.edit_my_phone, "13800138000");
		AppRun.click(R.id.btn_login);
		AppRun.until(() -> "联网失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppRun.current() instanceof LoginLHView);
	}

	@Test
	public void loginButtonsShowAboutAndNetworkSettingAndExit() throws Exception {
		AppRun.start();
		AppRun.click(R.id.btn_about);
		assertEquals("关于", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AppRun.click(R.id.btn_netsetting);
		AlertDialog net = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("代理连接", net.getListView().getAdapter().getItem(2));
		// Item 2 is the proxy choice; picking it stores its index as the string "2" under
		// pf_network.
		shadowOf(net).clickOnItem(2);
		assertEquals("2", android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pf_network", null));
		AppRun.click(R.id.btn_exit);
		assertTrue(KDS.activity.isFinishing());
	}
}
