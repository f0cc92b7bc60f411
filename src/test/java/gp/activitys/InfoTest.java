/*
 * Walks the information screens reached from the main grid and the VIP list, including support,
 * coupon and password screens, menu panels and InfoDialog. The static helpers share one rhythm:
 * grid logs in and taps a cell, tap clicks a row and idles the looper, open also polls until the
 * current view object changes, and rows polls until an enabled ListInfoView is shown before
 * reading its row texts. Answers from AppRun.server arrive asynchronously, so every read of new
 * content goes through one of the waiting helpers. Sys.phonePSW is static and is reset around the
 * password tests.
 */
package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import system.Sys;
import views.InfoTextView;
import views.ListInfoView;
import views.MainGridView;
import views.PasswordManagerView;
import views.RootLayout;
import views.VipFriendView;

/** Viewpoint, help, investor education, VIP services, their menu panels, and InfoDialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTest {

	/** Logs in and taps a cell of the main grid. */
	static void grid(int pos) throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		tap(pos);
	}

	/** Taps a row of the current list (or grid). */
	static void tap(int pos) {
		View before = AppRun.current();
		((android.widget.AdapterView<?>) before).performItemClick(null, pos, pos);
		AppRun.idle();
	}

	/** Taps a row and waits until the stand-in's answer shows a new screen. */
	static void open(int pos) {
		View before = AppRun.current();
		tap(pos);
		// Waiting on object identity suits only rows whose answer replaces the current view; a
		// screen that reuses the same view would never satisfy this wait.
		AppRun.until(() -> AppRun.current() != before);
	}

	/** The rows the current list shows, once its answer has come. */
	static List<String> rows() {
		// An enabled ListInfoView is taken as the sign that the answer has come; reading earlier
		// could return the rows of the previous list.
		AppRun.until(() -> AppRun.current().isEnabled() && AppRun.current() instanceof ListInfoView);
		ListView lv = (ListView) AppRun.current();
		ListAdapter a = lv.getAdapter();
		List<String> r = new ArrayList<String>();
		// Each row is built through the adapter with no convertView and its txt_item text read, so
		// the rows need not be laid out on screen.
		for (int i = 0; i < a.getCount(); i++)
			r.add(((TextView) a.getView(i, null, lv).findViewById(R.id.txt_item)).getText().toString());
		return r;
	}

	static String text() {
		// Text screens show their body in tv_view.
		return ((TextView) AppRun.current().findViewById(R.id.tv_view)).getText().toString();
	}

	static void back() {
		KDS.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The idle lets the screen that Back returns to be shown before the next read.
		AppRun.idle();
	}

	static String message() {
		// Reads the message of the most recent AlertDialog, so after a dismissal it sees the next
		// dialog only once that one has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void viewpointOpensItsSubMenuAndTexts() throws Exception {
		grid(4);
		assertEquals("观点", AppRun.title());
		assertEquals("[今日观点, 操作策略]", rows().toString());
		open(0);
		assertEquals("[大盘综述, 板块热点]", rows().toString());
		open(1);
		assertTrue(AppRun.current() instanceof InfoTextView);
		assertEquals("券商、有色金属板块走强，资金流入居前；地产板块回调。", text());
		AppRun.snap("info_viewpoint_text");
		// Pins the exact requests the server received and their order, so an extra or missing
		// fetch on any of the screens opened fails the test.
		assertEquals("[5/1, 4/3001, 4/3001, 4/3002]", AppRun.server.log.toString());
	}

	@Test
	public void helpRowsOpenTheirTextsAlsoAfterBackFromASubMenuAndNoHelpSaysSo() throws Exception {
		grid(8);
		assertEquals("帮助", AppRun.title());
		assertEquals("[1.登录说明, 2.交易说明, 3.行情操作]", rows().toString());
		AppRun.snap("info_help");
		open(1);
		assertEquals("[1.委托下单]", rows().toString());
		// Back from the sub-menu must restore the parent list's rows, and a row tapped afterwards
		// must still open its own text.
		back();
		assertEquals("[1.登录说明, 2.交易说明, 3.行情操作]", rows().toString());
		open(0);
		assertEquals("输入手机号码后点击登录，程序自动连接服务器；下次启动自动登录。", text());
		back();
		// Two presses lead from the text to the help list and then to the grid, where cell 8 is
		// tapped again.
		back();
		// Without node "9" in the server's info tree the help cell gets no rows, and the list
		// shows a single placeholder row instead.
		AppRun.server.info.nodes.remove("9");
		tap(8);
		assertEquals("[没有相关信息...]", rows().toString());
	}

	@Test
	public void investorEducationFromTheVipList() throws Exception {
		grid(7);
		assertEquals("定制服务", AppRun.title());
		assertEquals("[商务支持, 投资教育, 优惠券, 修改登录密码, 期货行情, 帮助]", rows().toString());
		AppRun.snap("info_vip");
		open(1);
		assertEquals("投资教育", AppRun.title());
		assertEquals("[新股民入门, 基础知识, 风险提示]", rows().toString());
		open(2);
		assertEquals("股市有风险，入市需谨慎。投资者应根据自身承受能力决定投资。", text());
	}

	@Test
	public void vipSupportDialsAndTheWebLinkAndHelpRowsOpen() throws Exception {
		grid(7);
		// Row 0 shows the support text with a dial button; tap is used, not open, and the title is
		// read straight after it.
		tap(0);
		assertEquals("客服热线", AppRun.title());
		assertTrue(text().startsWith("商务支持："));
		AppRun.snap("info_support");
		AppRun.click(R.id.btn_go);
		Intent dial = shadowOf(KDS.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4001234567", dial.getDataString());
		back();
		// Row 4 starts a browser Intent instead of a screen, so the view stays and only the
		// recorded Intent is checked.
		tap(4);
		Intent web = shadowOf(KDS.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://wap.example.com/qh", web.getDataString());
		// Row 5 leads to the same help rows as the help cell of the grid.
		open(5);
		assertEquals("帮助", AppRun.title());
		assertEquals("[1.登录说明, 2.交易说明, 3.行情操作]", rows().toString());
	}

	@Test
	public void couponForAFriendSendsBothPhones() throws Exception {
		grid(7);
		tap(2);
		assertTrue(AppRun.current() instanceof VipFriendView);
		assertEquals("优惠券", AppRun.title());
		AppRun.click(R.id.btn_submit);
		// An empty friend phone is refused locally; the positive button dismisses the alert so
		// that a later message() reads the server's reply.
		assertEquals("输入不可为空！", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.type(R.id.edit_friend_phone, "13900139000");
		AppRun.click(R.id.btn_submit);
		// The reply arrives later, so the wait polls until its message replaces the earlier one.
		AppRun.until(() -> message().startsWith("已向"));
		assertEquals("已向好友13900139000赠送优惠券，感谢13800138000的推荐。", message());
		assertEquals("", ((TextView) KDS.activity.findViewById(R.id.edit_friend_phone)).getText().toString());
	}

	@Test
	public void loginPasswordChangeIsCheckedByTheStandIn() throws Exception {
		// Sys.phonePSW is static and shared between tests, so it is set here and restored at the
		// end.
		Sys.phonePSW = "0";
		grid(7);
		tap(3);
		assertTrue(AppRun.current() instanceof PasswordManagerView);
		assertEquals("修改登录密码", AppRun.title());
		AppRun.type(R.id.edit_password_curr, "9");
		AppRun.type(R.id.edit_password_new, "1234");
		AppRun.type(R.id.edit_password_confirm, "4321");
		AppRun.click(R.id.btn_submit);
		// The mismatch between the new password and its confirmation is reported first, before the
		// current password is judged.
		assertEquals("两次输入新密码不相同！", message());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		AppRun.type(R.id.edit_password_confirm, "1234");
		AppRun.click(R.id.btn_submit);
		// With Sys.phonePSW at 0, a current password of 9 is refused.
		assertEquals("当前密码不正确，请重新输入！", message());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		AppRun.type(R.id.edit_password_curr, "0");
		AppRun.click(R.id.btn_submit);
		AppRun.until(() -> "修改成功！".equals(message()));
		// Success updates both the server's stored password and Sys.phonePSW.
		assertEquals("1234", AppRun.server.info.passwords.get("13800138000"));
		assertEquals("1234", Sys.phonePSW);
		Sys.phonePSW = "0";
	}

	@Test
	public void theStandInsRefusalShowsAsFailed() throws Exception {
		Sys.phonePSW = "0";
		grid(7);
		tap(3);
		// The server holds a different password from the local one, so the local checks pass and
		// the server refuses; Sys.phonePSW then keeps its old value.
		AppRun.server.info.passwords.put("13800138000", "9999");
		AppRun.type(R.id.edit_password_curr, "0");
		AppRun.type(R.id.edit_password_new, "1234");
		AppRun.type(R.id.edit_password_confirm, "1234");
		AppRun.click(R.id.btn_submit);
		AppRun.until(() -> "修改失败！".equals(message()));
		assertEquals("0", Sys.phonePSW);
	}

	@Test
	public void menuPanelsGoBackAndHome() throws Exception {
		grid(4);
		rows();
		open(1);
		// clickMenuItem delivers EVENT_SHOW_Q_MENU without pressing the menu button.
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("返回");
		AppRun.idle();
		assertEquals("[今日观点, 操作策略]", rows().toString());
		RootLayout.dispatchEvent(7, null);
		AppRun.panel("主页");
		AppRun.idle();
		assertTrue(AppRun.current() instanceof MainGridView);
	}

	@Test
	public void infoDialogOkSendsEvent176AndCancelNothing() throws Exception {
		grid(8);
		final List<Integer> events = new ArrayList<Integer>();
		// A view that only records events is shown in place of the list, so whatever the
		// InfoDialog result sends to the current view can be seen.
		RootLayout.showView(new InfoTextView(KDS.activity) {
			@Override
			public void handleEvent(int event, Object data) {
				events.add(event);
			}
		}, false);
		// Cancel runs first, so the final list proves that only OK added an event.
		for (int button : new int[] { R.id.btn_cancel, R.id.btn_ok }) {
			KDS.showInfoDialog("删除提示！", "您确定删除全部自选股票吗？");
			Intent asked = shadowOf(KDS.activity).getNextStartedActivity();
			// The dialog is built from the recorded Intent, its button clicked, and its result
			// handed back through receiveResult as the system does when it finishes.
			Activity dialog = Robolectric.buildActivity(InfoDialog.class, asked).setup().get();
			assertEquals("删除提示！", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
			assertEquals("您确定删除全部自选股票吗？", ((TextView) dialog.findViewById(R.id.text_info)).getText().toString());
			dialog.findViewById(button).performClick();
			assertTrue(dialog.isFinishing());
			Intent result = shadowOf(dialog).getResultIntent();
			shadowOf(KDS.activity).receiveResult(asked, shadowOf(dialog).getResultCode(), result);
			if (button == R.id.btn_cancel) {
				// Cancel leaves no result Intent and sends nothing.
				assertNull(result);
				assertTrue(events.isEmpty());
			}
		}
		assertEquals("[176]", events.toString());
	}
}
