/*
 * Shows one fixed paragraph of text as a single row in a ListView. show() first makes this view
 * current through RootLayout, then finds the InfoView list in the root layout and attaches a fresh
 * one-row adapter. The list is then disabled and made unfocusable, so it only displays the text.
 * clone() inflates the info layout and gives its list the adapter of the old view's list. The
 * remaining ViewHandler callbacks do nothing or return fixed values.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gp.activitys.R;

import network.NetEngine;

public class InfoHelpView extends ScrollViewLayout {


	/**
	 * Adapter over a string array that holds exactly one long paragraph. Each row is the listitem
	 * layout with that string put into txt_item.
	 */
	private class InfoViewAdapter extends BaseAdapter {
		private Context mContext;

		private String[] infolist;

		public InfoViewAdapter(Context context) {
			mContext = context;
			infolist = new String[] {
				"示例科技公司（以下简称示例科技）是样本集团投资成立的子公司，示例科技致力于提供行业性 IT 运营服务，包括 IT 系统外包运营服务、移动电子商务运营服务、接入渠道运营服务等。 示例科技在积极吸取国际、国内 IT 外包运营,示例科技公司（以下简称示例科技）是样本集团投资成立的子公司，示例科技致力于提供行业性 IT 运营服务，包括 IT 系统外包运营服务、移动电子商务运营服务、接入渠道运营服务等。 示例科技在积极吸取国际、国内 IT 外包运营示例科技公司（以下简称示例科技）是样本集团投资成立的子公司，示例科技致力于提供行业性 IT 运营服务，包括 IT 系统外包运营服务、移动电子商务运营服务、接入渠道运营服务等。 示例科技在积极吸取国际、国内 IT 外包运营"
			};
		}

		public int getCount() {
			// Returns 1, because the array has one entry.
			return infolist.length;
		}

		public Object getItem(int position) {
			// Returns the position as a boxed Integer, not the string at that position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			// A new row is inflated only when no recycled view is passed in. Both branches set the
			// text again, because a reused row may still show another position's text.
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.listitem,
						null);
				TextView tv = (TextView) v.findViewById(R.id.txt_item);
				tv.setText(infolist[position]);
			} else {
				v = convertView;
				TextView tv = (TextView) v.findViewById(R.id.txt_item);
				tv.setText(infolist[position]);
			}
			return v;
		}
	}
	
	public InfoHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfoHelpView(Context context) {
		super(context);
	}

	@Override
	public void action(int action) {
	}

	/* (non-Javadoc)
	 * @see views.ViewHandler#clone(android.content.Context, views.ViewHandler)
	 */
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		// Inflates with this view's own context; the context parameter is not used.
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.info, null);
		layout.setDrawingCacheEnabled(true);
		InfoHelpView ivold = (InfoHelpView)v;
		ListView lvold = (ListView)ivold.findViewById(R.id.InfoView);
		ListView lvnew = (ListView)layout.findViewById(R.id.InfoView);
		// The new list reuses the old list's adapter object, so both lists show the same data. If
		// v is not an InfoHelpView, the cast above throws ClassCastException.
		lvnew.setAdapter(lvold.getAdapter());

		// The root element of R.layout.info must be a ScrollViewLayout, or this cast fails.
		return (ScrollViewLayout)layout;
	}

	@Override
	public String getCode() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see views.ViewHandler#handleData(network.NetEngine.ConnectInfo)
	 */
	@Override
	public void handleData(NetEngine.ConnectInfo ci) {
		
	}

	/* (non-Javadoc)
	 * @see views.ViewHandler#handleEvent(int, java.lang.Object)
	 */
	@Override
	public void handleEvent(int event, Object data) {
		
	}

	/* (non-Javadoc)
	 * @see views.ViewHandler#onCreateMenu(android.view.Menu, int)
	 */
	@Override
	public boolean onCreateMenu(Menu menu, int type) {
		return false;
	}

	/* (non-Javadoc)
	 * @see views.ViewHandler#show()
	 */
	@Override
	public void show() {
		// showView runs before the lookup below. That lookup searches RootLayout.getRoot() for the
		// InfoView list, not this view.
		RootLayout.showView(this, false);
		ListView lv = (ListView)RootLayout.getRoot().findViewById(R.id.InfoView);
		// Every call to show() builds a new adapter from the same fixed text.
		lv.setAdapter(new InfoViewAdapter(this.getContext()));
		// Disabling the list and clearing selection and focus stop the single row from reacting to
		// touch or key input.
		lv.setEnabled(false);
		lv.setSelected(false);
		lv.setTextFilterEnabled(true);
		lv.setFocusable(false);

	}

}
