/*
 * Login screen that takes only a phone number. show() binds the login button and restores the last
 * saved number. onClick stores that number and the first-login flag, then opens the login_progress
 * layout, which sends the actual login request. handleEvent can send the entered number as a
 * request registered as ID 10. handleData shows the reply to that request as a dialog and treats
 * any other reply as a login result.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class LoginLHView extends ScrollViewLayout implements View.OnClickListener {
	
	public LoginLHView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoginLHView(Context context) {
		super(context);
	}
	
	@Override
	public void show() {
		RootLayout.showView(this,false);
		RootLayout.getRoot().findViewById(R.id.btn_login).setOnClickListener(
				this);
		EditText phone = (EditText) findViewById(R.id.edit_my_phone);
		String sphone = (String) ViewTool.getSharedPreference(
				ViewTool.SHARED_LOGIN, ViewTool.KEY_PHONE, 2);
		// Only the phone number is restored; this screen has no password field.
		phone.setText(sphone);
	}
	
	@Override
    public void action(int action) {
        RootLayout.getRoot().findViewById(R.id.btn_login).setOnClickListener(
                this);
    }
	
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.login_lh, null);
		layout.setDrawingCacheEnabled(true);
		return (ViewHandler) layout;
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		if (info.requestID == 10) {
			// The reply to the ID 10 request is a string whose length KUtils.bytes2Stringlen
			// computes from offset 0.
			int len = KUtils.bytes2Stringlen(data, 0);
			String msg = KUtils.bytes2String(data, 0, len);
			ViewTool.showDialog(msg);
		} else {
			// Result 1 clears the view stack and restarts KDS with action "login". Results 2 and 3
			// fill Sys.updateInfo and open the DIALOG_UPDATE_MUST_ID or the DIALOG_UPDATE_ID
			// dialog. Any other value is ignored.
			int loginstate = Request.handleLogin(data, NetEngine.ne.userID);
			switch (loginstate) {
			case 1:
				RootLayout.clearViewStack();
				Intent intent = new Intent();
				intent.setClass(getContext(), KDS.class);
				intent.setAction("login");
				Activity a = KDS.activity;
				a.startActivity(intent);
				a.finish();
				break;
			case 2:
				Sys.updateInfo = "您目前的版本号是：" + Sys.client_ver + ",最新版本："
				+ Request.newVersionNO + ",只有升级到新版本才能正常使用! \n"
				+ Request.updateInfo;
				KDS.showMSGDialog(KDS.DIALOG_UPDATE_MUST_ID);
				break;
			case 3:
				Sys.updateInfo = "您目前的版本号是：" + Sys.client_ver + ",最新版本："
				+ Request.newVersionNO + ",确定升级吗? \n" + Request.updateInfo;
				KDS.showMSGDialog(KDS.DIALOG_UPDATE_ID);
				break;
			}
		}
	}
	
    /*************************************************************************
     * UI Callback
     ************************************************************************/
	public void onClick(View v) {
		EditText phone = (EditText) findViewById(R.id.edit_my_phone);
        Sys.phoneID = phone.getText().toString();
        ViewTool.save2SharedPreference(ViewTool.SHARED_LOGIN, ViewTool.KEY_INIT_LOGIN, true);
        ViewTool.save2SharedPreference(ViewTool.SHARED_LOGIN, ViewTool.KEY_PHONE, Sys.phoneID);
        // No request is sent from this view. The progress view's action() reads the phone number
        // back from preferences and logs in with it, so the number must be saved before this line.
        ScrollViewLayout.inflate(R.layout.login_progress, getContext()).show();
	}
	
    @Override
    public void handleEvent(int eventID, Object eventData) {
        if (eventID == ViewTool.EVENT_SEND_SMS) {
            EditText phone = (EditText) findViewById(R.id.edit_my_phone);
            String phoneID = phone.getText().toString();
            if ("".equals(phoneID))
                ViewTool.showMSG("手机号码不可为空！");
            else {
                String url = Sys.getServerAddr(Sys.SERVER_SYS, Sys.PTL_HTTP);
                // Registering buildHandler() sends the reply to this view's handleData, where
                // requestID 10 selects the dialog path.
                NetEngine.requestRegister(buildHandler(), url);
                NetEngine.registerReqID(10);
                String[] reqBody = { phoneID };
                Request.request(reqBody, 0,
                        (short) 5, (short) 2,
                        true);
                NetEngine.startNetWork();
            }
        }
    }
	
	@Override
	public boolean onCreateMenu(Menu m, int pos) {
		return true;
	}
	
	@Override
	public String getCode() {
		return null;
	}
	
	@Override
	public int getType() {
		return 0;
	}
}
