/*
 * Drives a list screen whose behaviour depends on modeID. Modes 0, 1, 3 and 4 fetch menus or
 * article text from the info server, mode 2 dispatches fixed service entries, and modes 5 to 8
 * send trade, fund, fund-query and bank-transfer menu picks to other views. action sets the title
 * and, on first entry with no data, registers a handler, queues a request and starts the network;
 * handleData parses the reply bytes and either fills this list through setData or opens a new list
 * or text view. menuID and resourceType are parallel arrays filled from a reply and read by
 * onItemClick, while requestID tells the next reply's parser to expect a sub-list (0) or a text
 * body (other values).
 */
package views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KUtils;

public class ListInfoView extends ListViewLayout implements AdapterView.OnItemClickListener {
	
	/**
	 * Loaded lazily on the first mode 2 click; maps a row position to the service action to run.
	 */
	int[] vipMenuIDs;
	/**
	 * 0 makes handleData parse the next reply as a sub-list, any other value as a single text
	 * body; set in action for mode 3 and in onItemClick from resourceType.
	 */
	int	  requestID;
	String[] fundCompanycode;//基金公司代码
	String[] fundCompanys;//基金公司名称
	/**
	 * Parallel to resourceType and to the displayed titles, all indexed by row position.
	 */
	String[] menuID;
	byte[] resourceType;

	public ListInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.requestFocus();
		this.requestFocusFromTouch();
	}
	
	public void show(){
		// Rebinds viewData after showing so a null still gets the placeholder row.
		RootLayout.showView(this, false);
		setData(viewData);
	}

	public void showListView(Object data, int modeid){
		// Opens a fresh listinfo screen for the given mode and data instead of replacing this
		// list's rows.
		ViewHandler view = ListViewLayout.inflate(R.layout.listinfo, getContext(), modeid, data);
		view.show();
	}
	
	public void showTextView(Object data, int modeid){
		ViewHandler view = ScrollViewLayout.inflate(R.layout.textinfo, getContext(), modeid, data);
		view.show();
	}

	@Override
	public void action(int action) {
		//设置标题
		if(modeID==0){
			RootLayout.setTitle(R.string.title_viewpoint);
		}else if(modeID==1){
			RootLayout.setTitle(R.string.title_help);
		}else if(modeID==2){
			RootLayout.setTitle(R.string.title_service);
		}else if(modeID==3){
			RootLayout.setTitle(R.string.title_school);
		}else if(modeID==4){
			String title = "["+stkCode+"]";
			if(stkName!=null)
				title = stkName+title;
			RootLayout.setTitle(title+"-F10");
		}else if(modeID==5){
			RootLayout.setTitle(R.string.title_trade);
		}else if(modeID==6){
			RootLayout.setTitle(R.string.title_fund);
		}else if(modeID==7){
			RootLayout.setTitle("基金查询");
		}else if(modeID==8){
			RootLayout.setTitle("银证转帐");
		}
		
		// Fetches only on action 0 while no data is held, so re-entering a view that already has
		// rows just resets the title; modes 2 and 5 to 8 send no request here.
		if(action==0&&viewData==null){
			if(modeID<2||modeID==3||modeID==4){
				String url = Sys.getServerAddr(Sys.SERVER_INFO, Sys.PTL_HTTP);
				NetEngine.requestRegister(buildHandler(), url);
			}
			if(modeID==0){//观点
				Request.reqInfoEx(ViewTool.getRes().getString(R.string.cmd_viewpoint),0,1000,false);
			}else if(modeID==1){//帮助
				String CPID = ViewTool.getRes().getString(R.string.config_cpid);
				Request.reqInfo(null, "9", null, CPID);
			}else if(modeID==3){
				// Makes handleData read the reply as a menu list.
				this.requestID = 0;
				Request.reqInfoEx("TZJY?MENU_ID=x&CUSTOMER_LEVEL=x",0,1000,false);
			}else if(modeID==4){//F10
				Request.reqInfo(null, "f", stkCode, null);
			}
			// Starts the network only after the request is queued, under the same mode test used
			// for registering the handler.
			if(modeID<2||modeID==3||modeID==4){
				NetEngine.startNetWork();
			}
			
		}
	}
	
	@Override
	public ViewHandler clone(Context context, ViewHandler c) {
		// Copies mode and current data so the clone shows the same rows without a new request.
		ListInfoView v = (ListInfoView) inflate(R.layout.listinfo, context);
		v.setDrawingCacheEnabled(true);
		v.setModeID(modeID);
		v.setData(viewData);
		return v;
	}
	
	/**
	 * Accepts null (one placeholder row and a disabled list), a String[] of titles, an Object[]
	 * triple {menuID, titles, resourceType} built by the reply parsers, or a ready adapter; any
	 * other type leaves the adapter unchanged.
	 */
	public void setData(Object viewdata){
		viewData = viewdata;
		
		Object data = viewdata;
		setEnabled(true);
		if(data==null){
			data = new String[]{"请求数据中..."};
			setEnabled(false);
		}
		if(data instanceof String[]){
			InfoViewAdapter iva = new InfoViewAdapter(this.getContext(), (String[])data);
			setAdapter(iva);
			setOnItemClickListener(this);
		}else if(data instanceof Object[]){
			Object[] items = (Object[]) data;
			this.menuID = (String[]) items[0];
			String[] titles = (String[]) items[1];
			this.resourceType = (byte[]) items[2];
			// Recurses with the titles so they take the String[] branch and get an adapter and
			// click listener.
			setData(titles);
		}else if(data instanceof InfoViewAdapter){
			setAdapter((InfoViewAdapter) data);
			setOnItemClickListener(this);
		}
		this.invalidate();
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		int pos = 0;
		int len;
		if(modeID==6){//基金
			// Reply layout: a zero-terminated type string, then an info string; pos advances by
			// the first string's returned length before the second is read.
			if(info.requestID == 500){
				len = KUtils.bytes2StringZlen(data, pos);
				String vType = KUtils.bytes2StringZ(data, pos, len);
				pos+=len;
				
				len = KUtils.bytes2Stringlen(data, pos);
				String vInfo = KUtils.bytes2String(data, pos, len);
				// Type "100" ends the flow with a message (empty text gets a placeholder); any
				// other type goes on to the same 0xd2 fund request that account opening sends.
				if("100".equals(vType)){
					if("".equals(vInfo))
						vInfo="暂无信息！";
					KDS.showMSGDialog(vInfo);
				}else{
					String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
					NetEngine.requestRegister(buildHandler(), url);
					NetEngine.registerReqID(0xd2);
					short cmd = 0xd2;
					Request.reqFund(new String[]{"Z",Sys.tradeAccount,null,Sys.tradePassword}, cmd);
					NetEngine.startNetWorkBg();
					KDS.showProgressDialog("正在请求基金公司信息...");
				}
			}else if(info.requestID == 0xd2){//查询基金公司信息、风险信息提示
				// A 2-byte company count comes first; each company then has three strings, the
				// first read as zero-terminated and the next two as plain strings each followed by
				// one extra byte, so two companies mean six reads.
				int count = KUtils.bytes2Short(data, pos);
				pos+=2;
				// Columns are fields and rows are companies, so fundcoms[j] holds field j for
				// every company: fundcoms[0] gives the codes and fundcoms[2] the names that the
				// EVENT_AGREEE branch hands on.
				String[][] fundcoms = new String[3][count];
				for(int i =0;i<count;i++)
					for(int j=0;j<3;j++){
						if(j==0){
							len = KUtils.bytes2StringZlen(data, pos);
							fundcoms[j][i] = KUtils.bytes2StringZ(data, pos, len);
						}else{
							len = KUtils.bytes2Stringlen(data, pos);
							fundcoms[j][i] = KUtils.bytes2String(data, pos, len);
							pos+=1;
						}
						pos+=len;
					}
				len = KUtils.bytes2Stringlen(data, pos);
				String ventureInfo = KUtils.bytes2String(data, pos, len);
				KDS.showAgreeDialog("风险提示", ventureInfo, "接受", "不接受");
				// Kept on the view because handleEvent passes them to the account-opening form
				// once EVENT_AGREEE arrives.
				fundCompanys = fundcoms[2];
				fundCompanycode = fundcoms[0];
			}
		}else if(modeID == 5){//交易账户管理
			//查询银行信息
			if(info.requestID == 8){
				// Reply layout: a 2-byte bank count, then 18 strings per bank; index 2 is a plain
				// string skipped with one extra byte, the rest are zero-terminated.
				int p = 0;
				int count = KUtils.bytes2Short(data, p);
				p+=2;
				if(count>0){
					String[][] bankInfo = new String[count][18];
					for(int c = 0;c<count;c++){
						for(int i=0;i<bankInfo[c].length;i++){
							int lenght;
							if(i==2){
								lenght = KUtils.bytes2Stringlen(data, p);
								bankInfo[c][i] = KUtils.bytes2String(data, p, lenght);
								p+=lenght+1;
							}else{
								lenght = KUtils.bytes2StringZlen(data, p);
								bankInfo[c][i] = KUtils.bytes2StringZ(data, p, lenght);
								p+=lenght;
							}
						}
					}
					// Cached globally so selectLoginView option 8 opens the transfer menu directly
					// next time without asking again.
					Sys.bankInfo=bankInfo;
					String[] transfermenu = getResources().getStringArray(R.array.transfermenu);
					// Opens the transfer menu as a new mode 8 list.
					ListViewLayout.inflate(R.layout.listinfo, getContext(), 8, transfermenu).show();
				}else{
					KDS.showMSGDialog("获取银行信息失败！");
				}
			}
		}else if(modeID==1||modeID==4){//帮助、F10
			handleInfo(data);
		}else{
			// Skips a leading 4-byte integer whose value is not used.
			KUtils.bytes2Integer(data, pos);
			pos+=4;
			if(requestID==0){
				int listCount = KUtils.bytes2Short(data, pos);
				if(listCount!=0){
					pos+=2;
					String[] listTitle = new String[listCount];
					String[] listID = new String[listCount];
					byte[] resType = new byte[listCount];
					// Each entry is a zero-terminated id, a plain title followed by one extra
					// byte, and a single type byte.
					for(int i=0;i<listCount;i++){
						len = KUtils.bytes2StringZlen(data, pos);
						listID[i] = KUtils.bytes2StringZ(data, pos, len);
						pos+=len;
						len = KUtils.bytes2Stringlen(data, pos);
						listTitle[i] = KUtils.bytes2String(data, pos, len);
						pos+=len+1;
						resType[i] = data[pos++];
					}
					// A null viewData means this view still shows the placeholder, so the rows are
					// filled in place; otherwise a new list is opened and the current one stays
					// underneath.
					if(viewData==null){
						this.resourceType = resType;
						this.menuID = listID;
						setData(listTitle);
					}else{
						showListView(new Object[]{listID,listTitle,resType}, modeID);
					}
					// Returns so a non-empty list never falls through to the empty-result text
					// view.
					return;
				}
				showTextView("没有相关信息...", modeID);
			}else{
				len = KUtils.bytes2Stringlen(data, pos);
				String msg = KUtils.bytes2String(data, pos, len);
				if(msg==null||msg.length()==0){
					showTextView("没有相关信息...", modeID);
				}else{
					showTextView(msg, modeID);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateMenu(Menu menu, int type) {
		// The F10 menu is offered only in mode 4 and only for menu type 0.
		if(modeID==4&&type==0){
			KDS.activity.getMenuInflater().inflate(R.menu.menu_f10, menu);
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
		// Modes 5 to 8 (the trade menu, fund menu, fund queries and transfer menu) are trade
		// screens and report type 1; every other mode reports 0.
		return (modeID>=5&&modeID<=8)?1:0;
	}
	
	//处理帮助、F10
	public void handleInfo(byte[] data){
		int pos =0;
		// Layout: a message string plus one extra byte, a 2-byte item count, then per item a
		// zero-terminated id, a plain title plus one byte, a skipped zero-terminated string and a
		// zero-terminated type flag.
		int len = KUtils.bytes2Stringlen(data, pos);
		String msg = KUtils.bytes2String(data, pos, len);
		pos+=len+1;
		int count = KUtils.bytes2Short(data, pos);
		pos+=2;
		if(count>0){
			String[] menuTitle = new String[count];
			String[] menuID = new String[count];
			byte[] resType = new byte[count];
			for(int i=0;i<count;i++){
				len = KUtils.bytes2StringZlen(data, pos);
				menuID[i] = KUtils.bytes2StringZ(data, pos, len);
				pos+=len;
				len = KUtils.bytes2Stringlen(data, pos);
				menuTitle[i] = KUtils.bytes2String(data, pos, len);
				// Numbers titles that lack a leading digit, so a third item titled "Rules" becomes
				// "3.Rules".
				if(!Character.isDigit(menuTitle[i].charAt(0))){
					menuTitle[i] = (i+1)+"."+menuTitle[i];
				}
				pos+=len;pos+=1;
				len = KUtils.bytes2StringZlen(data, pos);pos+=len;
				len = KUtils.bytes2StringZlen(data, pos);
				// Only the exact flag "1" marks the item as a sub-list; any other value makes it a
				// text entry.
				resType[i] = (byte) ("1".equals(KUtils.bytes2StringZ(data, pos, len))? 1:0);
				pos+=len;
			}
			// Same in-place versus new-screen rule as handleData; with no items, the message or a
			// placeholder is shown instead.
			if(viewData==null){
				this.resourceType = resType;
				this.menuID = menuID;
				setData(menuTitle);
			}else{
				showListView(new Object[]{menuID,menuTitle,resType}, modeID);
			}
		}else{
			if(msg==null||msg.length()==0){
				if(viewData==null){
					setData(new String[]{"没有相关信息..."});
				}else{
					showTextView("没有相关信息...", modeID);
				}
			}else{
				if(viewData==null){
					setData(new String[]{msg});
				}else{
					showTextView(msg, modeID);
				}
			}
		}
	}
	//点击列表项
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Context cx = this.getContext();
		switch (this.modeID) {
		case 2: //定制服务被点击
			if(vipMenuIDs==null){
				vipMenuIDs = ViewTool.getRes().getIntArray(R.array.VipMenuEventIDs);
			}
			// Row order follows the VipMenuEventIDs array, so reordering that resource changes
			// which action each row runs.
			switch (vipMenuIDs[position]) {
			case 0: //商务支持
				this.showTextView(this.getResources().getString(R.string.vip_support), 100);
				break;
			case 1: //客户经理
				this.showListView(null, 3); break;
			case 2: //优惠券
				ViewHandler v = ScrollViewLayout.inflate(R.layout.vip_friend, cx); v.show(); break;
			case 3: //修改信息
				v = ScrollViewLayout.inflate(R.layout.password_manager, cx, 1, null);
				v.show(); break;
			case 4: //期货行情
				String url = ViewTool.getRes().getString(R.string.cp_wap_url);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				KDS.activity.startActivity(intent);
				break;
			case 5: //帮助
				v = ListViewLayout.inflate(R.layout.listinfo, cx, 1, null);
				v.show(); break;
			}
			break;
		case 3: //客户经理被点击
		case 4: //F10被点击
		case 1: //帮助列表被点击
		case 0: //评论点击
			// Ignores clicks that arrive before a menu reply has filled menuID or that fall
			// outside it.
			if(menuID==null||position>=menuID.length){
				return;
			}
			String url = Sys.getServerAddr(Sys.SERVER_INFO, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(), url);
			String menuCMDID = menuID[position];
			// A resource type of 1 marks a sub-list, so requestID 0 makes handleData parse the
			// answer as a list; other types expect text.
			requestID = this.resourceType[position]==1? 0:1;
			// Modes 1 and 4 ask through reqInfo with the stock code, and their replies go to
			// handleInfo whatever requestID is; modes 0 and 3 use reqInfoEx.
			if(modeID!=0&&modeID!=3){
				String CPID = ViewTool.getRes().getString(R.string.config_cpid);
				Request.reqInfo("1", menuCMDID, this.stkCode, CPID);
			}else{
				Request.reqInfoEx(menuCMDID, 0, 10000, this.resourceType[position]!=1);
			}
			NetEngine.startNetWork();
			break;
		case 5://交易
			selectLoginView(position);
			break;
		case 6:
			selectFundView(position);
			break;
		case 7:
			selectFundQueryView(position);
			break;
		case 8:
			selectTransferView(position);
			break;
		default:
			Toast.makeText(getContext(), getResources().getString(R.string.toast_info),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	public void selectLoginView(int pos){
		// Positions follow the trade menu rows; the query rows 2 to 7 map to TrdQueryView modes 0
		// to 5, and row 9 reuses mode 6.
		switch (pos) {
		case 0:case 1:
			ViewHandler v = ScrollViewLayout.inflate(R.layout.trade_buyandsale, getContext(), pos,null);
			v.show();
			break;
		case 2:case 3:case 4:case 5:case 6:case 7://各种查询
			TrdQueryView vc = new TrdQueryView(getContext());
			vc.setModeID(pos-2);
			RootLayout.showView(vc, false);
			break;
		case 8://银证转账
			// Bank data is fetched once; the reply returns to handleData under request ID 8, which
			// this mode 5 view parses before it opens the transfer menu.
			if(Sys.bankInfo==null){
				String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
				NetEngine.requestRegister(buildHandler(), url);
				NetEngine.registerReqID(8);
				NetEngine.setCMDVer(1);
				Request.reqYZZZYHCX(new String[]{Sys.tradeAccount,Sys.tradePassword,Sys.deptID,Sys.customerID},0);
				NetEngine.startNetWorkBg();
				KDS.showProgressDialog("正在获取银行信息...请稍候!");
			}else{
				String[] transfermenu = getResources().getStringArray(R.array.transfermenu);
				ListViewLayout.inflate(R.layout.listinfo, getContext(), 8, transfermenu).show();
			}
			
			break;
		case 9://出入金查询
			TrdQueryView pv = new TrdQueryView(getContext());
			pv.setModeID(6);
			RootLayout.showView(pv, false);
			break;
		case 10://密码管理
			ViewHandler dialog = ScrollViewLayout.inflate(R.layout.password_manager,getContext());
			dialog.show();
			break;
		case 11://基金功能
			String[] menu = getResources().getStringArray(R.array.FundMenuList);
			ListViewLayout.inflate(R.layout.listinfo, getContext(), 6, menu).show();
			break;
		case 12://帐号切换、注销
		case 13:
			// Rows 12 and 13 both return to the main page, and only 13 also clears the login flag.
			if(pos==13)
				Sys.isLogined=false;
			RootLayout.dispatchEvent(ViewTool.EVENT_MAIN_PAGE,null);
			break;
		default:
			break;
		}
	}
	
	//基金交易
	public void selectFundView(int pos){
		switch (pos) {
		case 0:
			//基金认购
			ScrollViewLayout.inflate(R.layout.fund_rg, getContext()).show();
			break;
		case 1:
			//基金申购
			ScrollViewLayout.inflate(R.layout.fund_sg, getContext()).show();
			break;
		case 2:
			//基金赎回
			ScrollViewLayout.inflate(R.layout.fund_ransom, getContext()).show();
			break;
		case 3:
			//基金查询
			FundQueryView vc = new FundQueryView(getContext());
			vc.setModeID(0);
			RootLayout.showView(vc, false);
			break;
		case 4:
			//基金转换
			ScrollViewLayout.inflate(R.layout.fund_transfer, getContext()).show();
			break;
		case 5:
			//开户
			//通过这条命令获取风险提示
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			// The same request that mode 6 sends after a non-"100" reply; its 0xd2 answer leads to
			// the risk dialog.
			NetEngine.requestRegister(buildHandler(), url);
			NetEngine.registerReqID(0xd2);
			short cmd = 0xd2;
			Request.reqFund(new String[]{"Z",Sys.tradeAccount,null,Sys.tradePassword}, cmd);
			NetEngine.startNetWorkBg();
			KDS.showProgressDialog("正在请求开户信息...");
			break;
		case 6:
			//设置分红
			ScrollViewLayout.inflate(R.layout.fund_sharemode, getContext()).show();
			break;
		case 7:
			//基金查询
			String[] menu = getResources().getStringArray(R.array.FundQueryList);
			// Opens a mode 7 list, whose clicks go to selectFundQueryView.
			ListViewLayout.inflate(R.layout.listinfo,getContext(), 7, menu).show();
			break;
		default:
			break;
		}
	}
	
	//基金交易查询
	public void selectFundQueryView(int pos){
		FundQueryView vc = new FundQueryView(getContext());
		// Positions 0 to 3 map to FundQueryView modes 1 to 4; any other position shows the view
		// without calling setModeID.
		switch (pos) {
		case 0:
			vc.setModeID(1);
			break;
		case 1:
			vc.setModeID(2);
			break;
		case 2:
			vc.setModeID(3);
			break;
		case 3:
			vc.setModeID(4);
			break;
		default:
			break;
		}
		RootLayout.showView(vc, false);
	}
	
	//银证转帐
	public void selectTransferView(int id){
		switch (id) {
		case 0://银行转期货
		case 1://期货转银行
			// The clicked index is passed on as the transfer form's mode, telling the two
			// directions apart.
			ScrollViewLayout.inflate(R.layout.banktransfer, this.getContext(), id, null).show();
			break;
		case 2://转帐查询
			BankTransferQueryView vc = new BankTransferQueryView(this.getContext());
			vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1));
			RootLayout.showView(vc, false);
			break;
		case 3://注销
			Sys.isLogined=false;
			RootLayout.dispatchEvent(ViewTool.EVENT_MAIN_PAGE,null);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handleEvent(int eventID, Object eventData) {
		if(modeID==6){
			if(eventID==ViewTool.EVENT_AGREEE){//基金开户风险提示
				// Names come first and codes second here, the reverse of their field order in the
				// 0xd2 reply.
				String[][] reqData = new String[][]{fundCompanys,fundCompanycode};
				ScrollViewLayout.inflate(R.layout.fund_openaccount, getContext(), 0, reqData).show();
			}
		}
		// Both menu events build one panel item per title, pairing titles[i] with events[i] from
		// resource arrays that must be the same length.
		if(eventID==ViewTool.EVENT_SHOW_M_MENU){//行情菜单
			String[] titles = getResources().getStringArray(R.array.m_sys_title);
			int[] events = getResources().getIntArray(R.array.m_sys_event);
			KMenuItem[] items = new KMenuItem[titles.length];
			for(int i=0;i<items.length;i++){
				items[i] = new KMenuItem(0, 0, events[i], titles[i], null);
			}
			RootLayout.showMenuPanel(items);
			// Returns so the menu events are handled here and nothing below them runs.
			return;
		}else if(eventID==ViewTool.EVENT_SHOW_Q_MENU){//查询菜单
			String[] titles = getResources().getStringArray(R.array.q_sys_title);
			int[] events = getResources().getIntArray(R.array.q_sys_event);
			KMenuItem[] items = new KMenuItem[titles.length];
			for(int i=0;i<items.length;i++){
				items[i] = new KMenuItem(0, 0, events[i], titles[i], null);
			}
			RootLayout.showMenuPanel(items);
			return;
		}
	}
	
	/**
	 * Wraps the title array; getItem returns only the boxed position, and onItemClick reads the
	 * parallel fields by position instead.
	 */
	private class InfoViewAdapter extends BaseAdapter{
		
		private Context mContext;
		private String[] infolist;

		public InfoViewAdapter(Context context, String[] listdata){
			this.mContext = context;
			this.infolist = listdata;
		}
		
		@Override
		public int getCount() {
			return infolist.length;
		}

		@Override
		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Both branches set the text, so a recycled row never keeps the title it showed
			// before.
			if(convertView==null){
				v = LayoutInflater.from(mContext).inflate(R.layout.listitem, null);
				TextView tv = (TextView) v.findViewById(R.id.txt_item);
				tv.setText(infolist[position]);
			}else{
				v = convertView;
				TextView tv = (TextView) v.findViewById(R.id.txt_item);
				tv.setText(infolist[position]);
			}
			return v;
		}
	}
}
