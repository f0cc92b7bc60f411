/*
 * Screen for changing a password, where modeID 0 means the trade password and any other value the
 * phone login password. show wires the submit button and fields through init, then hands the view
 * to RootLayout. Submit, or OK on the confirmation dialog, runs onSubmit, which checks the fields
 * locally, registers this view's network Handler and sends the request. The reply reaches
 * handleData, which updates the password cached in Sys so that later local checks compare against
 * the new value.
 */
package views;

import android.content.Context;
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

public class PasswordManagerView extends ScrollViewLayout {
	
    public PasswordManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    EditText editPasswordCurr;
    EditText editPasswordNew;
    EditText editPasswordConfirm;
    
    /**
     * Takes the target view instead of using this, so clone can wire a freshly inflated copy the
     * same way; the fields must be found here before onSubmit or clone read them.
     */
    private void init (PasswordManagerView v) {
    	Button submit = (Button)v.findViewById(R.id.btn_submit);
    	submit.setOnClickListener (new View.OnClickListener () {
			public void onClick(View view) {
				// Goes through handleEvent so that a click and the dialog OK path share one submit
				// routine.
				v.handleEvent(ViewTool.EVENT_SYS_SUBMIT, null);
			}
    	});
    	
    	v.editPasswordCurr = (EditText)v.findViewById(R.id.edit_password_curr);
    	v.editPasswordNew = (EditText)v.findViewById(R.id.edit_password_new);
    	v.editPasswordConfirm = (EditText)v.findViewById(R.id.edit_password_confirm);
    }
    
    public void show() {
    	init(this);
    	RootLayout.showView(this, false);
	}

	public void action(int action) {
		// Only the title changes here; modes other than 0 and 1 leave it as it was.
		if (modeID == 0) {
			RootLayout.setTitle(R.string.title_password_trade);
		} else if (modeID == 1) {
			RootLayout.setTitle(R.string.title_password_login);
		}
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		// Builds a new view from the layout and copies the typed text and the mode, so a refresh
		// keeps the user's input.
		PasswordManagerView pv = (PasswordManagerView) ScrollViewLayout.inflate(R.layout.password_manager, getContext());
		init(pv);
		pv.editPasswordCurr.setText(this.editPasswordCurr.getText());
		pv.editPasswordNew.setText(this.editPasswordNew.getText());
		pv.editPasswordConfirm.setText(this.editPasswordConfirm.getText());
		pv.setModeID(this.modeID);
		return pv;
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		int pos = 0;
		// The reply starts with a string whose length comes from bytes2Stringlen; pos then skips
		// that string plus one byte.
		int len = KUtils.bytes2Stringlen(data, pos);
		String msg = KUtils.bytes2String(data, pos, len);
		pos += len + 1;
		
		String s;
		if (modeID == 0) {
			// In trade mode any reply that arrives here replaces the cached trade password, and
			// the server text is shown unchanged.
			Sys.tradePassword = editPasswordNew.getText().toString();
			KDS.showMSGDialog(msg);
		} else {
			// In login mode a reply of "0" shows the failure message and any other reply shows the
			// success message.
			if ("0".equals(msg)) {
				s = "修改失败！";
			} else {
				s = "修改成功！";
			}
			
			// Only a reply of exactly "1" stores the new password, both in Sys and in shared
			// preferences for later logins.
			if ("1".equals(msg)) {
				Sys.phonePSW = editPasswordNew.getText().toString();
				ViewTool.save2SharedPreference(ViewTool.SHARED_LOGIN, ViewTool.KEY_PHONE_PSW, Sys.phonePSW);
			}
			
			KDS.showMSGDialog(s);
		}
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
		switch(eventID) {
		case ViewTool.EVENT_GO :
			break;
			
		case ViewTool.EVENT_SYS_SUBMIT :
			onSubmit();
			break;
			
		case ViewTool.EVENT_OK :
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			onSubmit();
			break;
			
		case ViewTool.EVENT_CANCEL :
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			break;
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
		// Trade mode reports type 1, which makes ScrollViewLayout.veridate refresh the last trade
		// time on every input event.
		return modeID == 0 ? 1 : 0;
	}

	private void onSubmit() {
		String psw_curr = editPasswordCurr.getText().toString();
		String psw_new = editPasswordNew.getText().toString();
		String psw_confirm = editPasswordConfirm.getText().toString();
		
		// The checks run in order: any empty field, then a new password that differs from its
		// confirmation, then the current password. Each failure only shows a dialog and sends
		// nothing.
		if ("".equals(psw_curr)||"".equals(psw_new)||"".equals(psw_confirm)) {
			KDS.showMSGDialog("输入不可为空！");
		} else if (!psw_new.equals(psw_confirm)) {
			KDS.showMSGDialog("两次输入新密码不相同！");
		} else {
			String cpsw;
			
			if (modeID == 0) {
				cpsw = Sys.tradePassword;
			} else {
				cpsw = Sys.phonePSW;
			}
			
			// The current password is checked locally against the value cached in Sys for the
			// chosen mode, not by the server.
			if (!cpsw.equals(psw_curr)) {
				KDS.showMSGDialog("当前密码不正确，请重新输入！");
			} else {
				String url = Sys.getServerAddr(modeID == 0 ? Sys.SERVER_TRADE : Sys.SERVER_SYS, Sys.PTL_HTTP);
				// The handler is registered before the request is queued and the network started,
				// so the reply is delivered to this view's handleData.
				NetEngine.requestRegister(buildHandler(), url);
				
				if (modeID == 0) {
					Request.reqChangePSW("Z", Sys.tradeAccount, psw_curr, psw_new, Sys.deptID, Sys.customerID);
				} else {
					Request.reqXGDLMM(Sys.phoneID, psw_curr, psw_new);
				}
				
				NetEngine.startNetWorkBg();
				KDS.showProgressDialog("正在提交请求...请稍候!");
			}
		}
	}
}
