package gp.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

	Quotes q;

	@Before
	public void login() throws Exception {
		StkMyCodesView.mycodes = null;
		StkMyCodesView.myCodesCount = 0;
		StkKLineView.m_zbType = 0;
		AppRun.start();
		AppRun.login("13800138000");
		q = AppRun.server.quotes;
	}

	/** Types into the input dialog that KDS started and hands its result back, as OK does. */
	static void input(String text) {
		Intent req = shadowOf(KDS.activity).getNextStartedActivity();
		InputDialog d = Robolectric.buildActivity(InputDialog.class, req).setup().get();
		((EditText) d.findViewById(R.id.edit_input)).setText(text);
		d.findViewById(R.id.btn_ok).performClick();
		shadowOf(KDS.activity).receiveResult(req, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	/** Opens the InfoDialog that KDS started and presses OK. */
	static String confirm() {
		Intent req = shadowOf(KDS.activity).getNextStartedActivity();
		InfoDialog d = Robolectric.buildActivity(InfoDialog.class, req).setup().get();
		String title = ((android.widget.TextView) d.findViewById(R.id.text_title)).getText().toString();
		d.findViewById(R.id.btn_ok).performClick();
		shadowOf(KDS.activity).receiveResult(req, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		return title;
	}

	/** Holds a finger on a row of the list until its context menu shows, then picks an item. */
	static void hold(int row, String item) throws Exception {
		StkListView v = (StkListView) AppRun.current();
		java.lang.reflect.Field f = StkListView.class.getDeclaredField("rowHeight");
		f.setAccessible(true);
		int rh = f.getInt(v), at[] = new int[2];
		v.getLocationInWindow(at);
		AppRun.touch(MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + rh * (row + 1) + rh / 2);
		v.performLongClick();
		AppRun.touch(MotionEvent.ACTION_CANCEL, at[0] + 20, at[1] + rh * (row + 1) + rh / 2);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(item)) shadowOf(menu).clickOnItem(i);
	}

	/** Drags a finger on the list from y0 to y1 (window coordinates). */
	static void drag(float y0, float y1) {
		long t = android.os.SystemClock.uptimeMillis();
		AppRun.touch(MotionEvent.ACTION_DOWN, 100, y0);
		MotionEvent m = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y0, 0);
		m.addBatch(t + 10, 100, y1, 1, 1, 0);
		KDS.activity.getWindow().getDecorView().dispatchTouchEvent(m);
		AppRun.touch(MotionEvent.ACTION_UP, 100, y1);
	}

	/** The codes of a market's stocks ordered as the server ranks them. */
	java.util.List<String> ranked(int market, int type, java.util.function.ToLongFunction<Quotes.Day> key) {
		java.util.List<Quotes.Day> days = new java.util.ArrayList<Quotes.Day>();
		for (Quotes.Stock st : q.table)
			if ((market == 3 || st.market == market) && (st.type & type) != 0) days.add(q.day(st.code));
		days.sort(java.util.Comparator.comparingLong(key).reversed());
		java.util.List<String> codes = new java.util.ArrayList<String>();
		for (Quotes.Day d : days) codes.add(d.s.code);
		return codes;
	}

	static int rows() {
		StkListView v = (StkListView) AppRun.current();
		return v.gridData == null ? -1 : v.gridData[0].length;
	}

	static String mycodes() {
		return KDS.activity.getSharedPreferences("code2010", 0).getString("mycodes", "");
	}

	static String price(int cents) {
		return new KFloat(Quotes.kf(cents, 2)).toString();
	}

	static String[] column(int c) {
		return ((StkListView) AppRun.current()).gridData[c];
	}

	@Test
	public void codeInputOpensAStockOrSearchesByPinyin() {
		AppRun.click(R.id.ib_gegu);
		input("600036");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		Object chart = AppRun.current();
		AppRun.click(R.id.ib_gegu);
		input("wk");
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("200002   万科B", d.getListView().getAdapter().getItem(1).toString());
		shadowOf(d).clickOnItem(1);
		AppRun.shown(() -> AppRun.title().equals("万科B[200002]-分时"));
		assertSame(chart, AppRun.current());
		AppRun.click(R.id.ib_gegu);
		input("zsyh");
		AppRun.shown(() -> AppRun.title().equals("招商银行[600036]-分时"));
		AppRun.click(R.id.ib_gegu);
		input("xyz");
		AppRun.shown(() -> "没有你查询的股票！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void watchListShowsQuotesAndItsMenusEditIt() throws Exception {
		AppRun.grid(0);
		AppRun.shown(() -> AppRun.current() instanceof StkMyCodesView && rows() == 2);
		assertArrayEquals(new String[] { "1.上证指数", "2.深证成指" }, column(0));
		assertEquals(price(q.day("399001").last), column(2)[1]);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_ADDCODE);
		input("600036");
		AppRun.shown(() -> rows() == 3);
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		hold(2, "上移");
		AppRun.shown(() -> column(14)[1].equals("600036"));
		assertEquals("999999,600036,399001", mycodes());
		hold(0, "删除");
		AppRun.shown(() -> rows() == 2);
		assertEquals("600036,399001", mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_ORDER_ZDF);
		boolean up = q.day("600036").percent() > q.day("399001").percent();
		AppRun.shown(() -> column(14)[0].equals(up ? "600036" : "399001"));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_DEL_ALL);
		assertEquals("删除提示！", confirm());
		AppRun.shown(() -> rows() == 0);
		assertEquals("", mycodes());
	}

	@Test
	public void backupAndRestoreMergeOrReplaceTheWatchList() throws Exception {
		AppRun.grid(0);
		AppRun.shown(() -> AppRun.current() instanceof StkMyCodesView && rows() == 2);
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_UPLOAD_MYCODES);
		AppRun.shown(() -> "自选股已备份到服务器，共2只。".equals(ShadowToast.getTextOfLatestToast()));
		hold(0, "删除");
		AppRun.shown(() -> rows() == 1);
		StkMyCodesView.addCode("600036");
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_DOWNLOAD_MYCODES);
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.shown(() -> rows() == 3);
		assertEquals("399001,600036,999999", mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_DOWNLOAD_MYCODES);
		AppRun.shown(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.shown(() -> rows() == 2);
		assertEquals("999999,399001", mycodes());
	}

	@Test
	public void rankingsByMarketAndFieldPageAndListTheBoard() throws Exception {
		AppRun.grid(2);
		AppRun.shown(() -> AppRun.current() instanceof StkRankingView && rows() > 0);
		assertEquals("沪深A股", AppRun.title());
		assertEquals(ranked(3, 1, d -> d.percent()), java.util.Arrays.asList(column(12)));
		AppRun.click(R.id.ib_menu);
		assertTrue(KDS.activity.OptionsMenu.findItem(R.id.EVENT_HSA).isChecked());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SZA);
		AppRun.shown(() -> AppRun.title().equals("深证A股") && rows() == 3);
		assertEquals(ranked(1, 1, d -> d.percent()), java.util.Arrays.asList(column(12)));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("全部市场");
		AppRun.panel("按现价排序");
		AppRun.shown(() -> java.util.Arrays.asList(column(12)).equals(ranked(1, 1, d -> d.last)));
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_CHANGE_ORDER);
		AppRun.shown(() -> java.util.Arrays.asList(column(12)).equals(ranked(1, 1, d -> -d.last)));
		drag(300, 150);
		AppRun.shown(() -> rows() == 0);
		drag(150, 300);
		AppRun.shown(() -> rows() == 3);
		hold(0, "加入自选");
		assertEquals("999999,399001," + column(12)[0], mycodes());
		shadowOf(KDS.activity).clickMenuItem(R.id.EVENT_SHOW_Q_MENU);
		AppRun.panel("全部市场");
		AppRun.panel("全部排序");
		AppRun.panel("大盘");
		AppRun.panel("大盘列表");
		AppRun.shown(() -> AppRun.title().equals("大盘") && rows() == 3);
		assertArrayEquals(new String[] { "1.上证指数", "2.深证成指", "3.创业板指" }, column(0));
	}
}
