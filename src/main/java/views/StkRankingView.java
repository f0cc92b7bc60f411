/*
 * Shows a paged stock ranking (mode 0) or an index list (mode 1) in a grid. action sizes the page
 * and resets the query. connect sends a ranking request through NetEngine, and the handler's reply
 * reaches handleData, which decodes fixed 128-byte records into column strings and colors. Menu
 * and list events change the market, sort key, sort order or page offset held in the fields, then
 * call connect again. During trading hours each reply schedules superViewRunnable, which
 * re-requests the same page, so refreshing repeats until the view is killed or trading time ends.
 */
package views;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

public class StkRankingView extends StkListView {
	/**
	 * Entries of marketTitle, stockID and marketID line up: a market event's offset from EVENT_HSA
	 * picks the title, stock class and market number together.
	 */
	public static final String[] marketTitle={"沪深A股","上证A股","上证B股","深证A股","深证B股","上证基金","深证基金","上证权证","深证权证","创 业 板"
	};
	public static final int[] stockID={Sys.CT_STOCKA,Sys.CT_STOCKA,Sys.CT_STOCKB,Sys.CT_STOCKA,Sys.CT_STOCKB,Sys.CT_FUND,Sys.CT_FUND,Sys.CT_QZ,Sys.CT_QZ,Sys.ST_CYB	};
	public static final int[] marketID={3,2,2,1,1,2,1,2,1,3	};
	public static final String[] sortTitle={"按涨跌幅排序","按现价排序","按最高价排序","按最低价排序","按成交量排序","按金额排序","按成换手率排序","按市盈率排序"
	};
	/**
	 * Indexed by a sort event's offset from EVENT_ORDER_ZDF_A.
	 */
	public static final byte[] sortID={Sys.PX_ZDF,Sys.PX_ZJCJ,Sys.PX_ZGCJ,Sys.PX_ZDCJ,Sys.PX_CJSL,Sys.PX_CJJE,Sys.PX_HS,Sys.PX_SY,Sys.PX_HS};
	public static final String[] pxTitle={" 名称 ","涨跌幅","现价","涨跌","昨收","总量","金额","今开","最高","最低","市盈率","换手%","代码"
	};
	/**
	 * Grid column c shows record field pxIndexs[c], e.g. column 1 (涨跌幅) comes from field 17 and
	 * the last column (代码) from field 2.
	 */
	public static final int[] pxIndexs={ 3, 17, 9, 16, 4, 10, 11, 6, 7, 8, 25, 24,2  };
	

	/**
	 * Current request state sent by connect; action and the market and sort events reset it.
	 */
	int mktID=3;
	int stkID=Sys.CT_STOCKA;
	int srtID=Sys.PX_ZDF;
	int orderID=1;
	/**
	 * Record offset of the first row of the page; paging moves it by pageCount*2.
	 */
	int indexID=0;

	public StkRankingView(Context context) {
		super(context);
		initGrid(pxTitle, pxTitle.length,0);		
	}

	@Override
	public void action(int action) {
		// Rows that fit below a header one and a half rows high, e.g. drawHeight 800 and rowHeight
		// 40 give (800-60)/40 = 18; each request asks for twice this many records.
		pageCount=(drawHeight-rowHeight*3/2)/rowHeight;		
		if(modeID==0){ //显示排行
			RootLayout.setTitle(R.string.title_alexa);
		}else{ //显示大盘
			RootLayout.setTitle(R.string.title_quotation);
		}
		if(action!=1){ //动作1不更新数据
			// Any action other than 1 in mode 0 returns to 沪深A股 sorted by 涨跌幅, starting from the
			// first record.
			if(modeID==0){
				RootLayout.setTitle(marketTitle[0]);
				mktID=3;
				stkID=Sys.CT_STOCKA;
				srtID=Sys.PX_ZDF;
				indexID=0;
				orderID=1;
			}
			connect();
		}

	}
	private void connect(){	
		String addr=Sys.getServerAddr(Sys.SERVER_STK,Sys.PTL_HTTP);
		// Registers a fresh handler from buildHandler for the stock server, so the reply ends in
		// this view's handleData.
		NetEngine.requestRegister(buildHandler(),addr);
		// Mode 1 asks market 3 for index items sorted by code from record 0, so paging and sort
		// state are not used.
		if(modeID==1){
			Request.reqPX((short)3, 
					(short)(modeID==1?Sys.CT_INDEX:Sys.ST_HSINDEX),
					Sys.PX_CODE,(byte)1,(short)0,(short)(pageCount*2),0);
		}else{
			Request.reqPX((short)mktID, 
					(short)stkID,
					(byte)srtID,
					(byte)orderID,
					(short)indexID,
					(short)(pageCount*2),0);
		}
		NetEngine.startNetWork();
	}
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		StkRankingView vc=new StkRankingView(context);
		vc.setModeID(modeID);
		vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		vc.initGrid(pxTitle,pxTitle.length,0);
		// The copy gets the current grid arrays, so it shows the same rows without a new request.
		vc.setGridData(gridData, gridColors,null,0);
		return vc;
	}
	@Override
	public void handleData(NetEngine.ConnectInfo ci) {
		String[][] listData;
		int[][] color;
		byte[] data=ci.revdata;
		int pos=0;

		// Reply layout: a 2-byte count, then that many records of 27 fields; the sizes read below
		// make each record 2+2+9+26+19*4+1+3*4 = 128 bytes, and pos must pass every field, shown
		// or not, to stay aligned.
		int sum=KUtils.bytes2Short(data,pos);//总记录数
		pos+=2;
		// Arrays are column-major: listData[column][record].
		listData=new String[pxTitle.length][sum];
		// Indexed by a -1/0/1 comparison plus one: green below, white equal, red above.
		int[] indexColor={0xff00ff00,0xffffffff,0xffff0000};
		color=new int[pxTitle.length][sum];
		// Per-record values read in early fields and checked by later fields of the same record.
		short[] wType=new short[sum]; 
		boolean[] halted=new boolean[sum];
		KFloat f=new KFloat();
		KFloat fZS=new KFloat();
		KFloat fEmpty=new KFloat();

		//按股票为单位填充数据
		for(int i=0;i<sum;i++){
			for(int j=0;j<27;j++){
				// idx is the grid column for field j; -1 means the field is read but not shown.
				int idx=ViewTool.getMappingIndex(j, pxIndexs);
				switch(j){
				case 0://市场代码
					pos+=2; 
					break;
				case 1: //股票类型
					wType[i]=KUtils.bytes2Short(data, pos); //股票类型
					pos+=2; 
					break;
				case 2: //---股票代码
					listData[pxTitle.length-1][i]=KUtils.bytes2StringZ(data, pos, 9);
					pos+=9;
					color[pxTitle.length-1][i]=0xffffff00;
					break;
				case 3: //股票名称
					listData[0][i]=KUtils.bytes2String(data, pos, 26);
					pos+=26;
					color[0][i]=0xffffff00;
					if(modeID==0){
						// Ranking numbers continue across pages, e.g. indexID 36 makes the first
						// row "37.".
						listData[0][i]=(indexID+i+1)+"."+listData[0][i];
					}else{
						listData[0][i]=(i+1)+"."+listData[0][i];
					}
					break;
				case 23: //停牌
					// Field 23 follows all price fields 4 to 22, so blanking columns 1 to 11 here
					// overwrites values already written, keeping column 4 (昨收); fields 24 and 25
					// come later and check halted themselves.
					halted[i]=data[pos]==1;
					if(data[pos]==1){
						for(int k=1;k<pxTitle.length-1;k++){
							
							if(k!=4){
								listData[k][i]="---";
							}
						}
					}
					pos+=1;
					break;
				case 25: //市盈率
				case 24: //换手
					if(idx!=-1){ 
						int value=KUtils.bytes2Integer(data, pos); 
						f.init(value);
						// Field 24 (换手) is formatted with an empty suffix, field 25 (市盈率) with
						// KFloat's default toString.
						listData[idx][i]=(j==24?f.toString(""):f.toString());
						// Type bit 0x10 hides these two values, as does the suspension flag.
						if((wType[i]&0x10)!=0 || halted[i]){
							listData[idx][i]="---";
						}
					}
					if(idx!=-1) {color[idx][i]=0xffffffff;}
					pos+=4;
					break;
				case 26: //跳过4字节
					pos+=4;
					break;					
				default: //其他	
					if(idx!=-1){
						int value=KUtils.bytes2Integer(data, pos);	
						f.init(value);
						// 涨跌幅 (column 1) gets a "%" suffix; 涨跌 (column 3) and every other shown
						// column get an empty one.
						if(idx==3){
							listData[idx][i]=f.toString("");
						}else{
							listData[idx][i]=(idx==1?f.toString("%"):f.toString(""));
						}
						// Field 4 is read before fields 6 to 9 of the same record, so fZS holds
						// this record's 昨收 when 今开, 最高, 最低 and 现价 are colored.
						if(idx==4) {fZS.init(value); } //昨收
						if(idx==6||idx==10||idx==11){
							color[idx][i]=0xffffffff;
						}else{
							
							if(idx==1||idx==3){
								// Change columns are colored by comparison with the freshly built
								// fEmpty, not with 昨收.
								int cmpValue=KFloat.compare(f,fEmpty);
								color[idx][i]=indexColor[cmpValue+1]; //涨跌幅、涨跌
							}else{
								// Columns 4 and 5 (昨收, 总量) stay white; price columns compare with
								// fZS, e.g. a 现价 above 昨收 gives compare 1 and red.
								color[idx][i]=(idx>3&&idx<6)?0xffffffff:indexColor[KFloat.compare(f,fZS)+1]; //现价、今开、最高、最低
							}
						}
						
					}
					pos+=4;
				}

			}


		}
		// Columns 1 to 11 get style 1; the name column 0 and code column 12 keep 0.
		int[] layoutStyle=new int[13];
		layoutStyle[1]=1;
		layoutStyle[2]=1;
		layoutStyle[3]=1;
		layoutStyle[4]=1;
		layoutStyle[5]=1;
		layoutStyle[6]=1;
		layoutStyle[7]=1;
		layoutStyle[8]=1;
		layoutStyle[9]=1;
		layoutStyle[10]=1;
		layoutStyle[11]=1;

		setGridData(listData,color,layoutStyle,0);	

		if(Sys.duringTradeTime()){ //交易时间内自动刷新
			// superViewRunnable raises EVENT_NET_REFRESH, which calls connect for the same page;
			// each reply posts again, so refreshing repeats while trading time lasts.
			postDelayed(superViewRunnable,Sys.quoteRefreshTime*1000);
		}
	}



	@Override
	public void handleEvent(int eventID, Object eventData) {
		if(eventID==ViewTool.EVENT_LIST_OK){
			// eventData is the String key of the chosen row.
			StkMinuteView stkView=new StkMinuteView(getContext(), (String)eventData);
			RootLayout.showView(stkView,false);
		}
		else if(eventID==ViewTool.EVENT_NEXT_PAGE){ //排行榜翻页
			if(modeID==0){
				// Moves by one request's worth of records, e.g. 18 rows per page gives 36.
				indexID+=pageCount*2;
				connect();
			}
		}
		else if(eventID==ViewTool.EVENT_PREV_PAGE){ //排行榜翻页
			if(modeID==0){
				if(indexID>0){
					// Clamped at 0, e.g. indexID 20 minus 36 becomes 0; nothing is sent when
					// already at record 0.
					indexID-=pageCount*2;
					indexID=indexID<0?0:indexID;				
					connect();
				}
			}
		}
		else if(eventID==ViewTool.EVENT_SHOW_Q_MENU || eventID==ViewTool.EVENT_LONG_CLICK){ //二级菜单
			// Builds a two-level panel: top entries whose event is market, order or 大盘 get the
			// matching submenu, others none.
			String[] menuTitle=getResources().getStringArray(R.array.q_ranking_title);
			int[] menuEvent=getResources().getIntArray(R.array.q_ranking_event);
			KMenuItem[]  menuItem=new KMenuItem[menuTitle.length];
			//市场
			String[] menuTitle0=getResources().getStringArray(R.array.q_market_title);
			int[] menuEvent0=getResources().getIntArray(R.array.q_market_event);
			KMenuItem[]  menuItem0=new KMenuItem[menuTitle0.length];
			for(int j=0;j<menuItem0.length;j++){
				menuItem0[j]=new KMenuItem(0,0,menuEvent0[j],menuTitle0[j],null);
			}
			//排序
			String[] menuTitle1=getResources().getStringArray(R.array.q_order_title);
			int[] menuEvent1=getResources().getIntArray(R.array.q_order_event);
			KMenuItem[]  menuItem1=new KMenuItem[menuTitle1.length];
			for(int j=0;j<menuItem1.length;j++){
				menuItem1[j]=new KMenuItem(0,0,menuEvent1[j],menuTitle1[j],null);
			}	
			//大盘
			String[] menuTitle2=getResources().getStringArray(R.array.q_dapan_title);
			int[] menuEvent2=getResources().getIntArray(R.array.q_dapan_event);
			KMenuItem[]  menuItem2=new KMenuItem[menuTitle2.length];
			for(int j=0;j<menuItem2.length;j++){
				menuItem2[j]=new KMenuItem(0,0,menuEvent2[j],menuTitle2[j],null);
			}			
			for(int i=0;i<menuItem.length;i++){
				KMenuItem[]  menuItem1s=null;
				if(menuEvent[i]==ViewTool.EVENT_ALL_MARKET){ //市场
					menuItem1s=menuItem0;
				}else if(menuEvent[i]==ViewTool.EVENT_ALL_ORDER){ //排序
					menuItem1s=menuItem1;
				}else if(menuEvent[i]==ViewTool.EVENT_DAPAN_ORDER){ //大盘
					menuItem1s=menuItem2;
				}
				menuItem[i]=new KMenuItem(0,0,menuEvent[i],menuTitle[i],menuItem1s);
				// Market and order submenus start expanded; the 大盘 one does not.
				if(menuEvent[i]==ViewTool.EVENT_ALL_MARKET||menuEvent[i]==ViewTool.EVENT_ALL_ORDER) {menuItem[i].isExpanded=true; }
			}
			RootLayout.showMenuPanel(menuItem);
		}
		else if(eventID>=ViewTool.EVENT_HSA && eventID<=ViewTool.EVENT_CYB){ //市场
			MenuItem item=(MenuItem)eventData;
			if(item!=null){item.setChecked(true); }
			// e.g. EVENT_HSA+3 selects 深证A股 with market 1 and CT_STOCKA; sort, order and page are
			// reset.
			int idx=eventID-ViewTool.EVENT_HSA;
			RootLayout.setTitle(marketTitle[idx]);
			mktID=marketID[idx];
			stkID=stockID[idx];
			srtID=Sys.PX_ZDF;
			orderID=1;
			indexID=0;
			connect();
		}
		else if(eventID>=ViewTool.EVENT_ORDER_ZDF_A && eventID<=ViewTool.EVENT_ORDER_JE){ //排序
			MenuItem item=(MenuItem)eventData;
			if(item!=null){item.setChecked(true);}
			// The market is kept; sort comes from sortID and the page returns to the start.
			int idx=eventID-ViewTool.EVENT_ORDER_ZDF_A;
			srtID=sortID[idx];
			orderID=1;
			indexID=0;
			connect();

		}
		else if(eventID==ViewTool.EVENT_SHOW_M_MENU){
			String[] menuTitle=getResources().getStringArray(R.array.m_sys_title);
			int[] menuEvent=getResources().getIntArray(R.array.m_sys_event);
			KMenuItem[]  menuItem=new KMenuItem[menuTitle.length];
			for(int i=0;i<menuItem.length;i++){
				menuItem[i]=new KMenuItem(0,0,menuEvent[i],menuTitle[i],null);
			}
			RootLayout.showMenuPanel(menuItem);
		}
		else if(eventID==ViewTool.EVENT_CHANGE_ORDER){ //交换排序
			// Toggles between 1 and 0: (1+1)%2 = 0, (0+1)%2 = 1.
			orderID=(orderID+1)%2;
			indexID=0;
			connect();
		}
		else if(eventID==ViewTool.EVENT_NET_REFRESH){ //定时刷新	
			// Reached from superViewRunnable; re-requests with unchanged state.
			connect();
		}

	}

	@Override
	public int getType() {
		return 0;
	}	

	@Override
	public boolean onCreateMenu(Menu menu, int menuType) {
		// Other modes add no items but still return true.
		switch(modeID){
		case 0:
			createMenuPH(menu,menuType);
			break;
		case 1:
			createMenuDP(menu,menuType);
			break;
		}
		return true;
	}	  

	//生成排行菜单
	void createMenuPH(Menu menu,int menuType){
		// menuType 0 inflates the options menu and checks the items for the starting state (沪深A股,
		// 涨跌幅); otherwise menu must be a ContextMenu, filled from MenuPHStr and MenuPHInt with the
		// event ids as item ids.
		if(menuType==0){
			KDS.activity.getMenuInflater().inflate(R.menu.menu_alexa, menu);
			MenuItem item=menu.findItem(R.id.EVENT_HSA);
			item.setChecked(true);

			item=menu.findItem(R.id.EVENT_ORDER_ZDF_A);
			item.setChecked(true);			
		}else{
			String[] menuTitle=getResources().getStringArray(R.array.MenuPHStr);
			int[] menuEvent=getResources().getIntArray(R.array.MenuPHInt);

			ContextMenu cm=(ContextMenu)menu;
			cm.setHeaderTitle(R.string.title_alexa);
			cm.setQwertyMode(true);
			for(int i=0;i<menuTitle.length;i++){
				cm.add(0,menuEvent[i],0,menuTitle[i]);
			}		
		}
	}

	//生成大盘菜单
	void createMenuDP(Menu menu,int menuType){
		if(menuType==0){
			KDS.activity.getMenuInflater().inflate(R.menu.menu_summary, menu);
		}else{
			ContextMenu cm=(ContextMenu)menu;
			cm.setHeaderTitle(R.string.title_quotation);
			cm.add(0,ViewTool.EVENT_ADDTO_MYCODES,0,"加入自选");
		}
	}

	@Override
	public String getCode() {
		// Key of the selected grid row, used as the stock code.
		return getKey(selectIndex);
	}
}
