/*
 * Base class for scrolling screens. Every key, touch, window-focus and key-up event first calls
 * veridate, which refreshes the last trade time whenever the subclass's getType returns 1.
 * buildHandler gives the Handler a subclass registers with NetEngine, so replies reach its
 * handleData on the thread that built the handler. The inflate helpers build a screen from a
 * layout and set its mode and data.
 */
package views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ScrollView;

import network.NetEngine;

import system.Sys;

public abstract class ScrollViewLayout extends ScrollView implements ViewHandler {
	
    public ScrollViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        veridate();
    }
    
    public ScrollViewLayout(Context context) {
        super(context);
    }
    
    @Override
	public void kill() {
	}
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
    	veridate();
    	return super.dispatchKeyEventPreIme(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	veridate();
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
    	veridate();
    	super.dispatchWindowFocusChanged(hasFocus);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	veridate();
    	return super.onKeyUp(keyCode, event);
    }
    
    public void veridate() {
    	if (getType() == 1) {
    		Sys.updateLastTradeTime();
    	}
    }

	public Handler buildHandler() {
		return new Handler() {
			// Only what 200 is handled. Data goes to handleData only when connState is 200, and
			// revdata is dropped afterwards. The connection is cleared when fewer than two remain.
			// State 300 is reset to 200, shown in a dialog and sent to the view as
			// EVENT_NET_ERROR. Finally the info is sent back to the engine's handler.
			public void handleMessage(Message msg) {
				NetEngine.ConnectInfo info = (NetEngine.ConnectInfo) msg.obj;
				
				switch(msg.what) {
				case 200 :
					if (info.connState == 200) {
						handleData(info);
					}
					info.revdata = null;
					
					if (NetEngine.getConnectCount() < 2) {
						NetEngine.clearConnection();
					}
					
					if (info.connState == 300) {
						info.connState = 200;
						
						ViewTool.showDialog(info.msg);
						
						ScrollViewLayout.this.handleEvent(ViewTool.EVENT_NET_ERROR, null);
					}
					
					Message m = new Message();
					m.what = 200;
					m.obj = info;
					info.engineHandler.sendMessage(m);
					break;
				}
			}
		};
	}
    
    public int modeID;
    public Object viewData;
    
    public void setModeID(int id) {
    	this.modeID = id;
    }
    
    public void setViewData(Object data) {
    	viewData = data;
    }
    
    public static ScrollViewLayout inflate(int rid, Context context) {
    	LayoutInflater inflater = LayoutInflater.from(context);
		ScrollViewLayout layout = (ScrollViewLayout) inflater.inflate(rid, null);
		// Drawing cache is enabled so that RootLayout.showView can take a snapshot of this screen
		// for the slide transition.
		layout.setDrawingCacheEnabled(true);
		return layout;
    }
    
    public static ScrollViewLayout inflate(int rid, Context context, int mID, Object data) {
    	ScrollViewLayout layout = inflate(rid, context);
    	layout.setModeID(mID);
    	layout.setViewData(data);
		return layout;
    }
    
    public abstract void show();
}
