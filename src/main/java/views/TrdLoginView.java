/*
 * Runs the trade-login screen and its network exchange. The `action` method asks for the broker
 * and branch list once, while `Sys.cpList` is still null, and `handleQSLB` stores that list in
 * `Sys` and fills the branch spinner. On a click, `loginTrade` checks the captcha, builds the
 * account and sends a `JY_KHXY` request. `handleData` passes that reply to `handleLogin`, which
 * saves the shareholder data in `Sys`, starts `TrdMonitorTask` and calls `go` to open the next
 * page. `show` must run before `loginTrade`, because it sets `spinnerAccount` and `accountIDs`.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import gp.activitys.KDS;
import gp.activitys.R;

import network.KCodeEngine;
import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class TrdLoginView extends ScrollViewLayout implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * `go` reads this value: 0 opens the trade menu, 1 opens the fund menu, and 2 or 3 open the
	 * buy/sell page. Any other value leaves the screen where it is.
	 */
	private int redirection;// 转向登录显示之后的页面
	Spinner spinnerAccount;
	/**
	 * Account-type codes that run parallel to the `AccountList` labels and are indexed by the
	 * account spinner's position; filled in `show`.
	 */
	String[] accountIDs;

	public TrdLoginView(Context context) {
		super(context);
	}

	public TrdLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
	}

	@Override
	public void action(int flag) {
		RootLayout.setTitle("交易登录");
		// A null Sys.cpList means the broker list has not been received yet. Request ID YH_QSLB
		// is registered so that handleData passes the reply to handleQSLB.
		if (Sys.cpList == null) {// 未请求过券商列表
			// 启动引擎
			String CPID = ViewTool.getRes().getString(R.string.config_cpid);
			String url = Sys.getServerAddr(Sys.SERVER_SYS, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			NetEngine.registerReqID(Request.YH_QSLB);
			// 发送请求, 获得券商列表
			Request.reqQSLB(Sys.phoneID, CPID);
			NetEngine.startNetWork();
		}
	}

	public void loginTrade() {
		TextView valicode = (TextView) findViewById(R.id.text_valicode);
		EditText codeValue = (EditText) findViewById(R.id.edit_valicode);
		// On a mismatch the input is cleared and a new code is generated and shown, so each failed
		// try needs the new code; no request is sent.
		if (!codeValue.getText().toString().equals(KUtils.validateCode)) {
			codeValue.setText("");
			KUtils.codeGenerator();
			valicode.setText("[" + KUtils.validateCode + "]");
			ViewTool.showMSG("请输入正确的验证码!");
			return;
		} else {
			EditText account = (EditText) findViewById(R.id.edit_account);
			EditText password = (EditText) findViewById(R.id.edit_psw);

			int accountIndex = spinnerAccount.getSelectedItemPosition();
			// `accountIDs` must have at least as many entries as the spinner has labels, or this
			// index goes out of range.
			String sKHBSLX = accountIDs[accountIndex];
			Sys.accountType = sKHBSLX;

			String sKHBS = account.getText().toString();
			String sJYMM = password.getText().toString();
			Sys.tradePassword = sJYMM;
			String sMode = "2";
			String sWLDZ = null;
			Spinner spDept = (Spinner) findViewById(R.id.Spinner_dept);
			int deptIndex = spDept.getSelectedItemPosition();

			// For account type "Z", a short account number is padded with the start of the branch
			// prefix. For example, prefix "12345600" (8 chars) and input "789" (3 chars) give
			// substring(0, 5) = "12345", so the account becomes "12345789". An input as long as
			// the prefix is kept as typed.
			if (("Z").equals(sKHBSLX) && Sys.detpList != null) {
				int len = sKHBS.length();
				int srclen = Sys.detpList[2][deptIndex].length();
				if (len < srclen) {
					sKHBS = Sys.detpList[2][deptIndex]
							.substring(0, srclen - len) + sKHBS;
				}
			}

			// 启动引擎
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			// This ID must match the JY_KHXY case in handleData and the command passed to reqKHJY.
			NetEngine.registerReqID(Request.JY_KHXY);
			// Only the first 16 bytes of the engine key are passed; a shorter key would make
			// arraycopy throw.
			byte[] szEncryptKey = new byte[16];
			System.arraycopy(KCodeEngine.getEncryptKey(), 0, szEncryptKey, 0,
					16);

			Request.reqKHJY(szEncryptKey, sKHBSLX, sKHBS, sJYMM, sMode, sWLDZ,
					Sys.deptID, Sys.customerID, Request.JY_KHXY);

			NetEngine.startNetWork();

			// The form is saved as soon as the request is queued, before any reply, so the
			// remembered fields are stored even if the login later fails.
			save();

		}
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {

		// Inflates a fresh `tradelogin` layout and gives it this view's account adapter; the cast
		// needs the layout root to implement `ViewHandler`.
		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.tradelogin, null);
		layout.setDrawingCacheEnabled(true);
		Spinner spinner = (Spinner) findViewById(R.id.Spinner_Account);
		Spinner spinnernew = (Spinner) layout.findViewById(R.id.Spinner_Account);
		spinnernew.setAdapter(spinner.getAdapter());
		return (ViewHandler) layout;

	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		switch (info.requestID) {
		case Request.YH_QSLB:// 请求券商列表
		{
			handleQSLB(info.revdata);
		}
			break;
		case Request.JY_KHXY:// 请求客户开户
		{
			handleLogin(info.revdata);
			// 启动监控线程
			Sys.tradeHander = KDS.activity.buildDirectHandler();
			new TrdMonitorTask().execute("");
		}
			break;
		default:
			break;
		}
	}

	/**
	 * The reply is a 2-byte record count, then 11 fields per record. Fields 1, 3, 7 and 10 are
	 * read with `bytes2Stringlen` and skipped by len + 1; the rest use `bytes2StringZlen` and are
	 * skipped by len. Every field must be skipped, even when it is not kept, or later offsets
	 * drift. A count of zero or less stores nothing and does not navigate.
	 */
	public void handleLogin(byte[] data) {
		int wcount;
		int pos = 0;
		wcount = KUtils.bytes2Short(data, pos);
		pos += 2;
		if (wcount > 0) {
			String[][] tradeInfo = new String[3][wcount];// 股东帐号，股东名称，交易所代码
			String[] sFZDM = new String[wcount];
			String zjzh = null;
			String khzh = null;
			String cardType = null;

			for (int j = 0; j < wcount; j++) {
				for (int i = 0; i < 11; i++) {
					int len = 0;
					switch (i) {
					case 1://股东名称, 含中文字符
					case 3:
					case 7:
					case 10:
						len = KUtils.bytes2Stringlen(data, pos);
						if (i == 1) {// 股东名称
							tradeInfo[1][j] = KUtils.bytes2String(data, pos,
									len);
						} else if (j == 0 && i == 10) {
							KUtils.bytes2String(data, pos, len);
						}

						pos += len + 1;
						break;// 需要单独处理
					default: {
						len = KUtils.bytes2StringZlen(data, pos);

						if (i == 0) {// 市场代码
							tradeInfo[2][j] = KUtils.bytes2StringZ(data, pos,
									len);
						} else if (i == 2) {// 股东代码
							tradeInfo[0][j] = KUtils.bytes2StringZ(data, pos,
									len);
							// Field 1 (the name) comes before field 2, so the name entry becomes
							// "name code".
							tradeInfo[1][j] += " " + tradeInfo[0][j];
						} else if (j == 0 && i == 4) {// 资金账号
							// The fund account, customer account and card type are taken only from
							// the first record.
							zjzh = KUtils.bytes2StringZ(data, pos, len);
						} else if (j == 0 && i == 6) {// 客户账号
							khzh = KUtils.bytes2StringZ(data, pos, len);
							Sys.khAccount = khzh;
						} else if (j == 0 && i == 9) {
							cardType = KUtils.bytes2StringZ(data, pos, len);
						} else if (i == 8) {
							sFZDM[j] = KUtils.bytes2StringZ(data, pos, len);
						}

						pos += len;
					}
						break;
					}

				}
			}
			// The three arrays share one index: entry j of each belongs to the same shareholder
			// record.
			Sys.stockExchangeCodes = tradeInfo[2];
			Sys.stockholderNames = tradeInfo[1];
			Sys.stockholderCodes = tradeInfo[0];
			// `cardClass` keeps its earlier value unless field 9 is numeric.
			if (cardType != null && KUtils.isNum(cardType)) {
				Sys.cardClass = Integer.parseInt(cardType);
			}

			// Uses the customer account when it is present; if it is null or empty, the fund
			// account is used instead.
			Sys.customerID = (khzh == null || khzh.length() == 0) ? zjzh : khzh;
			Sys.tradeAccount = zjzh;

			Sys.isLogined = true;

			go();// 登录成功后转向首页

		}
	}

	/**
	 * Reads a 2-byte broker count and 4 fields per broker, with field 1 skipped by len + 1. Then
	 * it reads a 2-byte branch count and 5 fields per branch, keeping field 3 as the name (row 0),
	 * field 1 as the code (row 1) and field 4 as the prefix (row 2).
	 */
	private void handleQSLB(byte[] data) {
		String cpList[][];
		int count = 0;
		int pos = 0;
		count = KUtils.bytes2Short(data, pos);
		cpList = new String[4][count];
		pos += 2;
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 4;) {
				int len = 0;
				if (j == 1) {
					len = KUtils.bytes2Stringlen(data, pos);
					cpList[j][i] = KUtils.bytes2String(data, pos, len);
					pos += len + 1;
				} else {
					len = KUtils.bytes2StringZlen(data, pos);
					cpList[j][i] = KUtils.bytes2StringZ(data, pos, len);
					pos += len;
				}
				j++;
			}

		}
		// Once this is non-null, `action` no longer requests the list.
		Sys.cpList = cpList;// 保存券商列表信息

		// 营业部列表
		count = KUtils.bytes2Short(data, pos);
		pos += 2;

		// With no branches, `Sys.detpList` is left unchanged and the branch spinner is not filled
		// here.
		if (count > 0) {
			String[][] detpList = new String[3][count];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 5;) {
					int len = 0;
					if (j == 2 || j == 3) {// 字符串
						len = KUtils.bytes2Stringlen(data, pos);
						if (j == 3) {
							detpList[0][i] = KUtils.bytes2String(data, pos, len);
						}
						pos += len + 1;
					} else {
						len = KUtils.bytes2StringZlen(data, pos);

						if (j == 1) {// 营业部代码
							detpList[1][i] = KUtils
									.bytes2StringZ(data, pos, len);
						} else if (j == 4) {// 补足交易账号所用的前缀
							detpList[2][i] = KUtils
									.bytes2StringZ(data, pos, len);
						}
						pos += len;
					}
					j++;
				}
			}
			Sys.detpList = detpList;// 保存营业部信息
			setDeptList(detpList[0], 0);
		}
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
	}

	@Override
	public boolean onCreateMenu(Menu menu, int type) {
		return false;
	}

	@Override
	public String getCode() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	// ===========================================================
	// Render
	// ===========================================================
	@Override
	public void show() {
		RootLayout.showView(this, false);

		RootLayout.getRoot().findViewById(R.id.btn_login)
				.setOnClickListener(this);
		String[] items = getResources().getStringArray(R.array.AccountList);
		// `loginTrade` reads these codes at the account spinner's position, so this array has to
		// line up with `AccountList`.
		accountIDs = getResources().getStringArray(R.array.AccountListIDs);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAccount = (Spinner) this.findViewById(R.id.Spinner_Account);
		spinnerAccount.setAdapter(adapter);
		spinnerAccount.setOnItemSelectedListener(this);

		init();

	}

	/**
	 * A null array does nothing; otherwise the branch spinner is filled, the given position is
	 * selected, and the branch row is made visible.
	 */
	public void setDeptList(String[] items, int position) {
		if (items != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner = (Spinner) findViewById(R.id.Spinner_dept);
			spinner.setAdapter(adapter);
			spinner.setSelection(position);
			spinner.setOnItemSelectedListener(this);
			findViewById(R.id.space_dept).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		loginTrade();
	}

	/**
	 * Spinner ITEM 选定事件
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// This object listens to both spinners and tells them apart by view id.
		if (parent.getId() == R.id.Spinner_Account) {
			TextView tv = (TextView) findViewById(R.id.text_ac_name);
			tv.setText(spinnerAccount.getSelectedItem().toString() + "：");
			tv.invalidate();
		} else if (parent.getId() == R.id.Spinner_dept) {
			if (Sys.detpList != null) {
				// The spinner items come from row 0, so the same position picks the matching
				// branch code in row 1.
				Sys.deptID = Sys.detpList[1][position];
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// 保存身份信息
	public void save() {

		CheckBox cb = (CheckBox) findViewById(R.id.cb_remember);
		boolean isRem = cb.isChecked();
		EditText edit = (EditText) findViewById(R.id.edit_account);
		String account = edit.getText().toString();
		Spinner spDept = (Spinner) findViewById(R.id.Spinner_dept);
		int deptIndex = spDept.getSelectedItemPosition();
		Spinner spAccount = (Spinner) findViewById(R.id.Spinner_Account);
		int accountIndex = spAccount.getSelectedItemPosition();

		// The password is not saved; only the checkbox, account text and the two spinner indexes
		// are stored.
		ViewTool.save2SharedPreference(SHARED_NAME, KEY_REMEMBER, isRem);
		ViewTool.save2SharedPreference(SHARED_NAME, KEY_ACCOUNT, account);
		ViewTool.save2SharedPreference(SHARED_NAME, KEY_DEPTINDEX, deptIndex);
		ViewTool.save2SharedPreference(SHARED_NAME, KEY_ACCOUNTINDEX,
				accountIndex);
	}

	public static final String SHARED_NAME = "SharedTradeLogin";
	public static final String KEY_REMEMBER = "KeyRemember";
	public static final String KEY_ACCOUNT = "KeyAccount";
	public static final String KEY_DEPTINDEX = "KeyDeptIndex";
	public static final String KEY_ACCOUNTINDEX = "KeyAccountIndex";

	// 初始化登录页面的身份信息
	public void init() {

		// The casts must match the types that `save` writes: boolean, String and int.
		Boolean bRem = (Boolean) ViewTool.getSharedPreference(SHARED_NAME,
				KEY_REMEMBER, 0);
		String account = (String) ViewTool.getSharedPreference(SHARED_NAME,
				KEY_ACCOUNT, 2);
		Integer deptIndex = (Integer) ViewTool.getSharedPreference(SHARED_NAME,
				KEY_DEPTINDEX, 1);
		Integer accountIndex = (Integer) ViewTool.getSharedPreference(
				SHARED_NAME, KEY_ACCOUNTINDEX, 1);

		CheckBox cb = (CheckBox) findViewById(R.id.cb_remember);
		EditText edit = (EditText) findViewById(R.id.edit_account);
		Spinner spDept = (Spinner) findViewById(R.id.Spinner_dept);
		Spinner spAccount = (Spinner) findViewById(R.id.Spinner_Account);

		cb.setChecked(bRem);

		// 营业部
		if (Sys.detpList != null) {
			// The branch spinner is filled before the saved index is restored; the `getCount`
			// check skips the restore when there are no branches.
			setDeptList(Sys.detpList[0], 0);
		}

		if (bRem) {
			edit.setText(account);
			if (spDept.getCount() > 0) {
				spDept.setSelection(deptIndex);
			}
			spAccount.setSelection(accountIndex);
		}
		// 密码暂不保留

		TextView valicode = (TextView) findViewById(R.id.text_valicode);
		KUtils.codeGenerator();
		KUtils.codeGenerator();
		// The brackets are only for display; `loginTrade` compares the input with
		// `KUtils.validateCode` itself.
		valicode.setText("[" + KUtils.validateCode + "]");
		valicode.invalidate();

	}

	public void setRedirection(int dirId) {
		this.redirection = dirId;
	}

	public void go() {
		switch (redirection) {
		case 0:// 交易列表
		{
			String menu[] = this.getResources().getStringArray(
					R.array.TradeMenuList);
			ListViewLayout
					.inflate(R.layout.listinfo, this.getContext(), 5, menu)
					.show();
		}
			break;
		case 1: {
			String fundmenu[] = this.getResources().getStringArray(
					R.array.FundMenuList);
			ListViewLayout
					.inflate(R.layout.listinfo, this.getContext(), 6,
							fundmenu).show();

		}
			break;
		case 2:
		case 3:// 买入 卖出
		{
			// `redirection - 2` maps 2 to 0 and 3 to 1, and `viewData` is passed as a String.
			ScrollViewLayout
					.inflate(R.layout.trade_buyandsale, this.getContext(),
							redirection - 2, (String) this.viewData).show();
		}
			break;
		}

	}
}
