/*
 * Lists bank–securities transfer records in a grid. `action` loads the column titles and a
 * field-to-column mapping from resources and sets up an empty grid. On action 0 it registers a
 * reply handler with the trade server, sends the query and starts the network. `handleData` then
 * decodes the reply into column-major cells. `clone` copies the titles and the current cells into
 * a new view that fills its parent.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.widget.LinearLayout;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class BankTransferQueryView extends StkListView {
	String[] transQueryTitle;
	int[] transQueryTitleIndexs;

	public BankTransferQueryView(Context context) {
		super(context);
	}

	@Override
	public void action(int action) {
		transQueryTitle = getResources().getStringArray(R.array.BankTransferStr);
		transQueryTitleIndexs = getResources().getIntArray(R.array.BankTransferInt);
		// The grid is built before any request, so the titles appear even if no reply arrives.
		this.initGrid(transQueryTitle, transQueryTitle.length, 0);
		if (action == 0) {
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			String[] body = { "Z", Sys.tradeAccount, "", "0", Sys.deptID, Sys.customerID };
			Request.reqYZZZCX(body, 0);
			NetEngine.startNetWork();
			invalidate();
		}
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		BankTransferQueryView vc = new BankTransferQueryView(context);
		vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
		// Depends on `transQueryTitle` having been loaded by an earlier `action` call on this
		// view.
		vc.initGrid(transQueryTitle, transQueryTitle.length, 0);
		vc.setGridData(gridData, gridColors, null, 0);
		return vc;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] revData = info.revdata;
		int offset = 0;
		int Count = KUtils.bytes2Short(revData, offset);
		// The reply opens with a 2-byte row count; zero shows a "no data" dialog and leaves the
		// grid unchanged.
		if (Count == 0) {
			KDS.showMSGDialog("无满足条件数据...");
			return;
		}
		
		// The array is indexed [column][row], with one column per entry in the mapping array.
		String[][] queryInfo = new String[transQueryTitleIndexs.length][Count];
		int[] rowColor = new int[Count];
		int index = -1;
		int strlen = 0;
		// Skips the row count so the first row's fields start at offset 2.
		offset += 2;
		for (int i = 0; i < Count; i++) {
			for(int j=0;j<26;j++){
				 // A result of -1 means field j is not displayed, but its bytes are still skipped
				 // so the offset stays aligned.
				 index = ViewTool.getMappingIndex(j, transQueryTitleIndexs);
				 // `&&` binds tighter than `||`, so fields 3, 5, 7, 9, 11, 15, 17, 20, 23 and 25
				 // use this encoding, which advances by length plus one. All other fields use the
				 // second encoding, which advances by its length alone.
				 if (j > 2 && j % 2 == 1 && j < 18 && j != 13 || j == 20 || j > 21 && j % 2 == 1) {
					strlen = KUtils.bytes2Stringlen(revData, offset);
					if (index != -1) {
						queryInfo[index][i] = KUtils.bytes2String(revData, offset, strlen);
					}
					offset += strlen + 1;
					} else {
					strlen = KUtils.bytes2StringZlen(revData, offset);
					if (index != -1) {
						queryInfo[index][i] = KUtils.bytes2StringZ(revData, offset, strlen);
						if (index == 0) {
							// Column 0 is the transfer direction: "CR" becomes the
							// bank-to-securities label, and any other value becomes the reverse.
							queryInfo[index][i] = "CR".equals(queryInfo[index][i]) ? "银行转证券" : "证券转银行";
						}
					}
					offset += strlen;
				}
			}
			rowColor[i] = Color.RED;
		}
		setGridData(queryInfo, new int[][] { rowColor }, new int[] { 0, 1, 0, 0, 0, 1, 0, 0 }, 2);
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
		return 1;
	}

}
