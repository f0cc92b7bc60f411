/*
 * Draws an intraday chart for one stock code on a black canvas: a price line and a second line
 * from row 5 of the samples in the upper two-thirds, volume bars below, a dashed grid, axis
 * labels, a header strip and an optional cursor with an info box. action() either rebuilds from
 * data already held or registers buildHandler() with NetEngine and sends Request.reqFS.
 * handleData() parses the reply into stockData (or merges it), then runs initMinuteChart(),
 * prepareBoxData() and invalidate(). initMinuteChart() reads avRect and amRect, which only
 * drawMinuteBg() assigns, so a draw must come before it. Key and touch handlers move
 * m_nCursorIndex and refill the box.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Arrays;

import gp.activitys.KDS;
import gp.activitys.R;

import network.NetEngine;

import req.Request;

import system.Sys;

import util.KFloat;
import util.KUtils;

/**
 * Holds one stock's samples and the geometry derived from them; paths and volume bars are rebuilt
 * as a whole by initMinuteChart rather than updated piece by piece.
 */
public class StkMinuteView extends SuperView {
    String stkCode;
    String stkName;

    /**
     * Header values from the latest reply; nZrsp is the centre label and the baseline against
     * which price colours are chosen.
     */
    KFloat nZrsp;
    KFloat nZgcj;
    KFloat nZdcj;
    /**
     * Top of the volume scale; when its value is zero getVolumeLines returns no bars and the price
     * labels are overridden.
     */
    KFloat nMaxVol;

    /**
     * Six rows indexed by field: row 0 holds times as integers such as 930, row 1 feeds the white
     * line, row 2 the value shown with %, row 3 volume and row 5 the yellow line; row 4 is parsed
     * but no shown code reads it.
     */
    int[][] stockData;
    /**
     * Number of cursor positions; after a merge it counts old samples plus new ones minus the
     * overlap posFix.
     */
    int stockLength;
    /**
     * Latest batch when it is merged into existing data; cursor positions past the end of
     * stockData read from here.
     */
    int[][] dataEx;
    Path[] chartPaths;
    float[] VolumeLines;
    /**
     * Labels for the left edge, centre and right edge of the time axis.
     */
    public static final String[] times = new String[]{"09:30", "13:00", "15:00"};
    static final String[] m_FSNames = {"时", "价", "均", "高", "低", "涨", "量"};
    /**
     * Parallel to m_FSNames: each entry is the stockData row shown on that box line, and -1 marks
     * the two lines filled from nZgcj (index 3) and nZdcj (index 4) instead.
     */
    static final int[] m_FSIndexs = {0, 1, 5, -1, -1, 2, 3};

    int lastTime;
    /**
     * How many trailing stockData slots the merged batch overlaps; set in handleData and used to
     * offset reads from dataEx.
     */
    int posFix;

    KFloat f_maxPrice;
    KFloat f_minPrice;
    String s_maxPrice;
    String s_minPrice;
    String s_maxCJL;
    String s_zsPrice;

    /**
     * Box lines for the cursor; created once and refilled on each prepareBoxData call.
     */
    DrawItem[] boxData;
    int boxHeight;
    int boxItemSpan;
    int boxWidth;
    /**
     * Column under the cursor; the handlers keep it within 0..stockLength-1.
     */
    int m_nCursorIndex;
    /**
     * Slots across the chart width; buildAVL, getVolumeLines, the touch mapping and the cursor
     * line all divide by it, so samples and cursor share one x scale.
     */
    int maxColumnCount;

    /**
     * Shared scratch value: initMinuteChart, buildAVL, getVolumeLines, prepareBoxData and
     * handleData all overwrite it, so its content is only valid until the next of those calls.
     */
    KFloat startKFloat = new KFloat();
    /**
     * Default-constructed KFloat used as the baseline when colouring the % value instead of nZrsp.
     */
    KFloat floatNull = new KFloat();
    /**
     * Header strip items, filled in handleData and laid out left to right in the band of height
     * itemHeight above the chart.
     */
    DrawItem[] drawJZL = {new DrawItem(), new DrawItem(), new DrawItem(), new DrawItem()};
    /**
     * Axis labels: top price, centre price, bottom price and top volume, in that order.
     */
    DrawItem[] drawFlags = {new DrawItem(), new DrawItem(), new DrawItem(), new DrawItem()};

    Paint paint, ptext, paintDraw;

    Rect boxRect, chartRect, avRect, amRect;

    CornerPathEffect pathEffect;
    /**
     * Height of the header band and of the time-label band; the chart is drawn shifted down by it.
     */
    int itemHeight = 24;


    /**
     * Sets the price range for the chart, builds the axis labels, the two line paths and the
     * volume bars. The range is centred on nZrsp, widened by the larger deviation of nZgcj or
     * nZdcj, then stretched to fit row 5.
     */
    final void initMinuteChart() {
        KFloat nMaxZF;
        KFloat e = new KFloat();
        KFloat nAbsZF1 = KFloat.abs(startKFloat.singleSub(nZgcj, nZrsp));
        KFloat nAbsZF2 = KFloat.abs(e.singleSub(nZdcj, nZrsp));
        nMaxZF = KFloat.max(nAbsZF1, nAbsZF2);
        // With no deviation the margin falls back to nZrsp's value * 100 / 1000. Otherwise it
        // grows by 1% with integer division: a deviation of 50 gives 50 * 101 / 100 = 50, so the
        // margin only appears once the value reaches 100.
        if (nMaxZF.nValue == 0) {
            nMaxZF = new KFloat(nZrsp.nValue * 100 / 1000, nMaxZF.nDigit, nMaxZF.nUnit);
        } else
            nMaxZF = new KFloat(nMaxZF.nValue * 101 / 100, nMaxZF.nDigit, nMaxZF.nUnit);
        // The range is symmetric: f_maxPrice = nZrsp + margin and f_minPrice = nZrsp - margin,
        // with the difference left in startKFloat and taken at the next line before startKFloat is
        // reused.
        f_maxPrice = KFloat.add(nZrsp, nMaxZF);
        startKFloat.singleSub(nZrsp, nMaxZF);
        f_minPrice = new KFloat(startKFloat);
        // Scans row 5 for its extremes so the yellow line never leaves the plot area at the top.
        KFloat jx_max=new KFloat(stockData[5][0]);
        KFloat jx_min=new KFloat(stockData[5][0]);
        KFloat tmp=new KFloat(0);
        for (int i=1;i<stockData[5].length;i++){
            tmp.init(stockData[5][i]);
            jx_max=KFloat.max(jx_max,tmp);
            if(jx_min.nValue>tmp.nValue){
                jx_min.init(tmp.float2int());
            }
        }
        f_maxPrice = KFloat.max(f_maxPrice,jx_max);
        // A zero minimum in row 5 is ignored, so empty slots do not pull the bottom of the range
        // down to zero.
        if(jx_min.nValue!=0&&jx_min.nValue<f_minPrice.nValue){
            f_minPrice=jx_min;
        }
        KFloat f_maxCJL = new KFloat(nMaxVol.nValue, nMaxVol.nDigit, nMaxVol.nUnit);
        s_maxPrice = f_maxPrice.toString();
        s_minPrice = f_minPrice.toString();
        s_maxCJL = f_maxCJL.toString();
        s_zsPrice = nZrsp.toString();

        // With zero volume only the printed top and bottom labels are replaced with nZrsp scaled
        // by the factors built below; f_maxPrice and f_minPrice, and so the paths, keep the
        // computed range.
        if (f_maxCJL.nValue == 0) {
            startKFloat.init(nZrsp.nValue, nZrsp.nDigit, nZrsp.nUnit);
            KFloat maxp = new KFloat(110, 2, 0);
            startKFloat.mul(maxp);
            s_maxPrice = startKFloat.toString();
            startKFloat.init(nZrsp.nValue, nZrsp.nDigit, nZrsp.nUnit);
            KFloat minp = new KFloat(90, 2, 0);
            startKFloat.mul(minp);
            s_minPrice = startKFloat.toString();
        }
        drawFlags[0].value = s_maxPrice;
        drawFlags[1].value = s_zsPrice;
        drawFlags[2].value = s_minPrice;
        drawFlags[3].value = s_maxCJL;
        drawFlags[0].color = 0xFFFF2626;
        drawFlags[1].color = 0xFFFFFFFF;
        drawFlags[2].color = 0xFF17FF17;
        drawFlags[3].color = 0xFFDDD003;
        int textsize = (int) paintDraw.getTextSize();
        // Label baselines: the top one sits one text height down, the middle at half of avRect,
        // the bottom at its lower edge, and the volume label one text height below avRect.
        drawFlags[0].initText(2, avRect.top + textsize, paintDraw);
        drawFlags[1].initText(2, avRect.height() / 2 - 1, paintDraw);
        drawFlags[2].initText(2, avRect.height() - 1, paintDraw);
        drawFlags[3].initText(2, avRect.height() + textsize, paintDraw);

        maxColumnCount = 121;
        chartPaths = new Path[2];
        // Both paths share the same range so the two lines are comparable; maxZf inside buildAVL
        // is this range and must be nonzero.
        chartPaths[0] = buildAVL(stockData[1], f_maxPrice, f_minPrice, maxColumnCount, avRect);
        chartPaths[1] = buildAVL(stockData[5], f_maxPrice, f_minPrice, maxColumnCount, avRect);
        VolumeLines = getVolumeLines(stockData[3], f_maxCJL, maxColumnCount, amRect);


    }

    /**
     * Fills the cursor box for m_nCursorIndex: sizes it on first use, puts it on the side away
     * from the cursor, then formats and colours each line and places it under the previous one.
     * Returns at once when no samples have arrived.
     */
    public void prepareBoxData() {
        if (stockData == null)
            return;
        int indexColor[] = new int[]{0xFF00FF00, 0xFFFFFFFF, 0xFFFF0000};
        int textsize = (int) paintDraw.getTextSize();
        // The box width comes from the bounds of a sample line of the widest expected text plus 10
        // px padding. With text size 15, boxItemSpan is 12 and boxHeight is 7 * 12 + 7 * 15 = 189.
        if (boxData == null) {
            String t = "涨    888888.88";
            Rect boxr = new Rect();
            paintDraw.getTextBounds(t, 0, t.length(), boxr);
            boxItemSpan = textsize * 4 / 5;
            boxWidth = boxr.width() + 10;
            boxHeight = m_FSIndexs.length * boxItemSpan + m_FSIndexs.length * textsize;
            boxData = new DrawItem[m_FSIndexs.length];
            for (int i = 0; i < boxData.length; i++) {
                boxData[i] = new DrawItem();
            }
        }
        // A cursor past the middle column (above 60 of 121) puts the box at the left edge,
        // otherwise at the right edge of amRect, so the box does not cover the cursor line.
        if (m_nCursorIndex > maxColumnCount / 2) {
            boxRect.left = 0;
            boxRect.right = boxRect.left + boxWidth;
        } else {
            boxRect.left = amRect.right - boxWidth;
            boxRect.right = boxRect.left + boxWidth;
        }
        for (int i = 0; i < m_FSIndexs.length; i++) {
            boxData[i].titleColor = 0xFFFFFFFF;
            boxData[i].title = m_FSNames[i];
            if (m_FSIndexs[i] == -1) {
                boxData[i].value = i == 3 ? nZgcj.toString() : nZdcj.toString();
                // compare's result shifted by one selects green, white or red from indexColor.
                boxData[i].color = indexColor[KFloat.compare(i == 3 ? nZgcj : nZdcj, nZrsp) + 1];
            } else if (i == 0) {

                int datalen = stockData[0].length;
                int itemvalue;
                // Positions past stockData map into the merged batch: with 31 old samples and
                // posFix 1, cursor index 31 reads dataEx column 31 - 31 + 1 = 1, skipping the
                // overlapping first column.
                if (m_nCursorIndex >= datalen) {
                    itemvalue = dataEx[m_FSIndexs[i]][m_nCursorIndex - datalen + posFix];
                } else {
                    itemvalue = stockData[m_FSIndexs[i]][m_nCursorIndex];
                }
                boxData[i].value = String.valueOf(itemvalue);
                String value = (String) boxData[i].value;
                // Times are stored as integers, so 930 becomes "930", is padded to "0930" and
                // shown as "09:30"; 1305 becomes "13:05".
                if (value.length() < 4) {
                    value = "0" + value;
                }
                boxData[i].value = value.substring(0, 2) + ":" + value.substring(2);


            } else {
                int datalen = stockData[0].length;
                int itemvalue;
                if (m_nCursorIndex >= datalen) {
                    itemvalue = dataEx[m_FSIndexs[i]][m_nCursorIndex - datalen + posFix];
                } else {
                    itemvalue = stockData[m_FSIndexs[i]][m_nCursorIndex];
                }
                startKFloat.init(itemvalue);
                // The line at index 5 gets a % suffix and is coloured against floatNull; the
                // others are coloured against nZrsp.
                boxData[i].value = i == 5 ? startKFloat.toString("%") : startKFloat.toString();
                boxData[i].color = indexColor[KFloat.compare(startKFloat, i == 5 ? floatNull : nZrsp) + 1];
            }
            // Fixed colours for the time line and the volume line override whatever the colour
            // lookup chose.
            boxData[0].color = 0xFFFFFFFF;
            boxData[6].color = 0xFFDDDD00;
            boxData[boxData.length - 1].color = 0xFFDDDD00;


            if (i == 0) {
                // The first line sits one text height plus 40% of a span below the box top; each
                // later line is one text height plus one span below the previous line's
                // titleRect.top.
                boxData[i].initBox(boxRect.left + 5, boxRect.top + textsize + boxItemSpan * 4 / 10, boxRect.right - 5, boxRect.top + textsize + boxItemSpan * 4 / 10, paintDraw);
            } else {
                int top = boxData[i - 1].titleRect.top + textsize;
                boxData[i].initBox(boxRect.left + 5, top + boxItemSpan, boxRect.right - 5, top + boxItemSpan, paintDraw);
            }
        }
    }

    /**
     * Builds a polyline for data inside rect, mapping minValueOfBottom to rect.bottom and
     * maxValueOfTop to rect.top. X uses one slot per sample out of maxColumnCount.
     */
    Path buildAVL(int[] data, KFloat maxValueOfTop, KFloat minValueOfBottom, int
            maxColumnCount, Rect rect) {
        KFloat temKFloat = new KFloat();
        int drawcount = data.length;
        int maxZf = temKFloat.singleSub(maxValueOfTop, minValueOfBottom).nValue;
        // The width is scaled by 100 before the integer division to keep two decimals of the step:
        // width 605 gives 60500 / 121 = 500, a 5 px step, so sample 120 lands at x 600.
        float perX = rect.width() * 100 / maxColumnCount;
        int zf = temKFloat.singleSub(startKFloat.init(data[0]), minValueOfBottom).nValue;
        // Integer arithmetic: height 200, range 100 and a value 25 above the bottom give 200 * 25
        // / 100 = 50, so y = bottom - 50.
        float sy = rect.bottom - rect.height() * zf / maxZf;
        Path p = new Path();
        // The path starts at x 0, which matches rect.left for avRect because it is taken from
        // chartRect with left 0.
        p.moveTo(0, sy);
        for (int i = 0; i < drawcount; i++) {
            float newx = rect.left + i * (perX) / 100;
            zf = temKFloat.singleSub(startKFloat.init(data[i]), minValueOfBottom).nValue;
            float newy = rect.bottom - rect.height() * zf / maxZf;
            p.lineTo(newx, newy);
        }
        return p;
    }

    /**
     * Builds vertical volume bars inside rect, using the same x step as buildAVL so bars line up
     * under the price samples, with bar height proportional to value / maxValueOfTop.
     */
    float[] getVolumeLines(int[] data, KFloat maxValueOfTop, int maxColumnCount, Rect rect) {
        int drawcount = data.length;
        int maxZf = maxValueOfTop.nValue;
        int zf;
        float perX = rect.width() * 100 / maxColumnCount;
        zf = startKFloat.init(data[0]).nValue;
        // Each bar is four floats: x, bottom, x, top. Returns no bars when the maximum volume is
        // zero.
        float[] lines = new float[drawcount * 4];
        if (maxZf != 0) {
            for (int i = 0; i < drawcount; i++) {
                float newx = rect.left + i * perX / 100;
                zf = startKFloat.init(data[i]).nValue;
                float newy = rect.bottom - rect.height() * zf / maxZf;
                lines[i * 4] = newx;
                lines[i * 4 + 1] = rect.bottom;
                lines[i * 4 + 2] = newx;
                lines[i * 4 + 3] = newy;
            }
            return lines;
        } else return new float[0];
    }

    /**
     * Sets up three paints: paint for grid, paths and cursor, ptext for the time labels and
     * paintDraw for header, axis and box text.
     */
    public StkMinuteView(Context context, String code) {
        super(context);
        setFocusable(true);
        stkCode = code;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The flag passed above turns antialiasing on and this call turns it off again, so grid
        // lines draw without antialiasing.
        paint.setAntiAlias(false);
        paint.setStrokeWidth(0.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(18);
        paint.setTextAlign(Paint.Align.CENTER);

        ptext = new Paint();
        ptext.setAntiAlias(true);
        ptext.setStrokeWidth(0.0f);
        ptext.setStyle(Paint.Style.STROKE);
        ptext.setTextSize(18);

        paintDraw = new Paint();
        paintDraw.setAntiAlias(true);
        paintDraw.setStrokeWidth(0.0f);
        paintDraw.setStyle(Paint.Style.STROKE);
        paintDraw.setTextSize(15);

        // chartRect starts empty; onDraw sets its right and bottom from the view size on every
        // frame.
        chartRect = new Rect(0, 0, 0, 0);
        boxRect = new Rect();
        pathEffect = new CornerPathEffect(10);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Left and right move the cursor on key release and are consumed; Enter toggles the cursor
        // and is still passed on to the superclass.
        boolean isLeft = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean isRight = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (event.getAction() == KeyEvent.ACTION_UP && (isLeft || isRight)) {
            m_nCursorIndex += isLeft ? -1 : 1;

            // The cursor wraps around: stepping past the last sample returns to 0, and stepping
            // below 0 goes to the last sample.
            if (m_nCursorIndex >= stockLength)
                m_nCursorIndex = 0;
            if (m_nCursorIndex < 0)
                m_nCursorIndex = stockLength - 1;

            // When the cursor is hidden, the first press shows it at the end matching the
            // direction rather than stepping from the old position.
            if (!m_needPaintCursor) {
                if (isLeft)
                    m_nCursorIndex = stockLength - 1;
                else
                    m_nCursorIndex = 0;
                m_needPaintCursor = true;
            }

            prepareBoxData();
            invalidate();

            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            m_needPaintCursor = !m_needPaintCursor;
            invalidate();
        }
        return super.dispatchKeyEvent(event);
    }

    long action_down_time, clickTime;
    boolean m_needPaintCursor;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press shows a hidden cursor, or hides it when it lands inside the box; while it is
        // shown every event moves it to the touched column. Release without a drag is a tap: a
        // hold of 800 ms or longer is a long click, and two taps within 300 ms open the K-line
        // view.
        float ex = event.getX();
        float ey = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!m_needPaintCursor) {
                m_needPaintCursor = true;
            } else if (boxRect.contains((int) ex, (int) ey)) {
                m_needPaintCursor = false;
            }

        }

        if (m_needPaintCursor) {
            // The 3 px offset matches the translate in onDraw. With chart width 600, a touch at x
            // 303 gives 300 * 121 / 600 = 60.5, cast to column 60, then clamped to the samples
            // present.
            m_nCursorIndex = (int) ((ex - 3) * maxColumnCount / chartRect.width());
            if (m_nCursorIndex >= stockLength)
                m_nCursorIndex = stockLength - 1;
            if (m_nCursorIndex < 0)
                m_nCursorIndex = 0;

            prepareBoxData();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action_down_time = System.currentTimeMillis();
                moveType = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the distance from the oldest point batched into this event counts; more
                // than 14 px marks a drag as vertical (2) or horizontal (4), which turns the
                // release into a non-tap.
                if (event.getHistorySize() > 0) {
                    float tx = event.getHistoricalX(0);
                    float ty = event.getHistoricalY(0);
                    float dx = Math.abs(ex - tx);
                    float dy = Math.abs(ey - ty);
                    if (Math.max(dx, dy) > 14)
                        moveType = dy > dx ? 2 : 4;//dx/dy 数值倾向

                    else Log.i("ACTION_MOVE", moveType + ",d:" + Math.max(dx, dy));
                }


                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Log.i("ACTION_UP", moveType + "");

                // moveType below 2 means no drag was seen since the press.
                if (moveType < 2) {
                    long currTime = System.currentTimeMillis();
                    if ((currTime - action_down_time >= 800)) {
                        handleEvent(ViewTool.EVENT_LONG_CLICK, null);
                    } else if ((currTime - clickTime) < 300) {
                        m_needPaintCursor = false;
                        RootLayout.showView(new StkKLineView(getContext(), stkCode), false);


                    }
                    // clickTime is updated after every tap, so the double-tap test compares with
                    // the previous tap, whatever that tap triggered.
                    clickTime = currTime;
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Resets the stroke and path effect that the cursor and path drawing left on the shared
        // paint in the previous frame.
        paint.setStrokeWidth(0.5f);
        paint.setPathEffect(null);

        canvas.drawColor(0xFF000000);
        paint.setColor(0xFFFF0000);
        // The chart leaves 6 px at the right and, at the bottom, 6 px plus one itemHeight band for
        // the time labels.
        chartRect.right = getWidth() - 6;
        chartRect.bottom = getHeight() - itemHeight - 6;

        // Must run before the chart is drawn because it assigns avRect and amRect for this frame.
        drawMinuteBg(canvas);
        //draw minute here
        if (stockData != null) {
            canvas.save();
            paint.setStrokeWidth(1f);
            paint.setAlpha(0);
            // Paths and labels were built in avRect coordinates, so the canvas is shifted by the 3
            // px margin and the header band.
            canvas.translate(3, itemHeight);

            paint.setPathEffect(pathEffect);
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(chartPaths[0], paint);
            paint.setColor(0xFFFFFF00);
            canvas.drawPath(chartPaths[1], paint);
            // amRect is taken from avRect and starts at y 0, so the bars are shifted down by the
            // price area height to sit below it.
            canvas.translate(0, avRect.height());
            paint.setColor(0xFFDDDD00);
            canvas.drawLines(VolumeLines, paint);
            canvas.restore();
            canvas.save();
            canvas.translate(3, itemHeight);
            for (int i = 0; i < drawFlags.length; i++) {
                drawFlags[i].draw(canvas);
            }
            canvas.restore();
        }
        //draw cursor here	 and box
        if (boxData != null && m_needPaintCursor) {
            boxRect.right = boxRect.left + boxWidth;
            boxRect.bottom = boxRect.top + boxHeight;

            canvas.save();
            // Uses the same scaled step as buildAVL so the cursor line passes through the sample's
            // x.
            float perX = amRect.width() * 100 / maxColumnCount;
            float startX = amRect.left + m_nCursorIndex * perX / 100;
            canvas.translate(3, itemHeight);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            paint.setAlpha(210);
            canvas.drawLine(startX, chartRect.top, startX, avRect.bottom + amRect.bottom + 11, paint);

            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff444444);
            paint.setAlpha(210);
            // The box is filled with semi-transparent grey (alpha 210) so the chart stays faintly
            // visible, then outlined in red.
            canvas.drawRect(boxRect, paint);
            paint.setAntiAlias(true);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.LEFT);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffff0000);
            paint.setAlpha(255);
            paint.setStrokeWidth(0.5f);
            canvas.drawRect(boxRect, paint);

            for (int i = 0; i < boxData.length; i++) {
                boxData[i].draw(canvas);
            }
            canvas.restore();

        }
    }

    /**
     * Draws the grid and frames and sets avRect (top two-thirds) and amRect (volume area) for this
     * frame, then the time labels and, once data exists, the header strip.
     */
    private void drawMinuteBg(Canvas canvas) {
        paint.setColor(0xFFFF0000);
        paint.setAntiAlias(false);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        int x = 0;
        int y = 0;
        // Dashes are 4 px long on a 6 px pitch. A chart width of 606 gives 100 dashes from x 0 to
        // 594, and the extra last segment runs from 600 to the full width.
        int w = (chartRect.width() - 6) / 6;
        float[] p = new float[(w + 1) * 4];

        for (int i = 0; i < w; i++) {
            p[i * 4] = x;
            p[i * 4 + 1] = y;
            p[i * 4 + 2] = x + 4;
            p[i * 4 + 3] = y;
            x += 6;
        }
        p[w * 4] = x;
        p[w * 4 + 1] = y;
        p[w * 4 + 2] = chartRect.width();
        p[w * 4 + 3] = y;

        avRect = new Rect(chartRect);
        // avRect keeps chartRect's top-left and takes two-thirds of its height as the price area.
        avRect.bottom = chartRect.height() * 2 / 3;
        x = 0;
        y = 0;
        // Vertical dashes use the same 4 px on 6 px pattern, enough to span the price area height.
        int h = avRect.height() / 6;
        float[] hp = new float[h * 4];
        for (int i = 0; i < h; i++) {
            hp[i * 4] = x;
            hp[i * 4 + 1] = y;
            hp[i * 4 + 2] = x;
            hp[i * 4 + 3] = y + 4;
            y += 6;
        }

        int avHeight = avRect.bottom / 2;
        amRect = new Rect(avRect);
        // The volume area takes what is left after the price area and one itemHeight band for the
        // time labels.
        amRect.bottom = chartRect.height() - avRect.height() - itemHeight;


        canvas.save();

        canvas.translate(3, itemHeight);

        canvas.drawRect(avRect, paint);
        canvas.drawLine(0, avHeight, avRect.right, avHeight, paint);

        canvas.restore();
        canvas.save();
        // Dashed horizontals at one quarter and three quarters of the price area, either side of
        // the solid centre line.
        canvas.translate(3, itemHeight + avHeight / 2);

        canvas.drawLines(p, paint);
        canvas.translate(0, avHeight);
        canvas.drawLines(p, paint);
        canvas.restore();
        canvas.save();
        canvas.translate(3, itemHeight + avRect.height());
        canvas.drawRect(amRect, paint);
        canvas.drawLine(0, amRect.height() / 2, amRect.right, amRect.height() / 2, paint);
        canvas.restore();
        canvas.save();
        // Vertical dashes sit at one, two and three quarters of the chart width.
        canvas.translate(chartRect.right / 4, itemHeight + 3);
        canvas.drawLines(hp, paint);
        canvas.translate(chartRect.right / 4, 0);
        canvas.drawLines(hp, paint);
        canvas.translate(chartRect.right / 4, 0);
        canvas.drawLines(hp, paint);
        canvas.restore();
        canvas.save();
        canvas.translate(chartRect.right / 4, itemHeight + 3 + avRect.height());
        // The count is in floats: amRect height 120 gives 80 floats, 20 dashes of 6 px each,
        // covering the volume area with the same pattern taken from hp.
        canvas.drawLines(hp, 0, amRect.height() * 4 / 6, paint);
        canvas.translate(chartRect.right / 4, 0);
        canvas.drawLines(hp, 0, amRect.height() * 4 / 6, paint);
        canvas.translate(chartRect.right / 4, 0);
        canvas.drawLines(hp, 0, amRect.height() * 4 / 6, paint);
        canvas.restore();
        canvas.save();
        // The time labels go one band below the volume area, aligned left, centre and right under
        // its edges.
        canvas.translate(3, itemHeight);
        canvas.translate(0, avRect.height() + amRect.height());
        canvas.translate(0, itemHeight);
        ptext.setColor(0xffffffff);
        ptext.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(times[0], amRect.left, amRect.top, ptext);
        ptext.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(times[1], amRect.width() / 2, amRect.top, ptext);
        ptext.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(times[2], amRect.right, amRect.top, ptext);
        canvas.restore();

        if (stockData != null) {
            canvas.save();
            // fixH centres the header items vertically in the itemHeight band.
            int fixH = (itemHeight - drawJZL[0].rect.height()) / 2;
            canvas.translate(0, itemHeight - fixH);
            for (int i = 0; i < drawJZL.length; i++) {
                drawJZL[i].draw(canvas);
            }
            canvas.restore();
        }
    }

    //事件处理

    @Override
    public void action(int eventID) {

        // eventID 1 rebuilds the chart and box from the samples already held without any network
        // call; any other id registers this view's handler and requests fresh data for stkCode.
        // The title is refreshed first in both cases.
        refresh();
        if (eventID == 1) {
            if (stockData != null) {
                initMinuteChart();
                prepareBoxData();
            }
        } else {
            String url = Sys.getServerAddr(Sys.SERVER_STK, Sys.PTL_HTTP);
            NetEngine.requestRegister(buildHandler(), url);
            NetEngine.setCMDVer(0);

            Request.reqFS(stkCode.toString(), 0, (byte) 2, 0);
            NetEngine.startNetWork();
        }
    }

    public void refresh() {

        // The title reads "name[code]-分时", or just "[code]-分时" while no name is known.
        String title = "";
        if (stkName != null)
            title += stkName;

        title += "[";
        title += stkCode;

        RootLayout.setTitle(title + "]-分时");
    }

    @Override
    public ViewHandler clone(Context context, ViewHandler v) {
        // Only the stock code is carried over; the new view starts with no data and fills its
        // parent with weight 1.
        StkMinuteView mv = (StkMinuteView) v;
        StkMinuteView vc = new StkMinuteView(context, mv.stkCode);
        vc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0F));
        return vc;
    }

    @Override
    public void handleData(NetEngine.ConnectInfo info) {
        // Parses the reply: a fixed header with name, nZrsp, nZgcj, nZdcj, the latest price and
        // volume and nMaxVol, then a count and that many records of six ints and a string. Several
        // header fields are skipped by offset only.
        byte[] data = info.revdata;
        int colors[] = new int[]{0xFF00FF00, 0xFFFFFFFF, 0xFFFF0000};
        int pos = 0;
        // Header offsets used below: name at byte 17 (26 bytes), nZrsp at 43, nZgcj at 55, nZdcj
        // at 59, price at 63, volume at 67, nMaxVol at 75 and the record count at 83.
        pos += 2;
        KUtils.bytes2Short(data, pos);
        pos += (2 + 4 + 9);

        stkName = KUtils.bytes2String(data, pos, 26);
        pos += 26;
        nZrsp = new KFloat(KUtils.bytes2Integer(data, pos));
        pos += (4 + 4 + 4);

        nZgcj = new KFloat(KUtils.bytes2Integer(data, pos));
        pos += 4;
        nZdcj = new KFloat(KUtils.bytes2Integer(data, pos));
        pos += 4;
        KFloat nZjcj = new KFloat(KUtils.bytes2Integer(data, pos));
        drawJZL[0].value = "价:" + nZjcj.toString("");
        drawJZL[0].color = colors[KFloat.compare(nZjcj, nZrsp) + 1];
        // startKFloat keeps the difference between price and nZrsp, so the next line colours it
        // against floatNull before startKFloat is reused.
        drawJZL[1].value = "涨:" + startKFloat.singleSub(nZjcj, nZrsp).toString("");
        drawJZL[1].color = colors[KFloat.compare(startKFloat, floatNull) + 1];
        drawJZL[2].color=drawJZL[1].color;

        pos += 4;

        KFloat nCjss = new KFloat(KUtils.bytes2Integer(data, pos));

        drawJZL[3].value = "量:" + nCjss.toString("");
        drawJZL[3].color = 0xffffff00;

        pos += (4 + 4);

        nMaxVol = new KFloat(KUtils.bytes2Integer(data, pos));
        pos += (4 + 4);
        int count = KUtils.bytes2Short(data, pos);

        pos += 2;

        if (count > 0) {

            Log.i("handleMinute", "count:" + count);
            int[][] fsData = new int[6][count];


            int parsed = 0;
            // The loop stops early when fewer than 25 bytes remain, so a short reply yields fewer
            // records rather than reading past the end; the string field is skipped by its length
            // plus one terminator byte.
            for (int i = 0; i < count && pos + 24 < data.length; i++) {
                for (int j = 0; j < 7; j++) {
                    if (j != 6) {
                        fsData[j][i] = KUtils.bytes2Integer(data, pos);
                        pos += 4;
                    } else {
                        pos += (KUtils.bytes2Stringlen(data, pos) + 1);
                    }
                }
                parsed++;
            }
            // Rows are trimmed to the records actually read; with none, nothing is changed.
            if (parsed < count) {
                count = parsed;
                for (int j = 0; j < fsData.length; j++) {
                    fsData[j] = Arrays.copyOf(fsData[j], count);
                }
                if (count == 0)
                    return;
            }
            if (lastTime != 0) {
                int datalen = stockData[0].length;
                int p = datalen - 1;
                // Finds the last held sample whose time is not after the first new time. With old
                // times up to 1000 at index 30 and a batch starting at 1000, p is 30.
                for (; p >= 0; p--) {
                    if (fsData[0][0] >= stockData[0][p])
                        break;
                }
                for (int i = 0; i < datalen - p; i++) {
                    stockData[0][p + i] = fsData[0][i];
                }
                // With the example above posFix is 31 - 30 = 1, so stockLength is 31 + n - 1 for a
                // batch of n records.
                posFix = datalen - p;
                dataEx = fsData;
                stockLength = stockData[0].length + fsData[0].length - posFix;
                KFloat s = new KFloat(stockData[3][0]);
                KFloat e = new KFloat(dataEx[3][0]);
                // When the volume units of the first old and first new samples differ, the old
                // volume row is rescaled by uniteData using whichever has the larger nUnit.
                if (s.nUnit < e.nUnit) {
                    uniteData(stockData[3], e);
                } else if (s.nUnit > e.nUnit) {
                    uniteData(stockData[3], s);
                }

            } else {
                // First load replaces the samples and pulls a cursor that is now past the end back
                // to the last sample.
                stockData = fsData;
                stockLength = stockData[0].length;
                if (m_nCursorIndex >= stockLength)
                    m_nCursorIndex = stockLength - 1;
            }


            // The change value in the header comes from row 2 of the last record in this batch.
            drawJZL[2].value = "涨幅:" + startKFloat.init(fsData[2][count - 1]).toString("%");
            // Header items are laid out left to right, each starting 3 px after the previous
            // item's rect.
            for (int i = 0; i < drawJZL.length; i++) {
                if (i == 0) {
                    drawJZL[i].initText(3, 0, paintDraw);
                } else {
                    drawJZL[i].initText(drawJZL[i - 1].rect.right + 3, 0, paintDraw);
                }
            }
            initMinuteChart();
            prepareBoxData();
            invalidate();
            refresh();
            // Another request is scheduled only during trading time, after Sys.quoteRefreshTime
            // seconds.
            if (Sys.duringTradeTime())
                postDelayed(superViewRunnable, Sys.quoteRefreshTime * 1000);
        }
    }

    @Override
    public void handleEvent(int eventID, Object eventData) {
        // Events in the quote range are forwarded with the code and name; the two menu events
        // build menu items from paired resource arrays, read by the same index, so each events
        // array must be at least as long as its titles array.
        if (eventID >= ViewTool.EVENT_QUOTE_FENSHI && eventID <= ViewTool.EVENT_QUOTE_F10) {
            RootLayout.dispatchQuoteEvent(eventID, stkCode, stkName);
        } else if (eventID == ViewTool.EVENT_SHOW_Q_MENU) {
            String titles[] = getResources().getStringArray(R.array.q_fenshi_title);
            int events[] = getResources().getIntArray(R.array.q_fenshi_event);
            KMenuItem items[] = new KMenuItem[titles.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new KMenuItem(0, 0, events[i], titles[i], null);
            }

            RootLayout.showMenuPanel(items);
        } else if (eventID == ViewTool.EVENT_SHOW_M_MENU) {
            String titles[] = getResources().getStringArray(R.array.m_fenshi_title);
            int events[] = getResources().getIntArray(R.array.m_fenshi_event);
            KMenuItem items[] = new KMenuItem[titles.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new KMenuItem(0, 0, events[i], titles[i], null);
            }
            RootLayout.showMenuPanel(items);
        } else if (eventID == ViewTool.EVENT_NET_REFRESH) {
            // Any id other than 1 makes action re-request the data.
            action(2);
        }
    }

    @Override
    public boolean onCreateMenu(Menu menu, int menuID) {
        // Only menu id 0 inflates a menu; true is returned either way.
        if (menuID == 0)
            KDS.activity.getMenuInflater().inflate(R.menu.menu_minite, menu);

        return true;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getCode() {
        return stkCode;
    }

    public void setStkCode(String code) {
        // The old name is cleared so the title shows only the new code until a reply supplies its
        // name.
        stkName = null;
        stkCode = code;
    }

    /**
     * Rescales each element of data in place to the unit of end through keepSame; a null array is
     * left alone.
     */
    public void uniteData(int[] data, KFloat end) {
        if (data != null) {
            KFloat s = new KFloat();
            for (int i = 0; i < data.length; i++) {
                s.init(data[i]);
                s.keepSame(end);
                data[i] = s.float2int();
            }
        }
    }
}
