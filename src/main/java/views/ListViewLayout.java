/*
 * Base class for list-backed screens. Its inflate() overloads inflate a layout and store a mode
 * ID, a data object and a stock code and name on the new instance. buildHandler() builds the
 * Handler through which network replies reach the subclass's handleData. Subclasses supply show()
 * and the remaining ViewHandler methods.
 */
package views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;

import network.NetEngine;

public abstract class ListViewLayout extends ListView implements ViewHandler {
	
	public int modeID;
	public Object viewData;
	public String stkCode,stkName;
	
	public ListViewLayout(Context context) {
		super(context);
	}
	
	public ListViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
	}
	
	public void setModeID(int id) {
		modeID = id;
	}
	
	public void setViewData(Object data) {
		viewData = data;
	}
	
	public void setStkCode(String code) {
		stkCode = code ;
	}
	
	public void setStkName(String name) {
		stkName = name ;
	}
	
	@Override
	public void kill() {}
	
	@Override
	public Handler buildHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				NetEngine.ConnectInfo info = (NetEngine.ConnectInfo) msg.obj;
				// Only messages whose what is 200 are acted on. handleData runs only when
				// connState is 200, after which the received bytes are dropped. The connection is
				// cleared when fewer than two are counted, and a connState of 300 is reset to 200
				// after info.msg is shown. A message with what 200 carrying the same info always
				// goes back to engineHandler.
				switch (msg.what) {
				case 200:
					if (info.connState == 200)
						handleData(info);
					info.revdata = null;
					if (NetEngine.getConnectCount() < 2)
						NetEngine.clearConnection();
					if (info.connState == 300) {
						info.connState = 200;
						ViewTool.showDialog(info.msg);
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
	
	public static ListViewLayout inflate(int rid, Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout's root element must be a ListViewLayout subclass for this cast.
		ListViewLayout layout = (ListViewLayout)inflater.inflate(rid, null);
		layout.setDrawingCacheEnabled(true);
		return layout;
	}
	
	public static ListViewLayout inflate(int rid, Context context,
			int mID, Object data) {
		ListViewLayout layout = inflate(rid, context);
		layout.setModeID(mID);
		layout.setViewData(data);
		return layout;
	}
	
	public static ListViewLayout inflate(int rid, Context context,
			int mID, Object data,String stkCode,String stkName) {
		ListViewLayout layout = inflate(rid, context);
		layout.setModeID(mID);
		layout.setViewData(data);
		layout.setStkCode(stkCode);
		layout.setStkName(stkName);
		return layout;
	}
	
	public abstract void show();
}
