package req;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import gp.activitys.KDS;
import gp.activitys.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import network.NetEngine;

import system.Sys;

import util.KUtils;

import views.ViewTool;

/**
 * Static builders for request bodies: each encodes its arguments into bos and queues them with
 * NetEngine under a main and a sub command. handleLogin and parserFundInfo read the matching
 * replies.
 */
public class Request {

	public static final short ET_BD_OTHERPHONE = 10;
	public static final short HQ_FB = 5;
	public static final short HQ_FS = 1;
	public static final short HQ_KX = 4;
	public static final short HQ_PX = 2;
	public static final short HQ_PY = 6;
	public static final short HQ_ZX = 3;
	public static final short JY_CHPSW = 4900;
	public static final short JY_CXYHYE = 4901;
	public static final short JY_DRCJCX = 2915;
	public static final short JY_DRCJLJ = 2916;
	public static final short JY_DRCJMX = 2914;
	public static final short JY_DRWTCX = 2913;
	public static final short JY_GFCX = 2907;
	public static final short JY_KHQY = 7910;
	public static final short JY_KHXY = 2905;
	public static final short JY_KMGSCX = 2910;
	public static final short JY_LSCJCX = 2922;
	public static final short JY_LSWTCX = 2921;
	public static final short JY_SJ_WTQR = 7971;
	public static final short JY_WTCD = 3901;
	public static final short JY_WTQR = 3900;
	public static final short JY_XGPHCX = 2924;
	public static final short JY_XGYHMM = 4902;
	public static final short JY_YZZJHB = 3902;
	public static final short JY_YZZZCX = 2917;
	public static final short JY_YZZZLSMXCX = 7939;
	public static final short JY_YZZZYHCX = 7909;
	public static final short JY_ZJCX = 2908;
	/**
	 * 主命令号
	 */
	public static final short MF_HQ = 1;
	public static final short MF_JY = 2;
	public static final short MF_XT = 3;
	public static final short MF_XX = 4;
	/**
	 * Same value as MF_XT, so requests sent under MF_YH use the same main command.
	 */
	public static final short MF_YH = 3;
	public static final short XT_BBCX = 11;
	public static final short XT_BDZJZH = 17;
	public static final short XT_DGFW = 15;
	public static final short XT_GEJFFSLIST = 24;
	public static final short XX_DLBB = 2004;
	public static final short XX_DLNR = 2003;
	public static final short XX_GGGG = 1002;
	public static final short XX_INFO = 1003;
	/**
	 * Same value as XX_INFO.
	 */
	public static final short XX_JSBB = 1003;
	public static final short XX_TZGW = 2006;
	public static final short XX_XXDL = 2002;
	public static final short YH_DL = 3;
	public static final short YH_DL2 = 10;
	public static final short YH_QSLB = 6;
	public static final short YH_XGMM = 2;
	public static final short YH_ZC = 1;

	/**
	 * Every builder writes into this one stream and sends bos.toByteArray() straight after. One
	 * request must be fully built before another begins. Builders that pass willReset false rely
	 * on bytes already written in front of the fields.
	 */
	public static ByteArrayOutputStream bos = new ByteArrayOutputStream();

	/** 版本号 */
	public static String newVersionNO;
	/** 下载地址 */
	public static String updateURL;
	/** update_info */
	public static String updateInfo;
	/** configInfo */
	public static String[] configInfo;//0-QSXX；1-WGSZ；2-CPMC；3-PCRQ；4-XXCX；5-FBFS；6-JFSB；7-ZXWZ；8-ZXZL；9-ZXWX

	/**
	 * 请求通用方法
	 * 
	 * @param reqBody
	 * @param format
	 *            二进制格式串
	 */
	public static void request(String[] reqBody, int format, short maincmd,
			short subcmd, boolean isReset) {
		buildReqBody(reqBody, format, isReset);
		NetEngine.addRequest(maincmd, subcmd, bos.toByteArray(),
				(byte) 0,(byte)1);
	}

	/**
	 * 发起交易请求
	 * 
	 * @param cmd
	 *            子命令号
	 */
	public static void reqFund(String[] reqBody, short cmd) {
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,cmd, bos.toByteArray(),
				(byte) 0, (byte)1);
	}
	
	/**
	 * 交易认证
	 */
	public static void reqFundInfo(Handler h,int infotype,String fundcode){
		// Handler, address, request id and command version are set before the request is queued,
		// and the network is started only after it is queued.
		String serverUrl = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);

		NetEngine.requestRegister(h, serverUrl);
		NetEngine.registerReqID(255);
		NetEngine.setCMDVer(1);
		
		String Mac=Sys.tradeAccount;
		String TradePswd=Sys.tradePassword;

		// Sends sub-command 255 under MF_JY with the stored trade account and password; the last
		// field is the fixed text "150".
		reqFund(new String[] {"Z", Mac, fundcode,"0",TradePswd,Integer.toString(150)},(short) 255);

		NetEngine.startNetWork();
		
	}
	
	//开户详细信息
	public static String[] parserFundInfo(byte[]bodybuf){
		int pos=0;
		int iLength=6;
		String outInfo[]=new String[iLength];
		int fields = outInfo.length;
		int len = 0;
		for (int i = 0; i < fields; i++) {
			//0-CHRGTYPE,1-CHRGBAL,2-BEGNAMT,3-BEGROAT,4-ENDAMT,5-ENDROAT
			if(i == 1){
				// Field 1 is a plain string whose length leaves out its terminator, so pos moves
				// one extra byte. The other five are Z-strings whose length includes it.
				len = KUtils.bytes2Stringlen(bodybuf, pos);
				outInfo[i] = KUtils.bytes2String(bodybuf, pos, len);
				pos+=1;
			}else{
				len = KUtils.bytes2StringZlen(bodybuf, pos);
				outInfo[i] = KUtils.bytes2StringZ(bodybuf, pos, len);
			}
			pos +=len;
		}
		// Cleared first, so a reply without the trailing charge table, or with a zero count,
		// leaves no rows from an earlier reply.
		Sys.fundChargeMode = null;

		// The charge table is optional: it is read only when bytes remain after the six fields.
		if (bodybuf.length > pos) {
			int chargelen=KUtils.bytes2Short(bodybuf, pos);
			pos+=2;
			if (chargelen > 0) {
				// Indexed [column][row]. For each row k, fundChargeMode[0][k] is read as a
				// Z-string, then fundChargeMode[1][k] as a plain string.
				Sys.fundChargeMode = new String[2][chargelen];
				
				for (int k = 0; k < chargelen; k++) {
					//0-KSCHR,1-DbYe
					for (int j = 0; j < 2; j++) {
						
						if (j == 0) {
							len = KUtils.bytes2StringZlen(bodybuf, pos);
							Sys.fundChargeMode[j][k] = KUtils
									.bytes2StringZ(bodybuf, pos, len);
						} else {
							len = KUtils.bytes2Stringlen(bodybuf,pos);
							Sys.fundChargeMode[j][k] = KUtils.bytes2String(
									bodybuf, pos, len);
							pos += 1;
						}
						pos += len;
					}
				}

			}
		}
		return outInfo;
	}
	
	/**
	 * 理财确认(11)
	 */
	public static void reqConfirm(String currentVer, String mobileTye, String clientType,String rjid, String rjlx) {
		String[] reqBody = { currentVer, mobileTye, clientType ,rjid, rjlx};
		// format 2 sets bit 1, so mobileTye is sent as Unicode with a two-byte terminator.
		buildReqBody(reqBody, 2, true);
		NetEngine.addRequest(MF_XT,XT_BBCX, bos.toByteArray());
	}

	/**
	 * 短信订制更新(22)
	 * @param sUserMblPhone
	 * @param sCPID
	 * @param selectCount
	 * @param fwid
	 */
	public static void reqDZDXDZ(String sUserMblPhone, String sCPID, short selectCount, final String[] fwid) {
		String[] reqBody = { sUserMblPhone, sCPID };
		buildReqBody(reqBody, 0, true);
		// The two-byte count goes between the fixed fields and the fwid list. With a count of 0,
		// fwid is not written and may be null.
		byte[] c = KUtils.short2Bytes(selectCount);
		try {bos.write(c);
		}catch (IOException e) {}
		if(selectCount>0){
		// Called with false to keep the fields and count already in bos.
		buildReqBody(fwid, 0,false);}
		NetEngine.addRequest(MF_XT,(short) 22, bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 登陆(10)
	 * 
	 */
	public static void reqLogin(String sUserMblPhone, String sPassword,
			String sKHDBB, String sCSPP, String sZDLX, String sRJID, String sRJLX) {
		// 置零加密密钥
		bos.reset();
		// The stream is reset by hand and the fields are appended with willReset false, so this
		// 16-byte prefix stays at the front of the body.
		byte[] buffer = new byte[16];
		try {
			bos.write(buffer);
		} catch (Exception e) {
		}
		String[] reqBody = { sUserMblPhone, sPassword, sKHDBB, sCSPP, sZDLX,
				sRJID, sRJLX };
		buildReqBody(reqBody, 0, false);
		NetEngine.addRequest(MF_XT,YH_DL2, bos.toByteArray());
	}

	
	/**
	 * <li>后台服务器登录</li>
	 * 
	 * @param userID
	 *            用户编码
	 */
	public static void serverLogin(byte[] userID) {
		bos.reset();
		// The 16-byte prefix and the user ID precede the fields. buildReqBody is called with
		// willReset false to keep them.
		byte[] sEncryptKey = new byte[16];
		try {
			bos.write(sEncryptKey);
			bos.write(userID);
		} catch (IOException e) {
		}

		TelephonyManager tm = (TelephonyManager) KDS.activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// IMEI stays null when the telephony service is unavailable; only that field's terminator
		// is then sent.
		String IMEI = null;
		if (tm != null) {
			IMEI = tm.getDeviceId();
		}

		String serverUrl = Sys.getServerAddr(Sys.SERVER_LOGIN, Sys.PTL_NONE);
		// Only the part before the first ':' is sent, e.g. "host:port" gives "host".
		String url = ViewTool.split(serverUrl, ":")[0];

		String CPID = ViewTool.getRes().getString(R.string.config_cpid);
		String APPTYPE = ViewTool.getRes().getString(R.string.config_apptype);

		String[] reqBody = { Sys.phoneID, Sys.phoneID, "0", Sys.phonePSW,
				Sys.client_ver, "g1", "android", CPID, APPTYPE, url, IMEI};
		// Bit 5 set: the sixth field, "g1", is sent through string2UnicodeBytes with a two-byte
		// terminator.
		int format=0x0020;
		buildReqBody(reqBody, format, false);		
		NetEngine.setCMDVer(3);
		NetEngine.addRequest((short) 5,(short) 1, bos.toByteArray());
	}

	/**
	 * 分时走势图请求
	 * 
	 * @param pszCode
	 *            证券代码
	 * @param nDate
	 *            日期(0表示盘中实时数据) YYYYMMDD
	 * @param bFreq
	 *            频度
	 * @param nTime
	 *            分时图请求起始时间 HHMM
	 */
	public static void reqFS(String pszCode, int nDate, byte bFreq, int nTime) {
		// Layout: code at 0-8, date at 9-12, frequency at 13, start time at 14-17. The code must
		// fit in 9 bytes; a longer one runs into the date, and one over 18 bytes throws. A null
		// code leaves the first 9 bytes zero.
		byte[] bts = new byte[18];
		/** 证券代码 */
		if (pszCode != null) {
			byte[] bs = KUtils.stringToBytes(pszCode);
			System.arraycopy(bs, 0, bts, 0, bs.length);
		}

		/** 日期(0表示盘中实时数据) */
		KUtils.integer2Bytes(bts, 9, nDate);

		/** 频度 */
		bts[13] = bFreq;

		/** 分时图请求起始时间 */
		KUtils.integer2Bytes(bts, 14, nTime);
		NetEngine.addRequest(MF_HQ,HQ_FS, bts);
	}

	/**
	 * 分笔
	 * 
	 * @param pszCode
	 *            证券代码
	 * @param nType
	 *            分笔记录类型
	 * @param nNum
	 *            请求个数(0=全部请求)
	 * @param nTimeS
	 *            起始时间
	 * @param nTimeE
	 *            结束时间
	 */
	public static void reqFB(String pszCode, byte nType, int nNum, int nTimeS,
			int nTimeE) {
		// Layout: code from 0, type at 9, count at 10, start time at 14, end time at 18.
		byte[] bts = new byte[22];
		/** 证券代码 */
		byte[] bs = KUtils.stringToBytes(pszCode);
		System.arraycopy(bs, 0, bts, 0, bs.length);

		/** 分笔记录类型 */
		KUtils.integer2Bytes(bts, 9, nType);
		/** 请求个数(0=全部请求) */
		KUtils.integer2Bytes(bts, 10, nNum);
		/** 起始时间 */
		KUtils.integer2Bytes(bts, 14, nTimeS);
		/** 结束时间 */
		KUtils.integer2Bytes(bts, 18, nTimeE);

		NetEngine.addRequest(MF_HQ,HQ_FB, bts);
	}

	/**
	 * 获取股票信息
	 * @param infoType
	 * @param marketCode
	 * @param stockCode
	 * @param direction
	 * @param infoId
	 * @param cpID
	 */
	public static void reqStockInfo(String infoType, String marketCode, String stockCode, String direction, String infoId, String cpID){
		String[] reqBody = { infoType, marketCode, stockCode, direction, infoId, cpID};
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XX, XX_GGGG, bos.toByteArray());
	}

	// 行情之包括股票
	/**
	 * <li>综合排名</li>
	 * 
	 * @param pszCodes
	 *            Codes 代码
	 * @param wCount
	 *            个数
	 */
	public static void reqGGHQ(String pszCodes, short wCount) {

		/** 请求数据 */
		byte[] codes = null;
		if (pszCodes != null)
			codes = KUtils.stringToBytes(pszCodes);
		
		// A two-byte count, the codes, and one trailing bNeedRank byte. For example, 12 code bytes
		// give a 15-byte buffer with the flag at 14; a null code string gives 3 bytes.
		int length = (codes == null ? 0 : codes.length) + 3;

		byte[] bts = new byte[length];

		/** 个数 */
		KUtils.short2Bytes(bts, 0, wCount);

		if (codes != null)
			System.arraycopy(codes, 0, bts, 2, codes.length);

		bts[bts.length - 1] = 0;// bNeedRank

		NetEngine.addRequest(MF_HQ,HQ_ZX, bts);
	}

	/**
	 * 综合排名K线图
	 * 
	 * @param pszCode
	 *            Code 代码
	 * @param nDate
	 *            日期 当为零请求盘中实时数据
	 * @param wkxType
	 *            K线种类(含2个扩展周期:1：24分;2：48分;)
	 * @param wCount
	 *            个数
	 * @param wTech
	 *            均线参数(为0则前个请求)
	 *            1.第0字节为均线播放数据成交量指标信号数量;第1字节为成交量信号时移
	 *            2.第0字节为预警;第一字节表示策略 3.第0字节表示是否自动更新;，第1字节第0位表示是否是特大单
	 *            4.第0字节：bit0~bit3设置主图指标信号类型，bit4~bit6设置主图指标信号数量，bit7表示备用；
	 *            第1字节设置主图指标信号时移 5.第0字节：bit0~bit3设置副图指标信号类型
	 *            ，bit4~bit6设置副图指标信号数量，bit7表示备用；第1字节设置副图指标信号时移
	 */
	public static void reqKX(String pszCode, int nDate, short wkxType,
			short wCount, short wTech) {
		// Layout: code at 0-8, date at 9-12, K-line type at 13-14, count at 15-16, wTech at 17-18.
		// A null code leaves the first 9 bytes zero.
		byte[] bts = new byte[19];

		/** 请求证券代码 */
		if (pszCode != null) {
			byte[] bs = KUtils.stringToBytes(pszCode);
			System.arraycopy(bs, 0, bts, 0, bs.length);
		}

		/** 请求日期 */
		KUtils.integer2Bytes(bts, 9, nDate);

		/** K线种类 */
		KUtils.short2Bytes(bts, 13, wkxType);
		/** 个数 */
		KUtils.short2Bytes(bts, 15, wCount);
		/** 均线参数 */
		KUtils.short2Bytes(bts, 17, wTech);

		NetEngine.addRequest(MF_HQ,HQ_KX, bts);
	}

	/**
	 * 获取潜在用户列表
	 * 
	 * @param sMobile
	 * @param sCPID
	 */
	public static void reqQSLB(String sMobile, String sCPID) {
		String[] reqBody = { sMobile, sCPID };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_YH, YH_QSLB,bos.toByteArray(),
				(byte) 0, (byte)1);
	}
	
	/**
	 * (股份查询)2907
	 * 
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sZQBSLX
	 *            证券标识类型
	 * @param sZQBS
	 *            证券标识
	 * @param sGDMS
	 *            股东密码
	 * @param sCXLX
	 *            查询类型
	 */
	public static void reqGFCX(String sKHBSLX, String sKHBS, String sJYMM,
			String sZQBSLX, String sZQBS, String sGDMS, String sCXLX,
			String sDEPTID, String customerID) {
		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sZQBSLX, sZQBS, sGDMS,
				sCXLX, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_JY,JY_GFCX, bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 新股配号查询 2924
	 * 
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sGDMS
	 *            股东密码
	 * @param sZQBSLX
	 *            证券标识类型
	 * @param sZQBS
	 *            证券标识
	 * @param sQSRQ
	 *            起始日期
	 * @param sZZRQ
	 *            终止日期
	 * @param sCXTS
	 *            查询条数
	 */
	public static void reqXGPH(String sKHBSLX, String sKHBS, String sJYMM,
			String sGDMS, String sZQBSLX, String sZQBS, String sQSRQ,
			String sZZRQ, String sCXTS, String sDEPTID, String customerID) {
		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sGDMS, sZQBSLX, sZQBS,
				sQSRQ, sZZRQ, sCXTS, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,JY_XGPHCX, bos.toByteArray());
	}

	/**
	 * 当日成交查询 2915
	 * 
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sZQBSLX
	 *            证券标识类型
	 * @param sZQBS
	 *            证券标识
	 * @param sHTXH
	 *            合同序号
	 * @param sGDMS
	 *            股东密码
	 */
	public static void reqDRCJCX(String sKHBSLX, String sKHBS, String sJYMM,
			String sZQBSLX, String sZQBS, String sHTXH, String sGDMS,
			String sDEPTID, String customerID) {
		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sZQBSLX, sZQBS, sHTXH,
				sGDMS, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_JY,JY_DRCJCX, bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 历史成交查询 2922
	 * 
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sGDMS
	 *            股东密码
	 * @param sZQBSLX
	 *            证券标识类型
	 * @param sZQBS
	 *            证券标识
	 * @param sHTXH
	 *            合同序号
	 * @param sQSRQ
	 *            起始日期
	 * @param sZZRQ
	 *            终止日期
	 * @param sCXTS
	 *            查询条数
	 */
	public static void reqLSCJCX(String sKHBSLX, String sKHBS, String sJYMM,
			String sGDMS, String sZQBSLX, String sZQBS, String sHTXH,
			String sQSRQ, String sZZRQ, String sCXTS, String sDEPTID,String customerID, boolean isWT) {
		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sGDMS, sZQBSLX, sZQBS,
				sHTXH, sQSRQ, sZZRQ, sCXTS, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		// isWT picks the history order query; otherwise the history trade query is sent.
		if (isWT) {
			NetEngine.addRequest(MF_JY,JY_LSWTCX, bos.toByteArray());
		} else {
			NetEngine.addRequest(MF_JY,JY_LSCJCX, bos.toByteArray());
		}
	}

	/**
	 * 委托撤单 3901
	 * 
	 * @param sGDMS
	 *            股东密码
	 * @param sJYSDM
	 *            交易所代码
	 * @param sGDDM
	 *            股东代码
	 * @param sJYMM
	 *            交易密码
	 * @param sHTXH
	 *            合同序号
	 * @param sBZXX
	 *            备注信息
	 */
	public static void reqWTCD(String sGDMS, String sJYSDM, String sGDDM,
			String sJYMM, String sHTXH, String sBZXX, String sWLDZ,
			String sDEPTID, String customerID) {
		String[] reqBody = { sGDMS, sJYSDM, sGDDM, sJYMM, sHTXH, sBZXX,
				Sys.imeiInfo, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,JY_WTCD, bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 交易流水查询 2913
	 * 
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sZQBSLX
	 *            证券标识类型
	 * @param sZQBS
	 *            证券标识
	 * @param sHTXH
	 *            合同序号
	 * @param sGDMS
	 *            股东密码
	 * @param sCDMS
	 *            撤单密码
	 */
	public static void reqWTCX(String sKHBSLX, String sKHBS, String sJYMM,
			String sZQBSLX, String sZQBS, String sHTXH, String sGDMS,
			String sCDMS, String sDEPTID, String customerID, String password) {
		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sZQBSLX, sZQBS, sHTXH,
				sGDMS, sCDMS, sDEPTID ,customerID, password};
		buildReqBody(reqBody, 0, true);
		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_JY,JY_DRWTCX, bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 客户交易类请求
	 * 
	 * @param szEncryptKey
	 *            加密密钥
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sMode
	 *            请求数据格式为加密串
	 * @param sWLDZ
	 *            网络地址
	 * @param functionNo
	 *            提交号
	 */
	public static void reqKHJY(byte[] szEncryptKey, String sKHBSLX,
			String sKHBS, String sJYMM, String sMode, String sWLDZ,
			String sDEPTID, String customerID, short functionNo) {

		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sMode, Sys.imeiInfo,
				sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		// The fields are built first and then moved behind the key, so the key comes first in the
		// body. Writing the key before buildReqBody(..., true) would let the reset wipe it.
		byte[] bufer = bos.toByteArray();
		bos.reset();
		try {
			bos.write(szEncryptKey);
			bos.write(bufer);
		} catch (IOException e) {
		}
		NetEngine.addRequest(MF_JY,functionNo, bos.toByteArray(),
				(byte) 0, (byte)1);
	}
	
	/**
	 * 客户交易类请求
	 * 
	 * @param szEncryptKey
	 *            加密密钥
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 * @param sMode
	 *            请求数据格式为加密串
	 * @param sWLDZ
	 *            网络地址
	 * @param functionNo
	 *            提交号
	 */
	public static void reqKHJY(byte[] szEncryptKey, String sKHBSLX,
			String sKHBS, String sJYMM, String sMode, String sWLDZ,
			String sDEPTID, String customerID, short functionNo, String DTLP) {

		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sMode, Sys.imeiInfo,
				sDEPTID, customerID, DTLP};
		buildReqBody(reqBody, 0, true);
		byte[] bufer = bos.toByteArray();
		bos.reset();
		try {
			bos.write(szEncryptKey);
			bos.write(bufer);
		} catch (IOException e) {
		}
		NetEngine.addRequest(MF_JY,functionNo, bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 可撤柜台委托查询 2910
	 * 
	 * @param sMMLB
	 *            委托买卖方向
	 * @param sJYSDM
	 *            交易所代码
	 * @param sGDDM
	 *            股东代码
	 * @param sZJZH
	 *            资金账户
	 * @param sJYMM
	 *            交易密码
	 * @param sZQDM
	 *            证券代码
	 * @param sWTJG
	 *            委托结果
	 */
	public static void reqKMGSCX(String sMMLB, String sJYSDM, String sGDDM,
			String sZJZH, String sJYMM, String sZQDM, String sWTJG,
			String sDEPTID, String customerID) {
		String[] reqBody = { sMMLB, sJYSDM, sGDDM, sZJZH, sJYMM, sZQDM, sWTJG,
				sDEPTID,customerID };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,JY_KMGSCX,bos.toByteArray());
	}

	/**
	 * 委托确认委托 3900
	 * 
	 * @param sJYSDM
	 *            交易所代码
	 * @param sGDDM
	 *            股东代码
	 * @param sJYMM
	 *            交易密码
	 * @param sMMLB
	 *            委托买卖方向
	 * @param sZQDM
	 *            证券代码
	 * @param sWTGS
	 *            委托股数
	 * @param sWTJG
	 *            委托价格
	 * @param sBZXX
	 *            备注信息
	 */
	public static void reqWTQR(String sJYSDM, String sGDDM, String sJYMM,
			String sMMLB, String sZQDM, String sWTGS, String sWTJG,
			String sBZXX, String sWLDZ, String sDEPTID, String customerID) {
		String[] reqBody = { sJYSDM, sGDDM, sJYMM, sMMLB, sZQDM, sWTGS, sWTJG,
				sBZXX, Sys.imeiInfo, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,JY_WTQR,bos.toByteArray());
	}

	/**
	 * 资金查询(2908)
	 * 
	 * @param sKHBSLX
	 *            客户标识类型
	 * @param sKHBS
	 *            客户标识
	 * @param sJYMM
	 *            交易密码
	 */
	public static void reqZJCX(String sKHBSLX, String sKHBS, String sJYMM,
			String sDEPTID, String customerID) {
		String[] reqBody = { sKHBSLX, sKHBS, sJYMM, sDEPTID ,customerID};
		buildReqBody(reqBody, 0, true);
		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_JY,JY_ZJCX,bos.toByteArray(),
				(byte) 0, (byte)1);
	}

	/**
	 * 用指标请求或摸底、理财、MACD、BOLL、KDJ、VOL、机构、研报、资讯泛型异步查询
	 * 
	 * @param pszCodes
	 *            Code 代码
	 * @param wCount
	 *            个数
	 * @param bSort
	 *            排序字段
	 * @param bDirect
	 *            排序方向
	 * @param index
	 *            记录索引(第一个记录的索引是0)
	 */
	public static void reqZX(String pszCodes, short wCount, byte bSort, byte bDirect,
			short index) {
		/** 请求数据 */
		byte[] codes = null;
		if (pszCodes != null)
			codes = KUtils.stringToBytes(pszCodes);

		// A two-byte count, the codes, a zero byte, sort, direction and a two-byte index make
		// codes + 7 bytes.
		int length = (codes == null ? 0 : codes.length) + 7;

		byte[] bts = new byte[length];
		int pos = 0;

		/** 个数 */
		KUtils.short2Bytes(bts, pos, wCount);

		pos += 2;
		if (codes != null) {
			System.arraycopy(codes, 0, bts, pos, codes.length);
		}

		/** 排序字段 */
		pos += (codes == null ? 0 : codes.length) + 1;
		pos += 1;
		bts[pos - 1] = bSort;

		/** 排序方向 */
		bts[pos] = bDirect;
		pos += 1;

		/** 记录索引 */
		KUtils.short2Bytes(bts, pos, index);

		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_HQ,HQ_ZX, bts);
	}

	/**
	 * 获取个股信息
	 * 
	 * @param sCustomerLevel
	 * @param sMenuId
	 * @param stockCode
	 * @param cpid
	 */
	public static void reqInfo(String sCustomerLevel, String sMenuId,
			String stockCode, String cpid) {
		String[] reqBody = { sMenuId, sCustomerLevel, stockCode, cpid };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XX, XX_INFO, bos.toByteArray());
	}

	/**
	 * 请求txt or url
	 * 
	 * @param sResourceKey
	 * @param dwOffset
	 * @param dwCount
	 * @param isTXT
	 */
	public static void reqInfoEx(String sResourceKey, int dwOffset,
			int dwCount, boolean isTXT) {
		try {
			bos.reset();
			bos.write(KUtils.stringToBytes(sResourceKey));
			// One zero byte ends the key, then offset and count follow as two 4-byte integers.
			bos.write(0);
			bos.write(KUtils.integerToBytes(dwOffset));
			bos.write(KUtils.integerToBytes(dwCount));
		} catch (IOException e) {
		}
		NetEngine.addRequest(MF_XX, (short) (isTXT ? 3002 : 3001), bos.toByteArray(),(byte) 0,(byte)0);
	}

	/**
	 * 请求好友列表
	 * 
	 * @param sSourceMobilePhone
	 * @param dwOffset
	 * @param dwCount
	 */
	public static void reqFriList(String sSourceMobilePhone, int dwOffset,
			int dwCount) {
		try {
			bos.reset();
			bos.write(KUtils.stringToBytes(sSourceMobilePhone));
			// One zero byte ends the phone number, then offset and count follow as two 4-byte
			// integers.
			bos.write(0);
			bos.write(KUtils.integerToBytes(dwOffset));
			bos.write(KUtils.integerToBytes(dwCount));
		} catch (IOException e) {
		}
		NetEngine.addRequest(MF_XT, (short) 14, bos.toByteArray(),(byte) 0,(byte)0);
	}

	/**
	 * 排序
	 * 
	 * @param wMarketID
	 *            市场代码
	 * @param wType
	 *            pz证券品种类别
	 * @param bSort
	 *            bz对排序的字段进行排序
	 * @param bDirect
	 *            bf方向
	 * @param wFrom
	 *            排序起始序号[0..n];
	 * @param wCount
	 *            w请求条数范围[0..
	 * @param subcmd
	 *            子命令号
	 */
	public static void reqPX(short wMarketID, short wType, byte bSort,
			byte bDirect, short wFrom, short wCount, int subcmd) {
		// Layout: market at 0-1, type at 2-3, sort at 4, direction at 5, start at 6-7, count at
		// 8-9.
		byte[] bts = new byte[10];
		KUtils.short2Bytes(bts, 0, wMarketID);
		KUtils.short2Bytes(bts, 2, wType);

		bts[4] = bSort;
		bts[5] = bDirect;
		KUtils.short2Bytes(bts, 6, wFrom);
		KUtils.short2Bytes(bts, 8, wCount);
		NetEngine.setCMDVer(1);
		// A subcmd of 0 sends HQ_PX; any other value is narrowed to short and sent as is.
		NetEngine.addRequest(MF_HQ, (short) (subcmd==0? HQ_PX:subcmd), bts);
	}

	/**
	 * 请求拼音
	 * 
	 * @param wType
	 *            请求数据类型
	 * @param pszPattern
	 *            匹配串
	 */
	public static void reqPY(short wType, String pszPattern) {
		// Type at 0-1 and pattern from 2. The pattern may use at most 26 bytes, otherwise
		// arraycopy throws IndexOutOfBoundsException.
		byte[] bts = new byte[28];

		/** 请求数据类型 */
		KUtils.short2Bytes(bts, 0, wType);

		/** 匹配串 */
		byte[] bs = KUtils.stringToBytes(pszPattern);
		System.arraycopy(bs, 0, bts, 2, bs.length);
		NetEngine.addRequest(MF_HQ,HQ_PY, bts);
	}

	// ----异步多个参数（String类型）
	/**
	 * 
	 * @param reqBody
	 * @param format
	 *            二进制格式串
	 */
	public static void buildReqBody(String[] reqBody, int format,
			boolean willReset) {
		// Each field i is written in order and closed by a zero byte. When bit i of format is set,
		// the field goes through string2UnicodeBytes and gets a second zero byte, so its
		// terminator is two bytes wide. A null field still writes its terminator, so the number of
		// fields on the wire never shrinks.
		if (willReset)
			bos.reset();
		// Any exception while writing is swallowed, and whatever bytes were already written stay
		// in bos; callers send that buffer as it stands.
		try {
			for (int i = 0; i < reqBody.length; i++) {
				if (reqBody[i] != null) {
					// Java masks the shift distance to its low five bits, so a field at index 32
					// or above reads the same format bit as index i - 32.
					if (((format >> i) & 1) == 1) {
						bos.write(KUtils.string2UnicodeBytes(reqBody[i]));
					} else {
						bos.write(KUtils.stringToBytes(reqBody[i]));
					}
				}

				bos.write(0);
				if (((format >> i) & 1) == 1)
					bos.write(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 异步指定交易号请求数据
	 * 
	 * @param reqBody
	 *            参数内容
	 * @param format
	 *            二进制格式串
	 */
	public static void reqYZZJHB(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_YZZJHB,bos.toByteArray(),
				(byte) 0, (byte) 1);
	}

	public static void reqCXYHYE(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_CXYHYE,bos.toByteArray());
	}

	/**
	 * 修改银行密码
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqXGYHMM(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_XGYHMM,bos.toByteArray());
	}

	/**
	 * 查询银证转账
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqYZZZCX(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_YZZZCX,bos.toByteArray(),
				(byte) 0, (byte) 1);
	}

	/**
	 * 查询银证转账
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqYZZZCXLS(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_YZZZLSMXCX,bos.toByteArray());
	}

	/**
	 * 建立银证关系
	 * 
	 * @param reqBody
	 */
	public static void reqYZZZYHCX(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_YZZZYHCX,bos.toByteArray(),
				(byte) 0, (byte) 1);
	}

	/**
	 * 重点服务打电话
	 * 
	 * @param stockCode
	 * @param customerLevel
	 */
	public static void reqZSDLBB(String stockCode, String customerLevel) {
		String[] reqBody = { stockCode, customerLevel };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XX, XX_DLBB, bos.toByteArray());
	}

	/**
	 * 信息打赏
	 * 
	 * @param stockCode
	 * @param beginTime
	 * @param endTime
	 */
	public static void reqXXDL(String stockCode, String beginTime,
			String endTime) {
		String[] reqBody = { stockCode, beginTime, endTime };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XX, XX_XXDL, bos.toByteArray());
	}

	/**
	 * 电话拨打列表
	 * 
	 * @param stockCode
	 * @param index
	 */
	public static void reqXXDL(String stockCode, String index) {
		String[] reqBody = { stockCode, index };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XX, XX_DLNR, bos.toByteArray());
	}

	/**
	 * 调整岗位
	 * 
	 * @param KFNKH
	 */
	public static void reqTZGW(String KFNKH) {
		String[] reqBody = { KFNKH };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XX, XX_TZGW, bos.toByteArray());
	}
	
	/**
	 * 修改客户交易密码
	 * 
	 * @param khbslx
	 * @param khbs
	 * @param old_psw
	 * @param npsw
	 * @param depID
	 * @param coustomID
	 */
	public static void reqChangePSW(String khbslx, String khbs, String old_psw,
			String npsw, String depID, String coustomID) {
		String[] reqBody = { khbslx, khbs, old_psw, npsw, Sys.imeiInfo, depID,
				coustomID };

		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,JY_CHPSW, bos.toByteArray(),
				(byte) 0, (byte) 1);
	}
	
	/**
	 * 一码通用户资料查询
	 * 
	 * @param sZJZH
	 *            资金账号
	 * @param sYYBDM
	 *            营业部代码
	 * @param sKHH
	 *            客户号
	 */
	public static void reqKHZLCX(String sZJZH, String sYYBDM, String sKHH) {
		String[] reqBody = { sZJZH, sYYBDM, sKHH };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_JY,(short) 7936,bos.toByteArray());
	}

	/**
	 * 客户资料修改
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqKHZLXG(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,(short) 7943,bos.toByteArray());
	}

	/**
	 * 请求转账流水查询
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqZJLSCX(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_JY,(short) 2925,bos.toByteArray(),
				(byte) 0, (byte) 1);
	}

	/**
	 * 资金账户委托类型查询
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqWTLX(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,(short) 7970,bos.toByteArray());
	}

	/**
	 * 条件单密码锁定变动更新
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqZDKMSL(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.setCMDVer(1);
		NetEngine.addRequest(MF_JY,(short) 7972,bos.toByteArray(),
				(byte) 0, (byte) 1);
	}

	/**
	 * 条件单批量委托确认
	 * 
	 * @param reqBody
	 * @param format
	 */
	public static void reqSJWTQR(String[] reqBody, int format) {
		buildReqBody(reqBody, format, true);
		NetEngine.addRequest(MF_JY,JY_SJ_WTQR,bos.toByteArray(),
				(byte) 0, (byte) 1);
	}

	/**
	 * 添加好友申请(13)
	 * 
	 * @param myPhone
	 * @param friendPhone
	 */
	public static void reqFriend(String myPhone, String friendPhone) {
		String[] reqBody = { myPhone, friendPhone };
		buildReqBody(reqBody, 0, true);
		NetEngine.addRequest(MF_XT, (short) 13, bos.toByteArray());
	}

	/**
	 * <li>用户修改登录密码</li>
	 * 
	 * @param sUserMblPhone
	 * @param originalPassword
	 * @param newPassword
	 */
	public static void reqXGDLMM(String sUserMblPhone, String originalPassword,
			String newPassword) {
		buildReqBody(new String[] { sUserMblPhone, originalPassword,
				newPassword }, 0, true);
		NetEngine.addRequest(MF_XT, YH_XGMM, bos.toByteArray());
	}

	/**
	 * 心跳包
	 */
	public static void reqPing() {
		// The heartbeat carries no body.
		NetEngine.addRequest((short) 101, (short) 1, null);
	}

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * 处理登陆(10)
	 * 
	 */
	public static int handleLogin(final byte[] data, byte[] userID) {
		// The reply starts with userID.length raw bytes copied into the caller's array, so that
		// array's size decides where every later field is read.
		int pos = 0;
		for (int i = 0; i < userID.length; i++) {
			userID[i] = data[pos++];
		}
		pos += 4;// dwUserCode
		pos += 4;// dwRouteTime
		// Server time sits 8 bytes past the user ID, after the skipped user code and route time.
		int timeValue = KUtils.bytes2Integer(data, pos);
		Sys.setTimeFix(String.valueOf(timeValue));
		pos += 4;// dwServTime
		Sys.isHoliday = (data[pos] == 1);
		pos += 1;// bineedupdate
		byte bJR = data[pos];
		pos += 1;// bCurJRZT
		int len = KUtils.bytes2StringZlen(data, pos);
		newVersionNO = KUtils.bytes2StringZ(data, pos, len);
		pos += len;
		len = KUtils.bytes2StringZlen(data, pos);
		updateURL = KUtils.bytes2StringZ(data, pos, len);
		pos += len;
		// Plain strings are read with a length that leaves out the terminator, hence the extra
		// byte. The Z variants' length already covers it, so pos moves by len alone there.
		len = KUtils.bytes2Stringlen(data, pos);
		updateInfo = KUtils.bytes2String(data, pos, len);
		 // 字段长度 	length = length+1 为了去掉字节0
		pos += len+1;
		// This string is skipped without being read.
		len = KUtils.bytes2Stringlen(data, pos);
		pos += len+1;

		len = KUtils.bytes2StringZlen(data, pos);
		String sJFSB = KUtils.bytes2StringZ(data, pos, len);
		pos += len;
		
		/*configInfo*/
		if(sJFSB.length()>0){
		
			// The first character names the separator for the rest, e.g. "|A|B" is split on "|"
			// over "A|B". An empty string leaves configInfo as it was.
			String separator=sJFSB.substring(0, 1);
			String jfsb=sJFSB.substring(1);
			configInfo=ViewTool.split(jfsb, separator);
		}

		// Read and discarded only to move pos past it.
		len = KUtils.bytes2StringZlen(data, pos);
		KUtils.bytes2StringZ(data, pos, len);
		pos += len;
		len = KUtils.bytes2Stringlen(data, pos);
		pos += len+1;
		
		// Two-byte count of server entries. Each entry is four Z-strings followed by one plain
		// string, which is why j == 4 advances one more byte.
		int serverCount=KUtils.bytes2Short(data, pos);
		pos+=2;
		/*serverUrls*/
		if(serverCount>0){
			String serverUrlsInfo[][]=new String[serverCount][5];// 0: 1-固话1-手机2-证券 1:端口 2: 服务器
	         for(int i=0;i<serverCount;i++){
				for(int j=0;j<5;j++){
					if(j<4){
						len = KUtils.bytes2StringZlen(data, pos);
						serverUrlsInfo[i][j] = KUtils.bytes2StringZ(data, pos, len);
					}else{
						len = KUtils.bytes2Stringlen(data, pos);
						serverUrlsInfo[i][j] = KUtils.bytes2String(data, pos, len);
					}
					pos+=len;
					if(j==4){
						pos+=1;
					}
				}
	         }
	         // The stored list is cleared and saved only when the reply lists at least one server,
	         // so a count of zero keeps the previous list.
	         Sys.clearLoginServer();
	         
	         for(int i=0;i<serverCount;i++){
        	 	// parseInt throws NumberFormatException if the type field is not a decimal number.
        	 	int iType=Integer.parseInt(serverUrlsInfo[i][0]);
        	 	// bit7 标记该服务器需要认证
        	 	int HasAuth=((iType>>7)&1)==1 ? 1 : 0;
	 			for (int j = 0; j < 5; j++) {
	 				// Only a type whose low five bits equal exactly one power of two is stored, in
	 				// slot j. For example, 0x84 gives HasAuth 1 and slot 2, while a value with two
	 				// low bits set matches no slot and is dropped.
	 				if ((iType & 0x1F) == (1 << j)) {
	 					Sys.setServer(0, j, HasAuth, serverUrlsInfo[i][1], serverUrlsInfo[i][2],serverUrlsInfo[i][3],serverUrlsInfo[i][4]);
	 				}
	 			}
	         }
	         Sys.saveLoginServer();
		}
		// Returns 1 when no version string came back, otherwise 2 when bJR is 0 and 3 when it is
		// not.
		return newVersionNO.length() > 0 ? (bJR == 0 ? 2 : 3)
				: 1;
	}

}
