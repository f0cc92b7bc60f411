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
		if (server != null) server.stop();
		server = new StubServer(0);
		int closed;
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
		Sys.isLogined = false;
		NetEngine.ne = null;
		NetEngine.successConnType = 0;
		return launch(new Intent(RuntimeEnvironment.getApplication(), KDS.class));
	}

	public static KDS launch(Intent intent) {
		Robolectric.buildActivity(KDS.class, intent).setup();
		idle();
		return KDS.activity;
	}

	/** Launches the KDS that the current one started, as the system would. */
	public static KDS follow() {
		Intent next = shadowOf(KDS.activity).getNextStartedActivity();
		return launch(next);
	}

	/** Logs in by phone from the login screen and returns the main grid's KDS. */
	public static KDS login(String phone) {
		type(R.id.edit_my_phone, phone);
		click(R.id.btn_login);
		until(() -> shadowOf(KDS.activity).peekNextStartedActivity() != null);
		return follow();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while replies come from the network thread. */
	public static void until(BooleanSupplier done) {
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
		idle();
	}

	public static String title() {
		return ((TextView) KDS.activity.findViewById(R.id.textTitle)).getText().toString();
	}

	public static View current() {
		return RootLayout.getCurrView();
	}

	/** Draws the window into a PNG under target/ and returns its file. */
	public static File snap(String name) throws Exception {
		View v = KDS.activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bm));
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
		until(() -> KDS.activity.findViewById(R.id.space_dept).getVisibility() == View.VISIBLE);
	}

	/** Fills the trade login with the stand-in's account, this password and the shown check code, and sends it. */
	public static void tradeLogin(String password) {
		type(R.id.edit_account, server.trade.account);
		type(R.id.edit_psw, password);
		type(R.id.edit_valicode, util.KUtils.validateCode);
		click(R.id.btn_login);
		untilReply(() -> !(current() instanceof views.TrdLoginView));
	}

	/** Idles until the condition holds or an alert dialog (a reply's message or error) shows. */
	public static void untilReply(BooleanSupplier done) {
		until(() -> {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return done.getAsBoolean() || d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
	}

	/** The message of the alert dialog that shows now. */
	public static String dialogText() {
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button of the alert dialog that shows now and idles. */
	public static void press(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}
}
