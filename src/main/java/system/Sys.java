/*
 * Holds the app's global state as static fields and helpers: stock market constants, account and
 * login values, server address tables, a page history stack, and trading-hours logic. Server
 * addresses live in two places. hashServer maps each service key to its current address, and
 * vServers keeps the known addresses for each service type. getServerAddr reads the current
 * address and records the service type, and onChangeServer then moves that type to the next known
 * address. putTree and popTree keep the current page's data in curCacheData and stack earlier
 * entries in vStackData. setTimeFix must run before duringTradeTime for the server clock offset to
 * apply.
 */
package system;

import android.app.ProgressDialog;
import android.os.Handler;

import gp.activitys.R;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import views.RootLayout;
import views.ViewHandler;
import views.ViewTool;

// 工程中的所有静态变量都应该在这里初始化

public final class Sys {
	/**
	 * ************************************************************** 股票
	 * 静态数据
	 * ******************************************************************
	 */
	public static final short MT_SHENZHEN = 1; // 深市
	public static final short MT_SHANGHAI = 2; // 沪市

	public static final short CT_STOCKA = 1; // 类型:A股
	public static final short CT_STOCKB = 2; // 类型:B股
	public static final short CT_FUND = 4; // 类型:基金
	public static final short CT_QZ = 8; // 类型:权证
	public static final short CT_INDEX = 16; // 类型:指数
	public static final short ST_HSINDEX = 64; // 恒生(香港)
	public static final short ST_BOND = 32; // 债券
	public static final short ST_CYB = 128; // 创业板

	public static final short KX_5MIN = 257; // K线:5分
	public static final short KX_15MIN = 259; // K线:15分
	public static final short KX_30MIN = 262; // K线:30分
	public static final short KX_60MIN = 268; // K线:60分
	public static final short KX_DAY = 513; // K线:日
	public static final short KX_WEEK = 769; // K线:周
	public static final short KX_MONTH = 1025; // K线:月

	public static final byte PX_CODE = 0x01;
	public static final byte PX_ZRSP = 0x02;
	public static final byte PX_ZGCJ = 0x03;
	public static final byte PX_ZDCJ = 0x04;
	public static final byte PX_ZJCJ = 0x05;
	public static final byte PX_CJSL = 0x06;
	public static final byte PX_CJJE = 0x07;
	public static final byte PX_ZDF = 0x08;
	public static final byte PX_ZF = 0x09;
	public static final byte PX_HS = 0x0a;
	public static final byte PX_SY = 0x0b;

	public static final int MAX_NAME_LENGTH = 26;
	public static final int MAX_CODE_LENGTH = 9;

	/**
	 * duringTradeTime returns false while this is 0 or less.
	 */
	public static int quoteRefreshTime = 0;

	/**
	 * ************************************************************** 一般变量
	 * ******************************************************************
	 */

	public static int cardClass = 1; // 卡类别
	public static int chargeType; // 交易方式
	public static String useStatus; // 使用状态
	public static String useBalance; // 账户金额;
	public static int chargeFunction; // 能否交易标志
	public static String khAccount; // 开户帐号;
	public static String accountType; // 账户类型
	public static boolean isLogined = false; // 是否已经登录
	public static String tradeAccount = "TRADE_ACCOUNT_PLACEHOLDER"; // 交易帐号
	public static String tradePassword = "TRADE_PASSWORD_PLACEHOLDER"; // 交易密码
	public static String customerID;
	public static String deptID; // 部门号
	public static int serverIndex = 0;

	public static boolean isFirstExperience = false; // 用于体验版
	public static String[] stockholderCodes; // 股东代码
	public static String[] stockholderNames; // 股东名称
	public static String[] stockExchangeCodes; // 交易所代码
	public static String[][] cpList; // 产品列表
	public static String[][] chargeMode; // 证券可查资金方式
	public static String[][] detpList; // 营业部列表
	public static String[][] bankInfo; // 银行信息
	public static String tradeMark;
	public static String bindAccount; // 绑定帐号
	public static String title; // 菜单标题
	public static String msg; // 菜单内容
	public static String wapUrl; // 链接
	public static String promptInfo; // 提示信息
	public static String updateInfo; // 更新信息
	public static int ggDate; // 公告日期

	public static int fontType; // 字体设置

	public static int backgroundType; // 背景类型

	public static int connectType;

	public static int tradeOutTime; // 多长时间没操作则显示提示信息 0:关闭

	public static String positiveButton; // 选中
	
	public static String negativeButton; // 继续

	public static final int PTL_NONE = 0; // 协议类型
	public static final int PTL_HTTP = 1; // HTTP
	public static final int PTL_SOCKET = 2; // SOCKET

	public static final int SERVER_LOGIN = 0; // 服务类型
	public static final int SERVER_INFO = 1; // 信息站
	public static final int SERVER_STK = 2; // STK
	public static final int SERVER_TRADE = 3; // 交易
	public static final int SERVER_SYS = 4; // SYS

	public static String[] protocolHeader = { "", "http://", "socket://" };

	/**
	 * One Vector for each of the five SERVER_ constants. Each element is a String[] of address,
	 * city name and city code.
	 */
	public static Vector[] vServers = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };

	public static Hashtable<String, String> hashServer = new Hashtable<String, String>(); // 服务器IP

	/**
	 * Indexed by the SERVER_ constants. These strings are the keys into hashServer.
	 */
	public static String[] serverKeys = { "login", "info", "stock", "trade", "sys" };

	public static String[] selectedServers = { "", "", "" };

	public static String[][] serverAddr = new String[2][];

	/**
	 * Each element is an Object[] pairing an int[] key with that page's data.
	 */
	public static Vector vStackData = new Vector();

	/**
	 * Slot 0 holds the current int[] key, and slot 1 holds its data.
	 */
	public static Object[] curCacheData = new Object[2];
	/**
	 * ***************************************************************** 临时变量
	 * ******************************************************************
	 */

	public static int cityIndex = 0; // 登陆界面已选中的 市
	public static String phoneID = "0"; // 手机ID唯一，在网络链接中判断
	public static String phonePSW = "0"; // 手机使用密码，在网络链接中判断
	public static String client_ver = "3.0.8";
	public static String client_type = "01000"; // 01-android 00-标准版本 000---
												// 版本编号（前面补0）
	public static String imeiInfo = ""; // 手机IMEI号

	public static String[][][] serverManager;

	public static ProgressDialog progressDialog;

	public static Handler tradeHander; // 交易消息

	public static boolean hasOneSite; // 已经有一站点
	public static boolean isKeySetting;
	public static boolean hasAddMoney; // 已经追加了帐号可查资金是否生效

	public static boolean hasPrompt; // 是否有更新提示

	/**
	 * 24 is added when the offset is computed, so hourFix is never negative. duringTradeTime
	 * reduces it modulo 24.
	 */
	public static int hourFix;// 服务器与本机时差
	public static int minuteFix;

	public static long lastTradeTime; // 最后一次交易时间

	public static String[][] fundChargeMode;

	public static boolean isHoliday = false; // false为其它，true为法定假日

	public static void updateLastTradeTime() {
		lastTradeTime = System.currentTimeMillis();
	}

	/**
	 * EVENT_MAIN_PAGE goes to the trade handler only when the current view's type is 1. The
	 * handler is dropped either way.
	 */
	public static void loginOut() {
		isLogined = false;
		ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
		if (tradeHander != null && vh.getType() == 1) {
			tradeHander.sendEmptyMessage(ViewTool.EVENT_MAIN_PAGE);
		}
		tradeHander = null;
	}

	/**
	 * Makes iPara and oPara the current entry. If an earlier entry exists and its key differs in
	 * either of its first two ints, that entry is pushed onto vStackData first. When the earlier
	 * key's first int is 0, the newest stacked entry with the same second int is removed before
	 * the push, so only one copy remains. Example: current {0,5} and new {0,6} remove a stacked
	 * {x,5}, then push {0,5}.
	 */
	public static void putTree(int[] iPara, Object oPara) {
		int[] iItem;

		iItem = (int[]) curCacheData[0];
		if (iItem != null && (iItem[0] != iPara[0] || iItem[1] != iPara[1])) {
			for (int i = vStackData.size() - 1; i >= 0 && iItem[0] == 0; i--) {
				Object[] item = (Object[]) vStackData.elementAt(i);
				int[] iType = (int[]) item[0];
				if (iItem[1] == iType[1]) {
					vStackData.removeElementAt(i);
					break;
				}
			}

			vStackData.addElement(new Object[] { curCacheData[0], curCacheData[1] });
		}
		curCacheData[0] = null;
		curCacheData[1] = null;
		curCacheData[0] = iPara;
		curCacheData[1] = oPara;
	}

	/**
	 * With isForce set, the current entry is pushed whatever its key, with no duplicate check.
	 * Without it, the current entry is simply replaced.
	 */
	public static void putTree(int[] iPara, Object oPara, boolean isForce) {
		if (isForce && curCacheData[0] != null) {
			vStackData.addElement(new Object[] { curCacheData[0], curCacheData[1] });
		}
		curCacheData[0] = null;
		curCacheData[1] = null;
		curCacheData[0] = iPara;
		curCacheData[1] = oPara;
	}

	/**
	 * Drops only the top of the stack. curCacheData is left as it is.
	 */
	public static void popTree() {
		if (vStackData.size() > 0) {
			vStackData.removeElementAt(vStackData.size() - 1);
		}
	}

	public static boolean hasSubReturn() {
		return false;
	}

	public static void setServer(int cityIndex, int serverType, int pos, String ip, String port, String cityCode,
			String cityName) {
		String addr = ip + ":" + port;
		// The first address given for a service becomes its current address. Trade addresses are
		// overwritten on every call.
		if (!hashServer.containsKey(serverKeys[serverType]) || serverType == SERVER_TRADE) {
			hashServer.put(serverKeys[serverType], addr);
		}

		addServer(serverType, addr, cityName, cityCode);
	}

	/**
	 * 设置某类服务器的地址，为空或长度不足9的地址被忽略
	 * 
	 * @param serverType
	 *            服务类型
	 * @param addr
	 *            (XXX.XXX.XXX.XXX:XXXXX)
	 */
	public static void setIP(int serverType, String addr) {
		if (addr == null || addr.length() < 9) return;
		hashServer.put(serverKeys[serverType], addr);
	}

	/**
	 * Duplicates are matched by address only, so the first city name and code seen for an address
	 * are kept.
	 */
	public static void addServer(int serverType, String addr, String cityName, String cityCode) {
		if (addr == null) return;
		for (int i = 0; i < vServers[serverType].size(); i++) {
			String[] item = (String[]) vServers[serverType].elementAt(i);
			if (addr.equals(item[0])) return;
		}
		vServers[serverType].addElement(new String[] { addr, cityName, cityCode });
	}

	public static void clearLoginServer() {
		vServers[SERVER_LOGIN].removeAllElements();
	}

	/**
	 * Joins addresses and names with commas, for example "a:1,b:2" and "A,B". An empty list leaves
	 * the saved preferences unchanged.
	 */
	public static void saveLoginServer() {
		int size = vServers[SERVER_LOGIN].size();
		if (size == 0) return;
		String addr = "";
		String sname = "";
		for (int i = 0; i < size; i++) {
			String[] item = (String[]) vServers[SERVER_LOGIN].elementAt(i);
			addr += item[0];
			sname += item[1];
			if (i + 1 < size) {
				addr += ",";
				sname += ",";
			}
		}
		ViewTool.save2SharedPreference(ViewTool.SHARED_NETWORKING, ViewTool.KEY_LOGIN_SERVER_ADDRESS, addr);
		ViewTool.save2SharedPreference(ViewTool.SHARED_NETWORKING, ViewTool.KEY_LOGIN_SERVER_NAMES, sname);
	}

	/**
	 * Returns null rather than an empty array when none are known. The rows are the same arrays
	 * stored in vServers.
	 */
	public static String[][] getServers(int serverType) {
		if (vServers[serverType].size() != 0) {
			int size = vServers[serverType].size();
			String[][] ipinfos = new String[size][];
			for (int i = 0; i < size; i++)
				ipinfos[i] = (String[]) vServers[serverType].elementAt(i);
			return ipinfos;
		}
		return null;
	}

	public static boolean hasAddr(int servertype) {
		String addr = hashServer.get(serverKeys[servertype]);
		return addr != null;
	}

	public static int bkServerType;

	public static String getServerAddr(int serverType, int protocol) {
		bkServerType = serverType;
		String addr = hashServer.get(serverKeys[serverType]);
		if (addr == null) {
			addr = (String) ViewTool.getSharedPreference(ViewTool.SHARED_NETWORKING,
					ViewTool.KEY_LOGIN_SERVER_ADDRESS, 2);
			String[] loginServers;
			if ("".equals(addr)) loginServers = ViewTool.getRes().getStringArray(R.array.defaultserveraddress);
			else loginServers = ViewTool.split(addr, ",");
			// serverIndex must be below the list's length.
			addr = loginServers[serverIndex];
			hashServer.put(serverKeys[serverType], addr);
		}
		return protocolHeader[protocol] + addr;
	}

	/**
	 * Moves the last requested service type to the next known address, wrapping to the first.
	 * Example: with list [A, B, C] and current C, A becomes current and true is returned. The
	 * result is false when the list has one address or the current one is not in it.
	 */
	public static boolean onChangeServer() {
		boolean r = false;
		String addr = hashServer.get(serverKeys[bkServerType]);
		for (int i = 0; i < vServers[bkServerType].size(); i++) {
			String[] item = (String[]) vServers[bkServerType].elementAt(i);
			if (addr.equals(item[0])) {
				if (i + 1 < vServers[bkServerType].size()) {
					item = (String[]) vServers[bkServerType].elementAt(i + 1);
					hashServer.put(serverKeys[bkServerType], item[0]);
					r = true;
				} else if (vServers[bkServerType].size() > 1) {
					item = (String[]) vServers[bkServerType].elementAt(0);
					hashServer.put(serverKeys[bkServerType], item[0]);
					r = true;
				} else r = false;
				break;
			}
		}
		return r;
	}
	
	public static String defaultServerAddrs = "203.0.113.10:21987";
	
	public static String defaultServerNames = "默认";

	/**
	 * ***************************** 系统 ****************************
	 */

	public static String getYear() {
		// The year is read in the fixed GMT+08:00 zone, not the device zone.
		return String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.YEAR));
	}

	// 根据服务器时间 hhmmss 计算与本机的时差
	public static void setTimeFix(String t) {
		// The server time is left-padded to six digits and its seconds are ignored. For example,
		// "93000" becomes "093000", which reads as 09:30.
		String time = t;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));

		for (; time.length() < 6;) {
			time = "0" + time;
		}
		int sHour = Integer.parseInt(time.substring(0, 2));
		int sMinute = Integer.parseInt(time.substring(2, 4));

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Example: server 09:30 and local 10:45 give hourFix 23 and minuteFix -15.
		hourFix = sHour + 24 - hour;
		minuteFix = sMinute - minute;

	}

	public static boolean duringTradeTime() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		// Continuing that example, local 10:45 becomes hour (10 + 23) % 24 = 9 and minute 45 - 15
		// = 30, which is 09:30.
		int hour = (c.get(Calendar.HOUR_OF_DAY) + hourFix) % 24;
		int minute = c.get(Calendar.MINUTE) + minuteFix;
		// A minute outside 0 to 59 carries into the hour. For example, -15 becomes 45 with the
		// hour one lower.
		if (minute >= 60) {
			hour = (hour + 1) % 24;
			minute = minute % 60;
		} else if (minute < 0) {
			hour = (hour - 1) % 24;
			minute = (minute + 60) % 60;
		}
		// The trading windows are 09:10 through 11:30 inclusive and 13:00 through 14:59. Holidays
		// always count as outside them.
		boolean isDuringTradeTime = false;

		if (isHoliday) isDuringTradeTime = false;
		else if (hour == 9 && minute >= 10 || (hour > 9 && hour < 11)) isDuringTradeTime = true;
		else if (hour == 11 && minute <= 30 || (hour >= 13 && hour < 15)) isDuringTradeTime = true;
		else isDuringTradeTime = false;
		return isDuringTradeTime && Sys.quoteRefreshTime > 0;

	}

	public static void loadSetting() {
	}
}
