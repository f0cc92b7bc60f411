/*
 * Shows the string in viewData in the tv_view text field. When modeID is 100, it also shows a
 * button that opens the phone dialer. show() makes the view current and binds viewData, and
 * action() sets the hotline title for mode 100. handleEvent() builds one of two menu panels from
 * resource arrays whose titles and event IDs are paired by index. clone() inflates textinfo and
 * copies modeID before viewData, because setData reads modeID.
 */
package views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

public class InfoTextView extends ScrollViewLayout {
	
	int requestID;
	String[] menuID;
	byte[] resourceType;
	
	public InfoTextView(Context context) {
		super(context);
		this.requestFocus();
	}

	public InfoTextView(Context context, AttributeSet atts) {
		super(context, atts);
		this.requestFocus();
	}
	
	@Override
	public void show() {
		RootLayout.showView(this, false);
		// 绑定数据
		setData(viewData);
	}
	
	@Override
	public void action(int action) {
		// Only mode 100 reacts here, by setting the root title. All other modes do nothing.
		switch (modeID) {
		case 100:
			RootLayout.setTitle("客服热线");
			break;
		default:
		}
	}
	
	// set inner data
	public void setData(Object viewdata) {
		TextView tv = (TextView) findViewById(R.id.tv_view);
		// A null value shows the "requesting data" placeholder. Any other value is cast to String,
		// so a non-String value throws ClassCastException.
		tv.setText((String) (viewdata == null ? "请求数据中..." : viewdata));
		
		// The button is set up only in mode 100. In other modes it keeps whatever visibility the
		// layout gives it.
		if (modeID == 100) {  // show the call button
			Button go = (Button) findViewById(R.id.btn_go);
			go.setText("拨打");
			go.setVisibility(View.VISIBLE);
			go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The vip_tel string resource is parsed as a URI. ACTION_DIAL opens the dialer
					// with that number filled in but does not place the call.
					String tel = ViewTool.getRes().getString(R.string.vip_tel);
					Uri uri = Uri.parse(tel);
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					KDS.activity.startActivity(intent);
				}
			});
		}
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		InfoTextView layout = (InfoTextView) ScrollViewLayout.inflate(R.layout.textinfo, context);
		layout.setDrawingCacheEnabled(true);
		// modeID has to be set before setData, because setData checks it to decide whether to show
		// the call button.
		layout.setModeID(modeID);
		layout.setData(viewData);
		return layout;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo ci) {
		
	}

	@Override
	public void handleEvent(int event, Object data) {
		switch (event) {
		// show the m_sys menu panel
		case ViewTool.EVENT_SHOW_M_MENU:
			{
				String[] m_sys_title = getResources().getStringArray(R.array.m_sys_title);
				int[] m_sys_event = getResources().getIntArray(R.array.m_sys_event);
				// One item is made per title, and each takes its event ID from the same index. If
				// the event array is shorter than the title array, this throws
				// ArrayIndexOutOfBoundsException.
				KMenuItem[] classItems = new KMenuItem[m_sys_title.length];
				for (int i = 0; i < classItems.length; i++)
					classItems[i] = new KMenuItem(0, 0, m_sys_event[i], m_sys_title[i], null);
				RootLayout.showMenuPanel(classItems);
			}
			break;
		// show the q_sys menu panel
		case ViewTool.EVENT_SHOW_Q_MENU:
			{
				String[] q_sys_title = getResources().getStringArray(R.array.q_sys_title);
				int[] q_sys_event = getResources().getIntArray(R.array.q_sys_event);
				// Built the same way as the m_sys panel, from the q_sys arrays. Events other than
				// the two menu events are ignored.
				KMenuItem[] classItems = new KMenuItem[q_sys_title.length];
				for (int i = 0; i < classItems.length; i++)
					classItems[i] = new KMenuItem(0, 0, q_sys_event[i], q_sys_title[i], null);
				RootLayout.showMenuPanel(classItems);
			}
			break;
		}
	}

	@Override
	public String getCode() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean onCreateMenu(Menu menu, int type) {
		return false;
	}
}
