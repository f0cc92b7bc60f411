/*
 * Form view with two phone fields and a submit button. Clicking submit sends EVENT_SYS_SUBMIT
 * through handleEvent to onSubmit, which rejects empty fields and otherwise registers this view's
 * handler, queues the friend request, saves the user's phone in Sys.phoneID, starts background
 * networking and shows a progress dialog. The server's reply reaches handleData, which shows its
 * message and clears the friend field.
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

public class VipFriendView extends ScrollViewLayout {
	
	public VipFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Fills in the fields of v rather than this, so that clone can initialise a freshly inflated
	 * copy.
	 */
	private void init(final VipFriendView v) {
		Button submit = (Button)v.findViewById(R.id.btn_submit);
		submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleEvent(ViewTool.EVENT_SYS_SUBMIT, null);
			}
		}); 
		
		v.editMyPhone = (EditText)v.findViewById(R.id.edit_my_phone);
		v.editFriendPhone = (EditText)v.findViewById(R.id.edit_friend_phone);
		
		// The saved phone is pre-filled only when it is longer than 10 characters.
		if (Sys.phoneID != null && Sys.phoneID.length() > 10) {
			v.editMyPhone.setText(Sys.phoneID);
		}
		
	}
	
	@Override
	public void show() {
		init(this);
		RootLayout.showView(this, false);
	}
	
	/**
	 * Both fields are set in init; show and clone each call init before any code reads them.
	 */
	EditText editMyPhone,editFriendPhone;
	
	@Override
	public void action(int tt) {
		RootLayout.setTitle(R.string.title_vip_friend);
	}
	
	@Override
	public ViewHandler clone(Context c, ViewHandler o) {
		// The copy is inflated from the layout and initialised, then takes over the text typed in
		// this view.
		final VipFriendView pv = (VipFriendView)inflate(R.layout.vip_friend, getContext());
		init(pv);
		 
		pv.editMyPhone.setText(editMyPhone.getText());
		pv.editFriendPhone.setText(editFriendPhone.getText());

		return pv;
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo cinfo) {
		// The reply starts with a string whose length comes from KUtils.bytes2Stringlen; that many
		// bytes are decoded and shown. A null payload changes nothing.
		byte[] revdata = cinfo.revdata;
		if (revdata != null) {
			int offset = 0;
			int blen = KUtils.bytes2Stringlen(revdata, offset);
			String mesg = KUtils.bytes2String(revdata, offset,blen);
			offset += blen +1 ;
			
			KDS.showMSGDialog(mesg);
			editFriendPhone.setText("");
		}
	}
	
	@Override
	public void handleEvent(int eventID, Object eventData) {
		switch (eventID)
		{
			case ViewTool.EVENT_SYS_SUBMIT:
			{
				onSubmit();
				break;
			}
		}
	}

	@Override
	public boolean onCreateMenu(Menu menu, int menuIndex) {
		return false;
	}

	@Override
	public String getCode() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}
	
	
	////////////////////////////
	private void onSubmit() {
		//request
		final String url = Sys.getServerAddr(Sys.SERVER_SYS,Sys.PTL_HTTP);
		
		final String myphone = editMyPhone.getText().toString();
		final String friendphone = editFriendPhone.getText().toString();
		
		// Both fields must be non-empty before any request is made.
		if ("".equals(myphone) || "".equals(friendphone)) {
			KDS.showMSGDialog("输入不可为空！");
		}
		else {
			// The handler is registered for the server URL before the request is queued and the
			// network thread started.
			NetEngine.requestRegister(buildHandler(), url);
			Request.reqFriend(myphone, friendphone);
			
			// Saving the phone here means a later init pre-fills it, as long as it is longer than
			// 10 characters.
			Sys.phoneID = myphone;
			NetEngine.startNetWorkBg();
			//////////////////
			KDS.showProgressDialog("正在提交请求...请稍候!");
		}
		
	}
	
}
