/*
 * Lets the user convert shares of one fund into another. Typing a six-digit numeric code in input
 * looks up that fund and fills the maximum transferable share and the account. Submit shows a
 * confirmation listing the source code, target code and share count, and OK sends the request body
 * built when that confirmation opened. Only the source fund is looked up; the target code and
 * share count are sent as typed.
 */
package views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class FundTransferView extends ScrollViewLayout {
	EditText input;
	EditText editAvTransferMax, editTrTarget, editTrShare;
	String[] reqBody;
	private String fundAccount;

	public FundTransferView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show() {
		RootLayout.showView(this, false);
		// Whatever its id, input is used below as the fund being converted out of: it drives the
		// lookup and is sent as fundcode.
		input = (EditText) findViewById(R.id.edit_fund_tr_in);
		editAvTransferMax = (EditText) findViewById(R.id.edit_fund_tr_avmax);
		editTrTarget = (EditText) findViewById(R.id.edit_fund_tr_out);
		editTrShare = (EditText) findViewById(R.id.edit_tr_share);

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String code = input.getText().toString();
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
		if (info.requestID == 255) {
			String[] fundinfo = Request.parserFundInfo(info.revdata);
			// Only index 5 and the account are taken from the fund info; the other parsed fields
			// are not used in this view.
			editAvTransferMax.setText(fundinfo[5]);

			fundAccount = fundinfo[3];
			if ("".equals(fundAccount))
				fundAccount = "默认";

		} else {
			// Non-fund-info replies are read as a length-prefixed message and shown in a dialog.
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
			Request.reqFundInfo(buildHandler(), 150, input.getText().toString());
		} else if (eventID == ViewTool.EVENT_SYS_SUBMIT) { // 提交按钮
			if (fundAccount == null)
				fundAccount = "默认";
			StringBuffer sb = new StringBuffer();
			sb.append("操作类型：基金转换").append("\n转出基金：").append(input.getText().toString()).append("\n转入基金：")
					.append(editTrTarget.getText().toString()).append("\n转换份额：")
					.append(editTrShare.getText().toString()).append("\n基金帐户：").append(fundAccount);
			// Built after the confirmation text, while the dialog opens, so OK sends exactly the
			// codes and share count listed.
			buildReqBody();
			KDS.showOKorCancelDialog("基金交易确认", sb.toString());
		} else if (eventID == ViewTool.EVENT_OK) { // 确定
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			onSubmit();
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
		String num = editTrShare.getText().toString();
		String target = editTrTarget.getText().toString();

		// 8 positional fields: source code, share count and target code come before the password
		// and mark, and chargemode is always null.
		reqBody = new String[] { tag, acount, fundcode, num, target, password, addr, chargemode };
	}

	private void onSubmit() {
		String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP); // 请求地址
		NetEngine.requestRegister(buildHandler(), url);
		NetEngine.setCMDVer(1); // 数据包指令版本为1
		// Same number 150 as the lookup in handleEvent.
		Request.reqFund(reqBody, (short) 150);
		NetEngine.startNetWorkBg();
		KDS.showProgressDialog("正在提交请求...请稍候!");
	}
}
