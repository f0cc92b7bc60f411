/*
 * Shows trading-account queries as grids, with modeID choosing which one: orders for cancelling,
 * today's orders and trades, funds, holdings, fund flow, allocation numbers, and history trades
 * and orders. action sets the titles for the mode and then either sends the request at once or
 * opens a date dialog; the dialog's result reaches handleEvent, which sends the request.
 * handleData routes the binary reply to one parser per mode. Each parser reads a two-byte row
 * count and walks every field of every row in wire order with a running offset, keeping only the
 * fields listed in the mode's index table, and most also color rows by buy/sell flag or by sign
 * before calling setGridData. In modes 0 and 1 a chosen row can be cancelled: handleEvent asks for
 * confirmation and remembers the row, then onSubmit sends the cancel using the exchange codes
 * saved by handleCDCX.
 */
package views;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

/**
 * The active mode, modeID from StkListView, indexes titles and gridTitles and also picks the
 * parser in handleData and the menu in onCreateMenu.
 */
public class TrdQueryView extends StkListView {

    public TrdQueryView(Context context) {
        super(context);

    }

    /**
     * Row of the order chosen for cancelling. handleEvent saves it before showing the confirm
     * dialog and onSubmit reads it, using it to index both gfjysdm and the gridData columns.
     */
    int currSelectIndex;
    // 撤单查询各行的交易所代码
    String[] gfjysdm;

    /**
     * Column headers for modes 0 and 1. handleEvent reads columns 6, 10, 0, 2, 3 and 9 and
     * onSubmit reads columns 11 and 9 at those fixed positions, so reordering this array breaks
     * the cancel flow.
     */
    public static final String[] wtCancelTitle = {"证券名称", "买卖标志", "委托价格",
            "委托数量", "成交价格", "成交数量", "状态说明", "委托日期", "委托时间", "委托编号",
            "证券代码", "股东代码", "报价方式", "交易所名称"};

    /**
     * Entry k is the reply field shown in column k, so this must keep the same length and order as
     * wtCancelTitle. For example, field 11 fills column 0 (证券名称) and field 13 fills column 1.
     * Reply fields missing from the table are read but not shown.
     */
    public static final int[] wtCancelIndexs = {11, 13, 15, 14, 19, 18, 17, 0, 1, 9, 10, 4, 22, 3};
    public static final String[] historyWT = {"证券名称", "委托日期", "委托时间", "买卖标志", "状态说明",
            "委托价格", "委托数量", "委托编号", "成交价格", "成交数量",
            "证券代码", "股东代码", "报价方式", "交易所名称"};
    /**
     * Same rule for history orders, which handleCJCX reads as 23 fields per row. Here field 11
     * lands in column 0 and field 0 in column 1.
     */
    public static final int[] historyWTIndexs = {11, 0, 1, 13, 17, 15, 14, 9, 19, 18, 10, 4, 22, 3};

    public static final String[] historyTrade = {"证券名称", "成交日期", "买卖标志", "成交价格",
            "成交数量", "成交金额", "成交时间", "委托编号", "证券代码", "股东代码"};
    /**
     * History trades are read as 20 fields per row; field 13 fills column 0 and field 0 fills
     * column 1.
     */
    public static final int[] historyTradeIndexs = {13, 0, 3, 18, 17, 19, 16, 11, 12, 6};

    public static final String[] todayTrade = {"证券名称", "买卖标志", "成交价格", "成交数量",
            "成交时间", "成交金额", "成交编号", "委托编号", "证券代码", "股东代码"};

    /**
     * Today's trades are read as 22 fields per row; field 12 fills column 0 and field 14 fills
     * column 1.
     */
    public static final int[] todayTradeIndexs = {12, 14, 19, 18, 17, 20, 10, 9, 11, 4};

    public static final String[] fundTitle = {"货币代码", "资产", "参考市值", "余额", "可用", "盈亏"};
    /**
     * The funds reply has 7 fields per row and field 0 is not shown. Field 1, the currency code,
     * fills column 0, and field 6 fills column 5, which handleZJCX reads for the row color.
     */
    public static final int[] funIndexs = {1, 5, 4, 2, 3, 6};

    public static final String[] stockQueryTitle = {"证券名称", "证券数量", "可卖数量",
            "成本价格", "最新市值", "浮动盈亏", "盈亏比例(%)", "当前价", "股东代码", "交易所名称", "证券代码"};
    /**
     * In holdings, field 16 lands in column 5 and makes handleGFCX compute the ratio it writes
     * into column 6. The cost and current prices it reads sit in columns 3 and 7.
     */
    public static final int[] stockQueryIndexs = {5, 6, 7, 13, 14, 16, 13, 15, 2, 1, 4};

    public static final String[] bidQuery = {"证券名称", "配号日期", "起始配号", "配号数量",
            "证券代码", "交易所名称", "股东代码"};
    /**
     * The allocation-number reply is read as 11 fields per row; field 5 fills column 0.
     */
    public static final int[] bidQueryIndexs = {5, 0, 8, 7, 4, 3, 2};

    public static final String[] fundDetail = {"证券代码", "成交日期", "成交价格", "成交数量",
            "发生金额", "币种", "剩余金额", "业务名称", "股东代码"};
    /**
     * The fund-flow reply is read as 30 fields per row. Field 11 fills column 4 and also sets the
     * row color.
     */
    public static final int[] fundDetailIndexs = {17, 0, 15, 14, 11, 6, 13, 3, 9};

    /**
     * Indexed by modeID from 0 to 8, as gridTitles is. A new mode needs an entry in both arrays
     * and a case in the switches of action and handleData.
     */
    public static final String titles[] = {"撤单查询", "委托查询", "成交查询", "资产查询",
            "股票查询", "资金流水", "配号查询", "历史成交", "历史委托"};

    /**
     * Modes 0 and 1 share the order columns, so one parser, handleCDCX, serves both.
     */
    public static final String gridTitles[][] = {wtCancelTitle, wtCancelTitle, todayTrade,
            fundTitle, stockQueryTitle, fundDetail, bidQuery, historyTrade, historyWT};

    /**
     * Every call relabels the grid with the mode's headers. Only an even action number goes on to
     * query, so an odd number only relabels and redraws. handleEvent calls action(2) after a menu
     * switch.
     */
    @Override
    public void action(int action) {
        RootLayout.setTitle(titles[modeID]);
        String[] lableTitles = gridTitles[modeID];
        initGrid(lableTitles, lableTitles.length, 0);
        invalidate();
        if (action % 2 == 0) {
            String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
            // Modes 0 to 4 query at once. Modes 5 to 8 first ask for a date range via
            // DIALOG_DATE_INPUT, and their request goes out from handleEvent on EVENT_INPUT_DATE.
            if (modeID < 5) {
                // Registers this view's handler for the reply before the request is built and the
                // network is started below. handleEvent and onSubmit repeat the same order:
                // register, build the request, start.
                NetEngine.requestRegister(buildHandler(), url);
            }
            switch (modeID) {
                case 0:
                case 1: {
                    // Tags the reply with JY_DRWTCX so that handleData can tell order-query
                    // replies apart from other replies in modes 0 and 1.
                    NetEngine.registerReqID(Request.JY_DRWTCX);
                    String queryType = modeID == 0 ? "1" : "0"; // 0:委托查询
                    // 1:撤单查询
                    Request.reqWTCX("Z", Sys.tradeAccount, Sys.tradePassword, null,
                            null, null, "2", queryType, Sys.deptID, Sys.customerID,
                            Sys.tradePassword);
                    break;
                }
                case 2: // 当日成交
                    // No request ID is registered here; in mode 2, handleData parses any reply as
                    // trades.
                    Request.reqDRCJCX("Z", Sys.tradeAccount, Sys.tradePassword, null, null,
                            null, "2", Sys.deptID, Sys.customerID);
                    break;
                case 3: // 资金查询
                    Request.reqZJCX("Z", Sys.tradeAccount, Sys.tradePassword,
                            Sys.deptID, Sys.customerID);
                    break;
                case 4: // 股份查询
                    Request.reqGFCX(Sys.accountType, Sys.tradeAccount, Sys.tradePassword, null, null,
                            "2", "0", Sys.deptID, Sys.customerID);
                    break;
                case 5: // 滚动资金流水查询
                    KDS.activity.showDialog(KDS.DIALOG_DATE_INPUT);
                    break;
                case 6: // 滚动配号查询
                    KDS.activity.showDialog(KDS.DIALOG_DATE_INPUT);
                    break;
                case 7: // 历史成交
                case 8: // 历史委托
                    KDS.activity.showDialog(KDS.DIALOG_DATE_INPUT);
                    break;
            }
            if (modeID < 5) {
                NetEngine.startNetWork();
            }
        }
    }

    @Override
    public ViewHandler clone(Context context, ViewHandler v) {
        // The copy always starts from the order columns, whatever the mode, and then takes this
        // view's rows, colors, mode and reserve data. Layout styles are passed as null.
        TrdQueryView vc = new TrdQueryView(context);
        vc.initGrid(wtCancelTitle, wtCancelTitle.length, 0);
        vc.setGridData(gridData, gridColors, null, 0);
        vc.setModeID(modeID);
        vc.setReserve(reserveData);
        return vc;
    }

    @Override
    public void handleData(NetEngine.ConnectInfo info) {
        // The parser is chosen from the current modeID when the reply arrives, so a mode change
        // between sending and receiving sends the reply to the new mode's parser.
        switch (modeID) {
            case 0:
            case 1:
                // JY_DRWTCX is the ID registered for the order query in action. Replies under any other
                // request ID in these modes are read as text and shown in a dialog.
                if (info.requestID == Request.JY_DRWTCX) {
                    handleCDCX(info.revdata);
                } else {
                    int off = 0;
                    // Such a reply holds a four-byte length at offset 0, followed by that many
                    // bytes of text starting at offset 4.
                    int len = KUtils.bytes2Integer(info.revdata, off);
                    String err = KUtils.bytes2String(info.revdata, off + 4, len);
                    ViewTool.showDialog(err);
                }
                break;
            case 2:
                handleCJCX(info.revdata, false, false); // 当日成交
                break;
            case 3:
                handleZJCX(info.revdata); // 资金查询
                break;
            case 4:
                handleGFCX(info.revdata); // 股份查询
                break;
            case 5:
                handleRunningFund(info.revdata); // 滚动资金流水处理
                break;
            case 6:
                handleBidQuery(info.revdata); // 滚动配号查询处理
                break;
            case 7:
            case 8:
                // Modes 7 and 8 share one parser: mode 8 reads the reply as history orders and
                // mode 7 as history trades.
                handleCJCX(info.revdata, true, modeID == 8); // 历史成交
                break;
        }
    }

    /*
     * 撤单查询
     */
    public void handleCDCX(byte[] data) {
        // The reply is a two-byte row count followed by 23 fields per row in wire order. Every
        // field is consumed from the running offset, whether or not it is shown.
        int off = 0;
        int pCount = KUtils.bytes2Short(data, off);
        off += 2;
        // A count of zero or less shows a message and leaves the current grid as it is.
        if (pCount >= 1) {
            int[] rowColor = new int[pCount];
            // Stored column first, as wtQuery[column][row], which is the shape setGridData
            // receives.
            String[][] wtQuery = new String[wtCancelTitle.length][pCount];
            int len;
            String mmlb = null;
            // Replaced on every reply, so its entries line up with the new grid rows that onSubmit
            // indexes.
            gfjysdm = new String[pCount];
            for (int i = 0; i < pCount; i++) {
                for (int j = 0; j < 23; j++) {
                    int index = ViewTool.getMappingIndex(j, wtCancelIndexs);
                    // These seven fields use the length form and advance the offset by their
                    // length plus one extra byte; every other field is zero-terminated and
                    // advances by its length alone. A wrong set here shifts every later field and
                    // row.
                    if (j == 3 || j == 5 || j == 8 || j == 11 || j == 13 || j == 17 || j == 22) {
                        len = KUtils.bytes2Stringlen(data, off);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2String(data, off, len);
                        off++;
                    } else {
                        len = KUtils.bytes2StringZlen(data, off);
                        // Field 2 is kept per row as the exchange code for the cancel request, and
                        // field 12 is the buy/sell flag used for the row color.
                        if (j == 2)
                            gfjysdm[i] = KUtils.bytes2StringZ(data, off, len);
                        else if (j == 12)
                            mmlb = KUtils.bytes2StringZ(data, off, len);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2StringZ(data, off, len);
                    }
                    off = off + len;
                }
                // The default color is -1; rows flagged B are red and rows flagged S are green.
                // mmlb keeps its value across rows, but field 12 is read again for every row
                // before this point.
                rowColor[i] = -1;
                if ("B".equals(mmlb))
                    rowColor[i] = 0xffff0000;
                else if ("S".equals(mmlb))
                    rowColor[i] = 0xff00ff00;
            }
            // Style 1 marks columns 2 to 5 and 7 to 11; columns 0, 1, 6, 12 and 13 keep style 0.
            int[] layoutStyle = new int[14];
            layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[5] = 1;
            layoutStyle[7] = layoutStyle[8] = layoutStyle[9] = layoutStyle[10] = layoutStyle[11] = 1;
            setGridData(wtQuery, new int[][]{rowColor}, layoutStyle, 2);
        } else {
            ViewTool.showMSG("无满足条件数据...");
        }
    }

    /**
     * @param bDLSJCX true表示是历史成交与历史委托的查询 false表示当日成交的查询
     */
    public void handleCJCX(byte[] data, boolean bDLSJCX, boolean bWT) {
        // Same reply framing as handleCDCX. bDLSJCX chooses history over today, and within history
        // bWT chooses orders over trades.
        int off = 0;
        int count = KUtils.bytes2Short(data, off);
        off += 2;
        String[][] wtQuery;
        if (count > 0) {
            // The column array is sized from the title table of the kind being shown, so it must
            // match the index table used below.
            if (bDLSJCX)
                wtQuery = new String[bWT ? historyWT.length : historyTrade.length][count];
            else
                wtQuery = new String[todayTrade.length][count];
            int[] rowColor = new int[count];
            int len;
            if (!bDLSJCX) {
                for (int i = 0; i < count; i++) {
                    // Fields 3, 5, 8, 12 and 14 use the length form with the extra byte. Field 13
                    // is the B or S flag that colors the row: B red, S green, anything else -1.
                    for (int j = 0; j < 22; j++) {
                        int index = ViewTool.getMappingIndex(j, todayTradeIndexs);
                        if (j == 3 || j == 5 || j == 8 || j == 12 || j == 14 || j == 23) {
                            len = KUtils.bytes2Stringlen(data, off);
                            if (index != -1)
                                wtQuery[index][i] = KUtils.bytes2String(data, off, len);
                            off++;
                        } else {
                            len = KUtils.bytes2StringZlen(data, off);
                            if (j == 13) {
                                String mmlb = KUtils.bytes2StringZ(data, off, len);
                                rowColor[i] = -1;
                                if ("B".equals(mmlb))
                                    rowColor[i] = 0xffff0000;
                                else if ("S".equals(mmlb))
                                    rowColor[i] = 0xff00ff00;
                            }
                            if (index != -1)
                                wtQuery[index][i] = KUtils.bytes2StringZ(data, off, len);
                        }
                        off = off + len;
                    }
                }
                // Style 1 covers columns 2 to 9, which is every column except the name and the
                // buy/sell flag.
                int[] layoutStyle = new int[10];
                layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[5] = layoutStyle[6] = layoutStyle[7] = layoutStyle[8] = layoutStyle[9] = 1;
                setGridData(wtQuery, new int[][]{rowColor}, layoutStyle, 2);
            } else { // 历史成交与历史委托的查询
                for (int i = 0; i < count; i++) {
                    // History orders have 23 fields per row and history trades 20. Trades take
                    // their color from field 3, a text searched for 买入 or 卖出, with white as the
                    // default. Orders take theirs from field 12 as B or S, with -1 as the default.
                    for (int j = 0; j < (bWT ? 23 : 20); j++) {
                        int index = ViewTool.getMappingIndex(j, bWT ? historyWTIndexs : historyTradeIndexs);
                        // Each kind has its own set of length-form fields, and all of them advance
                        // the offset by their length plus one byte.
                        if ((!bWT && (j == 3 || j == 5 || j == 7 || j == 10 || j == 13))
                                || (bWT && (j == 3 || j == 5 || j == 8 || j == 11 || j == 13 || j == 17 || j == 22))) {
                            len = KUtils.bytes2Stringlen(data, off);
                            if (!bWT && j == 3) {
                                rowColor[i] = 0xffffffff;
                                String mm = KUtils.bytes2String(data, off, len);
                                if (mm.indexOf("买入") != -1)
                                    rowColor[i] = 0xffff0000;
                                else if (mm.indexOf("卖出") != -1)
                                    rowColor[i] = 0xff00ff00;
                            }
                            if (index != -1)
                                wtQuery[index][i] = KUtils.bytes2String(data, off, len);
                            off++;
                        } else {
                            len = KUtils.bytes2StringZlen(data, off);
                            if (bWT && j == 12) {
                                rowColor[i] = -1;
                                String mm = KUtils.bytes2StringZ(data, off, len);
                                if ("B".equals(mm))
                                    rowColor[i] = 0xffff0000;
                                else if ("S".equals(mm))
                                    rowColor[i] = 0xff00ff00;
                            }
                            if (index != -1)
                                wtQuery[index][i] = KUtils.bytes2StringZ(data, off, len);
                        }
                        off = off + len;
                    }
                }
                // Both style arrays are built and the one matching bWT is passed. Orders mark
                // columns 5 to 11; trades mark columns 2, 3, 4, 6, 7 and 8.
                int[] layoutStyleTW = new int[14];
                layoutStyleTW[5] = layoutStyleTW[6] = layoutStyleTW[7] = layoutStyleTW[8] = layoutStyleTW[9] = layoutStyleTW[10] = layoutStyleTW[11] = 1;

                int[] layoutStyle = new int[10];
                layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[6] = layoutStyle[7] = layoutStyle[8] = 1;
                setGridData(wtQuery, new int[][]{rowColor}, bWT ? layoutStyleTW
                        : layoutStyle, 2);
            }
        } else {
            ViewTool.showMSG("无满足条件数据...");
        }
    }

    /*
     * 资金查询
     */
    public void handleZJCX(byte[] data) {
        // All 7 fields of each row are zero-terminated, so each one advances the offset by its
        // length only.
        int off = 0;
        int count = KUtils.bytes2Short(data, off);
        off += 2;
        if (count > 0) {
            String[][] wtQuery = new String[funIndexs.length][count];
            int[] rowColor = new int[count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 7; j++) {
                    int len = KUtils.bytes2StringZlen(data, off);
                    int index = ViewTool.getMappingIndex(j, funIndexs);
                    if (index != -1) {
                        wtQuery[index][i] = KUtils.bytes2StringZ(data, off, len);
                        // Column 0 holds the currency code: 0 becomes 人民币, 1 becomes 港币 and 2
                        // becomes 美元. Any other code is shown as sent.
                        if (index == 0) {
                            if (wtQuery[0][i].equals("0"))
                                wtQuery[0][i] = "人民币";
                            if (wtQuery[0][i].equals("1"))
                                wtQuery[0][i] = "港币";
                            if (wtQuery[0][i].equals("2"))
                                wtQuery[0][i] = "美元";
                        }
                    }
                    off = off + len;
                }
                // The row color follows the first character of column 5 after trimming: '-' gives
                // green, '0' gives white, and anything else, including a null value, gives red.
                // For example, -12.50 is green, 0.00 is white and 8.30 is red.
                if ((wtQuery[5][i] != null)
                        && (wtQuery[5][i].trim().substring(0, 1).equals("-")))
                    rowColor[i] = 0xff00ff00;
                else if ((wtQuery[5][i] != null)
                        && (wtQuery[5][i].trim().substring(0, 1).equals("0")))
                    rowColor[i] = 0xffffffff;
                else
                    rowColor[i] = 0xffff0000;
            }
            // Every column except the currency gets style 1.
            int[] layoutStyle = new int[6];
            layoutStyle[1] = layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[5] = 1;
            setGridData(wtQuery, new int[][]{rowColor}, layoutStyle, 2);
        } else {
            ViewTool.showMSG("无满足条件数据...");
        }
    }

    /*
     * 股份查询
     */
    public void handleGFCX(byte[] data) {
        // The holdings reply has 17 fields per row, and fields 1, 3 and 5 use the length form.
        int off = 0;
        int count = KUtils.bytes2Short(data, off);
        off += 2;
        String[][] wtQuery;
        if (count > 0) {
            int[] rowColor = new int[count];
            wtQuery = new String[stockQueryTitle.length][count];
            int len;
            // KFloat buffers for the profit ratio; intPart and floatPart are set up again for each
            // price.
            KFloat val1 = new KFloat();
            KFloat val2 = new KFloat();
            KFloat intPart = new KFloat();
            KFloat floatPart = new KFloat();
            String[] gfjysdm = new String[count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 17; j++) {
                    int index = ViewTool.getMappingIndex(j, stockQueryIndexs);
                    if (j == 1 || j == 3 || j == 5) {
                        len = KUtils.bytes2Stringlen(data, off);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2String(data, off, len);
                        off++;
                    } else {
                        len = KUtils.bytes2StringZlen(data, off);
                        if (j == 0)
                            gfjysdm[i] = KUtils.bytes2StringZ(data, off, len);
                        if (index != -1) {
                            // Column 5 comes from field 16, which is read after fields 13 and 15.
                            // So the cost price in column 3 and the current price in column 7 are
                            // already filled when the ratio is computed from them.
                            wtQuery[index][i] = KUtils.bytes2StringZ(data, off, len);
                            // 计算盈亏比例 = (当前价 - 成本价格) * 100 / 成本价格
                            if (index == 5) {
                                // A whole number such as "0" gets ".0" so the split on '.' below
                                // finds a point.
                                if (wtQuery[index][i].indexOf(".") < 0)
                                    wtQuery[index][i] += ".0";
                                // The row color comes from the floating profit: a leading '-'
                                // gives green, an integer part and fraction both at most zero give
                                // white, and anything else gives red. For example, -3.20 is green,
                                // 0.00 is white and 15.40 is red.
                                int iIndex = wtQuery[index][i].indexOf(".");
                                String sIntpart = wtQuery[index][i].substring(0, iIndex);
                                String sfloatpart = wtQuery[index][i].substring(iIndex + 1);
                                int intpart = Integer.parseInt(sIntpart);
                                int floatpart = Integer.parseInt(sfloatpart);
                                if (wtQuery[index][i].charAt(0) == '-')
                                    rowColor[i] = 0xff00ff00;
                                else if ((intpart <= 0) && (floatpart <= 0))
                                    rowColor[i] = 0xffffffff;
                                else
                                    rowColor[i] = 0xffff0000;
                                // Each price gets .0 if it has no point, then is split at the
                                // point. Its integer part and its fraction digits, together with
                                // the digit count, are added into one KFloat.
                                String costPrice = wtQuery[3][i];
                                String currPrice = wtQuery[7][i];
                                if (costPrice.indexOf(".") < 0)
                                    costPrice += ".0";
                                iIndex = costPrice.indexOf(".");
                                sIntpart = costPrice.substring(0, iIndex);
                                sfloatpart = costPrice.substring(iIndex + 1);
                                intPart.init(Integer.parseInt(sIntpart), 0, 0);
                                floatPart.init(Integer.parseInt(sfloatpart), sfloatpart.length(), 0);
                                val1 = KFloat.add(floatPart, intPart);
                                if (currPrice.indexOf(".") < 0)
                                    currPrice += ".0";
                                iIndex = currPrice.indexOf(".");
                                sIntpart = currPrice.substring(0, iIndex);
                                sfloatpart = currPrice.substring(iIndex + 1);
                                intPart.init(Integer.parseInt(sIntpart), 0, 0);
                                floatPart.init(Integer.parseInt(sfloatpart), sfloatpart.length(), 0);
                                val2 = KFloat.add(floatPart, intPart);
                                // For cost 10.00 and current 12.50, val2 becomes 2.50 and then
                                // 250. Dividing by 10.00 gives 25, which is stored in column 6 as
                                // a percent string.
                                val2.sub(val1);
                                val2.mul(100);
                                wtQuery[6][i] = KFloat.div(val2, val1).toString("%");
                            }
                        }
                    }
                    off = off + len;
                }
            }
            // Every column except column 0 gets style 1.
            int[] layoutStyle = new int[13];
            layoutStyle[1] = layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[5] = layoutStyle[6] = layoutStyle[7] = layoutStyle[8] = layoutStyle[9] = layoutStyle[10] = layoutStyle[12] = 1;
            setGridData(wtQuery, new int[][]{rowColor}, layoutStyle, 2);
        } else {
            ViewTool.showMSG("无满足条件数据...");
        }
    }

    /*
     * 配号处理
     */
    public void handleBidQuery(byte[] revData) {
        // The allocation-number reply has 11 fields per row, with fields 3, 5 and 10 in the length
        // form. Every row keeps color -1.
        int off = 0;
        int count = KUtils.bytes2Short(revData, off);
        if (count > 0) {
            off += 2;
            String[][] wtQuery = new String[bidQuery.length][count];
            int[] rowColor = new int[count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 11; j++) {
                    int index = ViewTool.getMappingIndex(j, bidQueryIndexs);
                    if (j == 3 || j == 5 || j == 10) {
                        int len = KUtils.bytes2Stringlen(revData, off);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2String(revData, off, len);
                        off++;
                        off += len;
                    } else {
                        int len = KUtils.bytes2StringZlen(revData, off);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2StringZ(revData, off, len);
                        off += len;
                    }
                }
                rowColor[i] = -1;
            }
            int[] layoutStyle = new int[7];
            layoutStyle[1] = layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[5] = 1;
            setGridData(wtQuery, new int[][]{rowColor}, layoutStyle, 2);
        } else {
            // An empty reply here also clears the grid before the message is shown.
            setGridData(null, null, null, 0);
            ViewTool.showMSG("无满足条件数据...");
        }
    }

    /*
     * 流水处理
     */
    public void handleRunningFund(byte[] revData) {
        // The fund-flow reply has 30 fields per row, seven of them in the length form. Each row
        // starts at color -1, and only field 11, the amount in column 4, can change it.
        int off = 0;
        int count = KUtils.bytes2Short(revData, off);
        if (count > 0) {
            off += 2;
            String[][] wtQuery = new String[fundDetail.length][count];
            int[] rowColor = new int[count];
            for (int i = 0; i < count; i++) {
                rowColor[i] = -1;
                for (int j = 0; j < 30; j++) {
                    int index = ViewTool.getMappingIndex(j, fundDetailIndexs);
                    if (j == 3 || j == 6 || j == 8 || j == 10 || j == 18 || j == 20 || j == 22) {
                        int len = KUtils.bytes2Stringlen(revData, off);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2String(revData, off, len);
                        off++;
                        off += len;
                    } else {
                        int len = KUtils.bytes2StringZlen(revData, off);
                        if (index != -1)
                            wtQuery[index][i] = KUtils.bytes2StringZ(revData, off, len);
                        if (j == 11) {
                            String zjfss = KUtils.bytes2StringZ(revData, off, len);
                            // A null or empty amount leaves the row at -1.
                            if ((zjfss != null) && (zjfss.length() != 0)) {
                                int vIndex = zjfss.indexOf(".");
                                // A value such as .50 becomes 0.50, so the part before the point
                                // is not empty when parseInt reads it.
                                if (vIndex == 0) {
                                    zjfss = "0" + zjfss;
                                    vIndex++;
                                }
                                // With a point, a leading '-' gives green, any non-zero integer or
                                // fraction part gives red, and 0.00 stays -1. Without a point, '-'
                                // gives green, a non-zero number such as 300 gives red, and 0
                                // stays -1.
                                if (vIndex >= 0) {
                                    if (zjfss.charAt(0) == '-')
                                        rowColor[i] = 0xff00ff00;
                                    else {
                                        int intpart = Integer.parseInt(zjfss.substring(0, vIndex));
                                        int floatpart = Integer.parseInt(zjfss.substring(vIndex + 1));
                                        if ((intpart > 0) || (floatpart > 0))
                                            rowColor[i] = 0xffff0000;
                                    }
                                } else {
                                    if (zjfss.charAt(0) == '-')
                                        rowColor[i] = 0xff00ff00;
                                    else if ((Character.isDigit(zjfss.charAt(0)))
                                            && (Integer.parseInt(zjfss) != 0))
                                        rowColor[i] = 0xffff0000;
                                }
                            }
                        }
                        off += len;
                    }
                }
            }
            int[] layoutStyle = new int[15];
            layoutStyle[2] = layoutStyle[3] = layoutStyle[4] = layoutStyle[7] = layoutStyle[9] = layoutStyle[10] = layoutStyle[11] = layoutStyle[12] = layoutStyle[13] = layoutStyle[14] = 1;
            setGridData(wtQuery, new int[][]{rowColor}, layoutStyle, 2);
        } else {
            ViewTool.showMSG("没有满足条件数据...");
        }
    }

    @Override
    public void handleEvent(int eventID, Object eventData) {
        // A list selection or the revoke menu item does nothing until a reply has filled gridData.
        if (eventID == ViewTool.EVENT_REVOKE || eventID == ViewTool.EVENT_LIST_OK) {
            if (gridData == null)
                return;
            // In holdings mode, the key of the selected row opens the trade_buyandsale layout.
            if (modeID == 4) // 股份查询
                ScrollViewLayout.inflate(R.layout.trade_buyandsale, getContext(), 1, getKey(selectIndex)).show();
            // Runs only in modes 0 and 1 and only for a row from 0 up to itemIndex. Orders whose
            // status column says 已撤 or 已成 get no confirmation.
            if ((modeID <= 1) && (selectIndex < itemIndex) && (selectIndex >= 0)) {
                String status = gridData[6][selectIndex];
                if ("已撤".equals(status))
                    return;
                if ("已成".equals(status))
                    return;
                // The confirmation text reads columns 10, 0, 2, 3 and 9 of the order grid.
                StringBuilder sb = new StringBuilder();
                sb.append("证券代码：").append(gridData[10][selectIndex]);
                sb.append("\n证券名称：").append(gridData[0][selectIndex]);
                sb.append("\n委托价格：").append(gridData[2][selectIndex]);
                sb.append("\n委托数量：").append(gridData[3][selectIndex]);
                sb.append("\n委托编号：").append(gridData[9][selectIndex]);
                sb.append("\n确定撤销此单吗？");
                // The confirmation answer arrives later as EVENT_OK. onSubmit reads this saved
                // row, since selectIndex may change in between.
                currSelectIndex = selectIndex;
                KDS.showOKorCancelDialog("撤单确认", sb.toString());
            }
        } else if ((modeID == 5 || modeID == 6 || modeID == 7 || modeID == 8)
                && (eventID == ViewTool.EVENT_INPUT_DATE)) {
            // eventData is the start and end date pair from the date dialog.
            String[] sDate = (String[]) eventData;
            String sBeginDate = sDate[0]; // 开始日期
            String sEndDate = sDate[1];// 结束日期
            String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
            NetEngine.requestRegister(buildHandler(), url);
            if (modeID == 5) {
                // The eight slots are filled by position for reqZJLSCX, and body[4] stays null.
                String[] body = new String[8];
                body[0] = Sys.accountType;
                body[1] = Sys.tradeAccount;
                body[2] = sBeginDate;
                body[3] = sEndDate;
                body[5] = Sys.tradePassword;
                body[6] = Sys.deptID;
                body[7] = Sys.customerID;
                Request.reqZJLSCX(body, 0);
            } else if (modeID == 6) {
                Request.reqXGPH(Sys.accountType, Sys.tradeAccount, Sys.tradePassword, "2", null,
                        null, sBeginDate, sEndDate, null, Sys.deptID, Sys.customerID);
            } else {
                // Modes 7 and 8 share one history request; its last argument is true for orders in
                // mode 8.
                Request.reqLSCJCX(Sys.accountType, Sys.tradeAccount, Sys.tradePassword, null, null,
                        null, null, sBeginDate, sEndDate, null, Sys.deptID, Sys.customerID,
                        modeID == 8);
            }
            NetEngine.startNetWork();
        } else if (eventID >= ViewTool.EVENT_QUERY_CLOSE && eventID <= ViewTool.EVENT_QUERY_ASK_HIS) {
            // The four query-switch events must be consecutive IDs in this order, because their
            // offset from EVENT_QUERY_CLOSE picks modes 2, 1, 7 and 8.
            final int tab[] = {2, 1, 7, 8};
            modeID = tab[eventID - ViewTool.EVENT_QUERY_CLOSE];
            // An even argument makes action either send the query or open the date dialog for the
            // new mode.
            action(2);
            // The options menu is rebuilt so its items match the new mode.
            Menu omenu = KDS.activity.OptionsMenu;
            if (omenu != null) {
                omenu.clear();
                onCreateMenu(omenu, 0);
            }
        } else if (eventID == ViewTool.EVENT_EDIT_DATE) {
            // Lets the user pick new dates; the result comes back through the EVENT_INPUT_DATE
            // branch above.
            KDS.activity.showDialog(KDS.DIALOG_DATE_INPUT);
        } else if (eventID == ViewTool.EVENT_OK) {
            // EVENT_OK is the OK button of the cancel confirmation, and EVENT_CANCEL is its
            // cancel button.
            KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
            // 点击确定后提交撤单
            onSubmit();
        } else if (eventID == ViewTool.EVENT_CANCEL) {
            KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
        }
    }

    /**
     * Sends the cancel for the row saved in currSelectIndex. It needs gfjysdm and gridData from
     * the same handleCDCX reply, because both are indexed by that row.
     */
    public void onSubmit() {
        String sGDMS = "2";
        String sJYSDM = gfjysdm[currSelectIndex]; // 交易所代码
        String sGDDM = gridData[11][currSelectIndex]; // 股东代码
        String sJYMM = Sys.tradePassword; // 交易密码
        String sHTXH = gridData[9][currSelectIndex]; // 合同序号
        String sBZXX = null; // 备注信息

        String sWLDZ = Sys.phoneID;
        String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
        NetEngine.requestRegister(buildHandler(), url);
        Request.reqWTCD(sGDMS, sJYSDM, sGDDM, sJYMM, sHTXH, sBZXX, sWLDZ, Sys.deptID, Sys.customerID);
        // The request runs through startNetWorkBg with the handler registered just above, and a
        // progress dialog covers the wait.
        NetEngine.startNetWorkBg();
        KDS.showProgressDialog("正在提交请求...请稍候!");
    }

    @Override
    public boolean onCreateMenu(Menu menu, int flag) {
        // With flag 0, modes 1, 2, 5, 6, 7 and 8 inflate an options menu; modes 0, 3 and 4 get
        // none and return false.
        if (flag == 0) {
            MenuInflater inflater = KDS.activity.getMenuInflater();
            switch (modeID) {
                case 1:
                    inflater.inflate(R.menu.menu_ask, menu);
                    return true;
                case 2:
                    inflater.inflate(R.menu.menu_close, menu);
                    return true;
                case 7:
                    inflater.inflate(R.menu.menu_close_his, menu);
                    return true;
                case 8:
                    inflater.inflate(R.menu.menu_ask_his, menu);
                    return true;
                case 5:
                case 6:
                    inflater.inflate(R.menu.menu_edit_date, menu);
                    return true;
            }
        } else if (modeID <= 1) {
            final String[] itemTitles = getResources().getStringArray(R.array.MenuRevokeStr);
            final int[] itemIds = getResources().getIntArray(R.array.MenuRevokeInt);
            ContextMenu cmenu = (ContextMenu) menu;
            cmenu.setHeaderTitle("交易撤单");
            cmenu.setQwertyMode(true);
            for (int j = 0; j < itemTitles.length; j++)
                cmenu.add(0, itemIds[j], 0, itemTitles[j]);
            return true;
        }
        return false;
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public int getType() {
        // Type 1 is reported in every mode.
        return 1;
    }

}
