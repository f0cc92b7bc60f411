/*
 * Base view for the quote screens: holds the display mode, a kill flag and reserve strings, and
 * turns NetEngine replies into handleData calls. Subclasses supply ViewHandler's handleData and
 * handleEvent. superViewRunnable feeds EVENT_NET_REFRESH back into handleEvent for timed
 * refreshes, and kill stops it.
 */
package views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import network.NetEngine;

abstract public class SuperView extends View  implements ViewHandler{
	public static final int MOVE_H  = 4;   //水平方向移动
	public static final int MOVE_V  = 2;   //纵方向移动
	public static final int MOVE_AV = 8;

	public int modeID;
	public boolean beKilled;	 
	public int moveType; //移动类型
	public String[] reserveData;
	
	public SuperView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setFocusable(true);
		this.requestFocus();
	}
	
	public SuperView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusable(true);
		this.requestFocus();
	}
	
	public SuperView(Context context) {
		super(context);
		// Only this constructor enables the drawing cache; all three make the view focusable and
		// request focus.
		setDrawingCacheEnabled(true);
		setFocusable(true);
		this.requestFocus();
	}

	public void setModeID(int mode){
		modeID=mode;
	}
	public void setReserve(String[] data){
		reserveData=data;
	}
	public void kill(){
		beKilled=true;
	}
	public Handler buildHandler(){	
		// A Handler built without a Looper argument binds to the calling thread's Looper, so
		// buildHandler must run on a thread that has one, and handleData runs there.
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				NetEngine.ConnectInfo info=(NetEngine.ConnectInfo)msg.obj;
				switch(msg.what){
				case 200: //收到包
					if(info.connState==200){ //收到包后连接正常
						handleData(info);
					}
					// Received bytes are dropped only after handleData has used them.
					info.revdata=null;
					if(NetEngine.getConnectCount()<2){
						NetEngine.clearConnection();
					}

					if(info.connState==300){ //连接异常
						info.connState=200; //恢复为收到包状态,以便以后正常通讯
						ViewTool.showDialog(info.msg);//对话框
					}				
					// Every what-200 message, whatever its state, goes back to the engine's
					// handler as what 200 with the same ConnectInfo.
					Message m=new Message();
					m.what=200;
					m.obj=info;
					info.engineHandler.sendMessage(m);
					break;
				}	
			}		  	
		};
	}


	Runnable superViewRunnable=new Runnable(){
		@Override
		public void run() { 
			// After kill, a pending refresh does nothing, ending the refresh chain.
			if(!beKilled){
				handleEvent(ViewTool.EVENT_NET_REFRESH,null); //自动刷新
			}
		}
	};

	public void show() {
		RootLayout.showView(this, false);
	}

}
