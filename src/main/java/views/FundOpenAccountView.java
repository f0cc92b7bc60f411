/*
 * Form for opening an account with a fund company. `show` wires the submit button and fills the
 * company spinner from `viewData`. Submitting sends the selected company's code and the entered
 * account number to the trade server. The reply is a single string that `handleData` shows as a
 * message. `clone` inflates a fresh layout that shares the same `viewData`.
 */
package views;

import android.content.Context;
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

public class FundOpenAccountView extends ScrollViewLayout {
	EditText fundAccount;
	Spinner spComs;
	String[] fundCompanys;
	String[] fundCompanycode;

	public FundOpenAccountView(Context context) {
		super(context);
	}

	public FundOpenAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show() {
		RootLayout.showView(this, false);
		fundAccount = (EditText) this.findViewById(R.id.edit_fund_account);
		Button submit = (Button) findViewById(R.id.btn_submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FundOpenAccountView.this.handleEvent(ViewTool.EVENT_SYS_SUBMIT, null);
			}
		});

		// `viewData` is expected as two parallel arrays, with names in row 0 and codes in row 1
		// sharing each index.
		String[][] cominfo = (String[][]) viewData;
		if (cominfo != null) {
			fundCompanys = cominfo[0];
			fundCompanycode = cominfo[1];
		}
		// With no companies, spComs stays unset and a submit sends nothing.
		if (fundCompanys != null && fundCompanys.length > 0) {
		       ArrayAdapter<String> arryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, fundCompanys);
		       arryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spComs = (Spinner) findViewById(R.id.SpinnerFundCom);
			spComs.setAdapter(arryAdapter);
		}
	}

	@Override
	public void action(int action) {

	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		// The copy gets the same `viewData`, so its `show` rebuilds the same company list.
		FundOpenAccountView av = (FundOpenAccountView) FundOpenAccountView.inflate(R.layout.fund_openaccount, getContext());
		av.setViewData(viewData);
		return av;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		// The whole reply is one string at offset 0, shown unchanged.
		int len = KUtils.bytes2Stringlen(info.revdata, 0);
		String msg = KUtils.bytes2String(info.revdata, 0, len);
		KDS.showMSGDialog(msg);
	}

	@Override
	public void handleEvent(int eventID, Object EventData) {
		if (eventID == ViewTool.EVENT_SYS_SUBMIT && spComs != null) {
			String account = fundAccount.getText().toString();
			int com = spComs.getSelectedItemPosition();
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			// The flag is "1" when the account field is empty and "0" otherwise; the entered
			// account is sent as the last field either way.
			String[] req = new String[] { "Z", Sys.tradeAccount, fundCompanycode[com], "".equals(account) ? "1" : "0", Sys.tradePassword, Sys.tradeMark, account };
			// The command version is set to 1 just before `reqFund`, so this request goes out
			// under that version.
			NetEngine.setCMDVer(1);
			Request.reqFund(req, (short) 100);
			NetEngine.startNetWork();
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

}
