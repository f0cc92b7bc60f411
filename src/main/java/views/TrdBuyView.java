/*
 * Runs a stock buy or sell order screen, with modeID 0 for buying and 1 for selling. A six-digit
 * numeric code, a refresh click or an order-type change sends a quote query. Its binary reply
 * fills the five-level price and volume table, the available amount, the unit and a default price,
 * and it also picks the shareholder and the order-type list that fit the returned market. Pressing
 * submit copies the form into fields and shows a confirm dialog; EVENT_OK then sends the order,
 * and its reply is shown as a message before EVENT_MSG_OK leaves the view. Most requests read
 * shared session values from the static Sys fields.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

public class TrdBuyView extends ScrollViewLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Ten quote labels in display order buy1, sale1, buy2, sale2 and so on; amountIDs and the
	 * first ten clickIDs follow the same order, so one index addresses the price, amount and click
	 * target of a row.
	 */
	public final static int[] pricesIDs = new int[]{R.id.buy_price1,R.id.sale_price1,R.id.buy_price2,R.id.sale_price2,
		R.id.buy_price3,R.id.sale_price3,R.id.buy_price4,R.id.sale_price4,R.id.buy_price5,R.id.sale_price5};
	public final static int[] amountIDs = new int[]{R.id.buy_value1,R.id.sale_value1,R.id.buy_value2,R.id.sale_value2,
			R.id.buy_value3,R.id.sale_value3,R.id.buy_value4,R.id.sale_value4,R.id.buy_value5,R.id.sale_value5};
	/**
	 * Slots of the reply's 20-slot quote table that hold prices, listed in display order: slot 0
	 * is buy level 1, slot 10 sale level 1, slot 2 buy level 2, and so on.
	 */
	public final static int[] fiveDataIndexs = new int[]{0,10,2,12,4,14,6,16,8,18};
	/**
	 * Order-type names per market group 0, 1 or 2, as chosen by setMarketID; each row lines up
	 * with the same row of wtTypeID, where an empty code marks the limit order.
	 */
	public final static String[][]  wtType = {
		{"限价委托","对方最优价格","本方最优价格","即时成交剩余撤销","五档即成撤销","全额成交或撤销"},
		{"限价委托","最优五档即时成交剩余撤销","最优五档即时成交剩余转限价"},
		{"限价委托"}};
	public final static String[][] wtTypeID = {
		{"","00","01","02","03","04"},
		{"","03","06"},
		{""}};
	/**
	 * Indexed by modeID for the title text and its color.
	 */
	public final static String[] BSTitle = {"买入委托","卖出委托"};
	public final static int[] BSColors = {Color.RED,Color.GREEN};
	final int[] clickIDs = {R.id.buy1,R.id.sale1,R.id.buy2,R.id.sale2,R.id.buy3,R.id.sale3,R.id.buy4,R.id.sale4,R.id.buy5,R.id.sale5,
			R.id.btn_submit,R.id.btn_refresh};
	/**
	 * Code of the last queried stock, read at query time, so submit uses it even if the input box
	 * changed since.
	 */
	String stkCode;
	/**
	 * wtNum, wtPrice, wtTypeIndex and holderIndex are captured from the form when submit is
	 * pressed, and onSubmit reads them after the confirm dialog.
	 */
	String wtNum;
	String wtPrice;
	int wtTypeIndex;
	int holderIndex;
	/**
	 * Row of wtType currently loaded into the order-type spinner; -1 forces setBSType to rebuild.
	 */
	int marketIndex;
	String[] pricesData;
	String[] amountsData;
	int[] colorsData;
	String stkName;
	/**
	 * Market ID from the last quote reply; clone uses it to restore the spinners.
	 */
	int mMarketID;
	EditText input;
	Spinner spinnerBSType;
	Spinner holderSpinner;
	/**
	 * Set when the order result dialog is shown, so only that dialog's OK returns from the view.
	 */
	boolean isSubmit;
	/**
	 * True while clone fills a new view, so listener-triggered queries in onQuery5Data do nothing.
	 */
	boolean isCloning;
	/**
	 * Set for refresh clicks so the reply overwrites neither the price the user typed nor the
	 * title.
	 */
	boolean isOnAutoRefresh;
	
	
	public TrdBuyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void show() {
		RootLayout.showView(this, false);
		initUI();
	}
	
	public void initUI() {
		input = (EditText)findViewById(R.id.edit_stockcode);
		for(int i=0;i<clickIDs.length;i++){
			findViewById(clickIDs[i]).setOnClickListener(this);
		}
		// Queries as soon as the text is six digits; shorter or non-numeric codes send nothing.
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String code = input.getText().toString();
				if(code!=null&&code.length()==6){
					if(KUtils.isNum(code)){
						handleEvent(ViewTool.EVENT_GO, null);
					}
				}
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, Sys.stockholderNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holderSpinner = (Spinner)findViewById(R.id.spinner_shareholder);
		holderSpinner.setAdapter(adapter);
		// Reset so setBSType(0) always builds the order-type adapter, even on a repeated initUI
		// call.
		marketIndex = -1;
		setBSType(0);
		initLabel();
	}
	
	public void initLabel() {
		TextView tv = (TextView)findViewById(R.id.text_bsamount);
		tv.setText(modeID==0?"可买股数：":"可卖股数：");
		tv = (TextView)findViewById(R.id.text_wtnum);
		tv.setText(modeID==0?"买入股数：":"卖出股数：");
	}
	
	public void setBSType(int index){
		// Rebuilding only when the group changes keeps the user's order-type choice when replies
		// repeat the same market.
		if(marketIndex!=index){
			marketIndex = index;
			spinnerBSType = (Spinner)findViewById(R.id.spinner_bstype);
			spinnerBSType.setOnItemSelectedListener(this);
			ArrayAdapter<String> bsAdapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_spinner_item, wtType[index]);
			bsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerBSType.setAdapter(bsAdapter);
		}
	}
	
	/**
	 * Selects the shareholder whose numeric exchange code equals marketid, leaving the spinner
	 * alone if it already matches, then maps the market to a group: 2 gives group 0, 1 gives group
	 * 1, and anything above 3 gives group 2, which holds only the limit type.
	 */
	public void setMarketID(int marketid){
		int selectindex = holderSpinner.getSelectedItemPosition();
		for(int i=0;i<Sys.stockExchangeCodes.length;i++){
			if(KUtils.isNum(Sys.stockExchangeCodes[i])){
				if(Integer.parseInt(Sys.stockExchangeCodes[i])==marketid){
					if(selectindex!=i)
						holderSpinner.setSelection(i);
				}
			}
		}
		setBSType(marketid>3?2:marketid%2);
	}
	
	@Override
	public void action(int action) {
		RootLayout.setTitle(BSTitle[modeID], BSColors[modeID]);
		// Action 0 with a code in viewData fills the input, and the TextWatcher starts the query
		// when the code is six digits.
		if(action==0&&viewData!=null) {
			input.setText((String)viewData);
			input.invalidate();
		}
	}
	
	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		// Builds a fresh view from the layout and copies the table, unit, available amount,
		// market, spinner choices, quantity and price from this one; isCloning stays true until
		// the end so the copied selections send no queries.
		TrdBuyView layout = (TrdBuyView) ScrollViewLayout.inflate(R.layout.trade_buyandsale, getContext());
		layout.isCloning = true;
		layout.modeID = modeID;
		layout.initUI();
		if(pricesData!=null)
			layout.setPricesData(pricesData, colorsData);
		if(amountsData!=null)
			layout.setAmountData(amountsData);
		TextView tv = (TextView) findViewById(R.id.text_unit1);
		layout.setUnit(tv.getText().toString());
		EditText edit = (EditText) findViewById(R.id.eidit_bsamount);
		layout.setAmountAvailable(edit.getText().toString());
		// Reset so setMarketID rebuilds the order-type list for this market even though initUI
		// already built group 0.
		layout.marketIndex = -1;
		layout.setMarketID(mMarketID);
		layout.wtTypeIndex = wtTypeIndex;
		layout.holderIndex = holderIndex;
		layout.spinnerBSType.setSelection(spinnerBSType.getSelectedItemPosition());
		layout.holderSpinner.setSelection(holderSpinner.getSelectedItemPosition());
		edit = (EditText)layout.findViewById(R.id.edit_wtnum);
		edit.setText(wtNum);
		layout.setWtPrice(wtPrice);
		RootLayout.setTitle(BSTitle[modeID]+"-"+stkName, BSColors[modeID]);
		layout.isCloning = false;
		return layout;
	}
	
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		// 91 answers a query made for a non-limit order type, whose reply has the amounts first.
		if(info.requestID==90||info.requestID==91){
			handleBSQuery(info.revdata,info.requestID==91);
		}
		else if(info.requestID==Request.JY_WTQR){
			// The order reply holds four strings, the first three zero-terminated and the last
			// length-read with one extra byte skipped; only the fourth is shown, with a fixed text
			// when it is empty.
			byte[] data = info.revdata;
			int pos = 0;
			KUtils.bytes2StringZlen(data, pos);
			String[] wtInfo = new String[4];
			int len;
			for(int i=0;i<4;i++){
				if(i==3) {
					len = KUtils.bytes2Stringlen(data, pos);
					wtInfo[i] = KUtils.bytes2String(data, pos, len);
					pos++;
				}
				else {
					len = KUtils.bytes2StringZlen(data, pos);
					wtInfo[i] = KUtils.bytes2StringZ(data, pos, len);
				}
				pos += len;
			}
			String msg;
			if(wtInfo[3]!=null&&wtInfo[3].length()>0)
				msg = wtInfo[3];
			else msg = "委托已提交。";
			// The progress dialog opened by onSubmit is closed before the result message is shown.
			if(Sys.progressDialog!=null){
				Sys.progressDialog.cancel();
				Sys.progressDialog = null;
				KDS.clearDialog(KDS.DIALOG_PROGRESS);
			}
			ViewTool.showDialog(msg);
			// Lets EVENT_MSG_OK close the view after this result dialog.
			isSubmit = true;
		}
	}
	
	/**
	 * For a non-limit reply, three zero-terminated amounts and a unit come first; then come a
	 * market ID, 4+MAX_CODE_LENGTH bytes of market and code, the name, zs, 4 skipped bytes, zd, 8
	 * skipped bytes and a 20-slot table of 4-byte integers, and a limit reply ends with the
	 * amounts and unit.
	 */
	public void handleBSQuery(byte[] data, boolean isMarketValue) {
		String unit = null;
		int pos = 0;
		int len;
		if(isMarketValue) {
			for(int i=0;i<3;i++){
				len = KUtils.bytes2StringZlen(data, pos);
				// Buying shows the first amount and selling the third; the second is skipped in
				// both modes.
				if(modeID==0&&i==0||modeID==1&&i==2){
					String amount = KUtils.bytes2StringZ(data, pos, len);
					setAmountAvailable(amount);
				}
				pos += len;
			}
			len = KUtils.bytes2Stringlen(data, pos);
			unit = KUtils.bytes2String(data, pos, len);
			// A blank or single-space unit falls back to 股.
			if(unit==null||unit.equals("")||unit.equals(" "))
				unit = "股";
			pos += len+1;
		}
		mMarketID = KUtils.bytes2Short(data, pos);
		setMarketID(mMarketID);
		pos += 4+Sys.MAX_CODE_LENGTH; //市场+股票代码
		stkName = KUtils.bytes2String(data, pos, Sys.MAX_NAME_LENGTH);
		pos += Sys.MAX_NAME_LENGTH;
		int index = 4;
		int len2 = 4;
		int zs = KUtils.bytes2Integer(data, pos);
		KFloat kzs = new KFloat(zs);
		pos += index+len2;
		int zd = KUtils.bytes2Integer(data, pos);
		KFloat kzd = new KFloat(zd);
		pos += index+len2+4;
		KFloat temp = new KFloat();
		String[] sbPrice = new String[10];
		String[] sbCount = new String[10];
		final int[] colors = new int[]{Color.GREEN, Color.WHITE, Color.RED};
		int[] color = new int[10];
		int mappingIndex;
		// Each slot is 4 bytes, and a mapped price slot's volume sits in the slot right after it:
		// i=12 maps to index 3, sale_price2, whose volume comes from slot 13.
		for(int i=0;i<20;i++){
			mappingIndex = ViewTool.getMappingIndex(i, fiveDataIndexs);
			if(mappingIndex!=-1){
				temp.init(KUtils.bytes2Integer(data, pos));
				// The result of compare plus one indexes colors, so -1, 0 and 1 give green below
				// zs, white at zs and red above it.
				color[mappingIndex] = colors[KFloat.compare(temp, kzs)+1];
				sbPrice[mappingIndex] = temp.toString();
				temp.init(KUtils.bytes2Integer(data, pos+index));
				sbCount[mappingIndex] = temp.toString();
			}
			pos += len2;
		}
		if(!isMarketValue){
			for(int i=0;i<3;i++){
				len = KUtils.bytes2StringZlen(data, pos);
				if(modeID==0&&i==0||modeID==1&&i==2){
					String amount = KUtils.bytes2StringZ(data, pos, len);
					setAmountAvailable(amount);
				}
				pos += len;
			}
			len = KUtils.bytes2Stringlen(data, pos);
			unit = KUtils.bytes2String(data, pos, len);
			if(unit==null||unit.equals("")||unit.equals(" "))
				unit = "股";
			pos += len+1;
		}
		// The default price is the opposite side's best level, sale1 when buying and buy1 when
		// selling; if that shows ---, zd is tried, then zs.
		String wtPrice = sbPrice[modeID==0?1:0];
		if("---".equals(wtPrice)) wtPrice = kzd.toString();
		if("---".equals(wtPrice)) wtPrice = kzs.toString();
		// Only limit replies outside a refresh fill the price field, so typed prices survive a
		// refresh and the disabled field stays empty for other types.
		if(!isMarketValue&&!isOnAutoRefresh) setWtPrice(wtPrice);
		setPricesData(sbPrice, color);
		setAmountData(sbCount);
		setUnit("["+unit+"]");
		RootLayout.setTitle(BSTitle[modeID]+"-"+stkName, BSColors[modeID]);
	}
	
	@Override
	public void handleEvent(int eventID, Object eventData) {
		// EVENT_GO queries the quote, EVENT_OK submits after the confirm dialog, and EVENT_MSG_OK
		// leaves the view only once a submit reply has arrived.
		if(eventID==ViewTool.EVENT_GO){
			isOnAutoRefresh = false;
			onQuery5Data();
		} else if(eventID==ViewTool.EVENT_CANCEL){
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
		} else if(eventID==ViewTool.EVENT_OK){
			KDS.clearDialog(KDS.DIALOG_SHOW_OK_OR_CANCEL_MSG_ID);
			onSubmit();
		} else if(eventID==ViewTool.EVENT_MSG_OK&&isSubmit){
			isSubmit = false;
			RootLayout.useReturn();
		}
	}
	
	@Override
	public boolean onCreateMenu(Menu menu, int menuid) {
		return false;
	}

	@Override
	public String getCode() {
		return null;
	}

	@Override
	public int getType() {
		return 1;
	}

	public void onQuery5Data(){
		if(!isCloning){
			String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
			NetEngine.requestRegister(this.buildHandler(), url);
			// Reply ID 90 marks a limit-order query and 91 any other type, which tells handleData
			// where the amounts sit.
			NetEngine.registerReqID(spinnerBSType.getSelectedItemPosition()>0?91:90);
			stkCode = input.getText().toString();
			// These locals shadow the fields, so the query uses the current spinner choices while
			// the fields keep the values captured at submit.
			int holderIndex = holderSpinner.getSelectedItemPosition();
			int wtTypeIndex = spinnerBSType.getSelectedItemPosition();
			// holderIndex picks both the shareholder code and its exchange code from parallel Sys
			// arrays.
			String holderCode = Sys.stockholderCodes[holderIndex];
			String marketID = Sys.stockExchangeCodes[holderIndex];
			if(!isOnAutoRefresh)
				RootLayout.setTitle(BSTitle[modeID]+"-"+stkCode, BSColors[modeID]);
			if(wtTypeIndex==0){
				Request.reqKMGSCX(modeID == 0 ? "B" : "S", 
						marketID, holderCode, Sys.tradeAccount, Sys.tradePassword, 
						stkCode, null, null, "270639");
			}
			else{
				// The type code comes from the row currently loaded, so marketIndex and the
				// spinner position must refer to the same list.
				String[] reqBody = new String[]{marketID,holderCode,Sys.tradeAccount,stkCode,wtTypeID[marketIndex][wtTypeIndex],
						Sys.deptID,Sys.customerID,Sys.tradePassword};
				Request.reqZDKMSL(reqBody, 0);
			}
			NetEngine.startNetWork();
		}
	}
	
	/**
	 * Sends the values captured in onClick rather than the current form, so edits made while the
	 * confirm dialog is open are not sent.
	 */
	public void onSubmit() {
		String marketID = Sys.stockExchangeCodes[holderIndex];
		String holderCode = Sys.stockholderCodes[holderIndex];
		String url = Sys.getServerAddr(Sys.SERVER_TRADE, Sys.PTL_HTTP);
		NetEngine.requestRegister(this.buildHandler(), url);
		NetEngine.registerReqID(Request.JY_WTQR);
		// A limit order sends the price; other types go through reqSJWTQR with the type code in
		// slot 7 and slot 5 not filled.
		if(wtTypeIndex==0)
			Request.reqWTQR(marketID, holderCode, Sys.tradePassword,
					modeID == 0 ? "B" : "S", stkCode, wtNum, wtPrice,
					null,Sys.phoneID, Sys.deptID, Sys.customerID);
		else {
			String[] reqBody = new String[12];
			reqBody[0] = marketID;reqBody[1]=holderCode;reqBody[2]=Sys.tradePassword;
			reqBody[3]=modeID == 0 ? "B" : "S";
			reqBody[4]=stkCode;reqBody[6]=wtNum;reqBody[7]=wtTypeID[marketIndex][wtTypeIndex];
			reqBody[8]="";reqBody[9]="";reqBody[10] = Sys.deptID;reqBody[11] = Sys.customerID;
			Request.reqSJWTQR(reqBody, 256);
		}
		// Runs in the background behind a progress dialog, which handleData closes when the reply
		// arrives.
		NetEngine.startNetWorkBg();
		KDS.showProgressDialog("正在提交请求...请稍候!");
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_submit){
			String wtWay = spinnerBSType.getSelectedItem().toString();
			wtTypeIndex = spinnerBSType.getSelectedItemPosition();
			holderIndex = holderSpinner.getSelectedItemPosition();
			String holderCode = Sys.stockholderCodes[holderIndex];
			EditText edit = (EditText)findViewById(R.id.edit_price);
			wtPrice = edit.getText().toString();
			edit = (EditText)findViewById(R.id.edit_wtnum);
			wtNum = edit.getText().toString();
			// Checks run in the order code, price, quantity, and the first failure shows its
			// message; price is required only for the limit type.
			if((stkCode == null) || ("".equals(stkCode))){
				ViewTool.showMSG("请输入股票代码！");
			} else if(("".equals(wtPrice))&&wtTypeIndex==0){
				ViewTool.showMSG("请输入委托价格！");
			} else if(("".equals(wtNum))){
				ViewTool.showMSG("请输入买卖股数！");
			} else{
				StringBuilder sb = new StringBuilder();							
				sb.append("委托方式：");
				sb.append(wtWay);
				sb.append("\n股东代码：");
				sb.append(holderCode);
				sb.append("\n股票名称：");
				sb.append(stkName);
				sb.append("\n股票代码：");
				sb.append(stkCode);
				// The price line appears only for the limit type, matching the price check above.
				if(spinnerBSType.getSelectedItemPosition()==0){
					sb.append("\n委托价格：");
					sb.append(wtPrice);
				}
				if(modeID == 0){
		            sb.append("\n买入股数：");
				}
				else{
		            sb.append("\n卖出股数：");
				}
				sb.append(wtNum);
				sb.append("\n您确认委托此单吗？");
				KDS.showOKorCancelDialog("委托确认", sb.toString());
			}
		}
		else if(v.getId()==R.id.btn_refresh){
			String code = input.getText().toString();
			if(code!=null&&code.length()==6){
				if(KUtils.isNum(code)){
					// Refresh repeats the query for a valid six-digit code but keeps the user's
					// price and the title.
					isOnAutoRefresh = true;
					onQuery5Data();
				}
			}
		}
		else{
			// Remaining clicks are the ten quote rows, and their position in clickIDs indexes
			// pricesData, so a click copies that row's price into the price field; before any
			// reply pricesData is null and nothing happens.
			int index = ViewTool.getMappingIndex(v.getId(), clickIDs);
			if(index!=-1&&pricesData!=null)
				setWtPrice(pricesData[index]);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Changing the order type queries again, since the reply kind depends on it, then enables
		// the price field only for the limit type; any other type clears and disables it.
		if(parent.getId()==R.id.spinner_bstype) {
			String code = input.getText().toString();
			if(code!=null&&code.length()==6){
				if(KUtils.isNum(code)){
					handleEvent(ViewTool.EVENT_GO, null);
				}
			}
			if("".equals(wtTypeID[marketIndex][position])){
				EditText text = (EditText)findViewById(R.id.edit_price);
				text.setHint(R.string.hint_bsprice);
				text.setEnabled(true);
			}
			else{
				EditText text = (EditText)findViewById(R.id.edit_price);
				text.setText("");
				text.setHint(R.string.hint_wtprice);
				text.setEnabled(false);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Keeps the arrays so onClick and clone can reuse them; both need at least ten entries in
	 * display order.
	 */
	private void setPricesData(String[] prices, int[] colors) {
		pricesData = prices;
		colorsData = colors;
		for(int i=0;i<pricesIDs.length;i++){
			TextView v = (TextView)findViewById(pricesIDs[i]);
			v.setText(prices[i]);
			v.setTextColor(colors[i]);
		}
	}
	
	private void setAmountData(String[] amounts) {
		this.amountsData = amounts;
		for(int i=0;i<amountIDs.length;i++){
			TextView v = (TextView)findViewById(amountIDs[i]);
			v.setText(amounts[i]);
		}
	}
	
	private void setAmountAvailable(String num){
		EditText edit = (EditText)findViewById(R.id.eidit_bsamount);
		edit.setText(num);
	}
	
	private void setUnit(String unit){
		TextView tv = (TextView)findViewById(R.id.text_unit1);
		tv.setText(unit);
		tv = (TextView)findViewById(R.id.text_unit2);
		tv.setText(unit);
	}
	
	/**
	 * null and --- (no quote at that level) leave the current price untouched.
	 */
	private void setWtPrice(String price){
		if(price!=null&&!"---".equals(price)) {
			EditText edit = (EditText)findViewById(R.id.edit_price);
			edit.setText(price);
		}
	}
	
}
