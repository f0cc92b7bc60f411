/*
 * Static constants and helpers shared by the views: preference file and key names, request, result
 * and event IDs, text colours, and wrappers that forward messages, dialogs, preferences and
 * resources to the KDS activity. handlePY decodes a server reply of fixed-size stock records. One
 * match is acted on at once; several are stored in the static py arrays before KDS shows a choice
 * dialog, so those arrays must be filled before that dialog reads them.
 */
package views;

import android.content.res.Resources;
import android.text.TextUtils;

import gp.activitys.KDS;

import network.NetEngine;

import util.KUtils;

/**
 * 视图的一些静态数据信息
 */
public class ViewTool {
	
	/*静态文件的名字*/
	public static final String initKey = "init";
	
	/*运行中的文件名*/
	public static final String app_init = "appinit";  
	
	public static final String SHARED_LOGIN = "SharedLogin";
	public static final String KEY_INIT_LOGIN = "InitLogin";
	public static final String SHARED_NETWORKING = "Networking";
	public static final String KEY_INIT_FIRST = "KeyInitFirst";

	public static final String KEY_LOGIN_SERVER_ADDRESS = "LoginServerAddres";
	public static final String KEY_LOGIN_SERVER_NAMES = "LoginServerNames";
	
	public static final String mycodesKey = "mycodes";
	public static final String mycodes_name = "code2010";
	
	
	public static final String KEY_PHONE_PSW = "KeyPhonePSW1.0";
	public static final String KEY_PHONE = "KeyPhone";
	public static final String KEY_REM_PSW = "KeyREMPSW";
	
	/** 文字大小 **/
	public final static float textSize = 20;
	
	
	/*******************界面交互事件************************/
	
	public static final int REQUEST_INFO = 0;
	/**
	 * REQUEST_INPUT and RESULT_OK share the value 1, so REQUEST_* and RESULT_* values are only
	 * meaningful when compared within their own group.
	 */
	public static final int REQUEST_INPUT = 1;
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_ADD = 2;
	
	/**
	 * These IDs are passed as eventID to a view's handleEvent; VipFriendView, for example,
	 * switches on EVENT_SYS_SUBMIT to run its submit routine.
	 */
	public static final int EVENT_OK = 1;	//OK键
	public static final int EVENT_BACK = 2;
	public static final int EVENT_SHOW_Q_MENU = 3;
	public static final int EVENT_NEXT_PAGE = 4;
	public static final int EVENT_PREV_PAGE = 5;
	public static final int EVENT_LONG_CLICK = 6;
	public static final int EVENT_SHOW_M_MENU = 7;
	public static final int EVENT_SHOW_T_MENU = 8;
	public static final int EVENT_CANCEL = 9;
	public static final int EVENT_YES = 10;
	public static final int EVENT_NO = 11;
	public static final int EVENT_GO = 12;
	public static final int EVENT_INPUT_DATE = 13;
	public static final int EVENT_LIST_OK	= 14;
	public static final int EVENT_AGREEE = 15;
	public static final int EVENT_NET_REFRESH = 16;
	public static final int EVENT_NET_ERROR = 17;
	public static final int EVENT_MSG_OK    = 18;
	
	public static final int EVENT_ADD_TO_CODE = 101;
	public static final int EVENT_ADDCODE = 102;
	public static final int EVENT_DELCODE = 103;
	public static final int EVENT_DEL_ALL = 104;
	public static final int EVENT_ORDER_ZDF = 105;
	public static final int EVENT_MOVE_UP = 106;
	public static final int EVENT_MOVE_DOWN = 107;
	
	public static final int EVENT_CHANGE_ORDER = 110;
	public static final int EVENT_ALL_MARKET = 111;
	public static final int EVENT_ALL_ORDER = 112;
	public static final int EVENT_DAPAN_ORDER = 113;
	public static final int EVENT_MYCODES   = 114;
	public static final int EVENT_HSA   = 115;
	public static final int EVENT_HZA   = 116;
	public static final int EVENT_HZB   = 117;
	public static final int EVENT_SZA   = 118;
	public static final int EVENT_SZB   = 119;
	public static final int EVENT_HZJ   = 120;
	public static final int EVENT_SZJ   = 121;
	public static final int EVENT_HZQ   = 122;
	public static final int EVENT_SZQ   = 123;
	public static final int EVENT_CYB   = 124;
	
	
	public static final int EVENT_ORDER_ZDF_A = 130;
	public static final int EVENT_ORDER_XJ	  = 131;
	public static final int EVENT_ORDER_CJL	  = 134;
	public static final int EVENT_ORDER_JE    = 135;
	
	public static final int EVENT_ORDER       = 140;  //排序
	
	public static final int EVENT_QUOTE_FENSHI = 150;
	public static final int EVENT_QUOTE_KLINE = 151;
	public static final int EVENT_QUOTE_BAOJIA = 152;
	public static final int EVENT_QUOTE_FENBI = 153;
	public static final int EVENT_QUOTE_F10 = 154;
	
	public static final int EVENT_KLINE_5 = 160;
	public static final int EVENT_KLINE_15 = 161;
	public static final int EVENT_KLINE_30 = 162;
	public static final int EVENT_KLINE_60 = 163;
	public static final int EVENT_KLINE_DAY = 164;
	public static final int EVENT_KLINE_WEEK = 165;
	public static final int EVENT_KLINE_MONTH = 166;
	
	
	public static final int EVENT_ADD_CODES_BATCH = 177;
	public static final int EVENT_DEL_ALL_OK = 176;
	
	public static final int EVENT_BUY = 360;
	public static final int EVENT_SALE = 361;
	public static final int EVENT_REVOKE = 362;
	public static final int EVENT_REVOKE_ALL = 363;
	public static final int EVENT_QUERY_CLOSE = 364; //今日平仓查询
	public static final int EVENT_QUERY_ASK = 365;   //委托查询
	public static final int EVENT_QUERY_CLOSE_HIS = 366; //历史平仓查询
	public static final int EVENT_QUERY_ASK_HIS = 367;  // 历史委托查询
	public static final int EVENT_EDIT_DATE = 368; //编辑分红选择时间
	public static final int EVENT_FUND_SUBSCRIBE = 369; //场外基金认（申）购
	
	
	public static final int EVENT_FUND_CHEDAN = 300; //场外基金快捷撤单
	public static final int EVENT_FUND_CHEDAN_ALL = 301; //全部撤单
	public static final int EVENT_SYS_SUBMIT = 301; //提交
	
	public static final int EVENT_UPDATE = 202;
	public static final int EVENT_ABOUT = 201;
	public static final int EVENT_EXIT = 203;
	public static final int EVENT_MAIN_PAGE = 204;
	public static final int EVENT_REFRESH_1 = 205;
	public static final int EVENT_SYN_MYCODES = 206;
	public static final int EVENT_ADDTO_MYCODES = 207;
	public static final int EVENT_UPLOAD_MYCODES = 208;
	public static final int EVENT_DOWNLOAD_MYCODES = 209;
	public static final int EVENT_SEND_SMS = 210;
	
	
	/** **********end**********************************/
	
	
	/** 编号码表 **/
	public static String[] pyString;
	/**
	 * Each row is {name, code} as decoded by handlePY, parallel by index with pyString.
	 */
	public static String[][] pyCodes;
	/**
	 * Allocated fresh (all false) by handlePY for each multi-match result, one flag per row of
	 * pyCodes.
	 */
	public static boolean[] pyBoolean;
	
	/**
	 * ARGB values with full alpha, so the colours are opaque.
	 */
	public static final int COLOR_ID_UP = 0xffff0000; //红色
	public static final int COLOR_ID_DOWN = 0xff00ff00; //绿色
	public static final int COLOR_ID_NORMAL = 0xffffffff; //白色
	
	// ===========================================================
	  // Methods
	// ===========================================================
	public static int getMappingIndex(int opType, int[] opTypes) {
		// Linear search that returns the index of the first element equal to opType, or -1 if none
		// matches; for opType 5 in {3,5,5} the result is 1.
		int size = opTypes.length;
		for (int i = 0; i < size; i++) {
        	if (opType == opTypes[i]) {
        		return i;
        	}
		}
		return -1;
	}

	public static void showMSG(String s) {
		KDS.showMSG(s);
	}

	/**
	 * The two-argument form opens KDS's info dialog with name as its title, while the one-argument
	 * overload below uses KDS's plain message dialog.
	 */
	public static void showDialog(String name, String s) {
		KDS.showInfoDialog(name, s);
	}

	public static void showDialog(String s) {
		KDS.showMSGDialog(s);
	}
	
	public static void showYorNDialog(String name, String s) {
		KDS.showYorNDialog(name, s);
	}
	
	/////////////////////////////  here is for android info save
	/**
	 * 保存一些信息到SharedPreference
	 */
	public static void save2SharedPreference(final String spName, final String key, final Object value) {
		// This and the getters below dereference the static KDS.activity, so they can only run
		// once that field is set.
		KDS.activity.save2SharedPreference(spName, key, value);
	}
	
	/**
	 * 读取保存的一些信息
	 */
	public static Object getSharedPreference(final String spName, final String key, final int returnType) {
		return KDS.activity.getSharedPreference(spName, key, returnType);
	}
	
	/**
	 * Same as the three-argument overload, but passes defaultValue on to the activity.
	 */
	public static Object getSharedPreference(final String spName, final String key, final int returnType,final Object defaultValue) {
		return KDS.activity.getSharedPreference(spName, key, returnType,defaultValue);
	}
	
	/////
	public static String[] split(String str, String division) {
		// Android's TextUtils.split treats division as a regular expression and, unlike
		// String.split, returns an empty array for an empty input string.
		return TextUtils.split(str, division);
	}
	
	////////////////
	public static Resources getRes() {
		return KDS.activity.getResources();
	}
	
	
	/**
	 * Decodes a reply that starts with a 2-byte record count followed by 48-byte records, and then
	 * either acts on the single match or stores all matches for a choice dialog; cinfo.requestID
	 * selects the my-codes path.
	 */
	public static void handlePY(final byte[] revdata, final NetEngine.ConnectInfo cinfo) {
		int pos = 0;
		// A count of zero or less skips all decoding and only shows the not-found message.
		int pywCount = KUtils.bytes2Short(revdata, pos);
		pos += 2;
		
		if (pywCount > 0) {
			String[][] pyInfo = new String[pywCount][2]; 
			String[] pyText = new String[pywCount];
					
			/** 每条记录48字节 **/
			for (int i = 0; (i < pywCount) && (pos <= (revdata.length - 48)); i ++,pos += 48) {
				// Each record is 2 + 2 skipped bytes, a 9-byte code, 9 more skipped bytes and a
				// 26-byte name, 48 in total. The loop stops when fewer than 48 bytes remain, so
				// with length 98 and count 2 the records start at pos 2 and 50; rows past the end
				// of the data stay null.
				int offset = pos;
				
				offset += 2;  //跳过 wType
				offset += 2;  //跳过 wMarket
				
				//cCode 9 股票代码
				pyInfo[i][1] = KUtils.bytes2StringZ(revdata, offset, 9);
				offset += 9;
				
				offset += 9;  //跳过9字节
				
				// offset is now pos + 22, so the name fills the last 26 bytes of the record.
				pyInfo[i][0]= KUtils.bytes2String(revdata, offset, 26); //读取26个字符
										
				// The display text is the code, three spaces, then the name.
				pyText[i] = pyInfo[i][1] + "   " + pyInfo[i][0];
			}
							
			// With one match no dialog is needed, and the code is used directly.
			if (pywCount == 1) {
				// The code is added to the list only when requestID is 10001 and the current view
				// is the my-codes view, which is why the cast below holds; otherwise the app
				// navigates to that stock.
				if ((cinfo.requestID == 10001) 
						&& KDS.isMyCodesView()) {
					StkMyCodesView v = (StkMyCodesView)RootLayout.getCurrView();
					v.addToMyStockCodes(pyInfo[0][1], false);
				}
				else {
					KDS.goStock(pyInfo[0][1]);
				}
			}
			else {
				// The three static arrays are replaced together so that the dialog sees rows,
				// labels and flags of the same length.
				pyCodes = pyInfo;
				pyString = pyText;
				pyBoolean = new boolean[pywCount];
				// requestID 10001 selects the multi-choice dialog and any other ID the
				// single-choice one.
				KDS.activity.showDialog((cinfo.requestID == 10001) ? KDS.DIALOG_SHOW_PY_MULTICHOICE_ID : KDS.DIALOG_SHOW_PY_SINGLECHOICE_ID );
			}
		}
		else {
			ViewTool.showMSG("没有你查询的股票！");
		}
	}
}
