/*
 * Form for moving money between a bank and the securities account; `modeID` 0 means bank to
 * securities, and 1 the reverse. `show` sets the title, wires the submit button and fills the bank
 * spinner from `Sys.bankInfo`. Choosing a bank, or calling `action`, shows or hides the two
 * password fields using per-bank flags for the current direction. Submitting captures the request
 * body and asks for confirmation; the OK event sends it in the background, and `handleData`
 * reports the result.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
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

public class BankTransferView extends ScrollViewLayout {
	public static final String[] transferType = new String[] { "银行转证券(转入)", "证券转银行(转出)" };
	private String[] reqBody;
	private String[] bankCode;
	private String[] bankName;
	private String[] moneyTypeID;
	/**
	 * Indexed [bank][direction], where direction is `modeID`, so the flags must follow the spinner
	 * order set by `initBank`.
	 */
	private boolean[][] needZJMM;
	private boolean[][] needYYMM;
	private boolean[][] needYYMM_YHYE;

	Spinner banks;
	EditText bankpassword;
	LinearLayout layoutbankpassword;
	EditText fundspassword;
	LinearLayout layoutfundspassword;
	EditText transfersum;

	public BankTransferView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public BankTransferView(Context context) {
		super(context);
	}

	/**
	 * Reads each bank row by fixed columns: 0 currency type, 1 code, 2 name, 6 and 7 flags for
	 * direction 0, 8 and 9 for direction 1. Column 14 goes to direction 1 and column 15 to
	 * direction 0. A flag is true only when the column parses to 1, and non-numeric text throws
	 * NumberFormatException.
	 */
	public void initBank(String[][] bankarry) {
		int len = bankarry.length;
		moneyTypeID = new String[len];
		bankCode = new String[len];
		bankName = new String[len];
		needZJMM = new boolean[len][2];
		needYYMM = new boolean[len][2];
		needYYMM_YHYE = new boolean[len][2];
		for (int i = 0; i < len; i++) {
			moneyTypeID[i] = bankarry[i][0];
			bankCode[i] = bankarry[i][1];
			bankName[i] = bankarry[i][2];
			needZJMM[i][0] = (Integer.parseInt(bankarry[i][6]) == 1);
			needYYMM[i][0] = (Integer.parseInt(bankarry[i][7]) == 1);
			needZJMM[i][1] = (Integer.parseInt(bankarry[i][8]) == 1);
			needYYMM[i][1] = (Integer.parseInt(bankarry[i][9]) == 1);
			needYYMM_YHYE[i][1] = (Integer.parseInt(bankarry[i][14]) == 1);
			needYYMM_YHYE[i][0] = (Integer.parseInt(bankarry[i][15]) == 1);
		}
	}

	@Override
	public void show() {
		if (modeID == 0)
			RootLayout.setTitle("银行转证券");
		else
			RootLayout.setTitle("证券转银行");
		RootLayout.showView(this, false);
		Button btn = (Button) this.findViewById(R.id.btn_submit);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BankTransferView.this.handleEvent(ViewTool.EVENT_SYS_SUBMIT, null);
			}
		});

		banks = (Spinner) findViewById(R.id.SpinnerBanks);
		bankpassword = (EditText) findViewById(R.id.edit_bank_password);
		fundspassword = (EditText) findViewById(R.id.edit_funds_password);
		transfersum = (EditText) findViewById(R.id.edit_transfer_sum);
		layoutbankpassword = (LinearLayout) findViewById(R.id.place_bank_password);
		layoutfundspassword = (LinearLayout) findViewById(R.id.place_funds_password);

		// Must run before the adapter is created, because the adapter shows `bankName` and spinner
		// positions index the parallel arrays.
		initBank(Sys.bankInfo);
		ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, bankName);
		arryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		banks.setAdapter(arryAdapter);
		banks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				BankTransferView.this.initView();
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});
	}

	private void initView() {
		int position = banks.getSelectedItemPosition();
		// Position is -1 when the spinner has nothing selected, for example when it has no banks,
		// so both fields keep their current visibility.
		if (position != -1) {
			// The bank password row follows `needYYMM` and the funds password row follows
			// `needZJMM`, for the chosen bank and direction.
			layoutbankpassword.setVisibility(needYYMM[position][modeID] ? View.VISIBLE : View.GONE);
			layoutfundspassword.setVisibility(needZJMM[position][modeID] ? View.VISIBLE : View.GONE);
			invalidate();
		}
	}

	@Override
	public void action(int action) {
		initView();
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		return null;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		int p = 0;
		// The reply holds two consecutive strings; the first is the contract number, and the
		// second is read but not used.
		int strlen = KUtils.bytes2StringZlen(data, p);
		String cqklsh = KUtils.bytes2StringZ(data, p, strlen);
		p += strlen;
		strlen = KUtils.bytes2StringZlen(data, p);
		KUtils.bytes2StringZ(data, p, strlen);
		String msg = "您的申请已提交";
		// An empty contract number gives the plain submitted message ending in "！"; otherwise the
		// number is appended.
		if (null != cqklsh && cqklsh.length() > 0) {
			msg += ",合同号是" + cqklsh;
		} else {
			msg += "！";
		}
		KDS.showMSGDialog(msg);
	}

	@Override
	public void handleEvent(int eventID, Object EventData) {
		if (eventID == ViewTool.EVENT_SYS_SUBMIT) {
			int position = banks.getSelectedItemPosition();
			StringBuffer sb = new StringBuffer();
			sb.append("请确认您的操作:").append("\n转帐方式：").append(transferType[modeID]).append("\n转帐银行：").append(bankName[position]).append("\n转帐金额：")
					.append(transfersum.getText().toString());
			// The body is captured when the dialog opens, so OK sends those values even if the
			// fields are edited before confirming.
			buildReqBody();
			KDS.showOKorCancelDialog("银证转账确认", sb.toString());
		} else if (eventID == ViewTool.EVENT_OK) {
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			onSubmit();
		} else if (eventID == ViewTool.EVENT_CANCEL) {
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
	
	private void buildReqBody(){
		int position = banks.getSelectedItemPosition();
		String bankpwd = bankpassword.getText().toString();
		String fundspwd = fundspassword.getText().toString();
		String sum = transfersum.getText().toString();
		// The direction field is the inverse of `modeID`: mode 0 (bank to securities) sends "1",
		// and mode 1 sends "0".
		reqBody = new String[] { Sys.tradeAccount, moneyTypeID[position], fundspwd, bankCode[position], bankpwd, modeID == 0 ? "1" : "0", sum, Sys.tradeMark,
				Sys.deptID };
	}

	private void onSubmit() {
		String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
		NetEngine.requestRegister(buildHandler(), url);
		Request.reqYZZJHB(reqBody, 0x80);
		// Runs in the background and shows a progress dialog; `handleData` then shows the result
		// message.
		NetEngine.startNetWorkBg();
		KDS.showProgressDialog("正在提交请求...请稍候!");
	}

}
