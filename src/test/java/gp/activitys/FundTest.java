/*
 * Runs the fund-trading screens end to end against the stub server. Each test starts from the fund
 * menu, reached by a fresh login and trade login. It drives the views through AppRun and checks
 * both what the screens and dialogs show and the stub's own records of cash, holdings, orders and
 * accounts. The helpers at the end move around the fund menu: row opens a row, back returns to the
 * menu, rows reads a query grid, and confirm presses the showing dialog's positive button and
 * returns the next dialog's message.
 */
package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.Funds;
import stubs.Trade;
import views.ListInfoView;

/** The fund screens run as a user would, against the stand-in's fund server (stubs.Funds). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FundTest {

	Trade trade;
	Funds funds;

	@Before
	public void toTheFundMenu() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		// The stub's trade and fund records are read directly, so a test can check the server side
		// of each submit.
		trade = AppRun.server.trade;
		funds = AppRun.server.funds;
		system.Sys.cpList = null;
		// Grid position 5 asks for the trade login first, then opens the fund menu.
		((GridView) AppRun.current()).performItemClick(null, 5, 5);
		// Waits for the trade login screen, marked by its broker list turning visible.
		AppRun.until(() -> KDS.activity.findViewById(R.id.space_dept).getVisibility() == View.VISIBLE);
		AppRun.tradeLogin(trade.password);
		assertEquals("基金交易", AppRun.title());
		// The fund menu has 8 rows, and the tests open them by position.
		assertEquals(8, ((ListView) AppRun.current()).getCount());
	}

	@Test
	public void subscribeAndPurchaseLookTheFundUpAndARiskierFundIsConfirmedTwice() throws Exception {
		funds.riskLevel = 2;
		row(0);
		AppRun.type(R.id.edit_fundcode, "000021");
		// The name is filled only once the stub answers the code lookup, so the test waits for it
		// instead of reading it at once.
		AppRun.until(() -> text(R.id.edit_fund_name).length() > 0);
		assertEquals("华夏优势增长", text(R.id.edit_fund_name));
		assertEquals("1.0000", text(R.id.edit_netvalue));
		assertEquals(Trade.yuan(trade.cash), text(R.id.edit_avmoney));
		assertEquals(View.VISIBLE, KDS.activity.findViewById(R.id.place_fund_chargemode).getVisibility());
		((Spinner) KDS.activity.findViewById(R.id.SpinnerChargeMode)).setSelection(1);
		AppRun.type(R.id.edit_buyAmoney, "2000");
		AppRun.snap("fund_rg");
		AppRun.click(R.id.btn_submit);
		assertTrue(AppRun.dialogText().contains("收费方式：后端收费\n基金帐户：0100000086"));
		// Taken after the submit dialog opens but before any confirmation, so nothing has left
		// cash yet.
		long cash = trade.cash;
		// The first confirm sends the order dialog's OK, and the reply is a risk warning rather
		// than the result.
		assertTrue(confirm().startsWith("该基金为中风险产品"));
		// The second confirmation cancelled: the next submit asks it again.
		AppRun.press(DialogInterface.BUTTON_NEGATIVE);
		AppRun.click(R.id.btn_submit);
		assertTrue(confirm().startsWith("该基金为中风险产品"));
		assertEquals("认购委托已提交，合同编号：5003", confirm());
		// Cash is kept in hundredths: 2000 yuan takes 200000.
		assertEquals(cash - 200000, trade.cash);
		assertEquals("B", funds.orders.get(2).charge);

		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		back();
		row(1);
		AppRun.type(R.id.edit_fundcode, "000011");
		AppRun.until(() -> text(R.id.edit_fund_name).length() > 0);
		// The purchase screen hides the charge mode row that subscribe shows.
		assertEquals(View.GONE, KDS.activity.findViewById(R.id.place_fund_chargemode).getVisibility());
		AppRun.type(R.id.edit_buyBmoney, "1000");
		AppRun.click(R.id.btn_submit);
		assertTrue(confirm().startsWith("该基金为中高风险产品"));
		AppRun.press(DialogInterface.BUTTON_NEGATIVE);
		AppRun.click(R.id.btn_submit);
		assertTrue(confirm().startsWith("该基金为中高风险产品"));
		assertEquals("申购委托已提交，合同编号：5004", confirm());
		// Both orders together: 200000 + 100000 = 300000.
		assertEquals(cash - 300000, trade.cash);
	}

	@Test
	public void redeemAndConvertHoldHeldSharesAndTheDividendModeChanges() throws Exception {
		row(2);
		AppRun.type(R.id.edit_fundcode, "000001");
		AppRun.until(() -> text(R.id.edit_av_ransom).length() > 0);
		assertEquals("华夏成长混合", text(R.id.edit_fund_name));
		assertEquals("10000.00", text(R.id.edit_av_ransom));
		AppRun.type(R.id.edit_fund_ransom, "3000");
		AppRun.snap("fund_ransom");
		AppRun.click(R.id.btn_submit);
		assertEquals("赎回委托已提交，合同编号：5003", confirm());
		// Shares are in hundredths too: 10000.00 held minus 3000 redeemed leaves 7000.00, that is
		// 700000.
		assertEquals(700000, funds.available("000001"));

		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		back();
		row(4);
		AppRun.type(R.id.edit_fund_tr_in, "000001");
		AppRun.until(() -> text(R.id.edit_fund_tr_avmax).length() > 0);
		// The redeem above already cut the convertible maximum to the 7000.00 left.
		assertEquals("7000.00", text(R.id.edit_fund_tr_avmax));
		AppRun.type(R.id.edit_fund_tr_out, "202001");
		AppRun.type(R.id.edit_tr_share, "2000");
		AppRun.click(R.id.btn_submit);
		// A fund of another company is refused, and the same form is then retried with another
		// code.
		assertEquals("只能在同一基金公司的基金间转换", confirm());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.type(R.id.edit_fund_tr_out, "000011");
		AppRun.click(R.id.btn_submit);
		assertTrue(AppRun.dialogText().contains("转出基金：000001\n转入基金：000011\n转换份额：2000"));
		assertEquals("转换委托已提交，合同编号：5004", confirm());
		// 700000 - 200000 = 500000 after converting 2000 shares out.
		assertEquals(500000, funds.available("000001"));

		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		back();
		row(6);
		AppRun.type(R.id.edit_fundcode, "000001");
		AppRun.until(() -> text(R.id.edit_fund_name).length() > 0);
		assertEquals("1.2345", text(R.id.edit_netvalue));
		((Spinner) KDS.activity.findViewById(R.id.SpinnerShareMode)).setSelection(0);
		AppRun.click(R.id.btn_submit);
		assertTrue(AppRun.dialogText().contains("分红方式：红利再投资"));
		assertEquals("华夏成长混合的分红方式已改为：红利再投资", confirm());
		// Spinner position 0 is stored by the stub as mode 0, dividend reinvestment.
		assertEquals(0, funds.holdings.get("000001").mode);

		// The last lookup's charge modes, and none in these screens' spinners yet: a submit still confirms.
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		for (int pos : new int[] { 0, 1, 2 }) {
			back();
			row(pos);
			AppRun.click(R.id.btn_submit);
			assertTrue(AppRun.dialogText().startsWith("操作类型"));
			AppRun.press(DialogInterface.BUTTON_NEGATIVE);
		}
	}

	@Test
	public void openAnAccountAfterTheRiskTextAtACompanyChosenFromTheList() throws Exception {
		// The trade menu's row 11 opens the same fund menu.
		views.RootLayout.dispatchEvent(204, null);
		((GridView) AppRun.current()).performItemClick(null, 3, 3);
		row(11);
		assertEquals("基金交易", AppRun.title());
		row(5);
		// A condition that never holds waits only for the next alert dialog, here the risk text.
		AppRun.untilReply(() -> false);
		assertTrue(AppRun.dialogText().contains("您的风险承受能力为稳健型"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.current() instanceof views.FundOpenAccountView);
		Spinner companies = (Spinner) KDS.activity.findViewById(R.id.SpinnerFundCom);
		// The three entries come from funds.companies on the stub, which the second half of this
		// test empties.
		assertEquals(3, companies.getCount());
		companies.setSelection(1);
		AppRun.snap("fund_openaccount");
		AppRun.click(R.id.btn_submit);
		AppRun.untilReply(() -> false);
		assertEquals("南方基金开户成功，基金帐户：0200000086", AppRun.dialogText());
		// The stub keys accounts by company code, and the chosen second company is "02".
		assertEquals("0200000086", funds.accounts.get("02"));

		// A company list with none in it: the submit sends nothing.
		funds.companies = new String[0][];
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		back();
		row(5);
		AppRun.untilReply(() -> false);
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ((Spinner) KDS.activity.findViewById(R.id.SpinnerFundCom)).getCount());
		AppRun.click(R.id.btn_submit);
		assertTrue(AppRun.current() instanceof views.FundOpenAccountView);
		// The open-account request is logged once, by the first submit; the submit with an empty
		// list adds none.
		assertEquals(1, java.util.Collections.frequency(AppRun.server.log, "2/100"));
	}

	@Test
	public void queriesShowHoldingsOrdersDealsAndCodesAndACodeOpensItsPurchase() throws Exception {
		row(7);
		assertEquals("基金查询", AppRun.title());
		// gridData is indexed [column][row]: rows[0][1] is the first column of the second row.
		String[][] rows = rows(0);
		assertEquals("基金份额查询", AppRun.title());
		assertEquals("003003", rows[0][1]);
		assertEquals("10000.00", rows[2][0]);
		assertEquals("现金分红", rows[6][0]);
		rows = rows(1);
		assertEquals("已确认", rows[6][1]);
		assertEquals("赎回", rows[3][1]);
		rows = rows(2);
		assertEquals("150.00", rows[7][0]); // the front fee of 1.5 %
		assertEquals("7978.93", rows[5][0]);
		AppRun.snap("fund_deals");
		rows = rows(3);
		assertEquals("基金代码查询", AppRun.title());
		assertEquals("华夏成长混合", rows[0][0]);
		assertEquals("认购期", rows[3][2]);
		// Selecting the first row and then the subscribe menu item opens subscribe with that row's
		// code already filled.
		TradeTest.tapFirstRow(AppRun.current());
		AppRun.menu(R.id.EVENT_FUND_SUBSCRIBE);
		assertTrue(AppRun.current() instanceof views.FundSGView);
		AppRun.until(() -> text(R.id.edit_fund_name).length() > 0);
		assertEquals("000001", text(R.id.edit_fundcode));
		assertEquals("华夏成长混合", text(R.id.edit_fund_name));
	}

	@Test
	public void cancelTheSelectedOrderThenAllGivesTheCashBackAndAsksTheListAgain() throws Exception {
		long cash = trade.cash;
		row(1);
		AppRun.type(R.id.edit_fundcode, "003003");
		AppRun.until(() -> text(R.id.edit_fund_name).length() > 0);
		for (String amount : new String[] { "2000", "3000", "4000" }) {
			AppRun.type(R.id.edit_buyBmoney, amount);
			AppRun.click(R.id.btn_submit);
			confirm();
			AppRun.press(DialogInterface.BUTTON_POSITIVE);
		}
		// Three purchases: 2000 + 3000 + 4000 = 9000 yuan, that is 900000 in hundredths.
		assertEquals(cash - 900000, trade.cash);
		back();
		row(3);
		views.FundQueryView q = (views.FundQueryView) AppRun.current();
		AppRun.until(() -> q.gridData != null);
		assertEquals("基金撤单查询", AppRun.title());
		assertEquals(3, q.gridData[0].length);
		AppRun.menu(R.id.EVENT_FUND_CHEDAN);
		// With no row selected, only a toast shows and no dialog opens.
		assertEquals("您还没选择要撤单的基金！", ShadowToast.getTextOfLatestToast());
		TradeTest.tapFirstRow(q);
		AppRun.snap("fund_cancel");
		AppRun.menu(R.id.EVENT_FUND_CHEDAN);
		assertTrue(AppRun.dialogText().contains("基金代码：003003\n基金名称：华夏现金增利\n合同编号：5003"));
		// Kept by reference: the list counts as asked again once gridData is a new array.
		String[][] before = q.gridData;
		assertEquals("撤单成功1笔", confirm());
		AppRun.until(() -> q.gridData != before);
		assertEquals(2, q.gridData[0].length);
		// Only the 2000-yuan order came back: 900000 - 200000 = 700000.
		assertEquals(cash - 700000, trade.cash);

		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.menu(R.id.EVENT_FUND_CHEDAN_ALL);
		assertEquals("共有2笔委托需要撤单，请确认！", AppRun.dialogText());
		String[][] left = q.gridData;
		assertEquals("撤单成功2笔", confirm());
		AppRun.until(() -> q.gridData != left);
		// No rows are left, and all 900000 has returned to cash.
		assertEquals(0, q.gridData[0].length);
		assertEquals(cash, trade.cash);
	}

	/** Opens the fund-query menu's row pos from the fund menu and returns its grid once answered. */
	static String[][] rows(int pos) {
		// Leaves only when not already in the query menu, so calls made one after another stay
		// within it.
		if (!"基金查询".equals(AppRun.title())) back();
		row(pos);
		views.FundQueryView q = (views.FundQueryView) AppRun.current();
		AppRun.until(() -> q.gridData != null);
		return q.gridData;
	}

	/** Opens the fund menu's row pos. */
	static void row(int pos) {
		((ListView) AppRun.current()).performItemClick(null, pos, pos);
		// Idles so the opened screen is current when row returns.
		AppRun.idle();
	}

	/** Back to the fund menu. */
	static void back() {
		views.RootLayout.dispatchEvent(2, null);
		AppRun.idle();
		// Fails at once if the back event did not land on a list menu.
		assertTrue(AppRun.current() instanceof ListInfoView);
	}

	/** Confirms the dialog that shows and returns the reply's message. */
	static String confirm() {
		// The pressed dialog closes, so the next alert to show is the reply.
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.untilReply(() -> false);
		return AppRun.dialogText();
	}

	static String text(int id) {
		return TradeTest.text(id);
	}
}
