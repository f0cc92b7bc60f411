/*
 * Login screen that animates a progress bar while it logs in with the phone number saved under
 * KEY_PHONE, as LoginLHView does. action() loads that number into Sys.phoneID, registers this
 * view's handler, sends the login request through startNetWorkBg() and starts mRun. mRun posts
 * itself again on every run to step the bar. A successful reply in handleData restarts KDS, sets
 * isKill to end the animation and clears KEY_INIT_FIRST. A network-error event returns the user to
 * the login_lh screen.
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
import android.widget.ProgressBar;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class LoginProgressView extends ScrollViewLayout implements
		View.OnClickListener {
	
	/**
	 * This field is set in action(), and mRun reads it, so mRun must not be posted before this
	 * assignment.
	 */
	ProgressBar progress;
	/**
	 * Stays false until a successful login; mRun keeps posting itself again while it is false.
	 */
	boolean isKill;
	
	public LoginProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoginProgressView(Context context) {
		super(context);
	}
	
	@Override
	public void show() {
		RootLayout.showView(this,false);
	}
	
	@Override
    public void action(int action) {
        progress = (ProgressBar) findViewById(R.id.progress_horizontal);
        Sys.phoneID = (String) ViewTool.getSharedPreference(
                ViewTool.SHARED_LOGIN, ViewTool.KEY_PHONE, 2);
        String url = Sys.getServerAddr(Sys.SERVER_LOGIN, Sys.PTL_HTTP);
        NetEngine.requestRegister(buildHandler(), url);
        Request.serverLogin(NetEngine.ne.userID);
        NetEngine.startNetWorkBg();
        // The animation is started only after the login request has been handed to NetEngine.
        post(mRun);
    }
	
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.login_progress, null);
		layout.setDrawingCacheEnabled(true);
		return (ViewHandler) layout;
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		if (info.requestID == 10) {
			int len = KUtils.bytes2Stringlen(data, 0);
			String msg = KUtils.bytes2String(data, 0, len);
			ViewTool.showDialog(msg);
		} else {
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
				// mRun stops posting itself at its next run.
				isKill = true;
				// This flag is cleared only on success, so a failed or update-blocked login leaves
				// KEY_INIT_FIRST unchanged.
				ViewTool.save2SharedPreference(ViewTool.SHARED_LOGIN, ViewTool.KEY_INIT_FIRST, false);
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
        String url = Sys.getServerAddr(Sys.SERVER_LOGIN, Sys.PTL_HTTP);
        NetEngine.requestRegister(buildHandler(), url);
        Request.serverLogin(NetEngine.ne.userID);
        NetEngine.startNetWork();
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
                NetEngine.requestRegister(buildHandler(), url);
                NetEngine.registerReqID(10);
                String[] reqBody = { phoneID };
                Request.request(reqBody, 0,
                        (short) 5, (short) 2,
                        true);
                NetEngine.startNetWork();
            }
        } else if(eventID==ViewTool.EVENT_NET_ERROR){
        	ScrollViewLayout.inflate(R.layout.login_lh, getContext()).show();
        }
    }
	
    /*************************************************************************
     * Thread
     ************************************************************************/
	Runnable mRun = new Runnable() {
		public void run() {
			// One cycle fills the secondary bar first and then the primary bar, one unit per run,
			// then resets both to zero. With a max of 100, that is 200 runs per cycle.
			if (progress.getSecondaryProgress() < progress.getMax())
				progress.incrementSecondaryProgressBy(1);
			else if (progress.getProgress() < progress.getMax())
				progress.incrementProgressBy(1);
			else {
				progress.setSecondaryProgress(0);
				progress.setProgress(0);
			}
			progress.invalidate();
			// Each run queues the next, so the bar advances once per pass of the UI message queue
			// until isKill becomes true.
			if (!isKill)
				post(mRun);
		}
	};
	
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
