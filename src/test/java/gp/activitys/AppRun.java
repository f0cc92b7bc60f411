/*
 * Drives the app under Robolectric as a user and the system would. start resets the static state
 * the app keeps between activities, writes the stub server's address into the networking
 * preferences and launches KDS. launch and follow replace the single ActivityController held here,
 * and every action helper reaches the activity through KDS.activity. Replies come from another
 * thread and are handed to the paused main looper, so the waiting helpers idle the looper in a
 * loop until a condition holds or a dialog shows. start must run before any other helper, since
 * server and controller are shared statics.
 */
package gp.activitys;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import network.NetEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import system.Sys;
import views.MainGridView;
import views.RootLayout;

/**
 * Test helper: does the host's part. Starts the server stand-in, points the app's settings at
 * this machine, launches KDS, follows the activities that KDS starts, and looks at what shows.
 */
public class AppRun {

	public static StubServer server;

	/** Starts the stand-in and KDS on its first screen, as a fresh install. */
	public static KDS start() throws Exception {
		// A server left from an earlier test is stopped before a new one is made.
		if (server != null) server.stop();
		server = new StubServer(0);
		int closed;
		// Opens a socket on a free port and closes it again, so the proxy setting names a local
		// port where, most likely, nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("Networking", 0);
		sp.edit().putString("LoginServerAddres", server.addr()).putString("ProxyAddres", "127.0.0.1:" + closed).commit();
		// Statics outlive an activity, as in one process: a new run starts from none.
		MainGridView.hasLogin = false;
		RootLayout.clearDraw();
		RootLayout.clearViewStack();
		Sys.hashServer.clear();
		for (java.util.Vector<?> v : Sys.vServers) v.removeAllElements();
		Sys.isLogined = false;
		NetEngine.ne = null;
		NetEngine.successConnType = 0;
		return launch(new Intent(RuntimeEnvironment.getApplication(), KDS.class));
	}

	static org.robolectric.android.controller.ActivityController<KDS> controller;

	/** Ends the last KDS, as the system does once it finished or another run starts, and launches one. */
	public static KDS launch(Intent intent) {
		// Robolectric gives each test a new application, so a controller from an earlier test
		// fails this check and is not driven through teardown again.
		if (controller != null && controller.get().getApplication() == RuntimeEnvironment.getApplication()) {
			controller.pause().stop().destroy();
		}
		// setup() takes the activity through create and resume and makes it visible; idling then
		// runs what those steps posted.
		controller = Robolectric.buildActivity(KDS.class, intent).setup();
		idle();
		return KDS.activity;
	}

	/** Launches the KDS that the current one started, as the system would. */
	public static KDS follow() {
		// getNextStartedActivity consumes the recorded intent, so each started activity is
		// followed once.
		Intent next = shadowOf(KDS.activity).getNextStartedActivity();
		return launch(next);
	}

	/** Logs in by phone from the login screen and returns the main grid's KDS. */
	public static KDS login(String phone) {
		type(R.id.edit_my_phone, phone);
		click(R.id.btn_login);
		// peek leaves the intent in place for follow to take.
		until(() -> shadowOf(KDS.activity).peekNextStartedActivity() != null);
		return follow();
	}

	/**
	 * Runs the main looper's tasks that are due, up to a bound: the login progress bar posts
	 * itself again for as long as its screen lives.
	 */
	public static void idle() {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The bound of 2000 tasks keeps a task that reposts itself from spinning forever.
		for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Idles the main looper until the condition holds, while replies come from the network thread. */
	public static void until(BooleanSupplier done) {
		// The limit is 15 seconds from now. The 20 ms sleep gives the network thread time to post
		// its reply.
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	public static void type(int id, String text) {
		((EditText) KDS.activity.findViewById(id)).setText(text);
	}

	public static void click(int id) {
		KDS.activity.findViewById(id).performClick();
		// Idles so that handlers posted by the click run before the caller checks the screen.
		idle();
	}

	public static String title() {
		return ((TextView) KDS.activity.findViewById(R.id.textTitle)).getText().toString();
	}

	/** Picks an options-menu item, as a user does from the menu key. */
	public static void menu(int itemId) {
		shadowOf(KDS.activity).clickMenuItem(itemId);
		idle();
	}

	/** The message of the alert dialog that shows last. */
	public static String dialogText() {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert dialog has shown in this test.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	public static View current() {
		return RootLayout.getCurrView();
	}

	/** Draws the window into a bitmap. */
	public static Bitmap window() {
		View v = KDS.activity.getWindow().getDecorView();
		// A view not yet laid out is 0 wide or high, which createBitmap rejects, so each side is
		// at least 1.
		Bitmap bm = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bm));
		return bm;
	}

	/** Draws the window into a PNG under target/ and returns its file. */
	public static File snap(String name) throws Exception {
		Bitmap bm = window();
		// The path is relative to the working directory; the target folder must already exist, or
		// the stream throws.
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	// --- trade: helpers for the trade screens (trade login, dialogs) ---

	/** Opens the trade login from the main grid (position 3) and waits for the broker list. */
	public static void openTradeLogin() {
		((android.widget.GridView) current()).performItemClick(null, 3, 3);
		// The broker list turning visible marks the trade login screen as ready.
		until(() -> KDS.activity.findViewById(R.id.space_dept).getVisibility() == View.VISIBLE);
	}

	/** Fills the trade login with the stand-in's account, this password and the shown check code, and sends it. */
	public static void tradeLogin(String password) {
		type(R.id.edit_account, server.trade.account);
		type(R.id.edit_psw, password);
		// Reads the check code from KUtils.validateCode, where codeGenerator stores it, so the
		// typed code matches.
		type(R.id.edit_valicode, util.KUtils.validateCode);
		click(R.id.btn_login);
		untilReply(() -> !(current() instanceof views.TrdLoginView));
	}

	/** Idles until the condition holds or an alert dialog (a reply's message or error) shows. */
	public static void untilReply(BooleanSupplier done) {
		until(() -> {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is an AlertDialog too, so the waiting spinner is kept from counting
			// as a reply.
			return done.getAsBoolean() || d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
	}

	/** Presses a button of the alert dialog that shows now and idles. */
	public static void press(int which) {
		// which is one of the DialogInterface.BUTTON_ constants. This throws if no alert dialog
		// has shown.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	// ---- quotes area ----

	/** Taps the main grid's icon at this position. */
	public static void grid(int pos) {
		android.widget.GridView g = (android.widget.GridView) current();
		// Unlike openTradeLogin, this passes the child view at pos, and getChildAt returns one
		// only for a position currently laid out.
		g.performItemClick(g.getChildAt(pos), pos, pos);
	}

	/**
	 * Lays out and draws the window once, as a phone draws a screen long before the server's reply;
	 * the paused looper would otherwise hand a reply to a view that was never drawn.
	 */
	public static void frame() {
		View v = KDS.activity.getWindow().getDecorView();
		int w = v.getWidth(), h = v.getHeight();
		// Measures at the window's current size exactly, so layout does not change it.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		// The bitmap is thrown away; only the draw pass over the views matters.
		v.draw(new android.graphics.Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
	}

	/** Like until, drawing a frame before each turn of the looper. */
	public static void shown(BooleanSupplier done) {
		frame();
		until(() -> {
			frame();
			return done.getAsBoolean();
		});
	}

	/** Touches the window at (x, y) with one action, without idling. */
	public static void touch(int action, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		// Both event times are the current uptime and the meta state is 0. The event goes through
		// normal dispatch from the decor view.
		KDS.activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps the row titled so in the menu panel shown, as a finger would. */
	public static void panel(String title) throws Exception {
		frame();
		// items is private in MenuPanel, so it is read by reflection, and renaming that field
		// breaks this helper.
		java.lang.reflect.Field f = views.MenuPanel.class.getDeclaredField("items");
		f.setAccessible(true);
		views.KMenuItem row = row((views.KMenuItem[]) f.get(RootLayout.menuPanel), title);
		if (row == null) throw new AssertionError("no row " + title);
		int[] at = new int[2];
		RootLayout.getRoot().getLocationInWindow(at);
		// row.r is relative to the root layout, so the root's offset in the window is added; a
		// down and an up at one point make a tap.
		touch(android.view.MotionEvent.ACTION_DOWN, at[0] + row.r.centerX(), at[1] + row.r.centerY());
		touch(android.view.MotionEvent.ACTION_UP, at[0] + row.r.centerX(), at[1] + row.r.centerY());
		idle();
	}

	private static views.KMenuItem row(views.KMenuItem[] items, String title) {
		for (views.KMenuItem i : items) {
			if (i.eventString.equals(title)) return i;
			// Searches depth-first and enters only expanded rows, so rows in a collapsed submenu
			// are never matched; the first match wins.
			views.KMenuItem sub = i.isExpanded && i.subMenuItems != null ? row(i.subMenuItems, title) : null;
			if (sub != null) return sub;
		}
		return null;
	}
}
