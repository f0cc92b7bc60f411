/*
 * Drives the trade screens end to end under Robolectric. Each test starts from a fresh app run
 * logged in by phone, reaches screens through the helpers at the bottom, and checks titles,
 * dialogs, toasts and the stub server's state and request log. open() taps grid cell 3 and then a
 * menu row; rows() waits for a new grid answer; submitted() confirms, waits for the reply and
 * closes its dialog. Trade state is read from AppRun.server.trade, so the checks can compare
 * screen text with the stub's prices, cash and password.
 */
package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Trade;
import system.Sys;
import views.BankTransferQueryView;
import views.ListInfoView;
import views.MainGridView;
import views.RootLayout;
import views.TrdBuyView;
import views.TrdLoginView;
import views.TrdQueryView;

/** The trade screens run as a user would, against the stand-in's trade server (stubs.Trade). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {

	Trade trade;

	@Before
	public void toTheGrid() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		trade = AppRun.server.trade;
		// As a new process: the broker list and banks are asked for again.
		Sys.cpList = null;
		Sys.bankInfo = null;
	}

	@Test
	public void tradeLoginChecksTheCodeAndPasswordThenOpensTheTradeMenu() throws Exception {
		AppRun.openTradeLogin();
		AppRun.snap("trade_login");
		AppRun.type(R.id.edit_account, trade.account);
		AppRun.type(R.id.edit_psw, trade.password);
		// A wrong verification code must be refused by a toast, and the log must hold no 2/2905
		// request, so no login was sent.
		AppRun.type(R.id.edit_valicode, "x");
		AppRun.click(R.id.btn_login);
		assertEquals("请输入正确的验证码!", ShadowToast.getTextOfLatestToast());
		assertFalse(AppRun.server.log.contains("2/2905"));

		// With the right code but a wrong password, the refusal comes back as a dialog. After OK
		// the login screen stays and Sys.isLogined is still false.
		AppRun.tradeLogin("654321");
		assertEquals("交易密码错误", AppRun.dialogText());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.current() instanceof TrdLoginView);
		assertFalse(Sys.isLogined);

		// A short 资金账号 is completed from the department's prefix.
		AppRun.type(R.id.edit_account, "86");
		AppRun.type(R.id.edit_psw, trade.password);
		// The code typed here is util.KUtils.validateCode, where the earlier "x" was refused.
		AppRun.type(R.id.edit_valicode, util.KUtils.validateCode);
		AppRun.click(R.id.btn_login);
		// The login is answered into the trade menu, a ListInfoView of 14 rows. Sys.tradeAccount
		// holding the full account shows that the short "86" was completed.
		AppRun.untilReply(() -> AppRun.current() instanceof ListInfoView);
		assertEquals("股票交易", AppRun.title());
		assertEquals(14, ((ListView) AppRun.current()).getCount());
		assertEquals(trade.account, Sys.tradeAccount);
		AppRun.snap("trade_menu");
	}

	@Test
	public void buyFromAStockQuotesItAndTheFilledOrderShowsInOrdersDealsAndHoldings() throws Exception {
		// Buying starts on the stock's own screen. The menu's buy item first shows the trade login
		// (space_dept turns visible), and after login the buy form opens for that stock.
		KDS.goStock("600036");
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_BUY);
		AppRun.until(() -> KDS.activity.findViewById(R.id.space_dept).getVisibility() == View.VISIBLE);
		AppRun.tradeLogin(trade.password);
		assertTrue(AppRun.current() instanceof TrdBuyView);
		AppRun.until(() -> text(R.id.sale_price1).length() > 0 && AppRun.title().equals("买入委托-招商银行"));
		// The expected ask is the stub's price plus one, in the units Trade.yuan formats. It must
		// show both as the best ask and as the prefilled price.
		long ask = trade.price("600036") + 1;
		assertEquals(Trade.yuan(ask), text(R.id.sale_price1));
		assertEquals(Trade.yuan(ask), text(R.id.edit_price));
		// The suggested amount is the available cash divided by the ask, rounded down to whole
		// lots of 100. For example, 10000000 and an ask of 1001 give 9990, then 99 lots, so
		// "9900".
		assertEquals(String.valueOf(trade.available() / ask / 100 * 100), text(R.id.eidit_bsamount));
		AppRun.snap("trade_buy");

		AppRun.type(R.id.edit_wtnum, "200");
		AppRun.click(R.id.btn_submit);
		// The confirmation names the stock. The order goes out only after OK, and its reply, order
		// 1001 fully filled, is the next dialog.
		assertTrue(AppRun.dialogText().contains("招商银行"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.untilReply(() -> false);
		assertEquals("委托已提交，委托编号：1001，已成", AppRun.dialogText());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);

		// gridData is indexed by field first, then by row. Field 6 of the first order is its
		// status, field 8 of the first deal is the code, and in holdings the new stock is the
		// third row with 200 in field 1.
		assertEquals("已成", rows(open(3), null)[6][0]);
		assertEquals("600036", rows(open(4), null)[8][0]);
		String[][] holdings = rows(open(6), null);
		assertEquals("600036", holdings[10][2]);
		assertEquals("200", holdings[1][2]);
	}

	@Test
	public void sellFromHoldingsAtBestFiveAsksTheOtherQuoteAndFills() throws Exception {
		tradeMenu();
		TrdQueryView holdings = open(6);
		assertEquals("8", rows(holdings, null)[3][0]); // the cost price, a whole number sent with no point
		// Tapping the first holding opens the sell form for that stock with the whole holding,
		// 1000, as the amount.
		tapFirstRow(holdings);
		AppRun.until(() -> text(R.id.buy_price1).length() > 0 && AppRun.title().equals("卖出委托-浦发银行"));
		assertEquals("1000", text(R.id.eidit_bsamount));
		AppRun.type(R.id.eidit_bsamount, ""); // to see the next reply fill it
		((Spinner) KDS.activity.findViewById(R.id.spinner_bstype)).setSelection(1);
		AppRun.until(() -> text(R.id.eidit_bsamount).length() > 0);
		assertTrue(AppRun.server.log.contains("2/7972"));
		assertEquals("1000", text(R.id.eidit_bsamount));
		assertEquals("卖出委托-浦发银行", AppRun.title());
		assertEquals("", text(R.id.edit_price));
		AppRun.type(R.id.edit_wtnum, "300");
		assertEquals("委托已提交，委托编号：1001，已成", submit());
		// Selling 300 of the 1000 leaves 700 in the first holding row.
		assertEquals("700", rows(open(6), null)[1][0]);
	}

	/** A new KDS, as after the screen turned, shows a clone of the order form. */
	@Test
	public void aTurnedOrderFormKeepsItsQuoteOrderTypeAndMarket() throws Exception {
		trade.holders[1][0] = "4"; // 深圳 under a market number above 3, which takes limit orders only
		tradeMenu();
		open(0);
		AppRun.type(R.id.edit_stockcode, "600036");
		AppRun.until(() -> text(R.id.sale_price1).length() > 0);
		AppRun.type(R.id.eidit_bsamount, "");
		spinner(R.id.spinner_bstype).setSelection(1);
		AppRun.until(() -> text(R.id.eidit_bsamount).length() > 0);
		String amount = text(R.id.eidit_bsamount);
		// launch starts a new KDS over the same state, as a turned screen would. The cloned form
		// must keep the amount, the unit and the second order type.
		AppRun.launch(new android.content.Intent(KDS.activity, KDS.class));
		assertEquals(amount, text(R.id.eidit_bsamount));
		assertEquals("[股]", text(R.id.text_unit1));
		assertEquals(1, spinner(R.id.spinner_bstype).getSelectedItemPosition());

		// 000002 trades under the 深圳 holder, which was given market 4 above. So the type spinner
		// offers one type and the second holder is selected, and both must hold after another
		// turn.
		open(0);
		AppRun.type(R.id.edit_stockcode, "000002");
		AppRun.until(() -> AppRun.title().endsWith("万科A"));
		assertEquals(1, spinner(R.id.spinner_bstype).getCount());
		AppRun.launch(new android.content.Intent(KDS.activity, KDS.class));
		assertEquals(1, spinner(R.id.spinner_bstype).getCount());
		assertEquals(1, spinner(R.id.spinner_shareholder).getSelectedItemPosition());
	}

	static Spinner spinner(int id) {
		return (Spinner) KDS.activity.findViewById(id);
	}

	@Test
	public void queriesSwitchByMenuAndTakeADateRange() throws Exception {
		tradeMenu();
		// One order at the quoted price gives the order, deal and history queries a row to show.
		order("600036", "100", null);
		TrdQueryView q = open(3);
		assertEquals("委托查询", AppRun.title());
		String[][] orders = rows(q, null);
		// The same TrdQueryView stays while the menu switches its query. So each rows call passes
		// the previous grid, to wait for a different array.
		AppRun.click(R.id.ib_menu);
		assertEquals("当日成交", shadowOf(KDS.activity).getOptionsMenu().findItem(R.id.EVENT_QUERY_CLOSE).getTitle());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_QUERY_CLOSE);
		assertEquals("成交查询", AppRun.title());
		String[][] deals = rows(q, orders);
		assertEquals("100", deals[3][0]);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_QUERY_ASK_HIS);
		assertEquals("历史委托", AppRun.title());
		// The history query first shows a date dialog. dates() sets its end to today and confirms
		// it before the grid is awaited.
		dates();
		assertEquals("1001", rows(q, deals)[7][0]);

		// Field 3 of row 5's grid must equal the stub's cash as yuan text.
		assertEquals(Trade.yuan(trade.cash), rows(open(5), null)[3][0]);
		q = open(7);
		dates();
		// The buy shows in row 7 as price plus one, times 100 shares, with a minus sign. For
		// example, a price of 1000 gives the yuan text of -100100.
		assertEquals(Trade.yuan(-(trade.price("600036") + 1) * 100), rows(q, null)[4][0]);
		q = open(9);
		dates();
		assertEquals("100012345", rows(q, null)[2][0]);
		AppRun.snap("trade_placements");
	}

	@Test
	public void cancelAnOpenOrderShowsTheReplyAndItIsNoLongerCancellable() throws Exception {
		tradeMenu();
		// A buy two below the price stays open (已报), so it is listed by row 2, the cancellable
		// orders.
		order("000002", "300", Trade.yuan(trade.price("000002") - 2));
		TrdQueryView q = open(2);
		assertEquals("已报", rows(q, null)[6][0]);
		// Context item 362 on the listed order brings up the confirmation naming order 1001.
		KDS.activity.onContextItemSelected(new RoboMenuItem(362));
		assertTrue(AppRun.dialogText().endsWith("委托编号：1001\n确定撤销此单吗？"));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.untilReply(() -> false);
		assertEquals("撤单已提交，委托编号：1001", AppRun.dialogText());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		// The toast is cleared so the wait below sees only the toast of the new, empty query.
		ShadowToast.reset();
		open(2);
		AppRun.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("无满足条件数据...", ShadowToast.getTextOfLatestToast());
		assertEquals("已撤", rows(open(3), null)[6][0]);
	}

	@Test
	public void tradePasswordChangeChecksTheCurrentOneThenTheServerTakesTheNew() throws Exception {
		tradeMenu();
		open(10);
		assertEquals("修改交易密码", AppRun.title());
		// A new KDS, as after the screen turned, shows a clone of the form: its fields are the ones read.
		AppRun.launch(new android.content.Intent(KDS.activity, KDS.class));
		// A wrong current password ends in a dialog. With the right one, the stub's password and
		// Sys.tradePassword both become the new value.
		AppRun.type(R.id.edit_password_curr, "111111");
		AppRun.type(R.id.edit_password_new, "222222");
		AppRun.type(R.id.edit_password_confirm, "222222");
		AppRun.click(R.id.btn_submit);
		assertEquals("当前密码不正确，请重新输入！", AppRun.dialogText());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.type(R.id.edit_password_curr, "123456");
		AppRun.click(R.id.btn_submit);
		AppRun.untilReply(() -> false);
		assertEquals("交易密码修改成功！", AppRun.dialogText());
		assertEquals("222222", trade.password);
		assertEquals("222222", Sys.tradePassword);
	}

	@Test
	public void bankTransfersBothWaysChangeTheCashAndShowInTheHistory() throws Exception {
		tradeMenu();
		open(8);
		AppRun.until(() -> AppRun.current() instanceof ListInfoView && "银证转帐".equals(AppRun.title()));
		((ListView) AppRun.current()).performItemClick(null, 0, 0);
		AppRun.idle();
		assertEquals("银行转证券", AppRun.title());
		assertEquals(View.VISIBLE, KDS.activity.findViewById(R.id.place_bank_password).getVisibility());
		assertEquals(View.GONE, KDS.activity.findViewById(R.id.place_funds_password).getVisibility());
		AppRun.type(R.id.edit_bank_password, "888888");
		AppRun.type(R.id.edit_transfer_sum, "500");
		AppRun.click(R.id.btn_submit);
		assertEquals("您的申请已提交,合同号是1001", submitted());
		// 500 yuan raised the cash to 10050000 fen, so it started at 10000000. The later 200.5
		// yuan out takes 20050 and leaves 10029950.
		assertEquals(10050000, trade.cash);

		// The event returns to the transfer list, which the next line taps as a ListView.
		RootLayout.dispatchEvent(2, null);
		AppRun.idle();
		((ListView) AppRun.current()).performItemClick(null, 1, 1);
		AppRun.idle();
		assertEquals("证券转银行", AppRun.title());
		assertEquals(View.VISIBLE, KDS.activity.findViewById(R.id.place_funds_password).getVisibility());
		AppRun.type(R.id.edit_funds_password, "123456");
		AppRun.type(R.id.edit_transfer_sum, "200.5");
		AppRun.click(R.id.btn_submit);
		assertEquals("您的申请已提交,合同号是1002", submitted());
		assertEquals(10029950, trade.cash);

		RootLayout.dispatchEvent(2, null);
		AppRun.idle();
		((ListView) AppRun.current()).performItemClick(null, 2, 2);
		// Row 2 is the transfer history. Its second row is the later transfer, with the amount
		// "200.50" in field 5.
		BankTransferQueryView h = (BankTransferQueryView) AppRun.current();
		AppRun.until(() -> h.gridData != null);
		assertEquals("证券转银行", h.gridData[0][1]);
		assertEquals("200.50", h.gridData[5][1]);
		AppRun.snap("trade_transfers");
	}

	@Test
	public void switchAccountKeepsTheLoginAndLogoutEndsIt() throws Exception {
		tradeMenu();
		// Row 12 goes to the main grid with the trade login kept, so cell 3 reopens the trade
		// menu. That menu's row 13 logs out, after which cell 3 leads to the login screen.
		open(12);
		assertTrue(AppRun.current() instanceof MainGridView);
		((GridView) AppRun.current()).performItemClick(null, 3, 3);
		assertTrue(AppRun.current() instanceof ListInfoView);
		((ListView) AppRun.current()).performItemClick(null, 13, 13);
		assertTrue(AppRun.current() instanceof MainGridView);
		((GridView) AppRun.current()).performItemClick(null, 3, 3);
		assertTrue(AppRun.current() instanceof TrdLoginView);
	}

	/** The app's views and Sys read the time through Robolectric's clock here, so it can be advanced. */
	@Test
	@Config(instrumentedPackages = { "views", "system" })
	public void idleTradeLogoutGoesBackToTheMainGrid() throws Exception {
		// From the transfer menu (row 8) and the fund menu (row 11), trade screens like the trade menu.
		for (int menu : new int[] { 8, 11 }) {
			// Each round logs in again, because the round before ended logged out.
			tradeMenu();
			open(menu);
			AppRun.until(() -> Sys.lastTradeTime != 0);
			// Advances Robolectric's clock to five seconds short of Sys.tradeOutTime minutes. The
			// real sleep and idle let pending work run, and the trade menu must still show. Ten
			// more seconds passes the limit, and the app must fall back to the main grid logged
			// out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Sys.tradeOutTime).minusSeconds(5));
			Thread.sleep(1500);
			AppRun.idle();
			assertTrue(AppRun.current() instanceof ListInfoView);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			AppRun.until(() -> AppRun.current() instanceof MainGridView);
			assertFalse(Sys.isLogined);
		}
	}

	/**
	 * Ends on the trade menu, logged in with whatever password the stub holds now.
	 */
	static void tradeMenu() {
		AppRun.openTradeLogin();
		AppRun.tradeLogin(AppRun.server.trade.password);
	}

	/** Buys through the buy screen (a null price takes the one the quote fills) and returns the reply. */
	static String order(String code, String qty, String price) {
		open(0);
		AppRun.type(R.id.edit_stockcode, code);
		AppRun.until(() -> text(R.id.sale_price1).length() > 0);
		AppRun.type(R.id.edit_wtnum, qty);
		// The price is typed only after the quote has filled the form, so the given price is the
		// one in the field on submit.
		if (price != null) AppRun.type(R.id.edit_price, price);
		return submit();
	}

	static String submit() {
		// submitted() then handles both the confirmation and the reply dialog.
		AppRun.click(R.id.btn_submit);
		return submitted();
	}

	/** Confirms the dialog that shows and returns the reply's message, once closed. */
	static String submitted() {
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		AppRun.untilReply(() -> false);
		String reply = AppRun.dialogText();
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		return reply;
	}

	/** A tap on the grid's first row, below its titles. */
	static void tapFirstRow(View grid) {
		long t = android.os.SystemClock.uptimeMillis();
		// A DOWN then an UP at one time and point, (20, 50), reads as a tap. idle lets the form it
		// opens settle.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 50, 0));
		AppRun.idle();
	}

	static String text(int id) {
		return ((TextView) KDS.activity.findViewById(id)).getText().toString();
	}

	/** Opens the trade menu from the main page, then its row pos; returns the query view if it is one. */
	static TrdQueryView open(int pos) {
		RootLayout.dispatchEvent(204, null);
		((GridView) AppRun.current()).performItemClick(null, 3, 3);
		((ListView) AppRun.current()).performItemClick(null, pos, pos);
		AppRun.idle();
		// Rows that do not open a query give null, so callers of those ignore the result.
		return AppRun.current() instanceof TrdQueryView ? (TrdQueryView) AppRun.current() : null;
	}

	/** The query's grid, once an answer other than the old grid has come. */
	static String[][] rows(TrdQueryView q, String[][] old) {
		// The check compares by reference, so passing the old array waits for a new answer even
		// when its data is the same. Passing null waits for any grid.
		AppRun.until(() -> q.gridData != null && q.gridData != old);
		return q.gridData;
	}

	/** Takes the date dialog's range up to today (Robolectric's pickers start at its clock, not today). */
	static void dates() {
		Calendar c = Calendar.getInstance();
		DatePicker end = (DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.DatePickerEnd);
		// Only the end date is set; the start keeps the picker's own value.
		end.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
	}
}
