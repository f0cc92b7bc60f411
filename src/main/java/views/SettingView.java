/*
 * Screen with no behaviour of its own: show hands it to RootLayout, every handler is empty, clone
 * returns null, and getType returns 0, so veridate never touches the trade time.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;

import network.NetEngine;

public class SettingView extends ScrollViewLayout {
	
    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void show() {
    	RootLayout.showView(this, false);
	}

	public void action(int action) {
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		return null;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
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
		return 0;
	}
}
