/*
 * Watches for trading inactivity in the background once login completes. The loop ends when
 * `Sys.isLogined` becomes false or `Sys.lastTradeTime` is older than `tradeOutTime` minutes. A
 * `tradeOutTime` of 0 ends the loop after about one second without logging out.
 */
package views;

import android.os.AsyncTask;

import system.Sys;

public class TrdMonitorTask extends AsyncTask<String, String, Integer> {

	@Override
	protected Integer doInBackground(String... params) {
		long spanTime;
		long currTime;
		currTime = System.currentTimeMillis();// 当前时间
		Sys.lastTradeTime = currTime;// 上次交易时间
		spanTime = currTime - Sys.lastTradeTime;
		while (Sys.isLogined && spanTime <= Sys.tradeOutTime * 60 * 1000) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			currTime = System.currentTimeMillis();
			spanTime = currTime - Sys.lastTradeTime;
		}

		if (Sys.isLogined && Sys.tradeOutTime != 0) {
			// 交易超时, 退出登录
			Sys.loginOut();

		}
		return null;
	}

}
