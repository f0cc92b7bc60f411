package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import system.Sys;
import views.ListInfoView;
import views.TrdLoginView;

/** The trade screens run as a user would, against the stand-in's trade server (stubs.Trade). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {

	@Before
	public void toTheGrid() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
	}

	@Test
	public void tradeLoginChecksTheCodeAndPasswordThenOpensTheTradeMenu() throws Exception {
		AppRun.openTradeLogin();
		AppRun.snap("trade_login");
		AppRun.type(R.id.edit_account, AppRun.server.trade.account);
		AppRun.type(R.id.edit_psw, AppRun.server.trade.password);
		AppRun.type(R.id.edit_valicode, "x");
		AppRun.click(R.id.btn_login);
		assertEquals("请输入正确的验证码!", ShadowToast.getTextOfLatestToast());
		assertEquals("[5/1, 3/6]", AppRun.server.log.toString());

		AppRun.tradeLogin("654321");
		assertEquals("交易密码错误", AppRun.dialogText());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.current() instanceof TrdLoginView);
		assertFalse(Sys.isLogined);

		AppRun.tradeLogin(AppRun.server.trade.password);
		assertTrue(AppRun.current() instanceof ListInfoView);
		assertEquals("股票交易", AppRun.title());
		assertEquals(14, ((ListView) AppRun.current()).getCount());
		assertEquals(AppRun.server.trade.account, Sys.tradeAccount);
		AppRun.snap("trade_menu");
	}
}
