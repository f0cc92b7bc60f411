/*
 * Draws a price chart for one stock code: candles or close lines with three moving-average
 * overlays, a lower pane with volume or a technical indicator, price and date labels, and a touch
 * cursor with a snapshot box. handleData parses the binary reply into stockData, a field-by-bar
 * int table. initKLine then picks the visible window, derives price extremes, builds overlay and
 * indicator paths through CalculateTechValue and lays out labels, while onDraw only replays those
 * prepared objects. The scratch KFloats startKFloat and endKFloat are reused by nearly every
 * calculation, so each result must be read before the next call. Tapping the lower pane cycles
 * m_zbType, which is static and so shared by every instance.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

public class StkKLineView extends SuperView {

	public StkKLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StkKLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Period label for the title, changed by the period menu events in handleEvent and carried
	 * over by clone.
	 */
	String	timeName = "日K";
	String stkCode, stkName;
	/**
	 * Builds the three paints. chartRect starts at 300x400 and is only resized from the real view
	 * size in onDraw. kchartRect and techRect begin as copies and are recomputed by drawKLineBg.
	 */
	public StkKLineView(Context context, String code) {
		super(context);
		setFocusable(true);
		stkCode = code;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0.5f);
		paint.setStyle(Style.STROKE);
		paint.setTextSize(18);
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Rounds corners of the average and indicator paths; drawKChart switches it on only after
		// the bars are drawn.
		pathEffect = new CornerPathEffect(10);

		paintDraw = new Paint();
		paintDraw.setAntiAlias(true);
		paintDraw.setStrokeWidth(0);
		paintDraw.setStyle(Style.STROKE);
		paintDraw.setTextSize(15);

		paintDate = new Paint();
		paintDate.setAntiAlias(true);
		paintDate.setStrokeWidth(0);
		paintDate.setStyle(Style.STROKE);
		paintDate.setTextSize(18);

		
		// Before the first onDraw, a request sent by action uses this placeholder width, so it
		// asks for (300-2) = 298 bars.
		chartRect = new Rect(0,0,300,400);
		kchartRect = new Rect(chartRect);

		techRect = new Rect(chartRect);
		
	    boxRect = new Rect();
	    
	}

	@Override
	public void action(int option) {
		refresh();
		if(option == 1) {
			if(stockData!=null)
				initKLine();
		} else {
			final String SERVERURL = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
			NetEngine.requestRegister(buildHandler(),SERVERURL);
			NetEngine.setCMDVer(0);
			// The count allows one bar per pixel of chart width, enough for the narrowest style
			// (width 1, gap 0). With a 300 px chart that is 298 bars.
			Request.reqKX(stkCode, 0, m_kxType, (short)((chartRect.width()-2)/1), (short)(0));
			NetEngine.startNetWork();
			initKLine();
		}
	}

	/**
	 * Title is "name[code]-period". The name is absent until a reply was parsed, so a new view
	 * shows e.g. "[600000]-日K".
	 */
	public void refresh() {
		String title = "";
		if(this.stkName!=null)title+=this.stkName;
		title+="[";
		title+=this.stkCode;
		title+="]-";
		title+=this.timeName;
		RootLayout.setTitle(title);
	}

	/**
	 * Outer index is the field, inner the bar. Fields 2–5 feed open/high/low/close drawing, 8 is
	 * volume, 10–12 the three overlay averages, 0 is printed as the date, and 13–15 are later
	 * overwritten through kTech.
	 */
	int[][] stockData;
	DrawItem[] KMA;
	/**
	 * Labels for max, mid and min price plus max volume; the fourth is drawn only when the lower
	 * pane shows volume.
	 */
	DrawItem[] drawFlags = {new DrawItem(), new DrawItem(), new DrawItem(), new DrawItem()};
	/**
	 * First and last visible date labels, created lazily in initKLine.
	 */
	DrawItem[] dateDraw;
	/**
	 * One row per m_KXNames entry, created and sized once in prepareBoxData.
	 */
	DrawItem[] boxData;

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		paint.setColor(Color.RED);
		paint.setPathEffect(null);
		
		// chartRect keeps a 6 px margin right and bottom and leaves one itemHeight row for the
		// average legend.
		chartRect.right = getWidth()-6;
		chartRect.bottom = getHeight()-itemHeight-6;

		
		drawKLineBg(canvas);

		// 画k线数据
		canvas.save();
		if(stockData!=null) {
			// The chart is drawn under a (3, itemHeight) shift, the same one drawKLineBg uses for
			// the price frame, so kchartRect coordinates are relative to this origin.
			canvas.translate(3, itemHeight);
			paint.setStrokeWidth(1);
			paint.setAlpha(0);
			drawKChart(canvas,paint,startIndex,kMaxPrice,kMinPrice);
		}
		canvas.restore();
		
		// 均线指标
 		if(KMA!=null) {
			canvas.save();
			// Centers the legend text in the top row. Example: itemHeight 24 and text height 14
			// give fixH 5, so the baseline sits at y 19.
			int fixH = (itemHeight-KMA[0].rect.height())/2;
			canvas.translate(0, itemHeight-fixH);
			for(int i=0;i<KMA.length;i++) {
				KMA[i].draw(canvas);
			}
			canvas.restore();
		}
		
		// 价格标注和日期
		if(stockData!=null) {
			canvas.save();
			canvas.translate(3, itemHeight);
			// The last flag is the max-volume label, meaningful only when the lower pane shows
			// volume.
			int drawLen = drawFlags.length-1;
			if(m_zbType==STT_VOLUME)
				drawLen = drawFlags.length;
			for(int i=0;i<drawLen;i++) {
				drawFlags[i].draw(canvas);
			}
			dateDraw[0].draw(canvas);
			dateDraw[1].draw(canvas);
			canvas.restore();
		}
		
		// 快照盒
		if(boxData!=null && m_needPaintCursor) {
			// Only width and height are applied here; left comes from prepareBoxData and top keeps
			// the value it already has.
			boxRect.right = boxRect.left+boxWidth;
			boxRect.bottom = boxRect.top+boxHeight;
			
			canvas.save();
			int nWidth = kchartRect.width();
			int nItemWidth = lineWidth[m_chartType];
			int nItemHalfWidth = nItemWidth/2;
			int itemWidth = lineWidth[m_chartType]+lineGap[m_chartType];
			int maxcount = (kchartRect.width()-2)/itemWidth;
			// Same x mapping as drawKChart plus half a bar. Example: width 294, style 1 (item 4
			// px) gives maxcount 73; ten bars after startIndex gives 1+1+10*294/73 = 42.
			float startX   = kchartRect.left+nItemHalfWidth+1+(m_nCursorIndex-startIndex)*nWidth/maxcount;
			canvas.translate(3, itemHeight);
			
			// 十字线
			paint.setStyle(Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setAlpha(210);
			// The cross line runs from the chart top through the lower pane, 10 px past its
			// height.
			canvas.drawLine(startX, chartRect.top, startX, kchartRect.bottom+techRect.height()+10, paint);
			
			// 快照盒
			paint.setPathEffect(null);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.DKGRAY);
			paint.setAlpha(210);
			// Box is filled translucent dark grey first, then outlined in red.
			canvas.drawRect(boxRect, paint);
			
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Align.LEFT);
			paint.setStyle(Style.STROKE);
			
			paint.setColor(Color.RED);
			paint.setAlpha(255);
			paint.setStrokeWidth(0.5f);
			canvas.drawRect(boxRect, paint);
			
			for(int i=0;i<boxData.length;i++) {
				boxData[i].draw(canvas);
			}
			canvas.restore();
		}
	}

	int itemHeight = 24;// 信息行高
	/**
	 * Each bar from startIndex maps to x by (kk-startIndex)*nWidth/maxcount and to y linearly from
	 * kMinPrice at the bottom to kMaxPrice at the top. m_chartType picks candles (0, 1), ticks (2)
	 * or a close line (3). Volume bars, overlay paths and indicator paths follow, all on the same
	 * canvas.
	 */
	private void drawKChart(Canvas c,Paint p,int startIndex,KFloat kMaxPrice,KFloat kMinPrice) {

		// Indexed by compare(close, open)+1: 0 when close is below open, 1 when equal, 2 when
		// above.
		int[] indexColor = {0xFF84FFFF, Color.WHITE, Color.RED};
		
		int oldX=0,oldY=0;
		
		int nWidth = kchartRect.width();

		int nHeight_kx = kchartRect.height();
		
		int nItemWidth = lineWidth[m_chartType];
		
		int nItemHalfWidth = nItemWidth/2;
		int nBottom_kx = kchartRect.bottom;
		// A flat window, every high equal to every low, divides by one instead of zero.
		int nPrice = Math.max(1, kMaxPrice.nValue-kMinPrice.nValue);

		// 计算最大能在屏幕上显示K线个数
		int itemWidth = lineWidth[m_chartType] + lineGap[m_chartType];
		// Number of bars that fit. Example: width 294, style 0 (5 px + 1 gap) gives 292/6 = 48.
		int maxcount = (kchartRect.width()-2) / itemWidth;
		
		for(int kk=startIndex; kk<stockData[0].length; kk++) {

			// Bars are spread over the full width, not packed at itemWidth: 294/48 is about 6.1 px
			// per step.
			int newX=kchartRect.left+1+(kk-startIndex)*nWidth/maxcount;
			// Example: min 1000, max 2000, height 200, bottom 200; a low of 1500 lands at
			// 200-500*200/1000 = 100.
			int newY_d = nBottom_kx - (startKFloat.init(stockData[4][kk]).nValue-kMinPrice.nValue)*nHeight_kx/nPrice;
			int newY_g = nBottom_kx - (startKFloat.init(stockData[3][kk]).nValue-kMinPrice.nValue)*nHeight_kx/nPrice;
			int newY_o = nBottom_kx - (startKFloat.init(stockData[2][kk]).nValue-kMinPrice.nValue)*nHeight_kx/nPrice;
			int newY_c = nBottom_kx - (startKFloat.init(stockData[5][kk]).nValue-kMinPrice.nValue)*nHeight_kx/nPrice;

			// 颜色按收盘价与开盘价比较选取
			int indexC = KFloat.compare(startKFloat.init(stockData[5][kk]), endKFloat.init(stockData[2][kk])) + 1;
			int color = indexColor[indexC];
			
			p.setColor(color);

			switch(m_chartType) {
			case 1:	// 画蜡烛线
			case 0:
				// Close below open: filled body from open down to close, wicks only where the low
				// is under the close or the high above the open.
				if(KFloat.compare(startKFloat.init(stockData[5][kk]), endKFloat.init(stockData[2][kk])) < 0) {
					p.setStyle(Style.FILL);
					c.drawRect(newX, newY_o, newX+nItemWidth, newY_c, p);
					if(KFloat.compare(startKFloat.init(stockData[4][kk]), endKFloat.init(stockData[5][kk])) < 0)
						c.drawLine(newX+nItemHalfWidth, newY_d, newX+nItemHalfWidth, newY_c, p);
					if(KFloat.compare(startKFloat.init(stockData[3][kk]), endKFloat.init(stockData[2][kk])) > 0)
						c.drawLine(newX+nItemHalfWidth, newY_g, newX+nItemHalfWidth, newY_o, p);
				} else if(KFloat.compare(startKFloat.init(stockData[5][kk]), endKFloat.init(stockData[2][kk])) > 0) {
					// Close above open: hollow body from close down to open, with wicks on the
					// same rule.
					p.setStyle(Style.STROKE);
					c.drawRect(newX, newY_c, newX+nItemWidth, newY_o, p);
					if(KFloat.compare(startKFloat.init(stockData[4][kk]), endKFloat.init(stockData[2][kk])) < 0)
						c.drawLine(newX+nItemHalfWidth, newY_d, newX+nItemHalfWidth, newY_o, p);
					if(KFloat.compare(startKFloat.init(stockData[3][kk]), endKFloat.init(stockData[5][kk])) > 0)
						c.drawLine(newX+nItemHalfWidth, newY_g, newX+nItemHalfWidth, newY_c, p);
				} else {
					// Close equal to open draws only a flat line at the open, plus a high–low line
					// when they differ.
					c.drawLine(newX, newY_o, newX+nItemWidth, newY_o, p);
					if(KFloat.compare(startKFloat.init(stockData[3][kk]), endKFloat.init(stockData[4][kk])) > 0)
						c.drawLine(newX+nItemHalfWidth, newY_g, newX+nItemHalfWidth, newY_d, p);
				}
				
				break;
			case 2:
				// Style 2 draws a tick from the bar center to its right edge at the close, with
				// the high–low line.
				c.drawLine(newX+nItemHalfWidth, newY_c, newX+nItemWidth, newY_c, p);
				if(KFloat.compare(startKFloat.init(stockData[3][kk]), endKFloat.init(stockData[4][kk])) > 0)
					c.drawLine(newX+nItemHalfWidth, newY_g, newX+nItemHalfWidth, newY_d, p);
				break;
			default:
				// 画收盘价连线
				if(kk>startIndex)
					c.drawLine(oldX, oldY, newX, newY_c, p);
				oldX = newX; oldY = newY_c;
				break;
			}

			// Equal bars get red volume bars instead of white.
			if(color==Color.WHITE) {
				p.setColor(Color.RED);
			}
		

			// A zero max volume would divide by zero, so volume bars are skipped then, as they are
			// for any other indicator.
			if(kMaxVol.nValue!=0 && m_zbType==STT_VOLUME) {
				int nBottom_tech = kchartRect.bottom+techRect.height();
				// Volume is scaled to the pane height from its bottom. Example: pane 100, max
				// 5000, volume 2500 gives a bar 50 px tall (plus 1).
				int newY_l = nBottom_tech - startKFloat.init(stockData[8][kk]).nValue*techRect.height()/kMaxVol.nValue + 1;
				if(nItemWidth>1) {
					if(KFloat.compare(startKFloat.init(stockData[5][kk]), endKFloat.init(stockData[2][kk])) < 0) {
						p.setStyle(Style.FILL);
						c.drawRect(newX, newY_l, newX+nItemWidth, nBottom_tech, p);
					}
					else { 
						p.setStyle(Style.STROKE);
						c.drawRect(newX, newY_l, newX+nItemWidth, nBottom_tech, p);
					}
				}
				else
					c.drawLine(newX, newY_l, newX+nItemWidth, nBottom_tech, p);
			}
			
		}// k线显示

		// Applies to the view's own paint, which is the same object onDraw passes in as p.
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setAlpha(0);
		paint.setPathEffect(pathEffect);

		//绘制均线
		for(int i=0;i<maPaths.length;i++) {
			paint.setColor(maColors[i]);
			c.drawPath(maPaths[i], paint);
		}		
		// 绘制技术指标
		c.translate(0, -itemHeight);
		// The MACD histogram goes first so the DIF and DEA lines draw over it.
		if(m_zbType==STT_MACD)
			drawMACD(c,paint);
		for (int i = 0; i < techPaths.length; i++) {

			// Slots stay null when the current indicator has fewer lines or buildAVL found a flat
			// range.
			if (techPaths[i] == null)
				continue;
			paint.setColor(techColors[i]);
			c.drawPath(techPaths[i], paint);
		}
		
	}

	Rect chartRect,kchartRect,techRect;
	/**
	 * Builds one dashed horizontal line (4 px dash every 6 px, then a solid run to the right edge)
	 * and reuses it for every guide line. Also fixes kchartRect to the top two thirds of chartRect
	 * and techRect to the rest.
	 */
	private void drawKLineBg(Canvas canvas) {
		paint.setColor(Color.RED);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0.5f);
		paint.setAlpha(255);
		paint.setStyle(Style.STROKE);

		// Dash count. Example: width 294 gives 288/6 = 48 dashes, with 48*4 floats plus one final
		// segment.
		int w = (chartRect.width()-6)/m_grids;
		int x=0,y=0;
		float[] p = new float[4*(w+1)];
		for(int i=0;i<w;i++) {
			p[i*4] = x; p[i*4+1] = y;
			p[i*4+2] = x+4; p[i*4+3] = y;
			x+=6;
		}
		p[4*w] = x; p[4*w+1]=y;
		p[4*w+2] = chartRect.width(); p[4*w+3] = y;

		kchartRect.set(chartRect);
		// Example: chart height 420 gives a price pane bottom of 280.
		kchartRect.bottom = chartRect.height()*2/3;
		x = 0;y=0;
		int h = kchartRect.height()/m_grids;
		float[] hp = new float[4*h];
		for(int i=0;i<h;i++) {
			hp[i*4] = x; hp[i*4+1] = y;
			hp[i*4+2] = x; hp[i*4+3] = y+4;
			y+=6;
		}
		
		// Guide lines fall at quarter steps of the pane: bottom 280 gives avHeight 140 and lines
		// at 70, 140 and 210.
		int avHeight = kchartRect.bottom/2;
		
		techRect.set(kchartRect);
		techRect.bottom = chartRect.height()-kchartRect.height()-itemHeight;
		
		canvas.save();
		canvas.translate(3, itemHeight);
		canvas.drawRect(kchartRect, paint);
		canvas.restore();
		canvas.save();
		canvas.translate(3, itemHeight+avHeight/2);
		canvas.drawLines(p, paint);
		canvas.translate(0, avHeight/2);
		canvas.drawLines(p, paint);
		canvas.translate(0, avHeight/2);
		canvas.drawLines(p, paint);
		canvas.restore();
		
		// Unlike kchartRect, techRect ends up in view coordinates. That lets onTouchEvent hit-test
		// it against raw touch points and lets prepareBoxData align the box to its right edge.
		techRect.left = 3;
		techRect.right = techRect.left+kchartRect.width();
		techRect.top  = itemHeight + kchartRect.height();
		techRect.bottom = chartRect.height();
		canvas.save();
		// Frame drawn without a shift because techRect already has view coordinates; one guide
		// line follows at the pane's middle.
		canvas.drawRect(techRect, paint);
		canvas.translate(3, itemHeight+kchartRect.height());
		canvas.translate(0, techRect.height()/2);
		canvas.drawLines(p, paint);
		canvas.restore();
		
	}

	Rect boxRect;
	int boxWidth,boxHeight,boxItemSpan;
	boolean isLeftBox,hasFocus,isClickTechRect;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// The box goes to the side away from the finger: a touch in the right half puts it on the
		// left.
		isLeftBox = x>getWidth()/2;
		
		int itemWidth = lineWidth[m_chartType]+lineGap[m_chartType];
		int maxcount = (kchartRect.width()-2)/itemWidth;
		// Inverse of the x mapping in drawKChart. Example: x 100, maxcount 73, width 294 gives
		// 99*73/294 = 24.6 bars past startIndex, cut to 24 when stored.
		float index = ((x-kchartRect.left-1)*maxcount)/kchartRect.width()+startIndex ;
		if(index<0) index=0;
		// With no data dataLength is 0 and the index ends at -1.
		if(index>=dataLength) index = dataLength-1;

		m_nCursorIndex = (int)index;
		// A press in the lower pane hides the cursor and marks the release to cycle the indicator.
		// Elsewhere the first press shows the cursor, and a press inside a shown box hides it.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			isClickTechRect = false;
			if(techRect.contains((int)x,(int)y)) {
				isClickTechRect = true;
				m_needPaintCursor = false;
			}
			else {
				if(!m_needPaintCursor) {
					m_needPaintCursor = true;
				}
				else if(boxRect.contains((int)x, (int)y)) {
					m_needPaintCursor = false;
				}
			}
		}
		
		if(m_needPaintCursor)
			prepareBoxData();
		
		int action = event.getAction();
		switch(action) {
		case MotionEvent.ACTION_MOVE:
			invalidate();
			break;
		case MotionEvent.ACTION_DOWN:
			action_down_time = System.currentTimeMillis();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if(isClickTechRect) {
				// The modulo reaches only types 0 to 5, volume through VR. The static field
				// changes the indicator for every instance.
				m_zbType=(short)((m_zbType+1)%6);
				initKLine();
				break;
			} else {				
				long currTime = System.currentTimeMillis();
				// Holding 800 ms or longer since the last press counts as a long click, whatever
				// else happened.
				if(currTime-action_down_time>=800) {
					handleEvent(ViewTool.EVENT_LONG_CLICK, null);
				}else if(currTime-clickTime < 300) {
					m_needPaintCursor = false;
					StkQuoteView vc = new StkQuoteView(this.getContext(), this.stkCode);
					RootLayout.showView(vc,false);					
				}
				clickTime = currTime;
				invalidate();
				break;
			}
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}

	long action_down_time;
	long clickTime;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDown = event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN ;
		boolean isUp = event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP ;
		boolean isHandle = false;
		switch(event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			break;
		case KeyEvent.ACTION_UP:
			if(isDown){
				m_needPaintCursor = false;
				m_chartType++;
			}
			if(isUp){
				m_needPaintCursor = false;
				m_chartType--;
			}
			// Clamped to 0..3, the indexes of lineWidth.
			if(m_chartType<0) m_chartType=0;
			if(m_chartType>=lineWidth.length) m_chartType=lineWidth.length-1;
			initKLine();
			break;
		}
		if(isDown || isUp)
			isHandle=true;
		return isHandle||super.dispatchKeyEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		hasFocus = gainFocus;
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler v) {
		StkKLineView mv = (StkKLineView)v;
		StkKLineView vc = new StkKLineView(context,mv.stkCode);
		vc.m_kxType = mv.m_kxType;
		vc.timeName = mv.timeName;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
		vc.setLayoutParams(lp);
		return vc;
	}

	// kx监视器
	@Override
	public void handleData(NetEngine.ConnectInfo info) {
		byte[] data = info.revdata;
		int pos=0;
		KUtils.bytes2Short(data,pos);pos+=2;
		KUtils.bytes2Short(data,pos);pos+=2;
		pos+=2+9;

		stkName = KUtils.bytes2String(data, pos, 26);
		pos+=26;
		
		kMaxPrice = new KFloat(KUtils.bytes2Integer(data, pos)) ;pos+=4;//最高价
		kMinPrice = new KFloat(KUtils.bytes2Integer(data, pos)) ;pos+=4;//最低价
		kMaxVol = new KFloat(KUtils.bytes2Integer(data, pos)) ;pos+=4;//最大成交量
		new KFloat(KUtils.bytes2Integer(data, pos)) ;pos+=4;//最大涨跌（收盘-昨收）
		new KFloat(KUtils.bytes2Integer(data, pos)) ;pos+=4;//最大wave跌（最高-最低）
		final int count = KUtils.bytes2Short(data,pos);pos+=2;
		
		// A zero count keeps the previous bars and schedules no refresh.
		if(count>0) {
			Log.i("handleKLine","count:"+count);
			final int fieldCount = 17;
			int[][] kxData = new int[fieldCount][count];
			for(int i=0;i<count;i++) {
				for(int j=0;j<fieldCount;j++) {
					if(j==16) {
						// 跳过字符串字段
						int stringlen = KUtils.bytes2Stringlen(data, pos);
						// The string occupies its reported length plus one byte.
						pos+=stringlen+1;
					}
					else {
						kxData[j][i] = KUtils.bytes2Integer(data, pos);pos+=4;
					}
				}
			}
			stockData = kxData;
			// kTech shares these arrays with stockData, so the indicator results written by
			// setTech overwrite fields 13–15 in place.
			kTech[0] = stockData[13];
			kTech[1] = stockData[14];
			kTech[2] = stockData[15];
			
			// Aliases volume, high, low and close for CalculateVolume, CalculateMacd and
			// CalculateRSV.
			stkTechData[0] = stockData[8];
			stkTechData[1] = stockData[3];
			stkTechData[2] = stockData[4];
			stkTechData[3] = stockData[5];
			initKLine();
			refresh();
			if(Sys.duringTradeTime()) {
				// During trading time the shared refresh runnable is posted again after
				// quoteRefreshTime seconds.
				this.postDelayed(superViewRunnable, Sys.quoteRefreshTime*1000);
			}
		}
	}

	Path[] maPaths;
	Path[] techPaths;
	/**
	 * The window always ends at the last bar. Example: 500 bars, width 294, style 1 (4 px) gives
	 * 73 visible and startIndex 427. Price and volume extremes come from that window, the overlays
	 * use a range padded by 1 %, and indicators are computed from startIndex on.
	 */
	public void initKLine(){
		int itemWidth = lineWidth[m_chartType] + lineGap[m_chartType];
		startIndex = 0;
		if(stockData!=null) {
			dataLength = stockData[0].length;
			startIndex = dataLength - (chartRect.width()-2)/itemWidth;
			if(startIndex<0) startIndex = 0;
			
			kMaxPrice = getMax(startIndex,stockData[3]);
			kMinPrice = getMin(startIndex,stockData[4]);
			kMaxVol = getMax(startIndex,stockData[8]);
			
			// Example: max 2000 and min 1000 become 2020 and 990 for the overlay paths only;
			// drawKChart uses the unpadded values.
			KFloat f_maxPrice	  = new KFloat(kMaxPrice.nValue*101/100,kMaxPrice.nDigit,kMaxPrice.nUnit);
			KFloat f_minPrice     = new KFloat(kMinPrice.nValue*99/100,kMinPrice.nDigit,kMinPrice.nUnit);
			
			int maxcount = (kchartRect.width()-2)/itemWidth;
			if(maPaths==null)maPaths = new Path[3];
			maPaths[0] = buildAVL(stockData[10],f_maxPrice,f_minPrice,startIndex,maxcount,kchartRect);
			maPaths[1] = buildAVL(stockData[11],f_maxPrice,f_minPrice,startIndex,maxcount,kchartRect);
			maPaths[2] = buildAVL(stockData[12],f_maxPrice,f_minPrice,startIndex,maxcount,kchartRect);
			
			if(techPaths==null){
				techPaths = new Path[5];
			}
			// Clears old paths so lines of a previous indicator do not survive a switch to one
			// with fewer lines.
			for(int i=0;i<techPaths.length;i++) {
				techPaths[i] = null;
			}

			CalculateTechValue(startIndex,dataLength-1);
			techPaths[0] = buildAVL(kTech[0],m_maxTech,m_minTech,startIndex,maxcount,techRect);
			techPaths[1] = buildAVL(kTech[1],m_maxTech,m_minTech,startIndex,maxcount,techRect);
			// MACD keeps its histogram in MACDLines instead of a third path. drawKChart draws it
			// only while MACD is selected.
			if(m_zbType==STT_MACD)
				MACDLines = buildMACDLines(kTech[2],m_maxTech,m_minTech,startIndex,maxcount,techRect);
			else if(techLineStyle >= 3) {
				techPaths[2] = buildAVL(kTech[2],m_maxTech,m_minTech,startIndex,maxcount,techRect);
			}
			if(techLineStyle >= 5) {
				techPaths[3] = buildAVL(kTech[3],m_maxTech,m_minTech,startIndex,maxcount,techRect);
				techPaths[4] = buildAVL(kTech[4],m_maxTech,m_minTech,startIndex,maxcount,techRect);
			}
			
				
			
			
			String s_kMidPrice = KFloat.div(KFloat.add(kMaxPrice,kMinPrice),2).toString();

			drawFlags[0].value = kMaxPrice.toString();
			drawFlags[1].value = s_kMidPrice;
			drawFlags[2].value = kMinPrice.toString();
			drawFlags[3].value = kMaxVol.toString();
			drawFlags[0].color = 0xFFFF2626;
			drawFlags[1].color = 0xFFFFFFFF;
			drawFlags[2].color = 0xFF17FF17;
			drawFlags[3].color = 0xFFDDD003;

			int textsize = (int)paintDraw.getTextSize();
			
			drawFlags[0].initText(2, kchartRect.top+textsize, paintDraw);//最高
			drawFlags[1].initText(2, kchartRect.height()/2-1, paintDraw);//均
			// Labels sit at the top, middle and bottom of the price pane; the volume label sits
			// just below it.
			drawFlags[2].initText(2, kchartRect.height()-1, paintDraw);//最低
			
			drawFlags[3].initText(2, kchartRect.height()+textsize, paintDraw);//成交量
			
			if(dateDraw==null) {
				dateDraw = new DrawItem[]{new DrawItem(), new DrawItem()};
			}
			dateDraw[0].value = String.valueOf(stockData[0][startIndex]);
			dateDraw[1].value = String.valueOf(stockData[0][dataLength-1]);
			dateDraw[0].color = 0xFFFFFFFF;
			dateDraw[1].color = dateDraw[0].color;
			
			int nWidth = chartRect.width();
			int nItemWidth = lineWidth[m_chartType];
			// x of the last bar. The end date is then moved left by its own width so it ends
			// there, and pushed right if it would come within 10 px of the start date.
			float startX   = chartRect.left+nItemWidth+1+(dataLength-1-startIndex)*nWidth/maxcount;
			
			
			dateDraw[0].initText(chartRect.left, chartRect.bottom-6, paintDate);//起始日期
			dateDraw[1].initText((int)startX, chartRect.bottom-6, paintDate);//终止日期
			dateDraw[1].initText(dateDraw[1].rect.left-dateDraw[1].rect.width(), chartRect.bottom-6, paintDate);
			if(dateDraw[1].rect.left<dateDraw[0].rect.right+10) {
				dateDraw[1].initText(dateDraw[0].rect.right+10, chartRect.bottom-6, paintDate);
			}
		}
		
		prepareBoxData();
		
		requestFocus();
		invalidate();
	}

	
	/**
	 * Fills the MA legend with the averages at the cursor bar, puts the box on the chosen side and
	 * fills its rows. The box size is measured only once, from a sample text.
	 */
	public void prepareBoxData() {
		int[] indexColor = {0xFF00FF00, Color.WHITE, Color.RED};
		int textsize = (int)paintDraw.getTextSize();
	    if(KMA==null) {
	    	KMA = new DrawItem[]{new DrawItem(),new DrawItem(),new DrawItem()};
	    }
	    if(stockData==null) {
		    KMA[0].value = "MA5:---";
		    KMA[1].value = "MA10:---";
		    KMA[2].value = "MA30:---";
		}
		else {
	    	// Without a visible cursor, or with one off the bars (a touch before they arrived), the
	    	// box is forced to the left and the cursor to the last bar.
	    	if(!m_needPaintCursor || m_nCursorIndex<0 || m_nCursorIndex>=stockData[0].length){
	    		isLeftBox = true;
	    	    m_nCursorIndex = stockData[0].length-1;
			}
			// Field 1 at the cursor is the reference for row colors: rows 1–4 are green below it,
			// white equal and red above. Row 5 is compared with the fresh KFloat floatNull
			// instead.
			endKFloat.init(stockData[1][m_nCursorIndex]);
	    	
			startKFloat.init(stockData[10][m_nCursorIndex]);
		    KMA[0].value = "MA5:"+startKFloat.toString();
		    startKFloat.init(stockData[11][m_nCursorIndex]);
		    KMA[1].value = "MA10:"+startKFloat.toString();
		    startKFloat.init(stockData[12][m_nCursorIndex]);
		    KMA[2].value = "MA30:"+startKFloat.toString();
	    }
	    KMA[0].color = maColors[0];
	    KMA[1].color = maColors[1];
	    KMA[2].color = maColors[2];
	    for(int i=0; i<KMA.length; i++) {
	    	if(i==0) KMA[i].initText(3, 0, paintDraw);
	    	else KMA[i].initText(KMA[i-1].rect.right+3, 0, paintDraw);
	    }
	    
		if(isLeftBox) {
			boxRect.left = 0;
			boxRect.right = boxRect.left+boxWidth; 
		} else {
			// techRect.right includes its 3 px left offset, so the right-hand box ends at the
			// pane's right edge.
			boxRect.left = techRect.right-boxWidth;
			boxRect.right = boxRect.left+boxWidth; 
		}
		if(stockData!=null) {
			if(boxData==null) {
				// Sample text sets a fixed width. Height is seven rows of text plus gaps: text
				// size 15 gives a 12 px gap and 7*12 + 7*15 = 189.
				String t = "涨    888888.88";
				Rect boxr = new Rect();
				paintDraw.getTextBounds(t, 0, t.length(), boxr);
				boxItemSpan = textsize*4/5;
				boxWidth = boxr.width()+10;
				boxHeight = m_KXIndexs.length*boxItemSpan + m_KXIndexs.length*textsize;
				boxData = new DrawItem[m_KXIndexs.length];
				for(int i=0;i<boxData.length;i++) {
					boxData[i] = new DrawItem();
				}
			}
			for(int i=0;i<m_KXIndexs.length;i++) {
				boxData[i].titleColor = Color.WHITE;
				boxData[i].title = m_KXNames[i];
				if(i==0) {
					// Row 0 shows field 0 as a plain number; the other rows are formatted as
					// KFloat, and row 5 adds a percent sign.
					int itemvalue = stockData[m_KXIndexs[i]][m_nCursorIndex];
					boxData[i].value = String.valueOf(itemvalue);
				}
				else {
					int itemvalue = stockData[m_KXIndexs[i]][m_nCursorIndex];
					startKFloat.init(itemvalue);
					boxData[i].value = (i==5)?startKFloat.toString("%") : startKFloat.toString();
					boxData[i].color = indexColor[KFloat.compare(startKFloat, (i==5)? floatNull : endKFloat)+1];
				}
		
				// Rows 0 and 6 use fixed colors that replace any comparison color.
				boxData[0].color = Color.WHITE;
				boxData[6].color = 0xFFDDDD00;
				
				if(i==0) {
					boxData[i].initBox(boxRect.left+5, boxRect.top+textsize+boxItemSpan*4/10, boxRect.right-5, boxRect.top+textsize+boxItemSpan*4/10, paintDraw);
				}
				else {
					// Each row is stacked below the previous row's title: its top plus text size
					// plus gap.
					int top = boxData[i-1].titleRect.top + textsize;
					boxData[i].initBox(boxRect.left+5, top+boxItemSpan, boxRect.right-5, top+boxItemSpan, paintDraw);
				}
			}//for
		}
	}
	
	// building average line
	Path buildAVL(int[] data,
				KFloat	maxValueOfTop,
				KFloat   minValueOfBottom,
				int      start,
				int		 maxColumnCount,
				Rect	 rect
			) {
		// x advances in thousandths of a pixel so fractional spacing does not drift. Example:
		// width 294 and 73 columns give perX 4027, so bar 10 is at x 40. Points before the first
		// one at or above the minimum only move the pen. After that, values outside the range are
		// skipped and the line joins the next value in range. A zero range returns null.
		KFloat temKFloat = new KFloat();
		KFloat floator = new KFloat();
		int drawcount = data.length;
		int maxZf = temKFloat.singleSub(maxValueOfTop,minValueOfBottom).nValue;
		int perX = rect.width()*1000/maxColumnCount;
		
		Path p = new Path();
		boolean hasStart=false;
		if(maxZf!=0) {
			for(int i=start;i<drawcount;i++) {
				int newx = rect.left+((i-start)*perX)/1000; 
				int zf = temKFloat.singleSub(floator.init(data[i]), minValueOfBottom).nValue;
				int newy = rect.bottom-(rect.height()*zf)/maxZf;

				if(hasStart && zf>=0 && maxZf>=zf) {
					p.lineTo(newx,newy);
				} else if(!hasStart) {
					if(floator.nValue>=minValueOfBottom.nValue) hasStart = true;
					else {
						hasStart = false;
					}
					p.moveTo(newx,newy);
				}
			}
		}else return null;
		return p;
	}

	// build macd lines
	int MACDLines[];
	int[] buildMACDLines(int[] data,
						KFloat	maxValueOfTop,
						KFloat   minValueOfBottom,
						int      start,
						int		 maxColumnCount,
						Rect	 rect
				) {
		// Each bar becomes five ints: color, x, the y of the zero value, x again and the y of the
		// value. Bars are red when positive and cyan otherwise.
		KFloat temKFloat = new KFloat();
		KFloat floator = new KFloat();
		
		int drawcount = data.length;
		int maxZf = temKFloat.singleSub(maxValueOfTop,minValueOfBottom).nValue;
		// A flat range returns null, as in buildAVL. drawMACD skips null.
		if(maxZf==0) return null;
		int perX = rect.width()*1000/maxColumnCount;
		
		int bottomH = rect.bottom;
		// y of value zero. Example: range -50..50, height 100, bottom 100 gives 100-50*100/100 =
		// 50.
		int bottomY = bottomH - (temKFloat.singleSub(startKFloat.init(0),minValueOfBottom).nValue*rect.height())/maxZf;
		int newy,newx;
		int lines[] = new int[(drawcount-start)*5];
		for(int i=start;i<drawcount;i++) {
			newx = rect.left+((i-start)*perX)/1000;
			int zf = temKFloat.singleSub(floator.init(data[i]), minValueOfBottom).nValue;
			newy = rect.bottom-(rect.height()*zf)/maxZf;
			
			// Values below the bottom are clamped just inside the pane.
			if(newy>bottomH) newy = bottomH-1;
			lines[(i-start)*5] = (floator.nValue>0)? 0xFFFF0000 : 0xFF00FFFF;

			lines[(i-start)*5+1] = newx;
			lines[(i-start)*5+2] = bottomY;
			lines[(i-start)*5+3] = newx;
			lines[(i-start)*5+4] = newy;
		}
		return lines;
	}

	/**
	 * Replays the five-int records built by buildMACDLines, each as one vertical line in its
	 * color.
	 */
	void drawMACD(Canvas canvas, Paint paint) {

		if(MACDLines==null) return;
		int linescount = MACDLines.length/5;
		for(int i=0;i<linescount;i++) {
			paint.setStyle(Style.STROKE);
			paint.setColor(MACDLines[i*5]);
			int x1 = MACDLines[i*5+1];
			int y1 = MACDLines[i*5+2];
			int x2 = MACDLines[i*5+3];
			int y2 = MACDLines[i*5+4];
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
		
		return;
	}

	int startIndex;//startIndex等效于显示区的左边界
	KFloat   kMaxPrice,kMinPrice;
	KFloat 	kMaxVol;

	public KFloat   m_maxTech,m_minTech; 
	/**
	 * Starts from data[pos], so pos must be a valid index. Returns a new KFloat with the largest
	 * value from pos to the end.
	 */
	public KFloat   getMax(int pos, int[] data) {
		KFloat tmp = new KFloat(data[pos]);
		KFloat tf = new KFloat();
		for(int i=pos;i<data.length;i++) {
			tf.init(data[i]);
			if(KFloat.compare(tmp, tf) == -1){
				tmp.init(data[i]);
			}
		}
		return tmp;
	}
	
	/**
	 * Mirror of getMax, keeping the smallest value from pos to the end.
	 */
	public KFloat getMin(int pos, int[] data) {
		KFloat tmp = new KFloat(data[pos]);
		KFloat tf = new KFloat();
		for(int i=pos;i<data.length;i++) {
			tf.init(data[i]);
			if(KFloat.compare(tmp, tf) == 1){
				tmp.init(data[i]);
			}
		}
		return tmp;
	}
	
	int m_nCursorIndex;// 光标
	int m_chartType = 1;
	boolean m_needPaintCursor;
	/**
	 * Indexed by m_chartType: widths 5, 3, 2, 1 px with gaps 1, 1, 0, 0. Types 0 and 1 draw
	 * candles, 2 ticks and 3 a close line.
	 */
	public static final int[] lineWidth  = new int[]{5,3,2,1};
	public static final int[] lineGap    = new int[]{1,1,0,0};

	@Override
	public void handleEvent(int eventID, Object eventData) {
		if(eventID>=ViewTool.EVENT_QUOTE_FENSHI && eventID<=ViewTool.EVENT_QUOTE_F10) {
			RootLayout.dispatchQuoteEvent(eventID,stkCode,stkName);
		}
		else if(eventID==ViewTool.EVENT_SHOW_Q_MENU) {
			String[] titles = getResources().getStringArray(R.array.q_kline_title);
			final int[] events = getResources().getIntArray(R.array.q_kline_event);

			String[] subtitles = getResources().getStringArray(R.array.q_kline_time_title);
			final int[] subevents = getResources().getIntArray(R.array.q_kline_time_event);

			KMenuItem[] items = new KMenuItem[titles.length];
			KMenuItem[] subitems = new KMenuItem[subtitles.length];
			for(int i=0;i<subitems.length;i++) {
				subitems[i] = new KMenuItem(0,0,subevents[i],subtitles[i],null);
			}

			for(int i=0;i<items.length;i++) {
				if(events[i]==0)
					items[i] = new KMenuItem(0,0,events[i],titles[i],subitems);
				else
					items[i] = new KMenuItem(0,0,events[i],titles[i],null);
			}
			RootLayout.showMenuPanel(items);
			
		} else if(eventID==ViewTool.EVENT_SHOW_M_MENU) {
			String[] titles = getResources().getStringArray(R.array.m_fenshi_title);
			final int[] events = getResources().getIntArray(R.array.m_fenshi_event);
			KMenuItem[] items = new KMenuItem[titles.length];
			for(int i=0;i<items.length;i++) {
				items[i] = new KMenuItem(0,0,events[i],titles[i],null);
			}
			RootLayout.showMenuPanel(items);
		} else if( (eventID>=ViewTool.EVENT_KLINE_5&&eventID<=ViewTool.EVENT_KLINE_MONTH) ) {
			final String[] names = {"5分钟","15分钟","30分钟","60分钟","日K","周K","月K"};
			// Offsets from EVENT_KLINE_5 pick the label and type. Example: offset 4 gives "日K" and
			// KX_DAY.
			this.timeName = names[eventID-ViewTool.EVENT_KLINE_5];
			
			final short[] kxtypeids = {Sys.KX_5MIN,Sys.KX_15MIN,Sys.KX_30MIN,Sys.KX_60MIN,Sys.KX_DAY,Sys.KX_WEEK,Sys.KX_MONTH};
			m_kxType = kxtypeids[eventID-ViewTool.EVENT_KLINE_5];
			action(0);
		}
		else if( eventID==ViewTool.EVENT_NET_REFRESH ) {
			// Any option other than 1 re-requests, so a refresh reloads from the server.
			action(2);
		}
	}

	@Override
	public boolean onCreateMenu(Menu menu,int type) {
		if(type==0)
			KDS.activity.getMenuInflater().inflate(R.menu.menu_kline, menu);
		return true;
	}

	@Override
	public String getCode() {
		return this.stkCode;
	}
	
	@Override
	public int getType() {
		return 0;
	}
	
	/**
	 * Clearing the name makes the title show only the code until the next reply; no reload is
	 * started here.
	 */
	public void setStkCode(String code) {
		this.stkName = null;
		this.stkCode = code;
	}
	
	final int maColors[]={0xFFFFFFFF,0xFFFFFF0B,0xFF8811FF};
	public static final int
				STT_VOLUME = 0x0,
				STT_KDJ    = 0x1,
				STT_MACD   = 0x2,
				STT_OBV	   = 0x3,//obv
				STT_DMA    = 0x4,
				STT_VR	   = 0x5,// vr
				STT_CR	   = 0x6,// cr
				STT_WR	   = 0x7;// wr
	public int[][] stkTechData = new int[4][];//0成交量 1最高 2最低 3收盘
	/**
	 * Up to five indicator series. Slots 0–2 start as views of stockData fields 13–15, and slots 3
	 * and 4 are allocated by the two-value setTech.
	 */
	public int[][] kTech = new int[5][];
	/**
	 * Static, so one indicator choice is shared by every chart instance.
	 */
	public static short m_zbType = 0;

	/**
	 * Stores three values and widens the bounds. All six checks test fValue1, so a bar whose first
	 * value is zero leaves the range alone. Bounds start at zero in CalculateTechValue, so the
	 * range always includes zero.
	 */
	void setTech(int fValue1,int fValue2,int fValue3,int index) {
		kTech[0][index] =  fValue1;
		kTech[1][index] =  fValue2;
		kTech[2][index] =  fValue3;
		startKFloat.init(fValue1);
		if( fValue1!=0 && KFloat.compare(m_minTech, startKFloat)>0)
			m_minTech.init(fValue1);
		startKFloat.init(fValue2);
		if( fValue1!=0 && KFloat.compare(m_minTech, startKFloat)>0)
			m_minTech.init(fValue2);
		startKFloat.init(fValue3);
		if( fValue1!=0 && KFloat.compare(m_minTech, startKFloat)>0)
			m_minTech.init(fValue3);
		startKFloat.init(fValue1);
		if( fValue1!=0 && KFloat.compare(m_maxTech, startKFloat)<0)
			m_maxTech.init(fValue1);
		startKFloat.init(fValue2);
		if( fValue1!=0 && KFloat.compare(m_maxTech, startKFloat)<0)
			m_maxTech.init(fValue2);
		startKFloat.init(fValue3);
		if( fValue1!=0 && KFloat.compare(m_maxTech, startKFloat)<0)
			m_maxTech.init(fValue3);
	}
	/**
	 * Allocates slots 3 and 4 at the length of slot 0 on first use. Unlike the three-value form,
	 * these bound checks have no zero test.
	 */
	void setTech(int t4,int t5,int index) {
		if(kTech[3]==null) {
			kTech[3] = new int[kTech[0].length];
			kTech[4] = new int[kTech[0].length];
		}

		kTech[3][index] =  t4;
		kTech[4][index] =  t5;
		if(m_minTech.float2int()>kTech[3][index])
			m_minTech.init(t4);
		if(m_minTech.float2int()>kTech[4][index])
			m_minTech.init(t5);
		if(m_maxTech.float2int()<kTech[3][index])
			m_maxTech.init(t4);
		if(m_maxTech.float2int()<kTech[4][index])
			m_maxTech.init(t5);
	}

	public static final int m_nEMA12Days = 12;
	public static final int m_nEMA26Days = 26;
	public static final int m_nDIFDays = 9;
	public static final int m_nRSVDays = 9;
	public static final int m_nKDays = 3;
	public static final int m_nDDays = 3;
	public static final int m_nJ=1;
	public static final int mode3K2D = 1;		// 3*k-2*dm
	public static final int mode3D2K = 2;		// 3*d-2*k

	
	KFloat fEMA12=new KFloat(), fEMA26=new KFloat(), fDIF=new KFloat(), fDEA=new KFloat();
	int[] element = new int[4];

	/**
	 * Average volume over the last days bars ending at k, or over all bars back to 0 when there
	 * are fewer. Example: k 2, days 5 sums three bars and divides by 3.
	 */
	int CalculateVolume(int k,int days) {
		int count = 0;
		startKFloat.init(0);
		for(int i=k;i>=0;i--) {
			startKFloat.add(endKFloat.init(stkTechData[0][i]));
			if(++count==days || i==0) {
				startKFloat.div(i==0?(count):(days));
				return startKFloat.float2int();
			}
		}
		return 0;
	}

	/**
	 * One step of the exponential averages: EMA12 = prev*11/13 + close*2/13, EMA26 = prev*25/27 +
	 * close*2/27, DIF = EMA12-EMA26, DEA = prev*8/10 + DIF*2/10. Returns null before bar 25,
	 * because all three checks reduce to i+1 ≥ 26.
	 */
	int[] CalculateMacd(int iEMA12,int iEMA26,int iDIF,int iDEA,int i) {
		if( (stkTechData[3]==null) ||  (i>=stkTechData[3].length) ) return null;
		
		if(12<=i+1 && 26<=i+1 && 9<=i+1){
			// EMA(12)
			fEMA12.init(iEMA12);
			fEMA26.init(iEMA26);
			fDIF.init(iDIF);
			fDEA.init(iDEA);
			fEMA12.mul(11);
			fEMA12.div(13);
			startKFloat.init(stkTechData[3][i]).mul(2);
			startKFloat.div(13);
			fEMA12.add(startKFloat);
			// EMA(26)
			fEMA26.mul(25);
			fEMA26.div(27);
			startKFloat.init(stkTechData[3][i]).mul(2);
			startKFloat.div(27);
			fEMA26.add(startKFloat);
			
			// DIF
			fDIF.singleSub(fEMA12,fEMA26);
			// DEA
			fDEA.mul(8);
			fDEA.div(10);
			startKFloat.init(fDIF.nValue*2,fDIF.nDigit,fDIF.nUnit);
			startKFloat.div(10);
			fDEA.add(startKFloat);

			element[0] = fEMA12.float2int();
			element[1] = fEMA26.float2int();
			element[2] = fDIF.float2int();
			element[3] = fDEA.float2int();
			// Results go into the shared element array; callers read element rather than the
			// return value.
			return element;
		}
		return null;
	}

	KFloat fK = new KFloat();
	KFloat fD = new KFloat();
	KFloat fJ = new KFloat();
	/**
	 * K, D and J are reseeded on every call. For the first bar, a warm-up start is found by
	 * halving two factors until both fall below factor3, and the steps are replayed from there.
	 * Each step is K = 2K/3 + RSV/3, D = 2D/3 + K/3, J = 3K − 2D. Bars whose RSV is the sentinel
	 * keep the previous values, and the method always returns null.
	 */
	int[] CalculateKDJ(int nStart,int nEnd) {
		int RSV;
		KFloat factor1,factor2,factor3=new KFloat(1,3,0);
		fK.init(5000,2,0);
		fD.init(5000, 2, 0);
		fJ.init(5000, 2, 0);
		for(int k = nStart;k<=nEnd;k++) {
			// 计算k,d,j
			if(k==nStart) { 
				int i;
            	factor1 = new KFloat(1,0,0);
            	factor2 = new KFloat(1,0,0);
				for(i=k;i>0;i--) {
					factor1.mul(2);factor1.div(4);
					factor2.mul(2);factor2.div(4);
					if(KFloat.compare(factor1, factor3)==-1 && KFloat.compare(factor2, factor3)==-1)
						break;
				}
				for(;i<=k;i++) {
					RSV = CalculateRSV(i);
					if( RSV <= -10000)
						continue;
					fK.mul(2);fK.div(3);startKFloat.init(RSV).div(3) ; fK.add(startKFloat);
					fD.mul(2);fD.div(3);startKFloat.init(fK.nValue,fK.nDigit,fK.nUnit); startKFloat.div(3);fD.add(startKFloat);
					fJ.init(fK.nValue*3,fK.nDigit,fK.nUnit); 
					startKFloat.init(fD.nValue*2,fD.nDigit,fD.nUnit); 
					fJ.sub(startKFloat);
				}
			}
			else {
				RSV = CalculateRSV(k);
				if(RSV > -10000) {
					fK.mul(2);fK.div(3);startKFloat.init(RSV).div(3) ; fK.add(startKFloat);
					fD.mul(2);fD.div(3);startKFloat.init(fK.nValue,fK.nDigit,fK.nUnit); startKFloat.div(3);fD.add(startKFloat);
					fJ.init(fK.nValue*3,fK.nDigit,fK.nUnit); 
					startKFloat.init(fD.nValue*2,fD.nDigit,fD.nUnit); 
					fJ.sub(startKFloat);
				}
			}
			setTech(fK.float2int(), fD.float2int(), fJ.float2int(), k);
		}// k值
		
		return null; 
	}
	
	/**
	 * Scans back over up to nine bars for the highest high and lowest low, then RSV = (close −
	 * low)*100/(high − low). Example: high 120, low 100, close 110 gives 50. A range under one raw
	 * unit gives 100, and fewer than nine bars of history return -10000.
	 */
	int CalculateRSV(int nIndex) {
		int dH=0, dL=0, dRSV;
		startKFloat.init(100,0,0);startKFloat.float2int();
		KFloat temKFloat = new KFloat();
		int nCount = 0;
		
		int k = nIndex;
		while(k>=0) {
			if(nIndex==k) {dH = stkTechData[1][k];dL = stkTechData[2][k];}
			if(dH < stkTechData[1][k]) dH = stkTechData[1][k];
			if(dL > stkTechData[2][k]) dL = stkTechData[2][k];
			if(++nCount==m_nRSVDays) { //计算前9日最高价、最低价

				// RSV
				if((dH-dL)<1) {
					startKFloat.init(100,0,0);dRSV = startKFloat.float2int();
				} else {
					startKFloat.init(stkTechData[3][nIndex]); endKFloat.init(dL); startKFloat.sub(endKFloat); startKFloat.mul(100);
					endKFloat.init(dH); temKFloat.init(dL); endKFloat.sub(temKFloat); startKFloat.div(endKFloat);
					dRSV = startKFloat.float2int();
				}
				return dRSV;
			}
			k--;
		}
		
		return -10000; //没这么久的历史资料得不到最高of最低值算不出来的
	}
	
	KFloat  dH,dL,dR,min;
	/**
	 * Highest high and lowest low over nDays bars back from index. The result scales a close
	 * against that range to 0–100, and a range below min gives 100.
	 */
	int CalculateWR(int index,int nDays) {

		int[] kZdcj = stockData[4];
		int[] kZgcj = stockData[3];
		int[] kClose = stockData[5];
		
		if(dH==null) {
			dH = new KFloat();
			dL = new KFloat();
			dR = new KFloat();
			min = new KFloat(1,4,0);
		}

		KFloat temKFloat = new KFloat();
		dH.init(0);dL.init(0);dR.init(0);
		int nCount = 0;
		for(int k=index;k>=0;k--) {
			if(index==k) {
				dH.init(kZgcj[k]);
				dL.init(kZdcj[k]);
			}
			temKFloat.init(kZgcj[k]);
			if( KFloat.compare(temKFloat, dH)>0 )
				dH.init(kZgcj[k]);
			temKFloat.init(kZdcj[k]);
			if( KFloat.compare(temKFloat, dL)<0 )
				dL.init(kZdcj[k]);
			
			if(++nCount==nDays) { // 计算N(10)日最高价、最低价
				startKFloat.init(dH.nValue,dH.nDigit,dH.nUnit);endKFloat.init(dL.nValue,dL.nDigit,dL.nUnit);startKFloat.sub(endKFloat);
				if(KFloat.compare(startKFloat, min)<0) {
					dR.init(100);
				}
				else {
					dR.init(dH.nValue,dH.nDigit,dH.nUnit);temKFloat.init(kClose[k]);dR.sub(temKFloat);
					dR.mul(100);dR.div(startKFloat);
				}

				return dR.float2int();
			}
			// 历史不足时停留在k==1处继续计数
			if((nDays>index+1) && (k==1) )
				k++;
		}
		return 0; //没这么久的历史资料得不到最高of最低值算不出来的
	}

	KFloat VR,UVS,DVS,PVS;
	/**
	 * VR = (UVS + PVS/2)*100 / (DVS + PVS/2) over up, down and flat volume sums.
	 */
	public int CalculateVR(int days,int index) {
		if(VR==null) {
			VR = new KFloat();
			UVS = new KFloat();
			DVS = new KFloat();
			PVS = new KFloat();
		}
		int[] kClose = stockData[5];
		int[] kCjss = stockData[8];
		
		KFloat temKFloat = new KFloat();

		// Below `days` bars the up, down and flat volume sums keep growing across calls, so calls
		// must come in ascending index order from startIndex, where they are rebuilt from bar 0.
		// From `days` on, they are recomputed over the last `days` bars.
		if(index<days){
			if(index==startIndex) {
				UVS.init(0);
				DVS.init(0);
				PVS.init(0);
				for(int k=0;k<index;k++)
					CalculateVR(days,k);
			}
			startKFloat.init(kCjss[index]);
			if(index==0) PVS.add(startKFloat);
			else if(kClose[index]>kClose[index-1]) UVS.add(startKFloat);
			else if(kClose[index]<kClose[index-1]) DVS.add(startKFloat);
			else PVS.add(startKFloat);
		} else {
			UVS.init(0);
			DVS.init(0);
			PVS.init(0);
			for(int k=index;k>=index-days+1;k--) {
				startKFloat.init(kCjss[k]);
				if(kClose[k]>kClose[k-1]) UVS.add(startKFloat);
				else if(kClose[k]<kClose[k-1]) DVS.add(startKFloat);
				else PVS.add(startKFloat);
			}
		}		
			endKFloat.init(1,4,0);
		// The ratio is recomputed only when the last volume read exceeds endKFloat; otherwise the
		// previous VR is returned unchanged.
		if( KFloat.compare(startKFloat,endKFloat)>0 ) { 
			VR.init(UVS.nValue,UVS.nDigit,UVS.nDigit);
			startKFloat.init(PVS.nValue,PVS.nDigit,PVS.nDigit);startKFloat.div(2);
			VR.add(startKFloat);
			VR.mul(100);
			temKFloat.init(DVS.nValue,DVS.nDigit,DVS.nDigit);
			temKFloat.add(startKFloat);
			VR.div(temKFloat);
		}

		return VR.float2int();
	}
	
	KFloat MA,P1,P2,YM,CR;
	
	/**
	 * Same averaging as CalculateVolume, over any series; a null series gives 0.
	 */
	public int CalculateTechMA(int[] tData,int index,int day) {
		KFloat temKFloat = new KFloat();
		if(tData==null)
			return 0;
		if(MA==null)
			MA= new KFloat();
		int count = 0;
		MA.init(0);
		for(int k=index;k>=0;k--) {
			MA.add(temKFloat.init(tData[k]));
			if(++count==day || k==0) {
				MA.div( (k==0)?(count):(day) );
				return MA.float2int();
			}
		}
		return 0;
	}


	KFloat OBV;
	/**
	 * Running OBV: the call for startIndex rebuilds it from bar 0, and later calls add or subtract
	 * that bar's volume by the close change. Calls must therefore come in ascending order. An
	 * unchanged close leaves OBV as it was.
	 */
	public int CalculateOBV(int index) {//index为当前的k线索引
		int[] kClose = stockData[5];
		int[] kCjss = stockData[8];
		
		KFloat temKFloat = new KFloat();
		if(OBV==null) {
			OBV = new KFloat();
		}
		if(startIndex==index) {
			for(int k=0;k<=index;k++) {
				if(k==0) {
					OBV.init(kCjss[k]);
				}
				else if(kClose[k]>kClose[k-1]) {
					temKFloat.init(kCjss[k]);
					OBV.add(temKFloat);
				}
				else if(kClose[k]<kClose[k-1]) {
					temKFloat.init(kCjss[k]);
					OBV.sub(temKFloat);
				}
			}
		}
		else {
			if(index==0) {
				OBV.init(kCjss[index]);
			}
			else if(kClose[index]>kClose[index-1]) {
				temKFloat.init(kCjss[index]);
				OBV.add(temKFloat);
			}
			else if(kClose[index]<kClose[index-1]) {
				temKFloat.init(kCjss[index]);
				OBV.sub(temKFloat);
			}
		}
		
		return OBV.float2int();
	}

	/**
	 * For each of the last day bars, YM = (2*prevClose + prevHigh + prevLow)/4. P1 sums high − YM
	 * and P2 sums YM − low, each floored at zero. CR = P1*100/P2, and the previous CR is kept when
	 * P2 is not positive. At index 0 both indices are 0, so the bar is compared with itself.
	 */
	public int CalculateCR(int index,int day) {
		if(P1==null) {
			P1 = new KFloat();
			P2 = new KFloat();
			YM = new KFloat();
			CR = new KFloat();
		}

		int[] kZdcj = stockData[4];
		int[] kZgcj = stockData[3];
		int[] kClose = stockData[5];
		int[] kVol = stockData[8];
		
		KFloat temKFloat = new KFloat();

		int count=0, nowIndex = 0, lastIndex = 0;
		P1.init(0);
		P2.init(0);
		for(int k=index;k>=0;k--) {
			if(k>0)
			{nowIndex = k; lastIndex = k-1;}
			YM.init(kClose[lastIndex]);YM.mul(2);temKFloat.init(kZgcj[lastIndex]);YM.add(temKFloat);
			temKFloat.init(kZdcj[lastIndex]);YM.add(temKFloat);YM.div(4);
			temKFloat.init(kZgcj[nowIndex]);
			temKFloat.sub(YM);
			temKFloat.nValue = Math.max(0, temKFloat.nValue);
			P1.add(temKFloat);
			temKFloat.init(kZdcj[nowIndex]);
			YM.sub(temKFloat);
			YM.nValue = Math.max(0, YM.nValue);
			P2.add(YM);
			if(++count>=day)
				break;
		}
		
		if(P2.nValue>0) {
			CR.init(P1.float2int());
			CR.mul(100);
			CR.div(P2);
		}

		return CR.float2int();
	}

	/**
	 * Resets both bounds to zero and the line count to three, fills kTech for the selected
	 * indicator, then pads the bounds by 1 %. MACD and DMA start at bar 0 regardless of nStart
	 * because their values depend on all earlier bars.
	 */
	void CalculateTechValue(int nStart,int nEnd) {
		if(m_maxTech==null || m_minTech==null) {
			m_maxTech = new KFloat();
			m_minTech = new KFloat();
		} else {
			m_maxTech.init(0);
			m_minTech.init(0);
		}
		techLineStyle = 3;
		
		if(m_zbType==STT_VOLUME) { // 成交量指标
			for( int i= nStart; i <= nEnd ; i++ ) {

				int vol5 = CalculateVolume(i,5);
				int vol10 = CalculateVolume(i,10);
				int vol30 = CalculateVolume(i,30);

				setTech(vol5,vol10,vol30,i);
			}
			// Volume ignores the collected bounds. With the padding at the end, a max volume of
			// 10000 becomes 10100 and then 10201.
			m_maxTech.init(kMaxVol.nValue*101/100 , kMaxVol.nDigit , kMaxVol.nUnit);
			m_minTech.init(0);
		} else if( m_zbType==STT_MACD ) { // MACD
			// At bar 0 both averages are seeded from the first close, so DIF and DEA are 0.
			// Because CalculateMacd returns null before bar 25, every value up to bar 24 stays
			// zero.
			for( int i=0; i <= nEnd ; i++ ) {

				if(i==0) {
					KFloat factor1,factor2,factor3=new KFloat(1,3,0);
	            	factor1 = new KFloat(1,0,0);
	            	factor2 = new KFloat(1,0,0);
	            	int k;
					for(k=i;k>0;k--) {
						factor1.mul(12-1);factor1.div(12+1);
						factor2.mul(26-1);factor2.div(26+1);
						if(KFloat.compare(factor1, factor3)==-1 && KFloat.compare(factor2, factor3)==-1)
							break;
					}
					fEMA12.init(stkTechData[3][i]);
					fEMA26.init(stkTechData[3][k]);
					
					fDIF.singleSub(fEMA12, fEMA26);
					
					fDEA.init(fDIF.nValue,fDIF.nDigit,fDIF.nUnit);

					element[0] = fEMA12.float2int();
					element[1] = fEMA26.float2int();
					element[2] = fDIF.float2int();
					element[3] = fDEA.float2int();
					CalculateMacd(fEMA12.float2int(),fEMA26.float2int(),fDIF.float2int(),fDEA.float2int(),k);
					for(;k<=i;k++) {
						CalculateMacd(element[0],element[1],element[2],element[3],k);
					}
					m_maxTech.init(element[2]);
					m_minTech.init(element[3]);
				}
				else
					CalculateMacd(element[0],element[1],element[2],element[3],i);
				startKFloat.init(element[2]).mul(2);
				endKFloat.init(element[3]).mul(2);
				// The third series is the histogram 2*DIF − 2*DEA.
				setTech(element[2],element[3],startKFloat.singleSub(startKFloat,endKFloat).float2int(),i);
			}
		}
		else if( m_zbType==STT_KDJ ) // KDJ指标
			CalculateKDJ(nStart,nEnd);
		else if(m_zbType==STT_WR) {
			techLineStyle = 2;
			int t1,t2;
			for( int i=nStart; i <= nEnd ; i++ ) {
				// Two lines: the 10-bar and 6-bar values.
				t1 = CalculateWR(i, 10);
				t2 = CalculateWR(i, 6);
				setTech(t1,t2,0,i);
			}
		}
		else if(m_zbType==STT_VR) {
			techLineStyle = 2;
			int day26 = 26;
			int day6 = 6;
			int t1,t2;
			for(int i=nStart; i<=nEnd; i++) {
				// VR over 26 bars, plus a 6-bar average of the VR series from bar 6 on.
				t1 = CalculateVR(day26,i);
				setTech(t1,0,0,i);
				if(i>=day6) {
					t2 = CalculateTechMA(kTech[0],i,day6);
					setTech(t1,t2,0,i);
				}
			}
		}
		else if(m_zbType==STT_OBV) {
			techLineStyle = 2;
			int t1,t2;
			for(int i=nStart; i<=nEnd; i++) {
				// OBV plus a 30-bar average of the OBV series from bar 30 on.
				t1 = CalculateOBV(i);
				setTech(t1,0,0,i);
				int day30 = 30;
				if(i>=day30) {
					t2 = CalculateTechMA(kTech[0],i,day30);
					setTech(t1,t2,0,i);
				}
			}
		}
		else if(m_zbType==STT_CR) {
			// Averages of the CR series start only after N*2/5+N bars: 14, 28, 56 and 86 for 10,
			// 20, 40 and 62. Until then they stay 0, and afterwards they keep their last value.
			techLineStyle = 5;
			int t1,t2=0,t3=0,t4=0,t5=0;
			int day26 = 26, day10 = 10, day20 = 20, day40 = 40, day62 = 62;
			for(int i=nStart; i<=nEnd; i++) {// N MA(TYP,N) MA(TYP,2N) MA(TYP,4N) MA(TYP,6N) 
				t1 = CalculateCR(i,day26);
				setTech(t1,0,0,i);//低
				//高
				if(i>=day10*2/5+day10)
					t2 = CalculateTechMA(kTech[0],i,day10);
				if(i>=day20*2/5+day20)
					t3 = CalculateTechMA(kTech[0],i,day20);
				if(i>=day40*2/5+day40)
					t4 = CalculateTechMA(kTech[0],i,day40);
				if(i>=day62*2/5+day62)
					t5 = CalculateTechMA(kTech[0],i,day62);
				
				setTech(t1,t2,t3,i);//低
				setTech(t4,t5,i);//高
			}
		}
		else if(m_zbType==STT_DMA) {
			techLineStyle = 2;
			int t1,t2;
			int shortDay=10, longDay=50;
			int[] kClose = stockData[5];
			for(int i=0;i<=nEnd;i++) {
				// Bars before the 50th get zeros. After that DMA = MA10 − MA50 of close, and from
				// bar 60 a 10-bar average of DMA is added.
				if(!(shortDay<=i+1 && longDay<=i+1)) {
					setTech(0,0,0,i);//低
					continue;
				}
				t1 = CalculateTechMA(kClose,i,shortDay);
				t2 = CalculateTechMA(kClose,i,longDay);
				
				startKFloat.init(t1);
				endKFloat.init(t2);
				startKFloat.sub(endKFloat);
				t1 = startKFloat.float2int();
				
				setTech(t1,0,0,i);
				if(i>=shortDay+longDay) {
					t2 = CalculateTechMA(kTech[0],i,shortDay);
					setTech(t1,t2,0,i);
				}
			}
		}
		
		// Example: bounds 0 and 2000 become 0 and 2020.
		m_maxTech.init(m_maxTech.nValue * 101 / 100, m_maxTech.nDigit, m_maxTech.nUnit);
		m_minTech.init(m_minTech.nValue * 99 / 100, m_minTech.nDigit, m_minTech.nUnit);
	}

	/**
	 * Box row titles. Row 0 has no title and keeps index 0 (the date field) because static int
	 * arrays start at zero; the others map to fields 2, 3, 4, 5, 6 and 8.
	 */
	final static String[] m_KXNames = new String[] {"","开","高","低","收","涨","量"};
	final static int m_KXIndexs[]=new int[m_KXNames.length];
	static{
		m_KXIndexs[1] = 2;
		m_KXIndexs[2] = 3;
		m_KXIndexs[3] = 4;
		m_KXIndexs[4] = 5;
		m_KXIndexs[5] = 6;
		m_KXIndexs[6] = 8;
	}
	
	short m_kxType = Sys.KX_DAY;
	
	/**
	 * Used by drawKLineBg as the dash pitch when counting dashes.
	 */
	public static final int m_grids = 6;

	int dataLength;					// 数据个数

	Paint paint,paintDraw,paintDate;
	CornerPathEffect pathEffect;
	/**
	 * Scratch values reused by drawing, box preparation and indicator code; a call's result must
	 * be read before another call reuses them.
	 */
	KFloat startKFloat = new KFloat(),endKFloat=new KFloat();
	KFloat floatNull = new KFloat();
	/**
	 * How many indicator series to build: 2, 3 or 5.
	 */
	public int techLineStyle = 3;
	/**
	 * One color per indicator path slot, in slot order.
	 */
	final int techColors[]={0xFFFFFFFF,0xFFFFFF00,0xFFC800FF,0xFF00FF00,0xFFAAAAAA};

	
	
	
}// class
