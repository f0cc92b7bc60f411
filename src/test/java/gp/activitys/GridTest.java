/*
 * Drives the logged-in main grid through Robolectric: each test starts the app, logs in with a
 * phone number, then acts on the grid, the option menu, the menu panels or the settings activity.
 * Activities that KDS starts are not launched; the test reads the recorded Intent from the shadow
 * of KDS.activity, or builds the activity from it by hand. The update part changes fields of
 * AppRun.server.login between menu events, so each dialog text depends on what the server answers
 * at that moment.
 */
package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import system.Sys;
import views.MainGridView;
import views.RootLayout;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {

	@Test
	public void gridMenuAndPanelsReachAboutUpdateAndExit() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		GridView grid = (GridView) AppRun.current();
		// Nine cells in three columns make three rows; the positions tapped in other tests (6 for
		// settings here, 0, 2, 4, 7 and 8 elsewhere) index into this order.
		assertEquals(9, grid.getCount());
		assertEquals(3, grid.getNumColumns());
		AppRun.click(R.id.ib_gegu);
		// The code button does not swap views in place; it starts InputDialog as an activity, so
		// only the class of the recorded Intent can be checked.
		assertEquals(InputDialog.class.getName(), shadowOf(KDS.activity).getNextStartedActivity().getComponent().getClassName());
		AppRun.click(R.id.ib_menu);
		AppRun.menu(R.id.EVENT_SHOW_Q_MENU);
		assertTrue(RootLayout.isShowMenuPanel);
		AppRun.panel("关于");
		AppRun.idle();
		assertEquals("关于", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		AppRun.server.login.newVersion = "3.1.0";
		AppRun.server.login.updateURL = "update.example/kds.apk";
		AppRun.menu(R.id.EVENT_UPDATE);
		// The version check answers asynchronously, so the test polls until the dialog names 3.1.0
		// instead of asserting at once.
		AppRun.until(() -> AppRun.dialogText() != null && AppRun.dialogText().contains("3.1.0"));
		assertEquals("您目前的版本号是：3.0.8,最新版本：3.1.0,确定升级吗? \n", AppRun.dialogText());
		AppRun.press(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(KDS.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://update.example/kds.apk", view.getDataString());

		// An empty newVersion makes the same menu event report that the current version is the
		// newest.
		AppRun.server.login.newVersion = "";
		AppRun.menu(R.id.EVENT_UPDATE);
		AppRun.until(() -> AppRun.dialogText() != null && AppRun.dialogText().startsWith("您目前的版本是最新的"));

		AppRun.menu(R.id.EVENT_SHOW_M_MENU);
		AppRun.panel("排行");
		AppRun.idle();
		assertTrue(AppRun.current() instanceof views.StkRankingView);
		AppRun.menu(R.id.EVENT_EXIT);
		assertTrue(KDS.activity.isFinishing());
	}

	@Test
	public void backOnTheGridExits() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		// Only ACTION_DOWN of Back is sent; that alone finishes the activity on the grid.
		KDS.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(KDS.activity.isFinishing());
		assertTrue(!MainGridView.hasLogin);
	}

	@Test
	public void settingsListTheStockServersAndSaveRefreshAndTimeout() throws Exception {
		AppRun.start();
		AppRun.login("13800138000");
		((GridView) AppRun.current()).performItemClick(null, 6, 6);
		Intent settings = shadowOf(KDS.activity).getNextStartedActivity();
		// The settings activity is built from the recorded Intent and taken through setup, because
		// nothing launches it in the test.
		ActivityController<SettingPreference> c = Robolectric.buildActivity(SettingPreference.class, settings).setup();
		ListPreference sites = (ListPreference) c.get().findPreference("pf_sites");
		assertEquals(AppRun.server.addr(), sites.getEntryValues()[0]);
		// commit() writes synchronously, so both values are stored before EVENT_BACK reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pf_quote", "30").putString("pf_trade", "5").commit();
		// Leaving settings copies the stored strings into Sys as numbers: "30" becomes
		// quoteRefreshTime 30 and "5" becomes tradeOutTime 5.
		shadowOf(c.get()).clickMenuItem(R.id.EVENT_BACK);
		assertEquals(30, Sys.quoteRefreshTime);
		assertEquals(5, Sys.tradeOutTime);
		assertTrue(c.get().isFinishing());
	}
}
