package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.Trade;
import system.Sys;
import views.ListInfoView;
import views.RootLayout;
import views.TrdBuyView;
import views.TrdLoginView;
import views.TrdQueryView;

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

	@Test
	public void buyFromAStockQuotesItAndTheFilledOrderShowsInOrdersDealsAndHoldings() throws Exception {
		KDS.goStock("600036");
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_BUY);
		AppRun.until(() -> KDS.activity.findViewById(R.id.space_dept).getVisibility() == View.VISIBLE);
		AppRun.tradeLogin(AppRun.server.trade.password);
		assertTrue(AppRun.current() instanceof TrdBuyView);
		AppRun.until(() -> text(R.id.sale_price1).length() > 0);
		assertEquals("买入委托-招商银行", AppRun.title());
		long ask = Trade.price("600036") + 1;
		assertEquals(Trade.yuan(ask), text(R.id.sale_price1));
		assertEquals(Trade.yuan(ask), text(R.id.edit_price));
		assertEquals(String.valueOf(AppRun.server.trade.available() / ask / 100 * 100), text(R.id.eidit_bsamount));
		AppRun.snap("trade_buy");

		AppRun.type(R.id.edit_wtnum, "200");
		AppRun.click(R.id.btn_submit);
		assertTrue(AppRun.dialogText().contains("招商银行"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.untilReply(() -> false);
		assertTrue(AppRun.dialogText(), AppRun.dialogText().contains("已成"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);

		String[][] orders = query(3);
		assertEquals("已成", orders[6][0]);
		assertEquals("600036", query(4)[8][0]);
		String[][] holdings = query(6);
		assertEquals("600036", holdings[10][holdings[0].length - 1]);
		assertEquals("200", holdings[1][holdings[0].length - 1]);
	}

	static String text(int id) {
		return ((TextView) KDS.activity.findViewById(id)).getText().toString();
	}

	/** Opens the trade menu from the main page, then its row pos, and returns the query grid once answered. */
	static String[][] query(int pos) {
		RootLayout.dispatchEvent(204, null);
		((GridView) AppRun.current()).performItemClick(null, 3, 3);
		int sent = AppRun.server.log.size();
		((ListView) AppRun.current()).performItemClick(null, pos, pos);
		TrdQueryView q = (TrdQueryView) AppRun.current();
		AppRun.until(() -> AppRun.server.log.size() > sent && q.gridData != null);
		return q.gridData;
	}
}
