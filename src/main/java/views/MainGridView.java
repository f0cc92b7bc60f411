/*
 * Shows the app's main menu as a grid of nine icons and runs the software-update check. A tapped
 * position is mapped through the integer resource array MainMenuEventIDs to a screen, list, login
 * form, settings activity or exit. For an update check, handleEvent with EVENT_UPDATE registers
 * the handler from buildHandler and starts the request. That handler passes the reply to
 * handleData, which stores updateURL and shows an OK/Cancel dialog. EVENT_OK then opens the stored
 * URL in a browser.
 */
package views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gp.activitys.KDS;
import gp.activitys.R;
import gp.activitys.SettingPreference;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

//应用系统主表格视图；
public class MainGridView extends GridView implements ViewHandler , AdapterView.OnItemClickListener{   
    /**
     * Every constructor call sets this to true; nothing in this class sets it back to false.
     */
    public static boolean hasLogin=false;// 是否首次登录系统
    /**
     * Loaded on the first tap in onItemClick and kept afterwards; each grid position indexes into
     * it.
     */
    int[] menuIDs;
    public MainGridView(Context context) {
        super(context);              
        setFocusable(true);
        setDrawingCacheEnabled(true);
        setAdapter(new ImageAdapter());
        setClickable(true);
        setFocusable(true);
        this.setOnItemClickListener(this);
        setSelector( R.drawable.gridselector);
        this.setBackgroundResource(R.drawable.bg);
        this.setGravity(Gravity.CENTER);
        // Building the grid marks the flag and empties RootLayout's view stack, so this view
        // becomes the base of navigation.
        MainGridView.hasLogin=true;  
        RootLayout.clearViewStack();//清空显示堆栈
    }   
  
    
    @Override
    public void action(int action) {
        RootLayout.setTitle(R.string.app_name);
        // A screen narrower than it is tall gets 3 columns, otherwise 5. For example, 480x800
        // gives three rows of three icons, while 800x480 gives a row of five and a row of four.
        if(RootLayout.screen_width<RootLayout.screen_height){
            this.setNumColumns(3);
        }else{
            this.setNumColumns(5);                     
        }
        invalidate();//重绘
    }
    
    @Override
    public Handler buildHandler() {
        // Only message code 200 is handled; any other code is ignored and nothing is posted back.
        return new Handler(){
            @Override
            public void handleMessage(Message msg){  
                NetEngine.ConnectInfo info=(NetEngine.ConnectInfo)msg.obj;
                switch(msg.what){
                case 200:
                    // The reply is parsed only when connState is 200. revdata is cleared
                    // afterwards in every case, so the buffer is not held once the message is
                    // done.
                    if(info.connState==200){
                        handleData(info);
                    }
                    info.revdata=null;
                    if(NetEngine.getConnectCount()<2){ //现在请求处理完之后，连接数等于1
                        NetEngine.clearConnection();
                    }
                    // State 300 is reset to 200 and info.msg is shown in a dialog.
                    if(info.connState==300 ){
                        info.connState=200;
                        ViewTool.showDialog(info.msg);
                    }                    
                    // A new message with code 200 and the same info is always posted back to
                    // info.engineHandler, after the reply has been handled.
                    Message m=new Message();
                    m.what=200;
                    m.obj=info;                    
                    info.engineHandler.sendMessage(m);
                    break;
                }
            }
        };
     
    }


    @Override
    public ViewHandler clone(Context context, ViewHandler v) {
        // The passed-in view is ignored; the copy is a new grid that fills its parent with weight
        // 1.
        MainGridView vc=new MainGridView(context);
        vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        return vc;
    }


    @Override
    public String getCode() {
        return null;
    }


    @Override
    public int getType() {
        return 0;
    }

    /**
     * The reply starts with one type byte. The first two strings are read with bytes2StringZlen
     * and bytes2StringZ; the third uses bytes2Stringlen and bytes2String and skips one extra byte.
     * pos starts at 1 and moves forward by each string's length.
     */
    public void handleData(NetEngine.ConnectInfo info){
        byte[] data=info.revdata;
        String[] updateInfo=new String[3];
        int pos=0;
        byte updateType=data[pos++];
        for(int i=0;i<updateInfo.length;++i){
            int len;
            if(i==updateInfo.length-1){
                len=KUtils.bytes2Stringlen(data, pos);
                updateInfo[i]=KUtils.bytes2String(data, pos, len);
                ++pos;
            }else{
                len=KUtils.bytes2StringZlen(data, pos);
                updateInfo[i]=KUtils.bytes2StringZ(data, pos, len);
            }
            pos+=len;
        }
        String updateMsg;
        // An empty first string means there is no new version. In that case the message shows the
        // current version with the publish date and app type taken from resources.
        if(updateInfo[0].length()>0){
            // Type 0x00 produces the text saying only the new version works; any other type asks
            // whether to upgrade.
            if(updateType==0x00){
                updateMsg="您目前的版本号是："+Sys.client_ver+",最新版本："+updateInfo[0]+",只有升级到新版本才能正常使用! \n"+updateInfo[2];
            }else{
                updateMsg="您目前的版本号是："+Sys.client_ver+",最新版本："+updateInfo[0]+",确定升级吗? \n"+updateInfo[2];
            }
            // Set only when a version string is present, so a reply with no update leaves the
            // earlier value in place.
            updateURL=updateInfo[1];
        }else{
            String APPTYPE=ViewTool.getRes().getString(R.string.config_apptype);
            String publishdate=ViewTool.getRes().getString(R.string.config_pudate);
            updateMsg="您目前的版本是最新的："+Sys.client_ver+"."+publishdate+"."+APPTYPE;
        }
        KDS.showOKorCancelDialog("软件升级",updateMsg);
    }
    
    String updateURL; 
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if(menuIDs==null){
            menuIDs=ViewTool.getRes().getIntArray(R.array.MainMenuEventIDs);
        }
        // Action IDs 0 to 9 are handled; any other ID reaches default and does nothing.
        switch(menuIDs[position]){
        case 0: //我的代码
            RootLayout.showView( new StkMyCodesView(getContext()),false);          
            break;
        case 1: //股市排行
            StkRankingView rv=new StkRankingView(getContext());
            // Mode 1 is set here; case 2 leaves the default mode and only gives the view
            // fill-parent layout params.
            rv.setModeID(1);
            RootLayout.showView(rv,false);
            break;
        case 2://网站排行
            StkRankingView alexaview=new StkRankingView(getContext());
            
            LinearLayout.LayoutParams pm=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
            alexaview.setLayoutParams(pm);
            RootLayout.showView(alexaview,false);
            break;
        case 3://交易
            // Trade and fund menus need Sys.isLogined; otherwise the tradelogin layout is shown.
            // The fund branch also calls setRedirection(1) on that login view.
            if(Sys.isLogined){
                String[] menu=getResources().getStringArray(R.array.TradeMenuList);
                ListViewLayout.inflate(R.layout.listinfo, getContext(),5, menu).show();
            }else{
                ScrollViewLayout.inflate(R.layout.tradelogin, getContext()).show();            
            }
            break;   
        case 4://设置
            ListViewLayout.inflate( R.layout.listinfo, getContext(), 0, null).show();                 
            break;
        case 5://基金
            if(Sys.isLogined){
                String[] menu=getResources().getStringArray(R.array.FundMenuList);
                ListViewLayout.inflate(R.layout.listinfo, getContext(),6, menu).show();
            }else{
                TrdLoginView trdLogin=(TrdLoginView)ScrollViewLayout.inflate(R.layout.tradelogin, getContext());
                trdLogin.setRedirection(1);
                trdLogin.show();
            }
            break;       
        case 6: //系统设置
            Intent intent=new Intent();
            intent.setClass(KDS.activity, SettingPreference.class);
            KDS.activity.startActivity(intent);
            break;
        case 7: //VIP增值
            String[] viplist=getResources().getStringArray(R.array.VipList);
            ListViewLayout.inflate(R.layout.listinfo, getContext(),2, viplist).show();
            break;   
        case 8: //帮助
            ListViewLayout.inflate( R.layout.listinfo, getContext(), 1, null).show();
            break;
        // After KDS.onExit runs, control falls into default, which only breaks.
        case 9:
            KDS.onExit();
        default:
            break;
        }
        
        
        
    }
    
    
    @Override
    public void handleEvent(int eventID, Object eventData) {             
        if(eventID==ViewTool.EVENT_SHOW_M_MENU){
            // The title array sets the item count, so the event array must be at least as long as
            // the title array.
            String title[]=getResources().getStringArray(R.array.m_main_title);
            int event[]=getResources().getIntArray(R.array.m_main_event);
            KMenuItem[] items=new KMenuItem[title.length];
            for(int i=0;i<items.length;++i){
                items[i]=new KMenuItem(0, 0, event[i], title[i], null);
            }
            RootLayout.showMenuPanel(items);
        }else 
        if(eventID==ViewTool.EVENT_SHOW_Q_MENU){
            String title[]=getResources().getStringArray(R.array.q_sys_title);
            int event[]=getResources().getIntArray(R.array.q_sys_event);
            KMenuItem[] items=new KMenuItem[title.length];
            for(int i=0;i<items.length;++i){
                items[i]=new KMenuItem(0, 0, event[i], title[i], null);
            }
            RootLayout.showMenuPanel(items);
        }else  
        if(eventID==ViewTool.EVENT_UPDATE){    
            String CPID=ViewTool.getRes().getString(R.string.config_cpid);
            String APPTYPE=ViewTool.getRes().getString(R.string.config_apptype);
            String url=Sys.getServerAddr(Sys.SERVER_SYS, Sys.PTL_HTTP);
            // The handler is registered for the server URL before the confirm request is queued
            // and the background network is started. The progress dialog is shown last.
            NetEngine.requestRegister(buildHandler(), url);
            Request.reqConfirm(Sys.client_ver, "", Sys.client_type, CPID, APPTYPE);
            NetEngine.startNetWorkBg();
            KDS.showProgressDialog("正在请求更新信息...");
        }else
        if(eventID==ViewTool.EVENT_OK){ //自动更新,软件升级.[确定]
            if(updateURL!=null && !"".equals(updateURL)){
                if(updateURL.indexOf("http://")==-1 && updateURL.indexOf("https://")==-1){
                    updateURL="http://"+updateURL;
                }
                Uri uri = Uri.parse(updateURL);   
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                KDS.activity.startActivity(intent);
            }
        }
    }

    @Override
    public void kill() {
        
    }

    public void show() {
        RootLayout.showView(this, false);
    }

    @Override
    public boolean onCreateMenu(Menu menu, int type) {
        // Both paths return true; menu_main is inflated only when type is 0.
        if(type==0){
            KDS.activity.getMenuInflater().inflate(R.menu.menu_main, menu);     
            return true;
        }
        return true;
    }
          
    //图像适配器
    public class ImageAdapter extends BaseAdapter { 
        /**
         * There are nine icons, so getCount returns 9 and MainMenuEventIDs must have entries for
         * positions 0 to 8.
         */
        private Integer[] mThumbIds  = { 
                R.drawable.i1, R.drawable.i2, R.drawable.i3, R.drawable.i4,
                R.drawable.i5,R.drawable.i6,R.drawable.i7,R.drawable.i8,
                R.drawable.i9
        };
        public int getCount() {
            return mThumbIds.length;
        }
 
        public Object getItem(int position) {
            return position;
        }
 
        public long getItemId(int position) {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views are reused as they are. Only newly created ones get wrap-content
            // params, centre crop and 18-pixel padding, while the icon is set on every call.
            if (convertView == null) {  // if it's not recycled, initialize some attributes

                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(18, 18, 18, 18);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageResource(mThumbIds[position]);
            return imageView;
        }
    }

    
}
