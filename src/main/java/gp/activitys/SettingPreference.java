/*
 * Hosts the settings screen from R.xml.settingpreference over a translucent theme, and fills its
 * "pf_sites" list with the stock servers from Sys.getServers. Picking a site is pushed to
 * Sys.setIP at once. The "pf_quote" and "pf_trade" values are copied from the default shared
 * preferences into Sys.quoteRefreshTime and Sys.tradeOutTime by save(), which runs when a menu
 * item is chosen and again in onDestroy.
 */
package gp.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import system.Sys;

public class SettingPreference extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window being created.
		setTheme(android.R.style.Theme_Translucent);//透明背景
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settingpreference);
		//设置服务器地址
		String[][] stkServer = Sys.getServers(Sys.SERVER_STK);//获得所有的股票网站服务器地址
		if(stkServer!=null){
			int sSize = stkServer.length;
			String[] names = new String[sSize];
			String[] addrs = new String[sSize];
			// Each server row holds the address at index 0 and the display name at index 1, so a
			// row {addr, name} shows as name while the stored preference value is addr.
			for (int i = 0; i < sSize; i++) {
				names[i] = stkServer[i][1];
				addrs[i] = stkServer[i][0];
			}
			ListPreference siteList = (ListPreference) findPreference("pf_sites");
			siteList.setEntries(names);
			siteList.setEntryValues(addrs);
			siteList.setOnPreferenceChangeListener(listener);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_back, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		save();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		save();
		finish();
		return super.onOptionsItemSelected(item);
	}

	private void save(){
		SharedPreferences sp = PreferenceManager.
				getDefaultSharedPreferences(getBaseContext());
		String pf_quote = sp.getString("pf_quote", "15");
		String pf_trade = sp.getString("pf_trade", "3");
		// List preferences store strings, so both are parsed; the defaults 15 and 3 apply when
		// nothing has been saved yet.
		Sys.quoteRefreshTime = Integer.parseInt(pf_quote);
		Sys.tradeOutTime = Integer.parseInt(pf_trade);
	}
	
	OnPreferenceChangeListener listener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference p, Object newValue) {
			if("pf_sites".equals(p.getKey())){
				//设置服务器地址
				Sys.setIP(Sys.SERVER_STK, newValue.toString());
			}
			p.setDefaultValue(newValue);
			// Returning true lets the preference framework persist the new value.
			return true;
		}
	};

}
