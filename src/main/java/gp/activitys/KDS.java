/*
 * Hosts every screen of the app in one Activity, which stores itself in the static `activity`
 * field so static helpers elsewhere can reach it. On creation it picks the logged-in or login
 * layout from MainGridView.hasLogin or a "login" intent action, wires the buttons for that layout,
 * and lets init show the first view. Menu picks, the back key, dialog buttons and the results of
 * the input screen become ViewTool event codes, sent either to the view from
 * RootLayout.getCurrView cast to ViewHandler or through RootLayout.dispatchEvent. The dialog
 * helpers put title, message and button text into Sys fields before calling showDialog, and
 * onCreateDialog reads those fields into its builder and then nulls them. Pinyin lookups go out
 * through NetEngine, and their replies come back to the handler from buildPYHandler.
 */
package gp.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

import views.MainGridView;
import views.RootLayout;
import views.ScrollViewLayout;
import views.StkBrushstrokeView;
import views.StkKLineView;
import views.StkMinuteView;
import views.StkMyCodesView;
import views.StkQuoteView;
import views.ViewHandler;
import views.ViewTool;

/**
 * The static helpers below go through `activity`, so they need onCreate to have run at least once.
 */
public class KDS extends Activity {

	/**
	 * Holds the menu from the latest onCreateContextMenu call.
	 */
	public ContextMenu contextMenu;

	/**
	 * Holds the menu from the latest onCreateOptionsMenu call.
	 */
	public Menu OptionsMenu;

	/**
	 * Built by getHandler in onCreate; it sends messages with what 200 to onHandleData.
	 */
	Handler viewHandler;

	/**
	 * Set in onCreate, so it points at the newest instance.
	 */
	public static KDS activity;

	static int times;

	/**
	 * Dialog IDs that the helpers pass to showDialog and that onCreateDialog switches on.
	 */
	public static final int DIALOG_ABOUT_ID = 0;

	public static final int DIALOG_UPDATE_ID = 1;
	
	public static final int DIALOG_UPDATE_MUST_ID = 2;

	public static final int DIALOG_SHOW_MSG_ID = 3;

	public static final int DIALOG_NETWORK_SETTING_ID = 4;
	
	public static final int DIALOG_SHOW_PY_MULTICHOICE_ID = 5;
	
	public static final int DIALOG_SHOW_PY_SINGLECHOICE_ID = 6;
	
	public static final int DIALOG_SHOW_YES_OR_NO_MSG_ID = 7;
	
	public static final int DIALOG_SHOW_OK_OR_CANCEL_MSG_ID = 8;
	
	public static final int DIALOG_PROGRESS = 9;
	
	public static final int DIALOG_DATE_INPUT = 10;

	public static final int DIALOG_SHOW_AGREE = 11;

	// activity按钮ID
	private static int[] LOGIN_BUTTONIDS = { R.id.btn_about, R.id.btn_send_sms,  R.id.btn_netsetting, R.id.btn_exit };

	/**
	 * Used when logged in; LOGIN_BUTTONIDS serves the login layout.
	 */
	private static int[] BUTTONIDS = { R.id.ib_menu, R.id.ib_gegu };

	/**
	 * Looks up the tapped view's ID; the ib_gegu button opens InputDialog with REQUEST_INPUT, and
	 * its result comes back through onActivityResult.
	 */
	public View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewID = v.getId();

			if (viewID == R.id.ib_menu) {
				openOptionsMenu();
			} else if (viewID == R.id.ib_gegu) {
				Intent intent = new Intent(KDS.this, InputDialog.class);
				KDS.this.startActivityForResult(intent, ViewTool.REQUEST_INPUT);
			} else if (viewID == R.id.btn_about) {
				showDialog(DIALOG_ABOUT_ID);
			} else if (viewID == R.id.btn_send_sms) {
				((ViewHandler) RootLayout.getCurrView()).handleEvent(ViewTool.EVENT_SEND_SMS, null);
			} else if (viewID == R.id.btn_exit) {
				KDS.onExit();
			} else if (viewID == R.id.btn_netsetting) {
				activity.showDialog(KDS.DIALOG_NETWORK_SETTING_ID);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and before any content view is added, or
		// it is not applied.
		setTheme(android.R.style.Theme_Translucent); // 透明背景
		super.onCreate(savedInstanceState);
		Log.i("PackageName", this.getPackageName());
		activity = this;
		// Window features have to be requested before setContentView, which comes a few lines
		// below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The old screen size is kept so it can be compared at the swap check below.
		int w = RootLayout.screen_width;
		int h = RootLayout.screen_height;
		RootLayout.screen_width = this.getWindowManager().getDefaultDisplay().getWidth();
		RootLayout.screen_height = this.getWindowManager().getDefaultDisplay().getHeight();
		// hasLogin is static and stays true until onExit clears it; otherwise a "login" action, as
		// sent by the update dialog, turns it on.
		if (!MainGridView.hasLogin) {
			MainGridView.hasLogin = "login".equals(getIntent().getAction());
		}
		if (MainGridView.hasLogin) {
			setContentView(R.layout.root1);
			bindClickEvent(false);
		} else {
			setContentView(R.layout.loginroot);
			bindClickEvent(true);
		}
		// Both root1 and loginroot need a view with id title, because getLayoutParams is called on
		// the result of findViewById.
		RootLayout.title_height = findViewById(R.id.title).getLayoutParams().height;
		viewHandler = getHandler();
		// A swapped size means the orientation turned, for example 480x800 becoming 800x480, and
		// then the cached drawing is cleared.
		if (RootLayout.screen_width == h && RootLayout.screen_height == w) {
			RootLayout.clearDraw();
		}
		// init shows the first view; loadSetting then seeds the defaults and reads the refresh and
		// timeout preferences.
		init();
		loadSetting();
	}

	/**
	 * 对话框返回 Activity
	 * @param requestCode 	请求代码	0: 普通对话框	1: url对话框(输入代码)
	 * @param resultCode	状态代码
	 * @param data			按键提交数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_INFO comes from showInfoDialog; only a returned action of "ok" sends
		// EVENT_DEL_ALL_OK to the current view.
		if (requestCode == ViewTool.REQUEST_INFO) {
			if (data != null && "ok".equals(data.getAction())) {
				ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
				vh.handleEvent(ViewTool.EVENT_DEL_ALL_OK, null);
			}
		} else {
			/*
			 * 输入框操作
			 * 1->股票K线操作
			 * 2->自选股操作
			 */
			if (resultCode == ViewTool.RESULT_OK) {
				if (data != null) {
					// Text that KUtils.isWords accepts is sent as a pinyin query with ID 10000,
					// where the add path uses 10001. Handler and URL are registered, then the ID
					// and request, and the network starts last.
					if (KUtils.isWords(data.getAction())) {
						String url = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
						NetEngine.requestRegister(buildPYHandler(), url);
						NetEngine.registerReqID(10000);
						Request.reqPY((short) 0, data.getAction());
						NetEngine.startNetWork();
					} else {
						// An empty or non-numeric action is ignored; a numeric one is opened
						// through goStock.
						if (!"".equals(data.getAction()) && KUtils.isNum(data.getAction())) {
							goStock(data.getAction());
						}
					}
				}
			} else if (resultCode == ViewTool.RESULT_ADD) {
				if (KUtils.isWords(data.getAction())) {
					String url = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
					NetEngine.requestRegister(buildPYHandler(), url);
					NetEngine.registerReqID(10001);
					Request.reqPY((short) 0, data.getAction());
					NetEngine.startNetWork();
				} else {
					// A numeric code is added only if the current view is StkMyCodesView; in any
					// other view it is dropped.
					if (!"".equals(data.getAction()) && KUtils.isNum(data.getAction())) {
						View cv = RootLayout.getCurrView();
						if (cv instanceof StkMyCodesView) {
							StkMyCodesView v = (StkMyCodesView) cv;
							v.handleEvent(ViewTool.EVENT_ADD_TO_CODE, data.getAction());
						}
					}
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id the switch does not list.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ABOUT_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.about, null);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setView(textEntryView).setIcon(R.drawable.icon).setTitle(R.string.about_title)
						.setPositiveButton(R.string.about_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder1.create();
			break;
			case DIALOG_UPDATE_ID:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				// The current views are cleared and KDS is started again with the "login" action,
				// so the new instance sets hasLogin, and this one finishes.
				builder2.setTitle("升级提示！").setMessage(Sys.updateInfo).setPositiveButton(R.string.about_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						RootLayout.clearViewStack();
						Intent intent = new Intent();
						intent.setClass(activity, KDS.class);
						intent.setAction("login");
						activity.startActivity(intent);
						activity.finish();

					}
				});

				dialog = builder2.create();
			break;
			case DIALOG_UPDATE_MUST_ID:
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				// On a forced update, the only button exits the app through onExit.
				builder3.setTitle("升级提示！").setMessage(Sys.updateInfo).setPositiveButton(R.string.about_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						KDS.onExit();

					}
				});

				dialog = builder3.create();
			break;
			case DIALOG_SHOW_MSG_ID:
				AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
				builder4.setTitle("信息提示！").setMessage(Sys.msg).setPositiveButton(R.string.about_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						((ViewHandler) RootLayout.getCurrView()).handleEvent(ViewTool.EVENT_MSG_OK, null);
						activity.removeDialog(DIALOG_SHOW_MSG_ID);
					}
				});
				// The dialog text is read into the builder above, so the shared field can be
				// cleared now. The Activity keeps a created dialog, so showMSGDialog removes it
				// before each showing and every message shows its own text.
				Sys.msg = null;
				dialog = builder4.create();
			break;

			case DIALOG_NETWORK_SETTING_ID:
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The network choice is stored as a string index and parsed into the checked item.
				// Since the Activity keeps a created dialog, the checked item shows the value from
				// when the dialog was first built.
				String s = sp.getString("pf_network",
						"0");
				AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
				builder5
						.setTitle("网络设置")
						.setSingleChoiceItems(R.array.setting_net_title, Integer.parseInt(s),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										SharedPreferences sp = PreferenceManager
												.getDefaultSharedPreferences(getBaseContext());
										// The tapped index is saved with commit, so it is written
										// before the dialog closes.
										sp.edit().putString("pf_network", String.valueOf(whichButton)).commit();
										dialog.cancel();
									}
								}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder5.create();
			break;

			// The labels come from ViewTool.pyString and the check states from ViewTool.pyBoolean,
			// and each tap changes pyBoolean in place.
			case DIALOG_SHOW_PY_MULTICHOICE_ID:
				AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
				builder6
						.setTitle("拼音查询")
						.setMultiChoiceItems(
							ViewTool.pyString,
							ViewTool.pyBoolean,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
									ViewTool.pyBoolean[whichButton] = isChecked;
								}
							}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								((ViewHandler) RootLayout.getCurrView()).handleEvent(ViewTool.EVENT_ADD_CODES_BATCH, null);
								ViewTool.pyCodes = null;
								ViewTool.pyString = null;
								ViewTool.pyBoolean = null;
								activity.removeDialog(KDS.DIALOG_SHOW_PY_MULTICHOICE_ID);
							}
						}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ViewTool.pyCodes = null;
								ViewTool.pyString = null;
								ViewTool.pyBoolean = null;
								dialog.cancel();
								activity.removeDialog(KDS.DIALOG_SHOW_PY_MULTICHOICE_ID);
							}
						});
				dialog = builder6.create();
			break;

			case DIALOG_SHOW_PY_SINGLECHOICE_ID:
				AlertDialog.Builder builder7 = new AlertDialog.Builder(this);
				// Item 0 starts checked. Tapping an item opens column 1 of that pyCodes row
				// through goStock, then clears the arrays and drops the dialog.
				builder7.setTitle("拼音查询").setSingleChoiceItems(ViewTool.pyString, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						KDS.goStock(ViewTool.pyCodes[whichButton][1]);
						ViewTool.pyCodes = null;
						ViewTool.pyString = null;
						ViewTool.pyBoolean = null;
						dialog.cancel();
						activity.removeDialog(KDS.DIALOG_SHOW_PY_SINGLECHOICE_ID);
					}

				}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ViewTool.pyCodes = null;
						ViewTool.pyString = null;
						ViewTool.pyBoolean = null;
						dialog.cancel();
						activity.removeDialog(KDS.DIALOG_SHOW_PY_SINGLECHOICE_ID);
					}
				});
				dialog = builder7.create();

			break;

			case DIALOG_SHOW_YES_OR_NO_MSG_ID:
				// The empty statement falls through, so both IDs share the builder below.
				;
			case DIALOG_SHOW_OK_OR_CANCEL_MSG_ID:
				AlertDialog.Builder builder8 = new AlertDialog.Builder(this);

				/*
				 * YES OK
				 */
				int okRID = id == DIALOG_SHOW_YES_OR_NO_MSG_ID ? R.string.YES : R.string.OK;

				/*
				 * NO CANCEL
				 */
				int cancelRID = id == DIALOG_SHOW_YES_OR_NO_MSG_ID ? R.string.NO : R.string.CANCEL;

				int okEvent = id == DIALOG_SHOW_YES_OR_NO_MSG_ID ? ViewTool.EVENT_YES
						: ViewTool.EVENT_OK;
				int cancelEvent = id == DIALOG_SHOW_YES_OR_NO_MSG_ID ? ViewTool.EVENT_NO
						: ViewTool.EVENT_CANCEL;
				builder8.setTitle(Sys.title).setMessage(Sys.msg).setPositiveButton(okRID, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
						vh.handleEvent(okEvent, null);
						dialog.cancel();
					}
				}).setNegativeButton(cancelRID, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
						vh.handleEvent(cancelEvent, null);
						dialog.cancel();
					}
				});
				// The builder already holds the text, so the fields can be cleared; the show
				// helpers remove the cached dialog first so each call rebuilds with new text.
				Sys.title = null;
				Sys.msg = null;
				dialog = builder8.create();

			break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(Sys.msg);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				Sys.msg = null;
				// The dialog is kept in Sys.progressDialog so code outside this class can reach it
				// to dismiss it.
				Sys.progressDialog = progressDialog;
				dialog = progressDialog;
			break;
			
			case DIALOG_DATE_INPUT:
				AlertDialog.Builder builder11 = new AlertDialog.Builder(this);
				final View inputview = LayoutInflater.from(this).inflate(R.layout.popupinput, null);
				final DatePicker dpBegin = (DatePicker)inputview.findViewById(R.id.DatePickerBegin);
				final DatePicker dpEnd = (DatePicker)inputview.findViewById(R.id.DatePickerEnd);
				Calendar rightNow = Calendar.getInstance();
				Date d = rightNow.getTime();
				// The begin picker starts six days back: 6*24*60*60 = 518400 s, times 1000L gives
				// 518400000 ms as a long. The end picker keeps its own default.
				d.setTime(d.getTime()-6*24*60*60*1000L);//6天
				rightNow.setTime(d);
				int year = rightNow.get(Calendar.YEAR);
				int month = rightNow.get(Calendar.MONTH);
				int day = rightNow.get(Calendar.DATE);
				dpBegin.init(year, month, day, null);
				builder11.setView(inputview).setTitle(R.string.txt_input_title).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id){
						// Each date is packed as yyyyMMdd. DatePicker months start at 0, hence the
						// +1: year Y, month index 2 and day 5 give Y*10000 + 305.
						int begin = dpBegin.getYear()*10000 + (dpBegin.getMonth()+1)*100 + dpBegin.getDayOfMonth();
						int end = dpEnd.getYear()*10000 + (dpEnd.getMonth()+1)*100 + dpEnd.getDayOfMonth();
						Message msg = new Message();
						msg.obj = new String[]{String.valueOf(begin), String.valueOf(end)};
						// The pair {begin, end} goes through a new Handler, so EVENT_INPUT_DATE is
						// handled on a later pass of the message loop, after the click returns.
						buildDateInputHandler().sendMessage(msg);
						dialog.cancel();
					}
				}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancel sends EVENT_BACK, not EVENT_CANCEL, so the view that asked for
						// dates can step back.
						RootLayout.dispatchEvent(ViewTool.EVENT_BACK, null);
						dialog.cancel();
					}
				});
				dialog = builder11.create();
			break;
			case DIALOG_SHOW_AGREE:
				AlertDialog.Builder builder12 = new AlertDialog.Builder(this);
				// The button labels are the Sys strings set by showAgreeDialog; both buttons
				// remove the dialog so the next call rebuilds it.
				builder12.setTitle(Sys.title).setMessage(Sys.msg).setPositiveButton(Sys.positiveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id){
						ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
						vh.handleEvent(ViewTool.EVENT_AGREEE, null);
						dialog.cancel();
						activity.removeDialog(DIALOG_SHOW_AGREE);
					}
				}).setNegativeButton(Sys.negativeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
						vh.handleEvent(ViewTool.EVENT_CANCEL, null);
						dialog.cancel();
						activity.removeDialog(DIALOG_SHOW_AGREE);
					}
				});
				Sys.title = null;
				Sys.msg = null;
				Sys.positiveButton = null;
				Sys.negativeButton = null;
				dialog = builder12.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OptionsMenu = menu;
		// The current view can fill the menu itself (type 0) and return true; if it returns false,
		// the default navigation menu is used.
		if (!((ViewHandler) RootLayout.getCurrView()).onCreateMenu(menu, 0)) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_navigation, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenu = menu;
		((ViewHandler) RootLayout.getCurrView()).onCreateMenu(menu, 1);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item IDs are sent as events directly.
		RootLayout.dispatchEvent(item.getItemId(), item);
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Options item IDs are read as integer resources to get the event code, so every options
		// item ID has to name an integer resource, or getInteger throws
		// Resources.NotFoundException.
		int event = this.getResources().getInteger(item.getItemId());
		RootLayout.dispatchEvent(event, item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 在当前股票视图中显示指定代码，否则打开分时视图
	 * 
	 * @param code 股票代码
	 */
	public static void goStock(String code) {
		// The four stock views take the new code and reload with action(0); any other current view
		// gets a new StkMinuteView shown on top of it.
		View cv = RootLayout.getCurrView();
		cv.requestFocusFromTouch();
		if (cv instanceof StkMinuteView) {
			StkMinuteView v = (StkMinuteView) cv;
			v.setStkCode(code);
			v.action(0);
		} else if (cv instanceof StkKLineView) {
			StkKLineView v = (StkKLineView) cv;
			v.setStkCode(code);
			v.action(0);
		} else if (cv instanceof StkQuoteView) {
			StkQuoteView v = (StkQuoteView) cv;
			v.setStkCode(code);
			v.action(0);
		} else if (cv instanceof StkBrushstrokeView) {
			StkBrushstrokeView v = (StkBrushstrokeView) cv;
			v.setStkCode(code);
			v.action(0);
		} else {
			StkMinuteView v = new StkMinuteView(activity, code);
			RootLayout.showView(v, false);
		}
	}

	/**
	 * True only when the view on screen is StkMyCodesView.
	 */
	public static boolean isMyCodesView() {
		View cv = RootLayout.getCurrView();
		return cv instanceof StkMyCodesView;
	}

	/**
	 * After removal the Activity calls onCreateDialog again the next time that ID is shown.
	 */
	public static void clearDialog(int id) {
		activity.removeDialog(id);
	}

	/**
	 * 初始化 Navigation
	 */
	private void init() {
		// A new view is built only when RootLayout.refresh returns false. Logged in, MainGridView
		// fills the screen; otherwise the KEY_INIT_FIRST flag (keytype 0, a Boolean) picks
		// login_progress when false and login_lh when true.
		if (!RootLayout.refresh()) {
			if (MainGridView.hasLogin) {
				MainGridView vc = new MainGridView(this);
				vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
				RootLayout.showView(vc, false);
			} else {
				Boolean initFirst = (Boolean) ViewTool.getSharedPreference(ViewTool.SHARED_LOGIN, ViewTool.KEY_INIT_FIRST, 0);
				if (!initFirst) {
					ScrollViewLayout sl = ScrollViewLayout.inflate(R.layout.login_progress, this);
					sl.show();
				} else {
					ScrollViewLayout sl = ScrollViewLayout.inflate(R.layout.login_lh, this);
					sl.show();
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event is logged, both down and up.
		Log.i("keyCode", "" + event.getKeyCode());
		Log.i("keyAction", "" + event.getAction());
		// Only a back key down is handled here: when RootLayout.useReturn returns true the event
		// counts as consumed, otherwise the app exits. Both ways return true, so the system's own
		// back handling never gets that down event.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (RootLayout.useReturn()) {
					return true;
				} else {
					KDS.onExit();
					return true;
				}
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * A null check skips IDs missing from the current layout, so one listener serves both ID
	 * lists.
	 */
	private void bindClickEvent(boolean islogin) {
		int ids[];
		if (islogin) {
			ids = LOGIN_BUTTONIDS;
		} else {
			ids = BUTTONIDS;
		}

		for (int i = 0; i < ids.length; i++) {
			View bt = findViewById(ids[i]);
			if (bt != null) {
				bt.setOnClickListener(onclick);
			}
		}
	}

	// 程序退出
	public static void onExit() {
		// hasLogin is reset so the next launch starts at the login layout, and the view stack and
		// drawing are cleared before the Activity finishes.
		MainGridView.hasLogin = false;
		RootLayout.clearDraw();
		RootLayout.clearViewStack();
		Sys.isLogined = false;
		activity.finish();
	}

	public static void showMSG(String msg) {
		// A short Toast on the current activity.
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showInfoDialog(String title, String info) {
		// The result comes back to onActivityResult as REQUEST_INFO.
		Intent intent = new Intent(activity, InfoDialog.class);
		intent.putExtra("title", title);
		intent.putExtra("info", info);
		activity.startActivityForResult(intent, ViewTool.REQUEST_INFO);
	}

	public static void showMSGDialog(int id) {
		// Shows the ID as is, with whatever Sys fields are set, and does not remove the cached
		// dialog first.
		activity.showDialog(id);
	}

	public static void showMSGDialog(String msg) {
		Sys.msg = msg;
		activity.removeDialog(DIALOG_SHOW_MSG_ID);
		activity.showDialog(DIALOG_SHOW_MSG_ID);
	}

	/**
	 * The Sys fields are set before the cached dialog is removed and shown again, because
	 * onCreateDialog reads them when it rebuilds.
	 */
	public static void showYorNDialog(String title, String msg) {
		Sys.title = title;
		Sys.msg = msg;
		activity.removeDialog(KDS.DIALOG_SHOW_YES_OR_NO_MSG_ID);
		activity.showDialog(KDS.DIALOG_SHOW_YES_OR_NO_MSG_ID);
	}

	public static void showOKorCancelDialog(String title, String msg) {
		Sys.title = title;
		Sys.msg = msg;
		activity.removeDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
		activity.showDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
	}

	public static void showProgressDialog(String msg) {
		// The cached progress dialog is not removed here, so the message only takes effect when
		// the dialog is first built or after clearDialog.
		Sys.msg = msg;
		activity.showDialog(KDS.DIALOG_PROGRESS);
	}

	/**
	 * All four Sys fields have to be set before showDialog, since the agree case reads and then
	 * clears them.
	 */
	public static void showAgreeDialog(String title, String msg, String positiveButton, String negativeButton) {
		Sys.title = title;
		Sys.msg = msg;
		Sys.positiveButton = positiveButton;
		Sys.negativeButton = negativeButton;
		activity.showDialog(KDS.DIALOG_SHOW_AGREE);
	}

	public void save2SharedPreference(String spname, String key, Object value) {
		SharedPreferences sp = getSharedPreferences(spname, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Only Boolean, Integer and String values are stored; for any other type commit writes
		// nothing new.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	/**
	 * Keytype 0 reads a boolean with default true, 1 an int with default 0, 2 a string with an
	 * empty-string default; any other keytype returns null.
	 */
	public Object getSharedPreference(String spname, String key, int keytype) {
		Object value = null;
		SharedPreferences sp = getSharedPreferences(spname, MODE_PRIVATE);
		switch (keytype) {
			case 0:
				value = sp.getBoolean(key, true);
			break;
			case 1:
				value = sp.getInt(key, 0);
			break;
			case 2:
				value = sp.getString(key, "");
			break;
		}
		return value;
	}

	/**
	 * defaultvalue has to match keytype, or the cast throws ClassCastException; a null default for
	 * type 0 or 1 fails when it is unboxed.
	 */
	public Object getSharedPreference(String spname, String key, int keytype, Object defaultvalue) {
		Object value = null;
		SharedPreferences sp = getSharedPreferences(spname, MODE_PRIVATE);
		switch (keytype) {
			case 0:
				Boolean bdefault = (Boolean) defaultvalue;
				value = sp.getBoolean(key, bdefault);
			break;
			case 1:
				Integer idefault = (Integer) defaultvalue;
				value = sp.getInt(key, idefault);
			break;
			case 2:
				String sdefault = (String) defaultvalue;
				value = sp.getString(key, sdefault);
			break;
		}
		return value;
	}

	public void loadSetting() {
		// The init flag defaults to false, so on first run the my-codes list is seeded with two
		// codes and the flag is then set to true.
		Boolean initvalue = (Boolean) getSharedPreference(ViewTool.app_init, ViewTool.initKey, 0, false);
		if (!initvalue) {
			save2SharedPreference(ViewTool.mycodes_name, ViewTool.mycodesKey, "999999,399001");
			save2SharedPreference(ViewTool.app_init, ViewTool.initKey, true);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		String pf_quote = sp.getString("pf_quote",
				"15");
		String pf_trade = sp.getString("pf_trade",
				"3");
		// Both preferences are stored as strings, so a stored value that is not a number makes
		// parseInt throw NumberFormatException.
		Sys.tradeOutTime = Integer.parseInt(pf_trade);
		Sys.quoteRefreshTime = Integer.parseInt(pf_quote);

	}

	Handler getHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what 200 is handled; other messages are ignored.
				switch (msg.what) {
					case 200:
						onHandleData(msg);
					break;
				}
			}
		};
	}

	/**
	 * 根据获取的二进制数据装配成图片。
	 * 
	 * @param msg 携带连接信息及二进制数据的消息
	 */
	public void onHandleData(Message msg) {
		// The title bar spinner is hidden once NetEngine reports fewer than two connections.
		if (NetEngine.getConnectCount() < 2) {
			setProgressBarIndeterminateVisibility(false);// 进度条隐藏
		}
		NetEngine.ConnectInfo info = (NetEngine.ConnectInfo) msg.obj;
		byte[] data = info.revdata;
		// decodeByteArray returns null for bytes it cannot decode, and the ImageView then shows
		// nothing.
		Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(img);
		iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		LinearLayout layout = (LinearLayout) findViewById(R.layout.main);
		// The first child of the layout is swapped for the new image, and the engine is then sent
		// what 200 to acknowledge it.
		layout.removeViewAt(0);
		layout.addView(iv, 0);
		layout.invalidate();
		info.engineHandler.sendEmptyMessage(200);
	}

	public Handler buildPYHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				NetEngine.ConnectInfo info = (NetEngine.ConnectInfo) msg.obj;
				switch (msg.what) {
					case 200:
					    // Only a connection state of 200 hands the bytes to ViewTool.handlePY. The
					    // received data is always dropped, and the connection is cleared when
					    // fewer than two are open.
					    if (info.connState == 200) {
							ViewTool.handlePY(info.revdata, info);
						}
						info.revdata = null;
						int count = NetEngine.getConnectCount();
						if (count < 2) {
							NetEngine.clearConnection();
						}
						// Sends a what 200 message holding the same info back to the engine's
						// handler.
						Message m = new Message();
						m.what = 200;
						m.obj = info;
						info.engineHandler.sendMessage(m);
					break;
				}
			}
		};
	}
	
	public Handler buildDateInputHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj is the String[] {begin, end} from the date dialog, passed on as
				// EVENT_INPUT_DATE.
				ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
				vh.handleEvent(ViewTool.EVENT_INPUT_DATE, msg.obj);
			}
		};
	}
	
	public Handler buildDirectHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only EVENT_MAIN_PAGE is forwarded, through RootLayout.dispatchEvent; other
				// messages are ignored.
				switch (msg.what) {
				case ViewTool.EVENT_MAIN_PAGE:
					RootLayout.dispatchEvent(ViewTool.EVENT_MAIN_PAGE, null);
					break;
				}
			}
		};
	}
}
