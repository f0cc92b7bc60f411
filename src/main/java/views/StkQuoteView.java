/*
 * Shows a live quote grid for one security code. action sets the title and sends a quote request
 * through NetEngine, and handleData passes the received bytes to handleQuote. handleQuote decodes
 * 46 fields, fills label and value columns with a color per cell, hands them to setGridData and,
 * during trading time, schedules another refresh. The type flag in each reply chooses between a
 * ten-row layout (price fields plus five ask and five bid levels) and a five-row layout of two
 * label/value pairs. stkCode and stkName are shared by the title, the request and the views opened
 * from events.
 */
package views;

import android.content.Context;
import android.view.Menu;
import android.widget.LinearLayout;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

public class StkQuoteView extends StkListView
{
	/**
	 * Row labels and the reply field numbers (j in handleQuote) that fill the value column beside
	 * them; each label array and its index arrays line up by position and must keep the same
	 * length.
	 */
	final public static String[] ggColumn1={"现价","涨跌","涨幅","总手","昨收","开盘","最高","最低","总额","换手"};
	final public static int[] ggColumn2Indexs={9,36,37,10,4,6,7,8,11,44};
	/**
	 * Ask and bid level labels; the two index arrays after it give, per level, the field shown in
	 * column 4 and the field shown in column 5.
	 */
	final public static String[] ggColumn3={"卖五","卖四","卖三","卖二","卖一","买一","买二","买三","买四","买五"};
	final public static int[] ggColumn4Indexs={34,32,30,28,26,16,18,20,22,24};
	final public static int[] ggColumn5Indexs={35,33,31,29,27,17,19,21,23,25};

	/**
	 * Layout used when the reply's type flag has bit 0x0010 set: two label/value pairs of five
	 * rows and no fifth column.
	 */
	final public static String[] dpColumn1={"现价","涨跌","涨幅","总手","昨收"};
	final public static int[] dpColumn2Indexs={9,36,37,10,4};
	final public static String[] dpColumn3={"开盘","最高","最低","总额","换手"};
	final public static int[] dpColumn4Indexs={6,7,8,11,44};
	
	String stkName;
	String stkCode;
	public StkQuoteView(Context context,String code)
	{
		super(context);
		this.setFocusable(true);
		stkCode=code;
		initGrid(null, 5, 1);
	}
	
	@Override
	public void action(int action) 
	{
		// The title is refreshed on every call, so action 1 only updates the title and does not
		// touch the network.
		refresh();
		if(action!=1)
		{
			// Any other action code, including the 2 sent on EVENT_NET_REFRESH, registers this
			// view's handler at the stock server, sends one quote request for stkCode and starts
			// the network; the reply arrives in handleData.
			String url = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(),url);
			NetEngine.setCMDVer(0);
			//报价
			Request.reqZX(stkCode,(short)1,Sys.PX_ZDF,(byte)0,(short)0);
			NetEngine.startNetWork();
		}
	}
	public void refresh()
	{
		// Produces name[code]-报价, or [code]-报价 while stkName is still null before the first
		// reply's name field is read.
		String title="";
		if(stkName!=null)title+=stkName;
		title+="[";
		title+=stkCode;
		title+="]-报价";
		RootLayout.setTitle(title);
	}
	public void setStkCode(String code)
	{
		// The old name is dropped so the title shows only the new code until handleQuote reads its
		// name.
		stkName=null;
		stkCode=code;
	}
	@Override
	public ViewHandler clone(Context context, ViewHandler src) 
	{
		StkQuoteView mv=(StkQuoteView)src;
		StkQuoteView vc=new StkQuoteView(context,mv.stkCode);
		vc.initGrid(null, 5, 1);
		vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		return vc;
	}
	@Override
	public void handleData(NetEngine.ConnectInfo info) 
	{
		handleQuote(info.revdata);
	}
	@Override
	public void handleEvent(int eventID, Object eventData)
	{
		if(eventID==ViewTool.EVENT_LIST_OK)
		{
			StkBrushstrokeView vc=new StkBrushstrokeView(getContext(),stkCode);
			RootLayout.showView(vc, false);
		}
		else if(eventID>=ViewTool.EVENT_QUOTE_FENSHI&&eventID<=ViewTool.EVENT_QUOTE_F10)
		{
			RootLayout.dispatchQuoteEvent(eventID, stkCode, stkName);
		}
		else if(eventID==ViewTool.EVENT_SHOW_Q_MENU)
		{
			String[] titles=this.getResources().getStringArray(R.array.q_quote_title);
			int[] events=this.getResources().getIntArray(R.array.q_quote_event);
			KMenuItem[] items=new KMenuItem[titles.length];
			for(int i=0;i<items.length;i++)
			{
				items[i]=new KMenuItem(0,0,events[i],titles[i],null);
			}
			RootLayout.showMenuPanel(items);
		}
		else if(eventID==ViewTool.EVENT_SHOW_M_MENU)
		{
			String[] titles=this.getResources().getStringArray(R.array.m_fenshi_title);
			int[] events=this.getResources().getIntArray(R.array.m_fenshi_event);
			KMenuItem[] items=new KMenuItem[titles.length];
			for(int i=0;i<items.length;i++)
			{
				items[i]=new KMenuItem(0,0,events[i],titles[i],null);
			}
			RootLayout.showMenuPanel(items);
		}
		else if(eventID==ViewTool.EVENT_NET_REFRESH)
		{
			action(2);
		}
	}
	
	@Override
	public boolean onCreateMenu(Menu menu,int type)
	{
		if(type==0)KDS.activity.getMenuInflater().inflate(R.menu.menu_quote, menu);
        return true;
	}
	
	public String getCode()
	{
		return stkCode;
	}
	public int getType()
	{
		return 0;
	}
	public void handleQuote(byte[] data)
	{
		
		final int[] indexColor={0xFF00FF00,0xFFFFFFFF,0xFFFF0000};
		// The first two bytes of the reply are skipped; pos then advances by each field's fixed
		// width: 2, 2, 9 and 26 bytes for fields 0 to 3, 1 byte for field 43, and 4 bytes for
		// every other field.
		int pos = 0;
		pos+=2;

		short flag=0;
		int intValue=0;

		String[] col1=null,col2=null,col3=null,col4=null,col5=null;
		int[] col2Indexs=null,col4Indexs=null,col5Indexs=null;
		int[][] colors=null;
		
		KFloat kfloat =new KFloat();
		KFloat floatZS=new KFloat();
		KFloat floatNull=new KFloat();
		
		boolean isGG=false;
		int count=0;
		//quotedata
		for(int j=0;j<46;j++)
		{
			switch(j)
			{
			case 0://code
				pos+=2;
				break;
			case 1://type
				flag=KUtils.bytes2Short(data, pos);
				// A clear 0x0010 bit selects the ten-row layout; this case must run before any
				// 4-byte field, because the default branch reads the column arrays chosen here.
				isGG=(flag&0x0010)==0;
				if(isGG)
				{
					col1=ggColumn1;
					col2=new String[col1.length];
					col2Indexs=ggColumn2Indexs;
					col3=ggColumn3;
					col4=new String[col1.length];
					col4Indexs=ggColumn4Indexs;
					col5=new String[col1.length];
					col5Indexs=ggColumn5Indexs;
					colors=new int[5][col1.length];
					// Label columns 0 and 2 are painted white; value colors are filled per field
					// below.
					for(count=0;count<col1.length;count++)
					{
						colors[0][count]=0xFFFFFFFF;
						colors[2][count]=0xFFFFFFFF;
					}
				}
				else
				{
					col1=dpColumn1;
					col2=new String[col1.length];
					col2Indexs=dpColumn2Indexs;
					col3=dpColumn3;
					col4=new String[col1.length];
					col4Indexs=dpColumn4Indexs;
					colors=new int[4][col1.length];
					for(count=0;count<col1.length;count++)
					{
						colors[0][count]=0xFFFFFFFF;
						colors[2][count]=0xFFFFFFFF;
					}
				}
				
				pos+=2;
				break;
			case 2://level
				pos+=9;
				break;
			case 3://name
				stkName=KUtils.bytes2String(data, pos, 26);
				pos+=26;
				refresh();
				break;
			case 43:
				// single-byte field, skipped
				pos+=1;
				break;
			default:
				// Field 4 sets the comparison base before mapping, so it is colored against
				// itself. After mapping, floatZS is set again from intValue, which holds field 4
				// because field 4 maps to the value column in both layouts.
				if(j==4)
				{
					floatZS.init(KUtils.bytes2Integer(data, pos));
				}
				
				// A field is looked up in column 2, then column 4, then (ten-row layout only)
				// column 5. For example, field 26 is fifth in ggColumn4Indexs, so it lands in
				// col4[4] beside 卖一, and field 27 goes to col5[4]. Fields found in no column still
				// advance pos by 4.
				int index=ViewTool.getMappingIndex(j,col2Indexs);
				int colindex=2;
				if(index==-1)
				{
					index=ViewTool.getMappingIndex(j,col4Indexs);
					colindex=4;
				}
				if(isGG&&index==-1)
				{
					index=ViewTool.getMappingIndex(j,col5Indexs);
					colindex=5;
				}
				if(index!=-1)
				{
					intValue = KUtils.bytes2Integer(data, pos);
					kfloat.init(intValue);
					switch(colindex)
					{
					case 2:
						if(isGG)
						{
							// Rows 2 and 9 of the ten-row layout (fields 37 and 44) and row 2 of
							// the five-row layout are printed with a percent sign.
							col2[index] = (index==2||index==9)?kfloat.toString("%"):kfloat.toString();
						}
						else
						{
							col2[index] = index==2?kfloat.toString("%"):kfloat.toString();
						}
						if(j==11||j==44)
						{
							colors[1][index] = 0xFFFFFFFF;
						}
						else if(j==10)
						{
							colors[1][index] = 0xFFFFFF00;
						}
						else if(j==36||j==37)
						{
							// indexColor is green, white, red, so compare must return -1, 0 or 1.
							// Change fields 36 and 37 are compared with an untouched KFloat; other
							// prices are compared with field 4.
							colors[1][index] = indexColor[1+KFloat.compare(kfloat, floatNull)];
						}
						else
						{
							colors[1][index] = indexColor[1+KFloat.compare(kfloat, floatZS)];
						}
						break;
					case 4:
						col4[index] = kfloat.toString();
						// In the five-row layout, field 44 lands in col4[4] and is the only
						// percent value in that column.
						if(!isGG&&index==4)col4[index] = kfloat.toString("%");
						if(j==11||j==44)
						{
							colors[3][index] = 0xFFFFFFFF;
						}
						else
						{
							colors[3][index] = indexColor[1+KFloat.compare(kfloat, floatZS)];
						}
						break;
					case 5:
						col5[index] = kfloat.toString();
						// Column 5 values are always yellow.
						colors[4][index] = 0xFFFFFF00;
						break;
					}
				}
				
				if(j==4)
				{
					floatZS.init(intValue);
				}
				pos+=4;
			}
		}
		int[] layoutStyle={0,1,1,1};
		
		String[][] griddataL=null;
		if(isGG)
		{
			griddataL=new String[5][];
			griddataL[0]=col1;
			griddataL[1]=col2;
			griddataL[2]=col3;
			griddataL[3]=col4;
			griddataL[4]=col5;
		}
		else
		{
			griddataL=new String[4][];
			griddataL[0]=col1;
			griddataL[1]=col2;
			griddataL[2]=col3;
			griddataL[3]=col4;
		}
		setGridData(griddataL,colors,layoutStyle,0);
		// While Sys reports trading time, superViewRunnable is posted to run again after
		// quoteRefreshTime seconds.
		if(Sys.duringTradeTime())
		{
			postDelayed(superViewRunnable, Sys.quoteRefreshTime*1000);
		}
	}
}
