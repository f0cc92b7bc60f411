/*
 * Queues network requests in one shared engine and runs each started request on its own worker
 * thread, reporting back through Android handlers. A caller queues a ConnectInfo with addRequest
 * or requestRegister. It may then attach an encoded POST body with the overload that takes
 * function numbers, and finally calls startNetWork or startNetWorkBg. The worker builds a
 * connection from the request's type bits, runs it, hands it the engine handler through update,
 * and closes it. For each message 200 it handles, the engine handler flips the GPRS bit or
 * requeues the failed request until the retry limit, and it dismisses any progress dialog.
 */
package network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import gp.activitys.KDS;

import java.io.IOException;
import java.util.ArrayList;

import system.Sys;

import views.RootLayout;
import views.ViewHandler;
import views.ViewTool;

// 连接管理器

public class NetEngine {
	/**
	 * Created lazily by the ConnectInfo overload of addRequest. Every other static method that
	 * reads ne depends on that call having happened first.
	 */
	public static NetEngine ne;
	/**
	 * Rises by one for each queued request and falls by one for each message the engine handler
	 * handles. The worker passes connectCount > 1 to update as its hasmore flag.
	 */
	private static int connectCount = 0; // 请求计数
	/**
	 * While this is still 0, requestRegister falls back to CONN_HPS, and failed requests get their
	 * GPRS bit toggled before a retry.
	 */
	public static int successConnType = 0; // 记住成功的连接方式
	public static int encodeID = 0; // 记住编密算法组
	ArrayList<ConnectInfo> arrayList = new ArrayList<ConnectInfo>();
	private ConnectInfo curInfo;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the engine, so
	 * replies are handled on that thread.
	 */
	Handler handler = getHandler();
	/**
	 * Applies only to the next encoded request, because addRequest resets it to 0 right after
	 * encoding.
	 */
	private int cmdver = 0; // 向服务器指定命令号
	public byte[] userID = new byte[8];
	private KCodeEngine ce = new KCodeEngine();

	private NetEngine() {

	}

	public static void addRequest(ConnectInfo ui) {
		if (ne == null) ne = new NetEngine();
		// curInfo is always the most recently queued request. registerReqID and the encoding
		// overload of addRequest change it, so call them after queuing and before starting.
		ne.curInfo = ui;
		ne.addConnInfo(ui);
		connectCount++;
	}

	public static void requestRegister(Handler h, String url) {
		// With successConnType at 0, the type is CONN_HPS = 0x01 + 0x80 + 0x100 = 0x181.
		int i = successConnType == 0 ? ConnectInfo.CONN_HPS : successConnType;
		ConnectInfo ui = new NetEngine.ConnectInfo(h, url, i, null);
		addRequest(ui);
	}

	public static void registerReqID(int reqID) {
		ne.curInfo.requestID = reqID;
	}

	public static void startNetWork() {
		if (ne != null) ne.start();
		RootLayout.startProgress();
	}

	public static void startNetWorkBg() {
		if (ne != null) ne.start();
	}

	public static KCodeEngine getCodeEngine() {
		return ne.ce;
	}

	public static void addRequest(short nMFuncNo, short nSFuncNo, byte[] sBuffer) {

		addRequest(nMFuncNo, nSFuncNo, sBuffer, (byte) 1, (byte) 0);
	}

	public static void addRequest(short nMFuncNo, short nSFuncNo, byte[] sBuffer, byte bCompress, byte bEncrypt) {

		ne.ce.initSendHeader(bCompress, bEncrypt);
		// Setting the POST bit makes the connection write posdata before reading the reply.
		ne.curInfo.connType |= ConnectInfo.CONN_POST;
		// The body is built by the shared code engine from the function numbers, the current
		// session ID, cmdver and userID, using the header just set.
		ne.curInfo.posdata = ne.ce.encode(nMFuncNo, nSFuncNo, ne.ce.getSessionID(), ne.cmdver, ne.userID, sBuffer);

		ne.cmdver = 0; // 用后置0
	}

	public static int getConnectCount() {
		return connectCount;
	}

	public static void setCMDVer(int v) {
		ne.cmdver = v;
	}

	private void start() {
		if (arrayList.size() > 0) {
			// Only the first queued request is sent; clearing the list drops any others queued
			// with it. Both happen on the thread that queues, so the worker never reads the list.
			final ConnectInfo conninfo = arrayList.get(0);
			arrayList.clear();
			Thread enginThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// build returns an HttpConnection for requests whose CONN_HTTP bit is set.
					OnNetConnectListener oncl = build(conninfo);
					try {
						oncl.onHandleConnection();
					} catch (Exception e) {
						// 220 marks a connection failure. The engine handler reads it to decide on
						// a GPRS toggle and a retry.
						conninfo.connState = 220;
						conninfo.msg = e.getMessage();
						e.printStackTrace();
					}
					// 更新
					oncl.update(handler, connectCount > 1);
					// close runs after update whether or not handling threw.
					try {
						oncl.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			enginThread.start();
		}
	}

	/**
	 * Picks the connection class from the request's type bits. Only the CONN_HTTP bit is tested
	 * here.
	 */
	private OnNetConnectListener build(ConnectInfo ui) {
		OnNetConnectListener oncl = null;
		if ((ui.connType & ConnectInfo.CONN_HTTP) == ConnectInfo.CONN_HTTP) { //http连接

			oncl = new HttpConnection(ui);
		}
		return oncl;
	}

	private void addConnInfo(ConnectInfo ci) {
		arrayList.add(ci);
	}

	private Handler getHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Falls for every message, whatever its what value, so the count tracks replies
				// handled.
				connectCount--;
				switch (msg.what) {
					case 200: // 连接结束
						final ConnectInfo ui = (ConnectInfo) msg.obj;
						// 尚无成功连接方式时，失败后切换GPRS标志再试
						if ((successConnType == 0) && ui.connState == 220) {
							if ((ui.connType & ConnectInfo.CONN_GPRS) == ConnectInfo.CONN_GPRS) {
								// XOR clears the bit because it was set. For example, 0x189 ^ 0x08
								// = 0x181, which is CONN_HPS again.
								ui.connType ^= ConnectInfo.CONN_GPRS;
							} else {
								ui.connType |= ConnectInfo.CONN_GPRS;
							}
						}

						// connTimes starts at 0 and rises once per retry, so a failed request is
						// tried at most four times (0, 1, 2, 3) before this message shows.
						if (ui.connState != 200 && ui.connTimes > 2) { //retry 3 times
							ViewTool.showMSG("联网失败！");
							// 恢复整个界面
							ViewHandler vh = (ViewHandler) RootLayout.getCurrView();
							if (vh != null) {
								vh.handleEvent(ViewTool.EVENT_NET_ERROR, null);
							}
						} else if (ui.connState != 200) {
							// The same ConnectInfo object is requeued, so its connType, posdata
							// and count carry over into the retry.
							ui.connTimes++;
							addRequest(ui);
							startNetWorkBg();
						}
						break;
				}
				// The dialog is dismissed after every message, including one that starts a
				// background retry.
				if (Sys.progressDialog != null) {
					Sys.progressDialog.cancel();
					Sys.progressDialog = null;
					KDS.clearDialog(KDS.DIALOG_PROGRESS);
				}
			}
		};
	}

	/**
	 * Resets only the counter and the display. Requests already queued are left as they are.
	 */
	public static void clearConnection() {
		connectCount = 0;
		// 清除标题上的进度条
		Context c = RootLayout.getRoot().getContext();
		((Activity) c).setProgressBarIndeterminateVisibility(false);

		RootLayout.clearDraw();
	}

	public interface OnNetConnectListener {
		public void openConnection() throws IOException;

		public void onHandleConnection() throws IOException;

		public void close();

		public void setConnectInfo(ConnectInfo info);

		public ConnectInfo getConnectInfo();

		public boolean isConnecting();

		public void update(Handler h, boolean hasmore);
	}

	/**
	 * connType is a bit set built from the flags below. Each is tested with (connType & FLAG) ==
	 * FLAG.
	 */
	public static class ConnectInfo {
		// ***************基本连接***********************
		public final static int CONN_HTTP = 0x01;
		public final static int CONN_SOCKET = 0x02;
		public final static int CONN_KEEP = 0x04;
		// ***************连接方式************************
		public final static int CONN_GPRS = 0x08;
		public final static int CONN_CTWAP = 0x10;
		public final static int CONN_WIFI = 0x20;
		public final static int CONN_GET = 0x40;
		public final static int CONN_POST = 0x80;
		public final static int CONN_STK = 0x100;
		// ***************协议方式**************************
		public final static int CONN_HPS = CONN_HTTP + CONN_POST + CONN_STK;
		public final static int CONN_SPS = CONN_SOCKET + CONN_POST + CONN_STK;
		public final static int CONN_HPS_GPRS = CONN_HTTP + CONN_POST + CONN_STK + CONN_GPRS;
		public Handler viewHandler;
		public Handler engineHandler;
		public String url;
		public int connType;
		public byte[] posdata;
		public byte[] revdata;
		public String msg;
		public int requestID;
		public int connTimes;
		public int connState;

		public ConnectInfo(Handler vh, String addr, int type, byte[] data) {
			viewHandler = vh;
			url = addr;
			connType = type;
			posdata = data;
		}

		/**
		 * Copies only four fields, so requestID, connTimes and connState start at 0. The copy
		 * shares the same posdata array.
		 */
		public ConnectInfo(ConnectInfo i) {
			viewHandler = i.viewHandler;
			url = i.url;
			connType = i.connType;
			posdata = i.posdata;
		}
	}
}
