/*
 * Lets the user subscribe to a fund by amount. A six-digit numeric code triggers a fund-info
 * lookup, and its reply fills the name, net value and available money and loads the charge-mode
 * spinner. Submit shows a confirmation, and OK sends the request body built before it. A later
 * server reply can carry a numeric return code that is written into the request as opCode and sent
 * again after a second confirmation, so one subscription can take several round trips. action(0)
 * lets a caller prefill the code from viewData.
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
import android.widget.TextView;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class FundSGView extends ScrollViewLayout {
	EditText input;
	EditText editFundName, editFundNetValue, editAvMoney;
	private TextView editBuyMoney;
	LinearLayout layoutChargeMode;
	Spinner spChargeMode;
	String[] reqBody;
	String chargemode;
	private String fundAccount;
	/**
	 * Return code sent in the request: reset to "0" on each submit and replaced by the server's
	 * code when a reply asks for reconfirmation.
	 */
	String opCode;

	public FundSGView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show() {
		RootLayout.showView(this, false);
		editFundName = (EditText) findViewById(R.id.edit_fund_name);
		editFundNetValue = (EditText) findViewById(R.id.edit_netvalue);
		editAvMoney = (EditText) findViewById(R.id.edit_avmoney);
		editBuyMoney = (EditText) findViewById(R.id.edit_buyBmoney);
		layoutChargeMode = (LinearLayout) findViewById(R.id.place_fund_chargemode);
		spChargeMode = (Spinner) findViewById(R.id.SpinnerChargeMode);
		input = (EditText) findViewById(R.id.edit_fundcode);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String code = input.getText().toString();
				// Only an exactly six-digit numeric code starts a lookup; shorter or mixed input
				// does nothing.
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
		if (action == 0) {
			if (viewData != null) {
				// Action 0 fills the code from viewData; the text watcher then looks it up.
				input.setText(((String) viewData));
			}
		}
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		return null;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		// Any reply whose requestID is not 255 is read as a message, optionally followed by a
		// return code.
		if (info.requestID == 255) { // 基金信息
			String[] fundinfo = Request.parserFundInfo(info.revdata);
			editFundName.setText(fundinfo[1]);
			editFundNetValue.setText(fundinfo[2]);
			editAvMoney.setText(fundinfo[4]);
			fundAccount = fundinfo[3];
			if ("".equals(fundAccount))
				fundAccount = "默认";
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
			// The return code is optional and is read only when bytes remain after the message and
			// the one byte skipped past it.
			if (pos < data.length) {
				len = KUtils.bytes2StringZlen(data, pos);
				opCode = KUtils.bytes2StringZ(data, pos, len);
				// 返回码非0且非200时需要再次确认
				if (KUtils.isNum(opCode) && Integer.parseInt(opCode) != 0 && Integer.parseInt(opCode) != 200) {
					// For example, a reply code of "5" rebuilds reqBody with opCode "5" and shows
					// the server message for confirmation, and pressing OK resends it; codes "0"
					// and "200" fall through to a plain message.
					buildReqBody();
					KDS.showOKorCancelDialog("基金交易确认", msg);
					return;
				}
			}
			// Reached for replies with no code, a non-numeric code, or code 0 or 200.
			KDS.showMSGDialog(msg);
		}
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
		if (eventID == ViewTool.EVENT_GO) {
			Request.reqFundInfo(buildHandler(), 130, input.getText().toString());
		} else if (eventID == ViewTool.EVENT_SYS_SUBMIT) { // 提交按钮
			if (fundAccount == null)
				fundAccount = "默认";
			// Reset before building so that a fresh submit never carries a code left over from an
			// earlier reconfirmation.
			opCode = "0";
			buildReqBody();
			StringBuffer sb = new StringBuffer();
			sb.append("操作类型：基金申购").append("\n基金代码：").append(input.getText().toString()).append("\n基金名称：")
					.append(editFundName.getText().toString()).append("\n申购金额：")
					.append(editBuyMoney.getText().toString());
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

	private void buildReqBody() {
		String tag = "Z";
		String acount = Sys.tradeAccount; // 资金账号
		String password = Sys.tradePassword; // 交易密码
		String moneyCode = "0";
		String num = "0";
		String bookdate = "";
		String addr = Sys.tradeMark;

		String fundcode = input.getText().toString(); // 产品代码
		String sum = editBuyMoney.getText().toString(); // 申购金额
		// An empty amount field is sent as "0", not as an empty string.
		if ("".equals(sum))
			sum = "0";
		String tradeType = "JJSG"; // 基金申购

		if (Sys.fundChargeMode != null && spChargeMode.getSelectedItemPosition() != -1) {
			int i = spChargeMode.getSelectedItemPosition();
			chargemode = Sys.fundChargeMode[0][i];
		}
		// 12 positional fields, with opCode just before chargemode; chargemode keeps its previous
		// value when no mode is available or chosen.
		reqBody = new String[] { tag, acount, fundcode, password, moneyCode, num, sum, tradeType, bookdate, addr,
				opCode, chargemode };
	}

	private void onSubcomit() {
		String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP); // 请求地址
		NetEngine.requestRegister(buildHandler(), url);
		NetEngine.setCMDVer(1); // 数据包指令版本为1
		// Uses the same number 130 as the lookup in handleEvent.
		Request.reqFund(reqBody, (short) 130);
		NetEngine.startNetWorkBg();
		KDS.showProgressDialog("正在提交请求...请稍候!");
	}
}
