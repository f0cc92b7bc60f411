/*
 * Keeps the user's watchlist as one comma-joined string of stock codes in the static mycodes field
 * and shows live quotes for it in a 15-column grid. handleEvent turns menu and dialog events into
 * edits of mycodes, such as add, delete, move, batch add, clear, merge or replace. Each edit is
 * saved to shared preferences and is usually followed by requestZX, which registers this view as
 * the network handler and sends the quote request. handleData parses either the backup/restore
 * reply (requestID 500) or the quote list. During trading time it schedules the next refresh.
 */
package views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.LinearLayout;

import gp.activitys.InputDialog;
import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

//自选股列表
public class StkMyCodesView extends StkListView {
	/**
	 * Column headers; the name column is first and the code column is last, matching where
	 * handleData writes record fields 3 and 2.
	 */
	public static final String[] zxTitle = { " 名称 ", "涨跌幅", "现价", "涨跌", "买入价",
			"卖出价", "昨收", "总量", "金额", "今开", "最高", "最低", "市盈率", "换手%", "代码" }; // 自选用
	/**
	 * zxIndexs[k] is the record field shown in column k. handleData gets the column for field j
	 * through getMappingIndex and treats -1 as a field that is not displayed.
	 */
	public static final int[] zxIndexs = { 3, 37, 9, 36, 16, 26, 4, 10, 11, 6,
			7, 8, 45, 44, 2 };
	/**
	 * Row count of the last quote reply; handleData compares the next reply's count with it to
	 * tell whether a pending code was accepted.
	 */
	public static int myCodesCount;// 自选股数量，用于判断添加的股票代码是否存在
	public static String downloads = null;// 临时存储从服务器取回的自选股代码
	/**
	 * Null until initMyCodes runs, then "" when empty; the indexOf calls below need it loaded.
	 */
	public static String mycodes = null;// 添加，删除自选股，上下移动调整都需要修改
	/**
	 * A code sent to the server for checking, which waits here until handleData decides whether to
	 * keep it.
	 */
	public static String addStockCode = null;
	/**
	 * Set once the list is sorted by change; move up/down are then disabled, since the row order
	 * no longer matches mycodes.
	 */
	boolean isOrder;
	/**
	 * 500 marks a pending backup/restore reply; requestZX resets it to 0 for quote replies.
	 */
	int requestID;
	/**
	 * The sort field and direction sent with every quote request; EVENT_ORDER_ZDF toggles directID
	 * between 0 and 1.
	 */
	int srtID;
	int directID;

	// 添加自选股
	public static void addCode(String code) {

		initMyCodes();
		// The existence check is a substring search on the joined string.
		boolean isExsit = (mycodes.indexOf(code) >= 0);

		if (!isExsit) {
			// A length above 5 is taken to mean at least one six-digit code is present; otherwise
			// the code replaces the string, e.g. "" becomes "600000".
			if (mycodes.length() > 5) {
				mycodes += "," + code;
			} else {
				mycodes = code;
			}
			ViewTool.save2SharedPreference(ViewTool.mycodes_name, ViewTool.mycodesKey, mycodes);
			ViewTool.showMSG("添加成功！");
		} else
			ViewTool.showMSG("已存在你的自选股票中！");
	}

	// 初始化自选股
	public static void initMyCodes() {
		if (mycodes == null) {
			mycodes = (String) ViewTool.getSharedPreference(ViewTool.mycodes_name,
					ViewTool.mycodesKey, 2, "");
		}
	}

	// 批量添加自选股
	public static void batchAddCodes() {
		boolean hasNew = false;
		// pyBoolean[i] marks a checked entry, and pyCodes[i][1] holds its code; indexOf runs
		// before the null test, so mycodes must already be loaded.
		for (int i = 0; i < ViewTool.pyBoolean.length; i++) {
			if (ViewTool.pyBoolean[i]
					&& mycodes.indexOf(ViewTool.pyCodes[i][1]) == -1) {
				if (mycodes == null || "".equals(mycodes)) {
					mycodes = ViewTool.pyCodes[i][1];
				} else {
					mycodes += "," + ViewTool.pyCodes[i][1];
				}
				hasNew = true;
			}
		}
		// Saves and reports only when at least one code was appended.
		if (hasNew) {
			ViewTool.save2SharedPreference(ViewTool.mycodes_name, ViewTool.mycodesKey, mycodes);
			ViewTool.showMSG("添加成功！");
		}
	}

	// 删除自选股
	public static void delCode(String code) {

		int index = mycodes.indexOf(code);
		if (index > -1) {
			// Example with "600000,000001,300001" (length 20): deleting the whole string's worth
			// clears it, which is how EVENT_DEL_ALL_OK empties the list.
			if (code.length() == mycodes.length()) {
				mycodes = "";
			} else if (index == 0) {
				mycodes = mycodes.substring(code.length() + 1);
			} else if (index < (mycodes.length() - code.length() - 1)) {
				mycodes = mycodes.substring(0, index - 1)
						+ mycodes.substring(code.length() + index);
			} else {
				// The last code "300001" at index 14 fails the test above, so the result keeps the
				// text up to its preceding comma: "600000,000001".
				mycodes = mycodes.substring(0, index - 1);
			}
			ViewTool.save2SharedPreference(ViewTool.mycodes_name, ViewTool.mycodesKey, mycodes);
			ViewTool.showMSG("删除成功！");
		}
	}

	// 把六位数的股票代码加入自选股中，isAdd = true,本地添加；=false 会到服务器上检测通过之后才添加
	public void addToMyStockCodes(String code, boolean isAdd) {

		// A null code or one shorter than six characters is ignored.
		if (code != null && code.length() >= 6) {
			boolean isExsit = (mycodes.indexOf(code) >= 0);

			if (isExsit) {
				addStockCode = null;
				ViewTool.showMSG("已存在你的自选股票中！");
			} else {
				if (!isAdd) {
					addStockCode = code;
					// Requests quotes for the list with the code appended; handleData keeps the
					// code only if the reply has more rows than before.
					requestZX(mycodes + "," + code, 0, 0, 0, 0);
				} else {
					addCode(code);
					addStockCode = null;
				}
			}
		}
	}

	// 自选股列表上下移动
	public void moveCodeList(int s, boolean isUp) {

		// Row 0 cannot move up, and row itemIndex - 1 cannot move down.
		if ((isUp && s == 0) || (!isUp && s == (itemIndex - 1))) {
			return;
		}

		String sp = ",";
		String[] codes = ViewTool.split(mycodes, sp);

		String tCode = codes[s];

		// selectIndex follows the moved code, so repeated moves keep moving the same row.
		selectIndex = isUp ? s - 1 : s + 1;
		codes[s] = codes[selectIndex];
		codes[selectIndex] = tCode;

		mycodes = codes[0];
		for (int i = 1; i < codes.length; i++) {
			mycodes += sp + codes[i];
		}

		ViewTool.save2SharedPreference(ViewTool.mycodes_name, ViewTool.mycodesKey, mycodes);

		// Re-requests so that the grid shows the new order.
		requestZX(mycodes, 0, srtID, directID, 0);
	}

	public StkMyCodesView(Context context) {
		super(context);
		initGrid(zxTitle, zxTitle.length, 0);
	}

	@Override
	public void action(int action) {
		RootLayout.setTitle(R.string.title_mycode);
		// Loads the saved list on first show; the default "" keeps mycodes non-null for the log
		// call and the request.
		initMyCodes();
		Log.i("codes", mycodes);
		requestZX(mycodes, 0, srtID, directID, 0);
	}

	public void requestZX(String codes, int wCount, int bSort, int bDirect,
			int index) {
		// Resetting requestID makes handleData parse the reply as a quote list, even if a backup
		// reply was pending.
		requestID = 0;
		String url = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
		NetEngine.requestRegister(buildHandler(), url);
		Request.reqZX(codes, (short) wCount, (byte) bSort, (byte) bDirect,
				(short) index);
		NetEngine.startNetWork();
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		// Builds a fresh view that shows the same grid data and colours as this one.
		StkMyCodesView vc = new StkMyCodesView(context);
		vc.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0F));
		vc.initGrid(zxTitle, zxTitle.length, 0);
		vc.setGridData(gridData, gridColors, null, 0);
		return vc;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;

		// Backup/restore reply: a message string, then a code list. A list longer than 2
		// characters is kept in downloads, and the YES/NO dialog result is merged in handleEvent.
		if (requestID == 500) {
			int pos = 0;

			int len = KUtils.bytes2Stringlen(data, pos);
			String msg = KUtils.bytes2String(data, pos, len);

			pos += len + 1;

			len = KUtils.bytes2StringZlen(data, pos);
			String codelist = KUtils.bytes2StringZ(data, pos, len);

			if (codelist.length() > 2) {
				downloads = codelist;
				ViewTool.showYorNDialog("合并提示！", "是否合并本地自选股？");
			} else if (msg.length() > 0) {
				ViewTool.showMSG(msg);
			}
			return;
		}

		// Indexed by KFloat.compare(...) + 1, so a result of -1, 0 or 1 picks green, white or red.
		int[] color = new int[3];
		color[0] = Color.GREEN;
		color[1] = Color.WHITE;
		color[2] = Color.RED;

		int pos = 0;
		int[] dims = new int[2];

		int count = KUtils.bytes2Short(data, pos);
		pos += 2;

		dims[0] = zxTitle.length;
		dims[1] = count;

		// Arrays are column-major, [column][row].
		String[][] listData = new String[dims[0]][dims[1]];
		int[][] listColor = new int[dims[0]][dims[1]];

		// Per-record flags; bit 0x10 marks a suspended stock.
		short[] t = new short[count];
		int tmpVal = 0;

		// 前一天收盘价
		KFloat preClosePrice = new KFloat();
		KFloat littleVOL = new KFloat();
		// Left as constructed and used as the baseline for colouring columns 1 and 3.
		KFloat nullVOL = new KFloat();
		// 每条记录固定 46 个字段
		for (int i = 0; i < count; i++) {
			// Every field is read in a fixed width (2, 2, 9, 26, 1 or 4 bytes), and pos must
			// advance even when index is -1, or every later field and record is read from the
			// wrong offset.
			for (int j = 0; j < 46; j++) {
				int index = ViewTool.getMappingIndex(j, zxIndexs);
				switch (j) {
				case 0:
					pos += 2;
					break;
				case 1:
					t[i] = KUtils.bytes2Short(data, pos);
					pos += 2;
					break;
				case 2:
					listData[dims[0] - 1][i] = KUtils.bytes2StringZ(data, pos, 9);
					pos += 9;
					listColor[dims[0] - 1][i] = Color.YELLOW;
					break;
				case 3:
					// Row numbers start at 1, e.g. "1." followed by the name.
					listData[0][i] = (i + 1) + "." + KUtils.bytes2String(data, pos, 26);
					pos += 26;
					listColor[0][i] = Color.YELLOW;
					break;
				// A one-byte field. A suspended flag blanks bid and ask, and a byte of 1 blanks
				// columns 1 to 13 except column 6. Columns 12 and 13 are then rewritten by fields
				// 44 and 45, which come later.
				case 43:// 是否停牌
					if ((t[i] & 0x10) != 0) {
						if (listData.length >= 6) {
							listData[4][i] = "---";// 买入
							listData[5][i] = "---";// 卖出
						}
					}

					if (data[pos] == 1) {
						for (int s = 1; s < dims[0] - 1; s++) {
							if (s == 6) {
								continue;
							}
							listData[s][i] = "---";
						}
					}
					pos++;
					break;
				case 44:// 换手率
					// Empty statement; field 44 falls through to the same handling as 45.
					;
				case 45:// 市盈率
					if (index != -1) {
						tmpVal = KUtils.bytes2Integer(data, pos);
						littleVOL.init(tmpVal);

						listData[index][i] = (j == 44 ? littleVOL.toString("")
								: littleVOL.toString());
						// 停牌
						if ((t[i] & 0x10) != 0) {
							listData[index][i] = "---";
						}
					}
					if (index != -1) {
						listColor[index][i] = Color.WHITE;
					}
					// Four bytes are skipped even when the field is not displayed.
					pos += 4;
					break;
				default:
					if (index != -1) {
						tmpVal = KUtils.bytes2Integer(data, pos);
						littleVOL.init(tmpVal);
						// Column 1 is formatted with the "%" argument.
						listData[index][i] = (index == 1 ? littleVOL
								.toString("%") : littleVOL.toString(""));

						if (index == 6) {
							preClosePrice.init(tmpVal);
						}

						if (index == 6 || index == 7 || index == 8
								|| index == 12 || index == 13) {
							listColor[index][i] = Color.WHITE;
						} else {
							// The change columns are coloured by sign, against nullVOL.
							if (index == 1 || index == 3) {
								listColor[index][i] = color[KFloat.compare(
										littleVOL, nullVOL) + 1];
							} else {
								// Bid and ask (columns 4 and 5) stay white; the other prices are
								// compared with the previous close.
								listColor[index][i] = (index > 3 && index < 6) ? Color.WHITE
										: color[KFloat.compare(littleVOL,
												preClosePrice) + 1];
							}
						}

					}

					pos += 4;
					break;
				}
			}
		}

		// More rows than last time means the appended code was accepted, so it is saved locally. A
		// null addStockCode, as on a first load, does nothing there.
		if (myCodesCount < count) {
			// 因为调用同样的接口，要分清楚是添加或者是获取行情列表
			addToMyStockCodes(addStockCode, true);
		} else {
			// Example: 3 codes, a request with a 4th, and a reply of 3 rows means the code was
			// rejected.
			if (addStockCode != null) {
				addStockCode = null;
				ViewTool.showMSG("股票代码不存在！");
			}
		}

		myCodesCount = count;

		// Style 1 for columns 1 to 13; the name and code columns keep 0.
		int[] layoutStyle = new int[15];
		for (int k = 1; k <= 13; k++) {
			layoutStyle[k] = 1;
		}
		setGridData(listData, listColor, layoutStyle, 0);

		if (Sys.duringTradeTime()) {
			// The refresh period is in seconds, so it is converted to milliseconds.
			postDelayed(superViewRunnable, Sys.quoteRefreshTime * 1000);
		}
	}

	@Override
	public void handleEvent(int eventID, Object eventData) {
		if (eventID == ViewTool.EVENT_LIST_OK) {
			// Opens the minute chart for the chosen row's code.
			StkMinuteView v = new StkMinuteView(getContext(),
					(String) eventData);
			RootLayout.showView(v, false);
		} else if (eventID == ViewTool.EVENT_ADD_TO_CODE) {
			String stockcode = (String) eventData;
			addToMyStockCodes(stockcode, false);
		} else if (eventID == ViewTool.EVENT_LONG_CLICK) {
			String[] titles = getResources().getStringArray(
					R.array.q_mycodes_title);
			int[] events = getResources().getIntArray(R.array.q_mycodes_event);

			KMenuItem[] items = new KMenuItem[titles.length];
			for (int i = 0; i < items.length; i++) {
				boolean enabled = true;
				// Delete items are disabled when the list is empty.
				if (myCodesCount < 1
						&& (events[i] == ViewTool.EVENT_DELCODE || events[i] == ViewTool.EVENT_DEL_ALL)) {
					enabled = false;
				}
				if (isOrder && (events[i] == ViewTool.EVENT_MOVE_UP || events[i] == ViewTool.EVENT_MOVE_DOWN))
					enabled = false;
				items[i] = new KMenuItem(0, 0, events[i], titles[i], null,
						enabled);
			}
			RootLayout.showMenuPanel(items);
		} else if (eventID == ViewTool.EVENT_SHOW_Q_MENU) {
			String[] titles = getResources().getStringArray(R.array.q_sys_title);
			int[] events = getResources().getIntArray(R.array.q_sys_event);

			KMenuItem[] items = new KMenuItem[titles.length];
			for (int i = 0; i < items.length; i++) {
				items[i] = new KMenuItem(0, 0, events[i], titles[i], null);
			}
			RootLayout.showMenuPanel(items);
		} else if (eventID == ViewTool.EVENT_SHOW_M_MENU) {
			String[] titles = getResources().getStringArray(
					R.array.m_mycodes_title);
			int[] events = getResources().getIntArray(R.array.m_mycodes_event);

			KMenuItem[] items = new KMenuItem[titles.length];
			for (int i = 0; i < items.length; i++) {
				items[i] = new KMenuItem(0, 0, events[i], titles[i], null);
			}
			RootLayout.showMenuPanel(items);
		} else if (eventID == ViewTool.EVENT_ADDCODE) {
			// 跳转到选择股票的界面进行输入
			Intent intent = new Intent(getContext(), InputDialog.class);
			intent.setAction("add");
			KDS.activity.startActivityForResult(intent, ViewTool.REQUEST_INPUT);
		} else if (eventID == ViewTool.EVENT_DELCODE) {
			// Deletes the selected row's key, then reloads quotes.
			delCode(getKey(selectIndex));
			requestZX(mycodes, 0, srtID, directID, 0);
		} else if (eventID == ViewTool.EVENT_DEL_ALL) {
			ViewTool.showDialog("删除提示！", "您确定删除全部自选股票吗？");
		} else if (eventID == ViewTool.EVENT_ORDER_ZDF) {
			isOrder = true;
			srtID = Sys.PX_ZDF;
			directID = (directID == 0 ? 1 : 0);
			requestZX(mycodes, 0, srtID, directID, 0);
		} else if (eventID == ViewTool.EVENT_MOVE_UP) {
			moveCodeList(selectIndex, true);
		} else if (eventID == ViewTool.EVENT_MOVE_DOWN) {
			moveCodeList(selectIndex, false);
		} else if (eventID == ViewTool.EVENT_DEL_ALL_OK) {
			delCode(mycodes);
			requestZX(mycodes, 0, srtID, directID, 0);
		} else if (eventID == ViewTool.EVENT_ADD_CODES_BATCH) {
			batchAddCodes();
			requestZX(mycodes, 0, srtID, directID, 0);
		} else if (eventID == ViewTool.EVENT_UPLOAD_MYCODES
				|| eventID == ViewTool.EVENT_DOWNLOAD_MYCODES) {// 备份或恢复
			String CPID = ViewTool.getRes().getString(R.string.config_cpid);
			// Marks the reply for the backup branch of handleData. body[2] is "1" to upload and
			// "0" to download, and body[5] is left unset.
			requestID = 500;

			String[] body = new String[6];
			body[0] = Sys.phoneID;
			body[1] = "0";
			body[2] = (eventID == ViewTool.EVENT_UPLOAD_MYCODES ? "1" : "0");
			body[3] = CPID;
			body[4] = mycodes;

			String url = Sys.getServerAddr(Sys.SERVER_SYS, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			Request.request(body, 0, (short) 5,
					(short) 3, true);
			NetEngine.startNetWork();
		} else if (eventID == ViewTool.EVENT_YES
				|| eventID == ViewTool.EVENT_NO) {
			// YES appends downloaded codes that are missing locally; e.g. local "A,B" with
			// download "B,C" gives "A,B,C". NO replaces the list, giving "B,C".
			if (eventID == ViewTool.EVENT_YES) {
				String[] list = ViewTool.split(downloads, ",");
				String[] locallist = ViewTool.split(mycodes, ",");

				for (int i = 0; i < list.length; i++) {
					boolean has = false;
					for (int j = 0; j < locallist.length; j++) {
						if (list[i].equals(locallist[j])) {
							has = true;
							break;
						}
					}

					if (!has) {
						mycodes = (mycodes == null || mycodes.length() == 0) ? list[i]
								: mycodes + "," + list[i];
					}
				}
			} else {
				mycodes = downloads;
			}
			ViewTool.save2SharedPreference(ViewTool.mycodes_name, ViewTool.mycodesKey, mycodes);

			requestZX(mycodes, 0, srtID, directID, 0);
		} else if (eventID == ViewTool.EVENT_NET_REFRESH){//对于自选股来说，自动刷新也该是刷新自选股列表
			requestZX(mycodes, 0, srtID, directID, 0);
		}
	}

	@Override
	public boolean onCreateMenu(Menu menu, int type) {
		// Type 0 inflates the options menu; any other type fills a context menu whose item IDs are
		// the event values.
		if (type == 0) {
			KDS.activity.getMenuInflater().inflate(R.menu.menu_mycodes, menu);
		} else {
			String[] titles = getResources().getStringArray(
					R.array.MenuMycodesStr);
			int[] events = getResources().getIntArray(R.array.MenuMycodesInt);
			ContextMenu cmenu = (ContextMenu) menu;
			cmenu.setHeaderTitle(R.string.title_mycode);
			cmenu.setQwertyMode(true);
			for (int i = 0; i < titles.length; ++i) {
				cmenu.add(0, events[i], 0, titles[i]);
			}
		}
		return true;
	}

	@Override
	public String getCode() {
		return getKey(selectIndex);
	}

	@Override
	public int getType() {
		return 0;
	}

}
