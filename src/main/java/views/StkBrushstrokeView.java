/*
 * Shows a stock's tick-by-tick trades in a grid: time, price, volume and, for one kind of reply, a
 * buy/sell flag. action registers this view's handler with NetEngine, asks for as many records as
 * fit on screen and starts the network. handleData parses the binary reply, keeps the name and the
 * first and last record times for the next request, fills the grid, and during trading time
 * schedules the next refresh. Menu and quote events are passed on through RootLayout.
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

import util.KFloat;
import util.KUtils;

public class StkBrushstrokeView extends StkListView {

    public static final String[] GGFBTitle = {"时间", "价格", "数量", "类别"};
    public static final String[] DPFBTitle = {"时间", "价格", "数量"};

    String stkName, stkCode;
    int beginTime, endTime;
    public StkBrushstrokeView(Context context, String code) {
        super(context);
        setFocusable(true);
        stkCode = code;
        // The grid starts with four columns; handleData switches to three when bit 0x0010 of the
        // reply's type field is set.
        initGrid(GGFBTitle, GGFBTitle.length, 2);
    }

    public void setStkCode(String code) {
        // The name is cleared so the title does not show the previous stock's name before new data
        // arrives, and the times so the new stock is asked from the start, as in a new view.
        stkName = null;
        stkCode = code;
        beginTime = endTime = 0;
    }

    @Override
    public void action(int why) {
        // The title is redrawn on every call, but why == 1 stops here without any network request.
        refresh();
        if(why == 1)
            return;

        String net = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
        NetEngine.requestRegister(buildHandler(), net);
        NetEngine.setCMDVer(0);

        int actType = 1;
        // Integer division of the space below the header row, minus one; e.g. drawHeight 500 and
        // rowHeight 40 give 460 / 40 = 11, then 10 records.
        int reqCount = (drawHeight - rowHeight) / rowHeight - 1;

        // beginTime and endTime come from the last reply, or are 0 after construction or
        // setStkCode.
        reqBrushstroke(stkCode, actType, reqCount, beginTime, endTime);
        NetEngine.startNetWork();
    }

    public void refresh() {
        String title = "";
        if(stkName != null) title += stkName;
        title += "[" + stkCode;
        title += "]-分笔";
        RootLayout.setTitle(title);
    }

    @Override
    public ViewHandler clone(Context context, ViewHandler v) {
        // Only the code is carried over, so the copy starts with no name and zero times and fills
        // its parent with weight 1.
        StkBrushstrokeView mv = (StkBrushstrokeView) v;
        StkBrushstrokeView vc = new StkBrushstrokeView(context, mv.stkCode);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        vc.setLayoutParams(param);
        return vc;
    }

    @Override
    public void handleData(NetEngine.ConnectInfo info) {
        byte[] data = info.revdata;
        // KFloat.compare plus one indexes this three-entry table, so compare must return -1, 0 or
        // 1.
        final int indexColor[] = {0xff5add45, Color.WHITE, Color.RED};
        int pos = 0;

        // The header takes 2 + 2 + 4 + 9 + 26 + 4 + 2 = 49 bytes before the first record.
        pos += 2;   //协议版本
        int wType = KUtils.bytes2Short(data, pos);
        final boolean isGG = (wType & 0x0010) == 0;
        pos += 2;
        pos += 4;   //版本号
        pos += 9;   //保留字段
        stkName = KUtils.bytes2String(data,pos, 26);
        pos += 26;
        KFloat nZrsp = new KFloat(KUtils.bytes2Integer(data, pos));  //	昨收盘
        pos += 4;

        int count = KUtils.bytes2Short(data, pos);  //	记录数
        pos += 2;

        // Each record holds a 4-byte time, a 1-byte type char, a 4-byte price and an 8-byte volume
        // field.
        final int recordSize = 4 + 1 + 4 + 8;
        // The count is clamped to the whole records actually present, so a short reply cannot read
        // past the array; e.g. 49 + 40 bytes allows 2 records.
        int available = Math.max(0, (data.length - pos) / recordSize);
        if(count > available)
            count = available;

        // The title is redrawn before the empty check, so a received name shows even when there
        // are no records.
        refresh();
        if(count <= 0)
            return;

        KFloat startKFloat = new KFloat();
        // Rows are columns here: 0 time, 1 price, 2 volume, and 3 the type char only when isGG.
        String _subItems[][] = new String[isGG ? 4 : 3][count];
        int _subItems_color[][] = new int[isGG ? 4 : 3][count];

        for (int i=0; i<count; i++) {
            // With a single record only beginTime changes and endTime keeps its old value.
            if(i == 0)
                beginTime = KUtils.bytes2Integer(data, pos);
            else if(i == count - 1)
                endTime = KUtils.bytes2Integer(data, pos);

            _subItems[0][i] = timeFormat(KUtils.bytes2Integer(data, pos)); //hhmmss  hh小时  mm分钟  ss秒
            _subItems_color[0][i] = Color.WHITE;
            pos += 4;

            if(isGG){
                // The type byte is still skipped when not isGG; "B" is shown red and any other
                // char green.
                _subItems[3][i] = String.valueOf((char) data[pos]);
                _subItems_color[3][i] = "B".equals(_subItems[3][i]) ? Color.RED : Color.GREEN;
            }
            pos += 1;

            // One KFloat is reused for each price and volume, with init overwriting its value each
            // time.
            startKFloat.init(KUtils.bytes2Integer(data, pos));
            _subItems[1][i] = startKFloat.toString();

            int compareOffset = KFloat.compare(startKFloat, nZrsp) + 1;
            _subItems_color[1][i] = indexColor[compareOffset];

            pos += 4;

            startKFloat.init(KUtils.bytes2Integer(data, pos));
            _subItems[2][i] = startKFloat.toString();
            _subItems_color[2][i] = Color.YELLOW;
            pos += 8;
        }

        String[] titles = isGG ? GGFBTitle : DPFBTitle;
        initGrid(titles, titles.length, 2);
        setGridData(_subItems, _subItems_color, new int[]{0, 1, 1, 1}, 0);

        // Refreshes repeat every quoteRefreshTime seconds only while Sys reports trading time.
        if(Sys.duringTradeTime())
            postDelayed(superViewRunnable, 1000 * Sys.quoteRefreshTime);
    }

    @Override
    public void handleEvent(int eventID, Object eventData) {
        if(eventID == ViewTool.EVENT_LIST_OK){
            StkRankingView vc = new StkRankingView(getContext());
            RootLayout.showView(vc, false);

        }else if(eventID >= ViewTool.EVENT_QUOTE_FENSHI && eventID <= ViewTool.EVENT_QUOTE_F10){
            // The name may still be null if no reply has arrived yet.
            RootLayout.dispatchQuoteEvent(eventID, stkCode, stkName);

        } else if(eventID == ViewTool.EVENT_SHOW_Q_MENU){
            String[] titles = getResources().getStringArray(R.array.q_fenbi_title);
            // The events array must be at least as long as the titles array or the loop will
            // throw.
            int[] events = getResources().getIntArray(R.array.q_fenbi_event);
            KMenuItem[] items = new KMenuItem[titles.length];
            for(int i=0; i<items.length; i++)
                items[i] = new KMenuItem(Menu.NONE, Menu.NONE, events[i], titles[i], null);
            RootLayout.showMenuPanel(items);

        }else if(eventID == ViewTool.EVENT_SHOW_M_MENU){
            String[] titles = getResources().getStringArray(R.array.m_fenshi_title);
            int[] events = getResources().getIntArray(R.array.m_fenshi_event);
            KMenuItem[] items = new KMenuItem[titles.length];
            for(int i=0; i<items.length; i++)
                items[i] = new KMenuItem(Menu.NONE, Menu.NONE, events[i], titles[i], null);
            RootLayout.showMenuPanel(items);

        }else if(eventID == ViewTool.EVENT_NET_REFRESH)
            action(2);
    }

    @Override
    public boolean onCreateMenu(Menu menu, int why) {
        // The menu is inflated only for why == 0, but true is returned in every case.
        if(why == 0)
            KDS.activity.getMenuInflater().inflate(R.menu.menu_brushstroke, menu);
        return true;
    }

    @Override
    public String getCode() {
        return stkCode;
    }

    @Override
    public int getType() {
        return 0;
    }

    public void reqBrushstroke(String code,int actType, int reqCount, int beginTime, int endTime) {
        // actType is narrowed to a byte for the request.
        Request.reqFB(code, (byte) actType, reqCount, beginTime, endTime);
    }

    /**
     * Seconds are dropped from an hhmmss integer; e.g. 93005 gives h "9" padded to "09" and m
     * "30", so "09:30". Values under five digits, such as 0, give "00:00".
     */
    public String timeFormat(int time){
        String s;
        String sTime = String.valueOf(time);
        if(sTime.length() < 5){
            s = "00:00";
        }else{
            String m = sTime.substring(sTime.length() - 4, sTime.length() - 2);
            String h = sTime.substring(0, sTime.length() - 4);
            if(h.length() < 2) h = "0" + h;
            s = h + ":" + m;
        }
        return s;
    }


}
