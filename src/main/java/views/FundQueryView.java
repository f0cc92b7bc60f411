/*
 * Shows one of five fund query lists, chosen by modeID. action(0) picks the column labels and
 * field mapping for that mode, builds a mode-specific request and starts the network call.
 * handleData then sends the reply to that mode's parser, which fills a column-major grid. Modes 0
 * and 2 can also revoke orders: handleEvent gathers the selected rows and asks for confirmation,
 * and on EVENT_OK sends request 160, whose receipt handleCD shows before reloading the list
 * through action(0). listID and fundAccountID are filled by handleCD and read by the revoke path,
 * so a list must be loaded before revoking.
 */
package views;

import android.content.Context;
import android.view.Menu;
import android.widget.LinearLayout;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

/**
 * 基金的查询注意点：不同的查询有不同的用途
 *   查询基金全是默认列表显示
 */
public class FundQueryView extends StkListView{
	/**
	 * Column labels for the current mode, loaded in action; their count sets the number of grid
	 * columns.
	 */
	String[] itemsNames;
	/**
	 * Per-mode mapping from reply field number to grid column, passed to ViewTool.getMappingIndex
	 * by every parser.
	 */
	int[] itemsIndexs;
	/**
	 * Number of rows chosen by the last revoke event; EVENT_OK writes it into the request as a
	 * two-byte count.
	 */
	int selectCount;
	/**
	 * Field 4 of each row in a handleCD reply, in row order; sent as the contract number when
	 * revoking.
	 */
	String[] listID;
	/**
	 * Field 15 of each row in a handleCD reply, shown in the single-row revoke confirmation.
	 */
	String[] fundAccountID;

	public FundQueryView(Context context) {
		super(context);
	}

	@Override
	public void action(int action) {
		// modeID indexes the three parallel static tables at the end of the class, so it must be 0
		// to 4.
		itemsNames = getResources().getStringArray(arrStrIDs[modeID]);
		itemsIndexs = getResources().getIntArray(arrIntIDs[modeID]);
		RootLayout.setTitle(titles[modeID]);
		// Only action 0 loads data; any other value only reloads labels, mapping and title.
		if(action == 0) {
			// 初始化列表
			int gType = 0;
			// Modes 0 and 2, the ones with a revoke menu, use grid type 3; the other modes use 0.
			if(modeID == 0 || modeID == 2)
				gType = 3;
			initGrid(itemsNames, itemsNames.length, gType);
			// The handler is registered for the trade server before the request is queued, so the
			// reply is routed to handleData.
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			String[] reqBody = null;
			short cmd = 0;
			// Each mode fills a fixed-size body, and slots not assigned stay null. Modes 0 and 2
			// share command 190 and differ only in the last slot, "1" or "0".
			switch(modeID) {
				case 0: {//基金撤单查询
					reqBody = new String[6];
					reqBody[0] = "Z";
					reqBody[1] = Sys.tradeAccount;
					reqBody[4] = Sys.tradePassword;
					reqBody[5] = "1";
					cmd = 190;
				} break;
				case 1: {
					reqBody = new String[5];
					reqBody[0] = "Z";
					reqBody[1] = Sys.tradeAccount;
					reqBody[3] = "0";
					reqBody[4] = Sys.tradePassword;
					cmd = 120;
				} break;
				case 2: {
					reqBody = new String[6];
					reqBody[0] = "Z";
					reqBody[1] = Sys.tradeAccount;
					reqBody[4] = Sys.tradePassword;
					reqBody[5] = "0";
					cmd = 190;
				} break;
				case 3: {
					reqBody = new String[5];
					reqBody[0] = "Z";
					reqBody[1] = Sys.tradeAccount;
					reqBody[4] = Sys.tradePassword;
					cmd = 200;
				} break;
				case 4: {// 基金代码查询
					reqBody = new String[4];
					reqBody[0] = "Z";
					reqBody[1] = Sys.tradeAccount;
					reqBody[3] = Sys.tradePassword;
					cmd = 110;
				} break;
			}
			// 注册
			NetEngine.registerReqID(cmd);
			// 请求
			Request.reqFund(reqBody, cmd);
			// Starts the network after the command was registered as the expected reply ID and the
			// body was queued by Request.reqFund.
			NetEngine.startNetWork();
			invalidate();
		}
	}

	/**
	 * Parses replies for modes 0 and 2. A reply with request ID 160 is the revoke receipt: its
	 * message is shown and the list is requested again. Any other reply is a list of rows, each
	 * holding 20 fields read in order.
	 */
	private void handleCD(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		int pos = 0;
		int len = 0;
		if(info.requestID == 160) {// 撤单回执
			len = KUtils.bytes2Stringlen(data, pos);
			String msg = KUtils.bytes2String(data, 0, len);
			ViewTool.showDialog(msg);
			// Reloads the list after the revoke receipt has been shown.
			action(0);
		} else {
			// 获取已返回的记录数[2]开始
			// The first two bytes hold the row count, and rows start at offset 2.
			int listCount = KUtils.bytes2Short(data, pos);
			pos += 2;
			int[] rowColor = new int[listCount];
			listID = new String[listCount];
			fundAccountID = new String[listCount];
			int index = 0;
			// The grid is indexed [column][row].
			String[][] listData = new String[itemsNames.length][listCount];
			for(int i = 0; i < listCount; i++) {
				// 根据当前的Mode读取数据
				for(int j = 0; j < 20; j++) {// 没有21字段
					// 判断字段是否需要显示
					index = ViewTool.getMappingIndex(j, itemsIndexs);
					// Fields 1, 3, 18 and 19 use the bytes2Stringlen/bytes2String form and move
					// one byte further than len; the rest use the Z form. Example: a Z field of
					// length 5 at pos 2 moves pos to 7, then one of these fields with length 3
					// moves it to 7 + 1 + 3 = 11.
					if(j == 1 || j == 3 || j == 18 || j == 19) {
						len = KUtils.bytes2Stringlen(data, pos);
						if(index != -1) {
							listData[index][i] = KUtils.bytes2String(data, pos, len);
						}
						pos++;
					} else {
						len = KUtils.bytes2StringZlen(data, pos);
						if(index != -1) {
							listData[index][i] = KUtils.bytes2StringZ(data, pos, len);
						}
						// Fields 4 and 15 are kept whether or not they are shown, because the
						// revoke path needs them.
						if(j == 4) {
							listID[i] = KUtils.bytes2StringZ(data, pos, len);
						} else if(j== 15){
							fundAccountID[i] = KUtils.bytes2StringZ(data, pos, len);
						}
					}
					pos += len;
				}
				// Every row gets the same color 0xffffffff, opaque white.
				rowColor[i] = 0xffffffff;
			}
			setGridData(listData, new int[][] {rowColor}, null, 2);
		}
	}
	/**
	 * Builds a copy of this view with the same columns and the grid data already loaded, using the
	 * same grid type rule as action.
	 */
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		FundQueryView vc = new FundQueryView(context);
		// 设置布局参数 1.当前界面布局
		vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		// 初始化列表
		int gType = 0;
		if(modeID == 0 || modeID == 2)
			gType = 3;
		vc.initGrid(itemsNames, itemsNames.length,gType);
		// 编录数据
		vc.setGridData(gridData, gridColors, null, 0);
		return vc;
	}

	@Override
	public String getCode() {
		return null;
	}
	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		// Dispatches by modeID, not by request ID, so a reply is parsed with the layout of the
		// current mode; only handleCD checks the request ID.
		switch(modeID) {
			case 0: {
				handleCD(info);
			} break;
			case 1: {
				handleFE(info.revdata);
			} break;
			case 2: {
				handleCD(info);
			} break;
			case 3: {
				handleCJ(info.revdata);
			} break;
			case 4: {
				handleFundCodes(info.revdata);
			} break;
		}
	}

	/**
	 * 处理基金份额查询数据
	 * @param data
	 */
	private void handleFE(byte[] data) {
		// Each share row has 11 fields; fields 3 and 10 use the length form and move one extra
		// byte, the rest use the Z form.
		int pos = 0;
		int len = 0;
		// 获取已返回的记录数[2]开始
		int listCount = KUtils.bytes2Short(data, pos);
		pos += 2;
		int index = 0;
		String[][] listData = new String[itemsNames.length][listCount];
		int[] rowColor = new int[listCount];
		for(int i = 0; i < listCount; i++) {
			// 根据当前的Mode读取数据
			for(int j = 0; j < 11; j++) {
				index = ViewTool.getMappingIndex(j, itemsIndexs);
				if(j == 3 || j == 10) {
					len = KUtils.bytes2Stringlen(data, pos);
					if(index != -1) {
						listData[index][i] = KUtils.bytes2String(data, pos, len);
					}
					pos++;
				} else {
					len = KUtils.bytes2StringZlen(data, pos);
					if(index != -1) {
						listData[index][i] = KUtils.bytes2StringZ(data, pos, len);
					}
				}
				pos += len;
			}
			rowColor[i] = 0xffffffff;
		}
		setGridData(listData, new int[][] {rowColor}, null, 2);
	}

	/**
	 * 处理基金成交查询数据
	 * @param data
	 */
	private void handleCJ(byte[] data) {
		// Each trade row has 23 fields; fields 1, 3 and 15 use the length form and move one extra
		// byte, the rest use the Z form.
		int pos = 0;
		int len = 0;
		// 获取已返回的记录数[2]开始
		int listCount = KUtils.bytes2Short(data, pos);
		pos += 2;
		int index = 0;
		String[][] listData = new String[itemsNames.length][listCount];
		int[] rowColor = new int[listCount];
		for(int i = 0; i < listCount; i++) {
			// 根据当前的Mode读取数据
			for(int j = 0; j < 23; j++) {
				index = ViewTool.getMappingIndex(j, itemsIndexs);
				if(j == 1 || j == 3 || j == 15) {
					len = KUtils.bytes2Stringlen(data, pos);
					if(index != -1)
						listData[index][i] = KUtils.bytes2String(data, pos, len);
					pos++;
				} else {
					len = KUtils.bytes2StringZlen(data, pos);
					if(index != -1)
						listData[index][i] = KUtils.bytes2StringZ(data, pos, len);
				}
				pos += len;
			}
			rowColor[i] = 0xffffffff;
		}
		setGridData(listData, new int[][] {rowColor}, null, 2);
	}

	//处理基金代码
	private void handleFundCodes(byte[] data) {
		// Each fund code row has 9 fields, j from 0 to 8; the fields named in the condition below
		// use the length form with one extra byte.
		int pos = 0;
		int len = 0;
		// 获取已返回的记录数[2]开始
		int listCount = KUtils.bytes2Short(data, pos);
		pos += 2;
		int index = 0;
		String[][] listData = new String[itemsNames.length][listCount];
		int[] rowColor = new int[listCount];
		for(int i = 0; i < listCount; i++) {
			// 根据当前的Mode读取数据
			for(int j = 0; j < 9; j++) {
				index = ViewTool.getMappingIndex(j, itemsIndexs);
				if(j == 1 || j == 2 || j == 6 || j == 8 || j == 9) {
					len = KUtils.bytes2Stringlen(data, pos);
					if(index != -1)
						listData[index][i] = KUtils.bytes2String(data, pos, len);
					pos++;
				} else {
					len = KUtils.bytes2StringZlen(data, pos);
					if(index != -1)
						listData[index][i] = KUtils.bytes2StringZ(data, pos, len);
				}
				pos += len;
			}
			rowColor[i] = 0xffffffff;
		}
		setGridData(listData, new int[][] {rowColor}, null, 2);
	}
	@Override
	public void handleEvent(int eventID, Object eventData) {
		// EVENT_FUND_CHEDAN/EVENT_REVOKE revoke the selected rows and the _ALL events select every
		// row. index ends on the last counted row.
		if(eventID == ViewTool.EVENT_FUND_CHEDAN || eventID == ViewTool.EVENT_FUND_CHEDAN_ALL || eventID == ViewTool.EVENT_REVOKE || eventID == ViewTool.EVENT_REVOKE_ALL) {
			/* 撤单方式 */
			selectCount = 0;
			int index = 0;
			// Only the first itemIndex rows are scanned; for the _ALL events each of them is
			// marked selected, so EVENT_OK sends them all.
			for(int i = 0; i < itemIndex; i++) {
				if(rowSelected[i] || eventID == ViewTool.EVENT_FUND_CHEDAN_ALL || eventID == ViewTool.EVENT_REVOKE_ALL) {
					rowSelected[i] = true;
					index = i;
					selectCount++;
				}
			}
			// An _ALL event with no rows continues with a count of 0 and asks to confirm 0 orders.
			if(selectCount == 0 && (eventID == ViewTool.EVENT_FUND_CHEDAN || eventID == ViewTool.EVENT_REVOKE)) {
				KDS.showMSG("您还没选择要撤单的基金！");
				return;
			}
			String info = "共有" + selectCount + "笔委托需要撤单，请确认！";
			// With exactly one row, index points at it, so the dialog shows its code and name from
			// grid columns 1 and 2, its contract number and its fund account.
			if(selectCount == 1) {
				info = "操作类别：" + "撤单";
				info += "\n基金代码：" + gridData[1][index];
				info += "\n基金名称：" + gridData[2][index];
				info += "\n合同编号：" + listID[index];
				info += "\n基金帐户：" + fundAccountID[index];
			}
			KDS.showOKorCancelDialog("撤单确定", info);
		} else if(eventID == ViewTool.EVENT_OK) {
			// Confirms a revoke and relies on the selectCount and rowSelected values left by the
			// preceding revoke event.
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			// 发送请求
			String[] reqBody = new String[] {"Z", Sys.tradeAccount, Sys.tradePassword, Sys.tradeMark};
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			// The body is written to Request.bos in this order: header strings, then the row count
			// as two bytes, then each selected row's fund code and contract number. Example: two
			// selected rows give count 2 followed by four strings.
			Request.buildReqBody(reqBody, 0, true);
			byte[] countBytes = KUtils.short2Bytes((short)selectCount);
			try {
				Request.bos.write(countBytes);
			} catch(Exception e) {
			}
			if(selectCount > 0) {
				reqBody = new String[selectCount * 2];
				int index = 0;
				for(int i = 0; i < this.itemIndex; i++) {
					if(rowSelected[i]) {
						reqBody[index] = gridData[1][i];
						reqBody[index + 1] = listID[i];
						index += 2;
					}
				}
				Request.buildReqBody(reqBody, 0, false);
			}
			// The reply comes back under ID 160, which handleCD treats as the revoke receipt.
			NetEngine.registerReqID(160);
			NetEngine.addRequest(Request.MF_JY, (short)160, Request.bos.toByteArray(), (byte)0, (byte)1);
			NetEngine.startNetWorkBg();
			KDS.showProgressDialog("正在提交请求...请稍候!");
		} else if(eventID == ViewTool.EVENT_FUND_SUBSCRIBE){
			// Opens the subscription form with the fund code of the highlighted row, only when a
			// row inside the loaded range is selected.
			if(gridData != null && selectIndex >= 0 && selectIndex < itemIndex ) {
				ScrollViewLayout.inflate(R.layout.fund_sg, getContext(), 0, gridData[1][selectIndex]).show();
			}
		}else if(eventID == ViewTool.EVENT_CANCEL) {
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
		}
	}

	/* 根据当前的功能是否有菜单 */
	@Override
	public boolean onCreateMenu(Menu menu, int type) {
		// 菜单是否显示需要在子类处理
		if(type == 0) {
			// Only menu type 0 gets a menu: revoke-all for modes 0 and 2, fund codes for mode 4.
			if(modeID == 0 || modeID == 2) {
				KDS.activity.getMenuInflater().inflate(R.menu.menu_revoke_all, menu);
				return true;
			} else if(modeID == 4) {
				KDS.activity.getMenuInflater().inflate(R.menu.menu_fundcodes, menu);
				return true;
			}
		}
		return false;
	}

	/* 不同的查询具有不同的标题标签 */
	static final int[] arrStrIDs = {R.array.FundCDStr, R.array.FundShareStr, R.array.FundWTStr, R.array.FundCJStr, R.array.FundDMStr};
	/**
	 * arrStrIDs, arrIntIDs and titles are parallel and indexed by modeID; a new mode needs an
	 * entry in each, plus a case in action and in handleData.
	 */
	static final int[] arrIntIDs = {R.array.FundCDInt, R.array.FundShareInt, R.array.FundWTInt, R.array.FundCJInt, R.array.FundDMInt};
	static final String[] titles = {"基金撤单查询", "基金份额查询", "基金委托查询", "基金成交查询" , "基金代码查询"};
}
