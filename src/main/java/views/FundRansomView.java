/*
 * Lets the user redeem fund shares. Typing a six-digit numeric fund code requests that fund's
 * details, and the reply fills the name, net value, available money and available share fields and
 * the charge-mode spinner. The submit button shows a confirmation built from those fields. The
 * request body is assembled before that confirmation appears, and it is sent only when the dialog
 * reports OK. Trade credentials, the server address and the charge-mode lists come from Sys, and
 * show must run first because it binds every widget the other methods use.
 */
package views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class FundRansomView extends ScrollViewLayout {
	EditText input;
	EditText editFundName, editFundNetValue, editAvMoney, editAvShare, editRansom;
	LinearLayout layoutChargeMode;
	Spinner spChargeMode;
	/**
	 * Positional request fields filled by buildReqBody; onSubcomit sends this array as it is, so
	 * it must be built before the OK event arrives.
	 */
	String[] reqBody;
	private String chargemode;
	/**
	 * Fund account from the last lookup, replaced by the default label when the server sent an
	 * empty string or no lookup has happened; it appears only in the confirmation text.
	 */
	private String fundAccount;

	public FundRansomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show() {
		RootLayout.showView(this, false);
		editFundName = (EditText) findViewById(R.id.edit_fund_name);
		editFundNetValue = (EditText) findViewById(R.id.edit_netvalue);
		editAvMoney = (EditText) findViewById(R.id.edit_avmoney);
		editAvShare = (EditText) findViewById(R.id.edit_av_ransom);
		editRansom = (EditText) findViewById(R.id.edit_fund_ransom);
		layoutChargeMode = (LinearLayout) findViewById(R.id.place_fund_chargemode);
		spChargeMode = (Spinner) findViewById(R.id.SpinnerChargeMode);
		input = (EditText) findViewById(R.id.edit_fundcode);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String code = input.getText().toString();
				// Only exactly six digits start a lookup, so "00012" does nothing and "000123"
				// fires it; any later edit that still leaves six digits fires another lookup.
				if (code != null && code.length() == 6 && KUtils.isNum(code)) {
					handleEvent(ViewTool.EVENT_GO, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		Button submit = (Button) findViewById(R.id.btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleEvent(ViewTool.EVENT_SYS_SUBMIT, null);
			}
		});
	}

	@Override
	public void action(int action) {
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		return null;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		// A reply with requestID 255 is parsed as fund info; every other reply is read as a
		// length-prefixed message string and shown in a dialog.
		if (info.requestID == 255) {
			String[] fundinfo = Request.parserFundInfo(info.revdata);
			editFundName.setText(fundinfo[1]);
			editFundNetValue.setText(fundinfo[2]);
			editAvMoney.setText(fundinfo[4]);
			editAvShare.setText(fundinfo[5]);

			fundAccount = fundinfo[3];
			if ("".equals(fundAccount))
				fundAccount = "默认";

			// The row is hidden first so it stays hidden when Sys.fundChargeMode is null; row 1 of
			// that table supplies the spinner labels and row 0 the codes that buildReqBody sends.
			layoutChargeMode.setVisibility(View.GONE);
			if (Sys.fundChargeMode != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
						android.R.layout.simple_spinner_item, Sys.fundChargeMode[1]);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spChargeMode.setAdapter(adapter);
				layoutChargeMode.setVisibility(View.VISIBLE);
			}

		} else {
			byte[] data = info.revdata;
			int pos = 0;
			int len = KUtils.bytes2Stringlen(data, pos);
			String msg = KUtils.bytes2String(data, pos, len);
			pos += len + 1;
			KDS.showMSGDialog(msg);
		}
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
		if (eventID == ViewTool.EVENT_GO) {
			// The same number 140 is passed to reqFund when the redemption is submitted.
			Request.reqFundInfo(buildHandler(), 140, input.getText().toString());
		} else if (eventID == ViewTool.EVENT_SYS_SUBMIT) { // 提交按钮
			if (fundAccount == null)
				fundAccount = "默认";
			// Built here, when the confirmation opens, so the request carries the field values as
			// they were when submit was pressed.
			buildReqBody();
			StringBuffer sb = new StringBuffer();
			sb.append("操作类型：基金赎回").append("\n基金代码：").append(input.getText().toString()).append("\n基金名称：")
					.append(editFundName.getText().toString()).append("\n赎回份数：")
					.append(editRansom.getText().toString());
			// Same condition as in buildReqBody, so a charge-mode line is shown only when a
			// selected mode is also written into the request.
			if (Sys.fundChargeMode != null && spChargeMode.getSelectedItemPosition() != -1)
				sb.append("\n收费方式：").append(spChargeMode.getSelectedItem().toString());
			sb.append("\n基金帐户：").append(fundAccount);
			KDS.showOKorCancelDialog("基金交易确认", sb.toString());

		} else if (eventID == ViewTool.EVENT_OK) { // 确定
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			onSubcomit();
		} else if (eventID == ViewTool.EVENT_CANCEL) { // 取消
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
		}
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
		return 1;
	}

	/**
	 * Captures 13 positional fields: fixed values such as tradeType JJSH and a zero sum apply to
	 * every redemption, while num is the redeemed share text taken as typed.
	 */
	private void buildReqBody() {
		String tag = "Z";
		String acount = Sys.tradeAccount; // 资金账号
		String password = Sys.tradePassword; // 交易密码
		String moneyCode = "0";
		String sum = "0";
		String bookdate = "";
		String addr = Sys.tradeMark;

		String fundcode = input.getText().toString(); // 产品代码
		String num = editRansom.getText().toString(); // 份额
		String tradeType = "JJSH"; // 基金赎回
		String redeemType = "0";
		String delayDate = "1";

		if (Sys.fundChargeMode != null && spChargeMode.getSelectedItemPosition() != -1) {
			int i = spChargeMode.getSelectedItemPosition();
			// Only updated when charge modes exist and one is chosen. Otherwise the field keeps its
			// last value, which is null until a mode was chosen.
			chargemode = Sys.fundChargeMode[0][i];
		}

		reqBody = new String[] { tag, acount, fundcode, password, moneyCode, num, sum, tradeType, bookdate, redeemType,
				delayDate, addr, chargemode };
	}

	private void onSubcomit() {
		// Order matters: the handler and trade URL are registered and the command version set
		// before reqFund queues the body, and background networking starts only after that.
		String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP); // 请求地址
		NetEngine.requestRegister(buildHandler(), url);
		NetEngine.setCMDVer(1); // 数据包指令版本为1
		Request.reqFund(reqBody, (short) 140);
		NetEngine.startNetWorkBg();
		KDS.showProgressDialog("正在提交请求...请稍候!");
	}
}
