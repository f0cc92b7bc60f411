/*
 * Exercises the quote screens as a user does: code input, the watch list, rankings, minute and
 * K-line charts, the quote book, ticks, F10 and the menu panel. Before each test, login resets the
 * static watch-list and indicator state that StkMyCodesView and StkKLineView keep across tests,
 * starts the app, logs in and keeps q, the server's quote data, so expected values come from the
 * same data the server answers with. The helpers play the system's part: input and confirm build
 * the started dialog activity, press its button and return its result to KDS, hold and drag make
 * touches, and drawn, column and cursorAt read what a chart or list holds or draws.
 */
package gp.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Quotes;
import util.KFloat;
import views.*;

/** The quote screens, run as a user does, against the stand-in's stock server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotesTest {

	/**
	 * Tests change its clock or halted stock to steer what the server sends.
	 */
	Quotes q;

	@Before
	public void login() throws Exception {
		// These statics outlive an activity, so each test begins with no watch list in memory and
		// indicator type 0.
		StkMyCodesView.mycodes = null;
		StkMyCodesView.myCodesCount = 0;
		StkKLineView.m_zbType = 0;
		AppRun.start();
		AppRun.login("13800138000");
		q = AppRun.server.quotes;
	}

	/** Types into the input dialog that KDS started, presses OK, ends it as the system does and hands its result back. */
	static void input(String text) {
		// The request is taken from the shadow instead of being launched, so the dialog activity
		// is built here from the same Intent.
		Intent req = shadowOf(KDS.activity).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<InputDialog> c = Robolectric.buildActivity(InputDialog.class, req).setup();
		InputDialog d = c.get();
		((EditText) d.findViewById(R.id.edit_input)).setText(text);
		d.findViewById(R.id.btn_ok).performClick();
		// Pausing, stopping and destroying the dialog ends it as the system would; after that its
		// handler must no longer hold the input check runnable.
		c.pause().stop().destroy();
		assertFalse("the input check still runs", d.mHandler.hasCallbacks(d.runer));
		// The result is returned with the original request so KDS can match it to its request
		// code.
		shadowOf(KDS.activity).receiveResult(req, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	/** Opens the InfoDialog that KDS started and presses OK. */
	static String confirm() {
		Intent req = shadowOf(KDS.activity).getNextStartedActivity();
		InfoDialog d = Robolectric.buildActivity(InfoDialog.class, req).setup().get();
		String title = ((android.widget.TextView) d.findViewById(R.id.text_title)).getText().toString();
		// Only OK is pressed, so callers always confirm; the title lets them check which question
		// was asked.
		d.findViewById(R.id.btn_ok).performClick();
		shadowOf(KDS.activity).receiveResult(req, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		return title;
	}

	/** Holds a finger on a row of the list until its context menu shows, then picks an item. */
	static void hold(int row, String item) throws Exception {
		StkListView v = (StkListView) AppRun.current();
		java.lang.reflect.Field f = StkListView.class.getDeclaredField("rowHeight");
		f.setAccessible(true);
		// rowHeight is private and read by reflection; row + 1 skips one row at the top and rh / 2
		// hits the middle, so row 2 with a row height of 40 is touched 140 pixels below the view's
		// top.
		int rh = f.getInt(v), at[] = new int[2];
		v.getLocationInWindow(at);
		AppRun.touch(MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + rh * (row + 1) + rh / 2);
		// The ACTION_DOWN gives the list the touched position before the long click, and
		// ACTION_CANCEL ends the gesture without a tap.
		v.performLongClick();
		AppRun.touch(MotionEvent.ACTION_CANCEL, at[0] + 20, at[1] + rh * (row + 1) + rh / 2);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Items are matched by their text; a missing item clicks nothing, which only later
		// assertions would show.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(item)) shadowOf(menu).clickOnItem(i);
	}

	/** Drags a finger on the list from y0 to y1 (window coordinates). */
	static void drag(float y0, float y1) {
		long t = android.os.SystemClock.uptimeMillis();
		AppRun.touch(MotionEvent.ACTION_DOWN, 100, y0);
		MotionEvent m = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y0, 0);
		// After addBatch the event's current position is y1 with y0 kept as history, so one MOVE
		// covers the whole distance 10 ms after the press.
		m.addBatch(t + 10, 100, y1, 1, 1, 0);
		KDS.activity.getWindow().getDecorView().dispatchTouchEvent(m);
		AppRun.touch(MotionEvent.ACTION_UP, 100, y1);
	}

	/** The codes of a market's stocks ordered as the server ranks them. */
	java.util.List<String> ranked(int market, int type, java.util.function.ToLongFunction<Quotes.Day> key) {
		java.util.List<Quotes.Day> days = new java.util.ArrayList<Quotes.Day>();
		for (Quotes.Stock st : q.table)
			if ((market == 3 || st.market == market) && (st.type & type) != 0) days.add(q.day(st.code));
		// The order is descending by key, so a negated key gives the ascending order used after
		// EVENT_CHANGE_ORDER.
		days.sort(java.util.Comparator.comparingLong(key).reversed());
		java.util.List<String> codes = new java.util.ArrayList<String>();
		for (Quotes.Day d : days) codes.add(d.s.code);
		return codes;
	}

	/** The text of a drawn item the chart keeps in a field (drawn items are all the chart shows). */
	static String drawn(String name, int i) {
		try {
			java.lang.reflect.Field f = AppRun.current().getClass().getDeclaredField(name);
			f.setAccessible(true);
			// A field name that does not exist surfaces as an AssertionError, which fails the test
			// instead of needing a throws clause.
			return (String) ((DrawItem[]) f.get(AppRun.current()))[i].value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the current screen at (x, y) in its own coordinates. */
	static void tap(float x, float y) {
		int[] at = new int[2];
		// Adds the view's window position, since AppRun.touch takes window coordinates.
		AppRun.current().getLocationInWindow(at);
		AppRun.touch(MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
		AppRun.touch(MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
	}

	/** Presses and releases a key, as a phone's keypad does. */
	static void key(int code) {
		KDS.activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
		KDS.activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
	}

	/** Whether the minute chart draws its cursor line through this column of the volume area. */
	static boolean cursorAt(int column) {
		android.view.View v = AppRun.current();
		// The view is drawn into a bitmap so the pixel can be read without the screen.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		// For a view 366 wide and 500 high, w is 360 and y is 24 + 470 * 2 / 3 + 2 = 339; w * 100
		// / 121 is 297 in integer steps, so column 10 lands at 3 + 29.7, cut to 32.
		int w = v.getWidth() - 6, y = 24 + (v.getHeight() - 30) * 2 / 3 + 2, x = (int) (3 + column * (float) (w * 100 / 121) / 100);
		// The pixel and its right neighbour are both tested so a line falling between them still
		// counts.
		return android.graphics.Color.blue(b.getPixel(x, y)) > 150 || android.graphics.Color.blue(b.getPixel(x + 1, y)) > 150;
	}

	static int count(String command) {
		// Counts how often one request string appears in the server log.
		return java.util.Collections.frequency(AppRun.server.log, command);
	}

	static int rows() {
		StkListView v = (StkListView) AppRun.current();
		// gridData holds columns, so column 0's length is the row count; -1 tells no data yet
		// apart from an empty list.
		return v.gridData == null ? -1 : v.gridData[0].length;
	}

	static String mycodes() {
		// The saved watch list is a comma-joined string under mycodes in the code2010 preferences.
		return KDS.activity.getSharedPreferences("code2010", 0).getString("mycodes", "");
	}

	static String price(long cents) {
		// Integer cents are formatted with the same KFloat text the screens use.
		return new KFloat(Quotes.kf(cents, 2)).toString();
	}

	static String[] column(int c) {
		return ((StkListView) AppRun.current()).gridData[c];
	}

	@Test
	public void codeInputOpensAStockOrSearchesByPinyin() {
		AppRun.click(R.id.ib_gegu);
		input("600036");
		// Loading is asynchronous, so each step polls the title instead of asserting at once.
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		Object chart = AppRun.current();
		AppRun.click(R.id.ib_gegu);
		input("wk");
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A pinyin that matches several stocks opens a choice list, each item being the code
		// padded and then the name.
		assertEquals("200002   万科B", d.getListView().getAdapter().getItem(1).toString());
		shadowOf(d).clickOnItem(1);
		AppRun.shown(() -> AppRun.title().equals("万科B[200002]-分时"));
		// Picking another stock reuses the same chart view.
		assertSame(chart, AppRun.current());
		AppRun.click(R.id.ib_gegu);
		input("zsyh");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		AppRun.click(R.id.ib_gegu);
		input("xyz");
		// A pinyin with no match shows a toast and no list.
		AppRun.shown(() -> "没有你查询的股票！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void watchListShowsQuotesAndItsMenusEditIt() throws Exception {
		AppRun.grid(0);
		// The fresh watch list holds two indices, and column 0 numbers their names.
		AppRun.shown(() -> AppRun.current() instanceof StkMyCodesView && rows() == 2);
		assertArrayEquals(new String[] { "1.上证指数", "2.深证成指" }, column(0));
		assertEquals(price(q.day("399001").last), column(2)[1]);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_ADDCODE);
		input("600036");
		AppRun.shown(() -> rows() == 3);
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		hold(2, "上移");
		// Column 14 holds the codes; moving row 2 up swaps it with row 1, and the saved order
		// follows the screen.
		AppRun.shown(() -> column(14)[1].equals("600036"));
		assertEquals("999999,600036,399001", mycodes());
		hold(2, "删除");
		AppRun.shown(() -> rows() == 2);
		assertEquals("999999,600036", mycodes());
		// EVENT_LONG_CLICK opens the row panel for the selected row without a touch; here that row
		// holds 600036 and 上移 brings it to the top.
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_LONG_CLICK);
		AppRun.panel("上移");
		AppRun.shown(() -> column(14)[0].equals("600036"));
		assertEquals("600036,999999", mycodes());
		String[][] moved = ((StkListView) AppRun.current()).gridData;
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_ORDER_ZDF);
		boolean up = q.day("600036").percent() > q.day("999999").percent();
		// Sorting by change is checked against the order computed from q; requiring a new gridData
		// array keeps the wait from passing on the old data.
		AppRun.shown(() -> ((StkListView) AppRun.current()).gridData != moved && column(14)[0].equals(up ? "600036" : "999999"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_LONG_CLICK);
		AppRun.panel("下移");
		// After the sort, 下移 leaves the saved order as it was.
		assertEquals("600036,999999", mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_DEL_ALL);
		// Deleting everything asks through InfoDialog first, and confirm presses its OK.
		assertEquals("删除提示！", confirm());
		AppRun.shown(() -> rows() == 0);
		assertEquals("", mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_LONG_CLICK);
		// 删除 on the empty list leaves it empty.
		AppRun.panel("删除");
		AppRun.shown(() -> rows() == 0);
	}

	@Test
	public void backupAndRestoreMergeOrReplaceTheWatchList() throws Exception {
		AppRun.grid(0);
		AppRun.shown(() -> AppRun.current() instanceof StkMyCodesView && rows() == 2);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_M_MENU);
		AppRun.panel("备份自选");
		// Backup stores the two codes 999999 and 399001 on the server.
		AppRun.shown(() -> "自选股已备份到服务器，共2只。".equals(ShadowToast.getTextOfLatestToast()));
		hold(0, "删除");
		AppRun.shown(() -> rows() == 1);
		// After removing 999999 and adding 600036, the local list differs from the backup.
		StkMyCodesView.addCode("600036");
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_DOWNLOAD_MYCODES);
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The positive button merges: local codes keep their order and the backed-up 999999 is
		// appended, giving three rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.shown(() -> rows() == 3);
		assertEquals("399001,600036,999999", mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_DOWNLOAD_MYCODES);
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The negative button replaces the list with the backup in its saved order.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.shown(() -> rows() == 2);
		assertEquals("999999,399001", mycodes());
	}

	@Test
	public void rankingsByMarketAndFieldPageAndListTheBoard() throws Exception {
		AppRun.grid(2);
		AppRun.shown(() -> AppRun.current() instanceof StkRankingView && rows() > 0);
		assertEquals("沪深A股", AppRun.title());
		// The expected list ranks every stock with type bit 1 in all markets by change, highest
		// first; the screen shows only its first page.
		java.util.List<String> all = ranked(3, 1, d -> d.percent());
		int page = rows();
		assertEquals(all.subList(0, page), java.util.Arrays.asList(column(12)));
		// Two drags, two seconds of idle time apart, move to the next page, which must hold
		// exactly the remaining stocks.
		drag(400, 150);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		drag(400, 150);
		AppRun.shown(() -> rows() == all.size() - page);
		assertEquals(all.subList(page, all.size()), java.util.Arrays.asList(column(12)));
		java.lang.reflect.Field y = StkListView.class.getDeclaredField("translateY");
		y.setAccessible(true);
		// The new page starts unscrolled, with translateY back at 0.
		assertEquals(0f, y.getFloat(AppRun.current()), 0);
		AppRun.click(R.id.ib_menu);
		// The menu marks the market currently shown as checked.
		assertTrue(KDS.activity.OptionsMenu.findItem(R.id.EVENT_HSA).isChecked());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SZA);
		// Market 1 alone has three stocks of this type, all on one page.
		AppRun.shown(() -> AppRun.title().equals("深证A股") && rows() == 3);
		assertEquals(ranked(1, 1, d -> d.percent()), java.util.Arrays.asList(column(12)));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("全部市场");
		AppRun.panel("按现价排序");
		// Sorting by last price keeps the market chosen before.
		AppRun.shown(() -> java.util.Arrays.asList(column(12)).equals(ranked(1, 1, d -> d.last)));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_CHANGE_ORDER);
		// EVENT_CHANGE_ORDER reverses the order, which the negated key reproduces.
		AppRun.shown(() -> java.util.Arrays.asList(column(12)).equals(ranked(1, 1, d -> -d.last)));
		drag(300, 150);
		// Dragging up past the last page shows no rows, and dragging back down restores the three.
		AppRun.shown(() -> rows() == 0);
		drag(150, 300);
		AppRun.shown(() -> rows() == 3);
		hold(0, "加入自选");
		// 加入自选 appends the held row's code to the end of the saved list.
		assertEquals("999999,399001," + column(12)[0], mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("全部市场");
		AppRun.panel("全部排序");
		AppRun.panel("大盘");
		AppRun.panel("大盘列表");
		AppRun.shown(() -> AppRun.title().equals("大盘") && rows() == 3);
		// The index list shows three numbered index names.
		assertArrayEquals(new String[] { "1.上证指数", "2.深证成指", "3.创业板指" }, column(0));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_ORDER);
		// EVENT_ORDER returns to the all-market ranking at its first page size.
		AppRun.shown(() -> AppRun.title().equals("沪深A股") && rows() == page);
	}

	@Test
	public void minuteChartShowsTheDayATouchShowsAPointAndTheTimerAsksOnlyInTradingHours() throws Exception {
		system.Sys.setTimeFix("100000");
		// The app's time and the server's clock are set together so the chart's day and the
		// timer's checks agree.
		q.clock = 100000;
		KDS.goStock("600036");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		Quotes.Day d = q.day("600036");
		assertEquals("价:" + price(d.last), drawn("drawJZL", 0));
		assertEquals("涨幅:" + new KFloat(Quotes.kf(d.percent(), 2)).toString("%"), drawn("drawJZL", 2));
		int w = AppRun.current().getWidth() - 6;
		// The tap x is the middle of column 10 on the scale cursorAt uses, w split into 121
		// columns; the box then shows minute 09:50 and the price at index 10.
		tap(3 + w * 10.5f / 121, 100);
		AppRun.shown(() -> true);
		assertEquals("09:50", drawn("boxData", 0));
		assertEquals(price(d.price[10]), drawn("boxData", 1));
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w + 6, AppRun.current().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		AppRun.current().draw(new android.graphics.Canvas(b));
		int h = AppRun.current().getHeight() - 30, first = 0;
		assertTrue("cursor through 09:50", cursorAt(10));
		while (android.graphics.Color.red(b.getPixel(first, 24 + h - 25)) < 150) first++;
		assertTrue("09:30 volume bar on the time axis", first <= 3);
		AppRun.snap("minute");
		q.clock = 100200;
		// Moving the server clock on and idling 15 seconds lets the timer fetch a new price.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		AppRun.shown(() -> drawn("drawJZL", 0).equals("价:" + price(q.day("600036").last)));
		system.Sys.setTimeFix("200000");
		org.robolectric.shadows.ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		// With the app's time moved to 200000, the request 1/1 is polled until it has been logged
		// three times, and 30 more idle seconds must add none.
		AppRun.shown(() -> count("1/1") == 3);
		Thread.sleep(200);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(3, count("1/1"));
		Thread.sleep(310);
		tap(100, 100);
		// Two taps in a row switch the minute chart to the day K-line.
		tap(100, 100);
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-日K"));
	}

	@Test
	public void kLineShowsBarsWithAveragesChangesPeriodAndCyclesIndicators() throws Exception {
		KDS.goStock("600519");
		AppRun.shown(() -> AppRun.title().equals("贵州茅台[600519]-分时"));
		AppRun.click(R.id.ib_menu);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_QUOTE_KLINE);
		AppRun.shown(() -> AppRun.title().equals("贵州茅台[600519]-日K"));
		java.util.List<Quotes.Bar> bars = q.bars("600519", 0x0201, 40);
		// The averages are computed from the server's last 40 bars, bar 39 being the last, so they
		// match what the chart labels.
		assertEquals("MA5:" + price(Quotes.ma(bars, 39, 5)), drawn("KMA", 0));
		assertEquals("MA30:" + price(Quotes.ma(bars, 39, 30)), drawn("KMA", 2));
		assertEquals(String.valueOf(bars.get(39).date), drawn("dateDraw", 1));
		AppRun.snap("kline");
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_KLINE_WEEK);
		// The same computation over the bars asked for with 0x0301 gives the week chart's MA10.
		String ma10 = "MA10:" + price(Quotes.ma(q.bars("600519", 0x0301, 40), 39, 10));
		AppRun.shown(() -> AppRun.title().equals("贵州茅台[600519]-周K") && ma10.equals(drawn("KMA", 1)));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_KLINE_MONTH);
		AppRun.shown(() -> AppRun.title().equals("贵州茅台[600519]-月K"));
		AppRun.click(R.id.ib_gegu);
		input("000858");
		AppRun.shown(() -> AppRun.title().equals("五粮液[000858]-月K"));
		int h = AppRun.current().getHeight();
		for (int type = 1; type <= 6; type++) {
			tap(160, h - 40);
			// Each tap near the bottom moves m_zbType on by one and the sixth wraps to 0, as type
			// % 6 shows; every type must give a nonzero maximum once a frame is drawn.
			assertEquals(type % 6, StkKLineView.m_zbType);
			AppRun.frame();
			assertTrue(((StkKLineView) AppRun.current()).m_maxTech.nValue != 0);
		}
		// Five more taps bring the type to 5, whose value for the first bar must equal 100 after
		// two down keys.
		for (int type = 1; type <= 5; type++) tap(160, h - 40);
		key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
		key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("VR of the first bar", 0, KFloat.compare(new KFloat(((StkKLineView) AppRun.current()).kTech[0][0]), new KFloat(100, 0, 0)));
		// Event 151, a frame and a tap lead from the month chart to the day chart.
		RootLayout.dispatchEvent(151, null);
		AppRun.frame();
		tap(100, 100);
		AppRun.shown(() -> AppRun.title().equals("五粮液[000858]-日K"));
	}

	@Test
	public void aHaltedStocksChartsDrawItsFlatDay() throws Exception {
		// Naming a halted stock makes the server send a flat day for it.
		q.halted = "600010";
		KDS.goStock("600010");
		AppRun.shown(() -> AppRun.title().equals("包钢股份[600010]-分时"));
		assertEquals("0", drawn("drawFlags", 3));
		AppRun.click(R.id.ib_menu);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_QUOTE_KLINE);
		AppRun.shown(() -> AppRun.title().equals("包钢股份[600010]-日K"));
		assertEquals(price(178), drawn("drawFlags", 0));
		int h = AppRun.current().getHeight();
		tap(160, h - 40);
		// Two taps from type 0 select STT_MACD, and the frame draws it over the flat bars.
		tap(160, h - 40);
		assertEquals(StkKLineView.STT_MACD, StkKLineView.m_zbType);
		AppRun.frame();
	}

	@Test
	public void enterTogglesTheMinuteCursorAndAShorterDayKeepsItOnAPoint() throws Exception {
		q.clock = 100000;
		KDS.goStock("600036");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		tap(3 + (AppRun.current().getWidth() - 6) * 10.5f / 121, 100);
		assertTrue("the tap shows the cursor", cursorAt(10));
		// Enter toggles the cursor off and then on again at the same column.
		key(android.view.KeyEvent.KEYCODE_ENTER);
		assertFalse("Enter hides the cursor", cursorAt(10));
		key(android.view.KeyEvent.KEYCODE_ENTER);
		assertTrue("Enter shows it again", cursorAt(10));
		// An earlier server clock gives the next stock a shorter day, and the kept cursor sits on
		// its last point, 09:32, instead of the tenth minute.
		q.clock = 93200;
		KDS.goStock("600000");
		AppRun.shown(() -> AppRun.title().equals("浦发银行[600000]-分时"));
		assertEquals("09:32", drawn("boxData", 0));
	}

	@Test
	public void aRankingScrollsToItsLastRowAfterTheWindowShrinks() throws Exception {
		AppRun.grid(2);
		AppRun.shown(() -> AppRun.current() instanceof StkRankingView && rows() > 0);
		android.view.View d = KDS.activity.getWindow().getDecorView();
		int w = d.getWidth(), h = d.getHeight() - 100;
		d.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
		// The decor view is laid out 100 pixels shorter while the ranking is shown.
		d.layout(0, 0, w, h);
		drag(300, 50);
		drag(300, 50);
		java.lang.reflect.Field y = StkListView.class.getDeclaredField("translateY"), rh = StkListView.class.getDeclaredField("rowHeight");
		y.setAccessible(true);
		rh.setAccessible(true);
		// After the drags the last row must end at the bottom; a 600-pixel view with 10 rows of 40
		// gives a translateY of 600 - 12 * 40 = 120.
		assertEquals("the last row ends at the bottom", AppRun.current().getHeight() - (rows() + 2) * rh.getInt(AppRun.current()), y.getFloat(AppRun.current()), 0);
	}

	@Test
	public void quoteDetailShowsTheBookAndAnIndexAndATapOpensTheTicks() throws Exception {
		KDS.goStock("600036");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		AppRun.click(R.id.ib_menu);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_QUOTE_BAOJIA);
		// A stock's quote screen has ten rows.
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-报价") && rows() == 10);
		Quotes.Day d = q.day("600036");
		assertEquals(price(d.last), column(1)[0]);
		// Row 4 of column 1 shows the previous close; column 3 shows the 卖一 price one cent above
		// the last and the row below it at the last price.
		assertEquals(price(d.s.prevClose), column(1)[4]);
		assertEquals("卖一", column(2)[4]);
		assertEquals(price(d.last + 1), column(3)[4]);
		assertEquals(price(d.last), column(3)[5]);
		AppRun.snap("quote");
		AppRun.click(R.id.ib_gegu);
		input("399001");
		// An index shows 4 columns of 5 rows instead of a stock's book, and a tap opens its ticks
		// in 3 columns.
		AppRun.shown(() -> AppRun.title().equals("深证成指[399001]-报价") && column(0).length == 5);
		assertEquals(4, ((StkListView) AppRun.current()).gridData.length);
		assertEquals(price(q.day("399001").high), column(3)[1]);
		tap(100, 100);
		AppRun.shown(() -> AppRun.title().equals("深证成指[399001]-分笔") && rows() > 0);
		assertEquals(3, ((StkListView) AppRun.current()).gridData.length);
	}

	@Test
	public void ticksShowTheLatestTradesAndTheNextPageFollowsTheLastReply() throws Exception {
		system.Sys.setTimeFix("100000");
		q.clock = 100000;
		KDS.goStock("600036");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		// Event 153 leads from the minute chart to the ticks, as the wait on the title confirms.
		RootLayout.dispatchEvent(153, null);
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分笔") && rows() > 3);
		Quotes.Tick last = q.ticks("600036").get(q.ticks("600036").size() - 1);
		int n = rows();
		assertEquals("10:00", column(0)[n - 1]);
		assertEquals(price(last.price), column(1)[n - 1]);
		assertEquals(String.valueOf(last.vol), column(2)[n - 1]);
		// The newest tick is the last row, and column 3 shows its side as a character.
		assertEquals(String.valueOf((char) last.side), column(3)[n - 1]);
		q.clock = 100400;
		org.robolectric.shadows.ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		AppRun.shown(() -> rows() == 6);
		// After the server clock moves on and the timer runs, the list holds six ticks up to 10:04
		// with no duplicates from the earlier reply.
		assertArrayEquals(new String[] { "10:00", "10:01", "10:02", "10:02", "10:03", "10:04" }, column(0));
		AppRun.click(R.id.ib_gegu);
		input("999999");
		java.util.List<Quotes.Tick> index = q.ticks("999999");
		String top = price(index.get(index.size() - 1).price);
		// The wait also needs the last price of the index so it cannot pass on the previous
		// stock's rows.
		AppRun.shown(() -> AppRun.title().equals("上证指数[999999]-分笔") && rows() > 3 && column(1)[rows() - 1].equals(top));
		AppRun.snap("ticks");
	}

	@Test
	public void eachChartsMenusLeadToTheOthersAndF10ShowsTheStocksText() throws Exception {
		KDS.goStock("600036");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		AppRun.click(R.id.ib_menu);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("报价");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-报价"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("K线");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-日K"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("K线周期");
		AppRun.panel("60分钟");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-60分钟"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("分笔");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分笔"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("F10");
		// F10 is a list that stays disabled until its text arrives, so the wait needs isEnabled.
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-F10") && ((android.widget.ListView) AppRun.current()).isEnabled());
		android.widget.TextView text = AppRun.current().findViewById(R.id.txt_item);
		assertTrue(text.getText().toString().startsWith("招商银行(600036) 个股资料\n上市地点：上海证券交易所 A股"));
		AppRun.snap("f10");
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_M_MENU);
		AppRun.panel("自选股");
		AppRun.shown(() -> AppRun.current() instanceof StkMyCodesView && rows() == 2);
		KDS.goStock("399001");
		AppRun.shown(() -> AppRun.title().equals("深证成指[399001]-分时"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_M_MENU);
		AppRun.panel("排行");
		AppRun.shown(() -> AppRun.current() instanceof StkRankingView);
	}

	@Test
	public void pinyinFromTheWatchListAddsSeveralCodesAtOnce() throws Exception {
		AppRun.grid(0);
		AppRun.shown(() -> AppRun.current() instanceof StkMyCodesView && rows() == 2);
		AppRun.click(R.id.ib_menu);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_LONG_CLICK);
		AppRun.panel("添加");
		input("wk");
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		// Both items are checked before OK, so both codes are appended in list order.
		shadowOf(d).clickOnItem(1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.shown(() -> rows() == 4);
		assertEquals("999999,399001,000002,200002", mycodes());
	}

	@Test
	public void aMenuPanelTouchActsOnTheRowTouchedAlsoBelowANestedSubmenu() throws Exception {
		final java.util.List<Integer> events = new java.util.ArrayList<Integer>();
		// A view that only records events is shown, so the panel's effect can be seen as event
		// numbers.
		RootLayout.showView(new InfoTextView(KDS.activity) {
			@Override
			public void handleEvent(int event, Object data) {
				events.add(event);
			}
		}, false);
		AppRun.frame();
		// Leaves carry events 11, 12 and 14; rows that own a submenu carry 0.
		KMenuItem[] sub = { new KMenuItem(0, 0, 0, "子菜单", new KMenuItem[] { new KMenuItem(0, 0, 11, "子项", null) }) };
		KMenuItem[] last = { new KMenuItem(0, 0, 12, "末项", null) };
		KMenuItem[] items = { new KMenuItem(0, 0, 0, "菜单", sub), new KMenuItem(0, 0, 0, "其后菜单", last),
				new KMenuItem(0, 0, 14, "其后", null) };
		RootLayout.showMenuPanel(items);
		int[] at = new int[2];
		RootLayout.getRoot().getLocationInWindow(at);
		AppRun.panel("菜单");
		// A tap on the panel's empty foot, or a finger lifted there off 子菜单, toggles nothing.
		java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("panelRect");
		f.setAccessible(true);
		android.graphics.Rect p = (android.graphics.Rect) f.get(RootLayout.menuPanel);
		AppRun.touch(MotionEvent.ACTION_DOWN, at[0] + p.centerX(), at[1] + p.bottom - 10);
		AppRun.touch(MotionEvent.ACTION_UP, at[0] + p.centerX(), at[1] + p.bottom - 10);
		AppRun.frame();
		AppRun.touch(MotionEvent.ACTION_DOWN, at[0] + sub[0].r.centerX(), at[1] + sub[0].r.centerY());
		AppRun.touch(MotionEvent.ACTION_UP, at[0] + p.centerX(), at[1] + p.bottom - 10);
		assertTrue(items[0].isExpanded && !sub[0].isExpanded);
		// Opening 子菜单 and then 其后菜单 expands them and sends nothing, since neither is a leaf.
		AppRun.panel("子菜单");
		AppRun.panel("其后菜单");
		assertTrue(items[1].isExpanded && events.isEmpty());
		AppRun.frame();
		android.graphics.Rect r = items[2].r;
		AppRun.touch(MotionEvent.ACTION_DOWN, at[0] + r.centerX(), at[1] + r.centerY());
		android.graphics.Bitmap bm = AppRun.window();
		int x = at[0] + r.left + 3;
		// While the finger is down on 其后 its row is drawn highlighted: its blue is over 100 above
		// that of 末项's row at the same x.
		assertTrue(android.graphics.Color.blue(bm.getPixel(x, at[1] + r.centerY()))
				> android.graphics.Color.blue(bm.getPixel(x, at[1] + last[0].r.centerY())) + 100);
		AppRun.touch(MotionEvent.ACTION_UP, at[0] + r.centerX(), at[1] + r.centerY());
		AppRun.idle();
		// Lifting on 其后 sends only event 14, though the expanded submenus above it moved its row
		// down.
		assertEquals("[14]", events.toString());
	}
}
