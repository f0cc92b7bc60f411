/*
 * Lets the user change how a fund pays dividends. The dividend choices come from the
 * fund_share_mode string array. A six-digit numeric code triggers a lookup that fills the name,
 * net value and account, and submit shows a confirmation. The request body is built before that
 * confirmation opens and is sent as it is on OK. No charge mode is involved, so the last request
 * slot is always null.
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
import android.widget.Spinner;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class FundShareModeView extends ScrollViewLayout {
	EditText input;
	EditText editFundName, editFundNetValue;
	Spinner spSharemode;
	String[] reqBody;
	private String fundAccount;

	public FundShareModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show() {
		RootLayout.showView(this, false);
		// The spinner is filled here in show, before any lookup, so its choices come only from the
		// resource array.
		String[] items = getResources().getStringArray(R.array.fund_share_mode);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSharemode = (Spinner) findViewById(R.id.SpinnerShareMode);
		spSharemode.setAdapter(adapter);

		editFundName = (EditText) findViewById(R.id.edit_fund_name);
		editFundNetValue = (EditText) findViewById(R.id.edit_netvalue);

		input = (EditText) findViewById(R.id.edit_fundcode);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String code = input.getText().toString();
				// Only exactly six numeric digits start a lookup.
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
		// Fund info fills only name, net value and account here; any other requestID is read as a
		// length-prefixed message and shown.
		if (info.requestID == 255) {
			String[] fundinfo = Request.parserFundInfo(info.revdata);
			editFundName.setText(fundinfo[1]);
			editFundNetValue.setText(fundinfo[2]);

			fundAccount = fundinfo[3];
			if ("".equals(fundAccount))
				fundAccount = "默认";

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
			Request.reqFundInfo(buildHandler(), 170, input.getText().toString());
		} else if (eventID == ViewTool.EVENT_SYS_SUBMIT) { // 提交按钮
			if (fundAccount == null)
				fundAccount = "默认";
			StringBuffer sb = new StringBuffer();
			sb.append("操作类型：修改基金分红方式").append("\n基金代码：").append(input.getText().toString()).append("\n基金名称：")
					.append(editFundName.getText().toString()).append("\n分红方式：")
					.append(spSharemode.getSelectedItem().toString()).append("\n基金帐户：").append(fundAccount);
			// Built after the confirmation text but before the dialog opens, so OK sends the
			// values that were shown.
			buildReqBody();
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
		String addr = Sys.tradeMark;
		String chargemode = null;

		String fundcode = input.getText().toString(); // 产品代码
		// The dividend choice is sent as its spinner index; for example, the second item becomes
		// "1", so reordering fund_share_mode changes what is sent.
		String profitTag = String.valueOf(spSharemode.getSelectedItemPosition());
		String profitScale = "";

		// 8 positional fields; profitScale is always empty and chargemode always null in this
		// view.
		reqBody = new String[] { tag, acount, fundcode, profitTag, profitScale, password, addr, chargemode };
	}

	private void onSubcomit() {
		String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP); // 请求地址
		NetEngine.requestRegister(buildHandler(), url);
		NetEngine.setCMDVer(1); // 数据包指令版本为1
		// Same number 170 as the lookup in handleEvent.
		Request.reqFund(reqBody, (short) 170);
		NetEngine.startNetWorkBg();
		KDS.showProgressDialog("正在提交请求...请稍候!");
	}
}
