/*
 * Fund subscription form. show wires the fields, and typing a six-digit code triggers a fund info
 * request whose reply fills name, net value, available money, fund account and, when
 * Sys.fundChargeMode is set, a charge-mode spinner. Submitting builds the request body with opCode
 * "0" and shows a confirmation, and EVENT_OK sends that body as command 130. When the submit reply
 * carries a numeric opCode other than 0 or 200, the body is rebuilt with that opCode and
 * confirmation is asked again, so a further OK resends it.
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

/* 认购信息 */
public class FundRGView extends ScrollViewLayout{
	EditText input;
	EditText editFundName;
	EditText editFundNetValue;
	EditText editAvMoney;
	EditText editBuyMoney;
	LinearLayout layoutChargeMode;
	/**
	 * Body built by buildReqBody and sent by onSubcomit; it holds the form values as they were
	 * when it was built.
	 */
	String[] reqBody;
	Spinner spChargeMode;
	/**
	 * Operation code placed in the body: "0" on a fresh submit, or the code returned in the submit
	 * reply.
	 */
	String opCode;
	public FundRGView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show() {
		RootLayout.showView(this, false);
		Button submit = (Button)findViewById(R.id.btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FundRGView.this.handleEvent(ViewTool.EVENT_SYS_SUBMIT, null);
			}
		});
		input = (EditText)findViewById(R.id.edit_fundcode);
		editFundName = (EditText)findViewById(R.id.edit_fund_name);
		editFundNetValue = (EditText)findViewById(R.id.edit_netvalue);
		editAvMoney = (EditText)findViewById(R.id.edit_avmoney);
		editBuyMoney = (EditText)findViewById(R.id.edit_buyAmoney);
		layoutChargeMode = (LinearLayout) findViewById(R.id.place_fund_chargemode);
		spChargeMode = (Spinner) findViewById(R.id.SpinnerChargeMode);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)  {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)  {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Requests fund info only once the code is exactly six digits, so partial input
				// sends nothing.
				String code = input.getText().toString();
                if(code != null && code.length() == 6 && KUtils.isNum(code))
                    handleEvent(ViewTool.EVENT_GO, null);
			}
		});
	}

	@Override
	public void action(int action) {
	}
	/**
	 * Charge mode code taken from row 0 of Sys.fundChargeMode; it keeps its value between builds.
	 */
	String chargemode;

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		return null;
	}
	/**
	 * Fund account from the info reply, replaced by "默认" when blank or not yet loaded.
	 */
	String fundAccount;
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		// Reply 255 holds fixed positions in the parsed array: 1 name, 2 net value, 3 fund
		// account, 4 available money.
		if(info.requestID == 255) {// 基金信息
			String[] fundinfo = Request.parserFundInfo(info.revdata);
			editFundName.setText(fundinfo[1]);
			editFundNetValue.setText(fundinfo[2]);
			editAvMoney.setText(fundinfo[4]);
			fundAccount = fundinfo[3];
			if("".equals(fundAccount))
			{
				fundAccount = "默认";
			}
			// The charge-mode row stays hidden unless Sys.fundChargeMode is set; row 1 holds the
			// labels shown and row 0 the codes that buildReqBody sends.
			layoutChargeMode.setVisibility(View.GONE);
			if(Sys.fundChargeMode != null)
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Sys.fundChargeMode[1]);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spChargeMode.setAdapter(adapter);
				layoutChargeMode.setVisibility(View.VISIBLE);
			}
		} else {// 认购提交
			byte[] data = info.revdata;
			int pos = 0, len = 0;
			// Reads the message in the length form, then skips len + 1 bytes; an opCode follows
			// only if bytes remain.
			len = KUtils.bytes2Stringlen(data, pos);
			String msg = KUtils.bytes2String(data, pos, len);
			pos += len + 1;
			if(pos < data.length){
				len = KUtils.bytes2StringZlen(data, pos);
				opCode = KUtils.bytes2StringZ(data, pos, len);
				// A numeric code other than 0 and 200 asks for another confirmation: the body is
				// rebuilt with this opCode and the server message is shown in the OK/Cancel
				// dialog.
				if(KUtils.isNum(opCode) && Integer.parseInt(opCode) != 0 && Integer.parseInt(opCode) != 200)
				{
					buildReqBody();
					KDS.showOKorCancelDialog("基金交易确认", msg);
					return ;
				}
			}
			KDS.showMSGDialog(msg);
		}
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
		if(eventID == ViewTool.EVENT_GO) {// 基金最新净值和可用资金信息
            // Asks for fund info on the typed code; handleData fills the form from the reply.
            Request.reqFundInfo(buildHandler(), 130, input.getText().toString());
		} else if(eventID == ViewTool.EVENT_SYS_SUBMIT) {// 认购确认交易
			// Submitting before any info reply shows the account as "默认".
			if(fundAccount == null)
			{
				fundAccount = "默认";
			}
			// A fresh submit always starts with opCode "0", replacing any code from an earlier
			// reply.
			opCode = "0";
			buildReqBody();
			// 展示确认对话框
			StringBuffer sb = new StringBuffer();
			sb.append("操作类型：基金认购");
			sb.append("\n基金代码：").append(input.getText().toString());
			sb.append("\n基金名称：").append(editFundName.getText().toString());
			sb.append("\n认购金额：").append(editBuyMoney.getText().toString());
			if(Sys.fundChargeMode != null && spChargeMode.getSelectedItemPosition() != -1)
			{
				sb.append("\n收费方式：").append(spChargeMode.getSelectedItem().toString());
			}
			sb.append("\n基金帐户：").append(fundAccount);
			KDS.showOKorCancelDialog("基金交易确认", sb.toString());
		} else if(eventID == ViewTool.EVENT_OK) {
			// OK sends the body built at the last confirmation, through onSubcomit.
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			// 发送请求
			onSubcomit();
		} else if(eventID == ViewTool.EVENT_CANCEL) {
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
	 * Builds the 12-slot body in a fixed order from the form and Sys; an empty amount is sent as
	 * "0".
	 */
	private void buildReqBody() {
		String tag = "Z";					// 请求标识[1]
		String acount = Sys.tradeAccount;	// 交易帐号[13]
		String password = Sys.tradePassword;		// 交易密码
		String moneyCode = "0";
		String num = "0";					// 委托数量
		String bookdate =  "";				// 预约日期[8]
		String addr = Sys.tradeMark;
		String fundcode = input.getText().toString();
		String sum = editBuyMoney.getText().toString();
		if("".equals(sum))
		{
			sum = "0";
		}
		String tradeType = "JJRG";
		// Without charge modes or a chosen one, chargemode keeps whatever it held before, which may
		// be null.
		if(Sys.fundChargeMode != null && spChargeMode.getSelectedItemPosition() != -1)
		{
			//收费方式由用户选定
			int i = spChargeMode.getSelectedItemPosition();
			chargemode = Sys.fundChargeMode[0][i];
		}

		reqBody = new String[] {
				tag, acount, fundcode, password,
				moneyCode, num, sum, tradeType,
				bookdate, addr, opCode, chargemode
		};
	}

    private void onSubcomit() {
        String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
        NetEngine.requestRegister(buildHandler(), url);
        // Sets command version 1 before the body is queued as command 130 and sent in the
        // background.
        NetEngine.setCMDVer(1);
        Request.reqFund(reqBody, (short)130);
        NetEngine.startNetWorkBg();
        KDS.showProgressDialog("正在提交请求...请稍候!");
    }
}
