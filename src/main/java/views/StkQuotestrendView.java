/*
 * A StkListView subclass with no behavior: action, handleData and handleEvent ignore their input,
 * clone and getCode return null, getType returns 0, and onCreateMenu returns true without adding
 * items.
 */
package views;

import android.content.Context;
import android.view.Menu;

import network.NetEngine;

public class StkQuotestrendView extends StkListView
{
	public StkQuotestrendView(Context context)
	{
		super(context);
	}
	
	@Override
	public void action(int action) 
	{

	}
	@Override
	public ViewHandler clone(Context context, ViewHandler v) 
	{
		return null;
	}
	@Override
	public void handleData(NetEngine.ConnectInfo info) 
	{

	}
	@Override
	public void handleEvent(int eventID, Object eventData)
	{

	}
	
	@Override
	public boolean onCreateMenu(Menu menu,int type)
	{
        return true;
	}
	
	public String getCode()
	{
		return null;
	}
	public int getType()
	{
		return 0;
	}
}
