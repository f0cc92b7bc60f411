/*
 * Contract for a screen: `action` starts work, `buildHandler` supplies the Handler that
 * `NetEngine.requestRegister` uses, `handleData` receives each reply by `requestID`, and `show`
 * renders the screen.
 */
package views;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;

import network.NetEngine;

public interface ViewHandler {
	public int getType();

	public String getCode();

	public Handler buildHandler();

	/**
	 * 页面渲染
	 */
	public void action(int flag);

	/**
	 * NetWork数据解析回调接口
	 */
	public void handleData(NetEngine.ConnectInfo info);

	/**
	 * 事件处理
	 */
	public void handleEvent(int eventID, Object eventData);

	public boolean onCreateMenu(Menu menu, int key);

	public void kill();

	public ViewHandler clone(Context context, ViewHandler v);

	public void show();

}
