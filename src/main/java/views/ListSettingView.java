/*
 * Shows a settings list in which each row is a title above a section inflated from its own layout,
 * and tapping a row shows or hides that section. show() pairs the SettingList titles with six
 * layout IDs by index, hands both to a SettingViewAdapter, and registers this view as the click
 * listener. onItemClick flips the adapter's per-row flag, and the adapter then rebuilds every row
 * so each ListItemView starts visible or gone from that flag. clone() copies the adapter and both
 * arrays into a freshly inflated instance, so both views share one set of expansion flags.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gp.activitys.R;

import network.NetEngine;

public class ListSettingView extends ListViewLayout implements AdapterView.OnItemClickListener {
	
	/**
	 * Row titles, matched to resIDs by index; both arrays stay null until show() runs.
	 */
	String[] listTitles;
	int[] resIDs;
	
	public ListSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListSettingView(Context context) {
		super(context);
	}
	
	@Override
	public void show() {
    	listTitles = getResources().getStringArray(R.array.SettingList);
    	// Order must match the SettingList string array, because row i shows listTitles[i] over
    	// layout resIDs[i]. The adapter takes its row count from this array, so the titles array
    	// needs at least six entries.
    	resIDs = new int[] {
    			R.layout.setting_quote,R.layout.setting_trade,
    			R.layout.setting_network,R.layout.setting_font,
    			R.layout.setting_sites,R.layout.setting_update
    	};
		SettingViewAdapter adapter = new SettingViewAdapter(getContext(), listTitles, resIDs);
		setAdapter(adapter);
		setOnItemClickListener(this);
		RootLayout.showView(this,false);
	}
	
	@Override
	public void action(int action) {
	}
	
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		// The cast requires R.layout.listinfo to have a ListSettingView as its root element.
		ListSettingView layout = (ListSettingView) ListViewLayout.inflate(R.layout.listinfo, context);
		layout.setDrawingCacheEnabled(true);
		// This is the same adapter instance, not a copy, so a toggle made on either view changes
		// the flags both views show.
		layout.setAdapter(getAdapter());
		layout.listTitles = listTitles;
		layout.resIDs = resIDs;
		return layout;
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The adapter here is the SettingViewAdapter set in show() or carried over by clone(), so
		// the cast holds.
		SettingViewAdapter adapter = (SettingViewAdapter) parent.getAdapter();
		adapter.toggle(position);
	}
	
	@Override
	public void handleEvent(int eventID, Object eventData) {
	}
	
	@Override
	public boolean onCreateMenu(Menu m, int pos) {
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
	
	/**
	 * Keeps one expanded flag per row; every row starts collapsed because a new boolean array is
	 * all false.
	 */
	private class SettingViewAdapter extends BaseAdapter {
		
		private Context mContext;
		private String[] mTitles;
		private boolean[] mItemsExpanded;
		private int[] resIDArray;
		
		public SettingViewAdapter(Context context, String[] titles, 
				int[] idArray) {
			mContext = context;
			mItemsExpanded = new boolean[idArray.length];
			resIDArray = idArray;
			mTitles = titles;
		}
		
		public int getCount() {
			// Row count comes from the layout ID array, not from the titles.
			return mItemsExpanded.length;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call and convertView is not reused, so mItemsExpanded is
			// the only record of which rows are open.
			return new ListItemView(mContext,
					mTitles[position], resIDArray[position],
					mItemsExpanded[position]);
		}
		
		public void toggle(int position) {
			mItemsExpanded[position] = !mItemsExpanded[position];
			// Makes the list call getView again, so the flipped row is rebuilt with its section
			// shown or hidden.
			notifyDataSetChanged();
		}
	}
	
	private class ListItemView extends LinearLayout {
		
		private TextView mTitle;
		private LinearLayout mDialogue;
		
		public ListItemView(Context context, String title, int rid,
				boolean expanded) {
			super(context);
			
			this.setOrientation(VERTICAL);
			
			mTitle = new TextView(context);
			mTitle.setText(title);
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			addView(mTitle, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
	        LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so the layout root's own layout params are dropped and the
			// ones passed to addView apply; the root must be a LinearLayout for the cast.
			mDialogue = (LinearLayout)inflater.inflate(rid, null);
			addView(mDialogue, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// GONE rather than INVISIBLE, so a collapsed row takes only the title's height.
			mDialogue.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
		
		public void setTitle(String title) {
			mTitle.setText(title);
		}
		
		public void setDialogue(String words) {
		}
		
		public void setExpanded(boolean expanded) {
			mDialogue.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
	}
}
