/*
 * Draws a scrollable text table and turns touch and D-pad input into row selection, scrolling and
 * list events. initGrid must run first: it sets the titles, sizes gridColumnWidth to the column
 * count and takes the row height from the paint's text size. setGridData then stores column-major
 * data (gridData[column][row]), widens columns to fit their text and computes the scroll limits.
 * onDraw paints the title band, then each column shifted by translateY, with every column after
 * the first also shifted by translateX, then divider lines and fading edges. The input handlers
 * set translateX/translateY directly or load scrollSpeed, scrollACC and scrollTime, which
 * viewRunnable spends one posted frame at a time.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import gp.activitys.R;

import system.Sys;

/**
 * Grid data, layout metrics and scroll state are shared by onDraw, the input handlers and
 * viewRunnable, all of which run on the UI thread.
 */
public abstract class StkListView extends SuperView {

    /**
     * Highlighted row; setGridData and the D-pad handler clamp it into 0..itemIndex-1.
     */
    int selectIndex;

    /**
     * Pixel height of the text "0" at the paint's size; one row step in onDraw is itemHeight + 16,
     * the same value as rowHeight.
     */
    int itemHeight;
    int rowHeight;
    /**
     * Column index that getKey reads, set to the last column by setGridData.
     */
    int keyIndex;
    /**
     * Column count of the current data.
     */
    private int itemHIndex;
    /**
     * Row count, taken from the first column's length.
     */
    int itemIndex;
    /**
     * Pixel width per column, allocated by initGrid and only ever grown to fit the widest title or
     * cell text.
     */
    private int[] gridColumnWidth;
    private String[] gridTitle;
    /**
     * Column-major: gridData[i][j] is row j of column i.
     */
    public String[][] gridData;
    int[][] gridColors;
    int[] gridLayoutStyle;
    /**
     * Chooses how gridColors is read: 1 uses gridColors[i][0] for a whole column, 2 uses
     * gridColors[0][j] for a whole row, anything else uses gridColors[i][j].
     */
    private int gridColorStyle;
    private int gridTitleColor;
    private int gridBGColor;

    /**
     * Sum of every column width plus a 13 px gap per column; it sets the horizontal scroll limit.
     */
    private int contentWith;
    private int contentHeight;
    private Drawable[] checkboxDrawable;

    /**
     * Static, so every instance shares the last size measured by any of them; 200 is used until
     * the first onMeasure.
     */
    static int drawWidth = 200;
    static int drawHeight = 200;

    /**
     * In key-driven (animated) scrolling, scrollACC is the distance still to travel and scrollTime
     * the frames left. In a fling, scrollACC is the speed lost each frame.
     */
    private float scrollACC;
    private float scrollSpeed;
    private float scrollTime;
    /**
     * A tap counts only if the finger is lifted within 800 ms of this time.
     */
    long action_down_time;
    float lastX;
    float lastY;
    float firstX;
    float firstY;
    boolean isShowMenu;

    private Paint paint;
    private Rect mRect;
    private GradientDrawable mDrawable;

    /**
     * Types 1 and 2 draw no highlight bar and page-scroll on the D-pad; type 3 enables
     * multi-select checkboxes.
     */
    int gridType;
    private boolean isRunning;
    private int color_divide;
    private int color_title;
    private boolean isHideSelectedLine;
    private boolean isMultiSelected;
    private boolean hasFocus;
    /**
     * Set during a vertical drag to whether the finger is moving down; on release it picks
     * previous or next page.
     */
    boolean ispageup = false;
    /**
     * canUp and canDown record, at finger-down, whether the list was already at its top or bottom
     * edge, or too short to scroll.
     */
    boolean canUp = false;
    boolean canDown = false;
    private boolean isFixedFirstColumn;
    /**
     * Scroll offsets are kept between translateMinX/Y and 0; a minimum of zero or more means the
     * content fits and the offset stays 0.
     */
    private float translateX = 0;
    private float translateY = 0;
    private float translateMinX = 0;
    private float translateMinY = 0;
    private int radius;
    /**
     * Computed by initGrid as the number of whole rows that fit drawHeight; for example drawHeight
     * 200 and rowHeight 30 give 6.
     */
    public int pageCount;    //grid加载分页大小

    /**
     * Created on the first onDraw that has data.
     */
    private ScrollabilityCache mScrollCache;
    private boolean canTitleTouch = true;
    /**
     * Becomes true once a drag has moved far enough to be locked as vertical or horizontal.
     */
    private boolean hasDefMoveType;


    public StkListView(Context context) {
        super(context);
        setFocusable(true);

        // Text size 20 here sets itemHeight when initGrid measures "0".
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Style.STROKE);
        paint.setTextSize(20f);
        paint.setTextAlign(Align.LEFT);
        paint.setColor(Color.LTGRAY);
        color_divide = Color.WHITE;
        int center_color = Color.GRAY;                                //中心
        color_title = Color.WHITE;
        mRect = new Rect(0, 0, 300, 20);
        // Gradient for the selected-row bar: black at both ends with gray across the middle.
        int color[] = new int[]{Color.BLACK,//底色
                center_color, center_color, center_color,//中心
                center_color, center_color, center_color,
                center_color, center_color, Color.BLACK};

        mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, color);
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setGradientRadius((float) (20 * Math.sqrt(2)));

    }

    /**
     * GradientDrawable wants an x and a y radius for each corner, so each value is written twice,
     * for the top-left, top-right, bottom-right and bottom-left corners in turn.
     */
    static void setCornerRadii(GradientDrawable drawable, float r0,
                               float r1, float r2, float r3) {
        drawable.setCornerRadii(new float[]{r0, r0, r1, r1, r2, r2, r3, r3});
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.BLACK);

        //绘制表头Title
        if (gridTitle != null) {
            // Text starts 8 px in from the left, and each column advances by its width plus a 13
            // px gap.
            int pos = 8;
            canvas.save();

            paint.setColor(Color.GRAY);
            paint.setStyle(Style.FILL);
            canvas.drawRect(0, 0, drawWidth, rowHeight, paint);
            Log.i("rowHeight", "" + rowHeight);
            paint.setColor(color_title);
            // drawText uses y = 0 as the baseline, so the canvas is moved down far enough for the
            // title text to sit inside the gray band.
            canvas.translate(0, itemHeight + 8);

            for (int i = 0; i < gridTitle.length; i++) {
                int w = 0;
                // The first column is left-aligned at pos; the others are right-aligned at pos +
                // width, so their values line up on the right edge.
                if (i == 0) {
                    paint.setTextAlign(Align.LEFT);
                } else {
                    paint.setTextAlign(Align.RIGHT);
                    w = gridColumnWidth[i];
                }

                //偏移之后裁切显示的标题
                if (i == 1) {
                    // From the second title on, drawing is clipped to the right of the first
                    // column and shifted by translateX, so only those titles scroll sideways; the
                    // clip lasts until the restore below. For example, a first column 60 px wide
                    // puts the clip edge at 73.
                    canvas.clipRect(gridColumnWidth[0] + 13, -rowHeight + 8, drawWidth, rowHeight);
                    canvas.translate(translateX, 0);
                }

                canvas.drawText(gridTitle[i], pos + w, 0, paint);
                pos += (gridColumnWidth[i] + 13);
            }

            canvas.restore();
        }

        if (gridData != null) {
            if (mScrollCache == null) {
                mScrollCache = new ScrollabilityCache();
            }

            float fadeHeightEx = 30;
            float topFadeStrength = 0.8f;
            float bottomFadeStrength = 0.9f;
            float leftFadeStrength = 0.9f;
            float rightFadeStrength = 0.9f;

            final ScrollabilityCache scrollabilityCache = mScrollCache;
            Paint paint2 = scrollabilityCache.paint;
            final Matrix matrix = scrollabilityCache.matrix;
            Shader fade = scrollabilityCache.shader;

            int left = getLeft();
            int top = 0;
            int right = getRight();
            int bottom = drawHeight;
            int i, w;

            //分别绘制上下左右遮盖
            boolean drawBottom = translateY > translateMinY && translateMinY < 0;
            // The bottom and right fades are drawn only when more content lies beyond that edge.
            boolean drawRight = translateX > translateMinX && translateMinX < 0;

            int pos = 8;

            for (i = 0; i < gridData.length; i++) {
                // A null column draws nothing but still reserves its width, so later columns keep
                // their positions.
                if (gridData[i] == null) {
                    pos += (gridColumnWidth[i] + 13);
                    continue;
                }

                canvas.save();
                w = 0;
                if (i == 0) {
                    paint.setTextAlign(Align.LEFT);
                } else {
                    paint.setTextAlign(Align.RIGHT);
                    w = gridColumnWidth[i];
                }

                if (gridTitle != null) {
                    canvas.translate(0, itemHeight + 16);
                }

                // The first column moves only vertically and stays fixed while the others scroll
                // horizontally under a clip to its right.
                if (i >= 1) {
                    canvas.clipRect(gridColumnWidth[0] + 13, 0, drawWidth, drawHeight);
                    canvas.translate(translateX, translateY);
                } else {
                    canvas.clipRect(0, 0, drawWidth, drawHeight);
                    canvas.translate(0, translateY);
                }

                // Together with the per-row translate below, row j's baseline falls (j + 1) row
                // steps down, plus one more step when there is a title, plus translateY.
                canvas.translate(0, itemHeight + 16);

                //文字上色
                for (int j = 0; j < gridData[i].length; j++) {

                    // The selection bar is drawn once per row, during the first column's pass and
                    // before its text, so the text lands on top; it is shown only while the view
                    // has focus.
                    if (i == 0 && gridType != 1 && gridType != 2 && j == selectIndex && hasFocus) {

                        canvas.save();
                        mRect.right = drawWidth;
                        mRect.bottom = itemHeight + 13;
                        mDrawable.setBounds(mRect);
                        mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        setCornerRadii(mDrawable, 2, 2, 2, 2);
                        // Moves up from the baseline so the bar covers the whole row, not just the
                        // area below the text.
                        canvas.translate(0, -(itemHeight + 7));
                        mDrawable.draw(canvas);
                        canvas.restore();
                    }

                    int color = Color.WHITE;
                    switch (gridColorStyle) {
                        case 1: // 列上色
                            if (gridColors != null) {
                                color = gridColors[i][0];
                            }
                            break;
                        case 2: // 行上色
                            if (gridColors != null) {
                                color = gridColors[0][j];
                            }
                            break;
                        default:
                            if (gridColors != null) {
                                color = gridColors[i][j];
                            }
                            break;
                    }
                    //如果是多选则画一个选中框.
                    int cbfix = 0;
                    // In multi-select mode a checkbox is drawn before each first-column cell;
                    // index 1 is the "on" image because initGrid stores {off, on}. cbfix pushes
                    // the text right by the box width.
                    if (checkboxDrawable != null && i == 0) {

                        canvas.save();
                        int index = rowSelected[j] ? 1 : 0;
                        // mRect is shared with the selection bar, so its right and bottom are set
                        // again before each use.
                        mRect.right = itemHeight + 13;
                        mRect.bottom = itemHeight + 13;
                        checkboxDrawable[index].setBounds(mRect);
                        canvas.translate(0, -(itemHeight + 6));
                        checkboxDrawable[index].draw(canvas);
                        canvas.restore();
                        cbfix = mRect.right;
                    }

                    paint.setColor(color);
                    canvas.drawText(gridData[i][j], pos + w + cbfix, 0, paint);
                    canvas.translate(0, itemHeight + 16);
                }
                canvas.restore();

                pos += (gridColumnWidth[i] + 13);
            }


            //绘制除title之外的遮盖
            if (translateX < 0)//左边偏移后露出表格标题部分，在页面露出边缘左侧显示也显示渐变
            {
                // Once scrolled left, a fade is drawn just right of the fixed first column, over
                // the columns sliding under it.
                mScrollCache.setFadeColor(Color.BLACK);
                paint2 = scrollabilityCache.paint;
                // setFadeColor may replace the shader object, so fade is read again before the
                // matrix is applied.
                fade = scrollabilityCache.shader;
                // The shader is a 0-to-1 vertical gradient; the matrix scales it to pixels and
                // rotates it to run horizontally.
                matrix.setScale(2, 20 * leftFadeStrength);
                matrix.postRotate(-90);
                matrix.postTranslate(gridColumnWidth[0] + 7, top);
                fade.setLocalMatrix(matrix);

                canvas.drawRect(gridColumnWidth[0] + 13, top, gridColumnWidth[0] + 80, bottom, paint2);
            }

            canvas.save();
            canvas.clipRect(0, rowHeight, drawWidth, drawHeight);
            canvas.translate(0, translateY);
            if (gridTitle != null) {
                canvas.translate(0, itemHeight + 16);
            }

            //绘制每行的间隔线
            for (i = 0; i <= gridData[0].length; i++) {
                // The loop runs itemIndex + 1 times, so there is a line above every row and one
                // below the last. Each line is a divider-colored stroke with a black stroke half a
                // pixel below it, followed by short fades at both ends.
                paint.setColor(color_divide);
                canvas.drawLine(0, 8, drawWidth, 8, paint);
                paint.setColor(0xff000000);
                canvas.drawLine(0, 8.5f, drawWidth, 8.5f, paint);

                // 绘制阴影效果
                mScrollCache.setFadeColor(Color.BLACK);
                paint2 = scrollabilityCache.paint;
                fade = scrollabilityCache.shader;
                matrix.setScale(1, 80 * leftFadeStrength);
                matrix.postRotate(-90);
                matrix.postTranslate(left, top);
                fade.setLocalMatrix(matrix);
                canvas.drawRect(left, 7, left + 100, 9, paint2);
                matrix.setScale(3, 80 * rightFadeStrength);
                matrix.postRotate(90);
                matrix.postTranslate(right, top);
                fade.setLocalMatrix(matrix);
                canvas.drawRect(drawWidth - 500, 7, drawWidth, 9, paint2);

                canvas.translate(0, itemHeight + 16);
            }
            canvas.restore();

            //遮盖title上下边緣
            if (translateY < 0) {
                // When scrolled down, rows slide under the title, so the fade starts at the
                // title's bottom edge, or at 0 with no title.
                int top2 = gridTitle != null ? rowHeight : 0;
                mScrollCache.setFadeColor(Color.BLACK);
                paint2 = scrollabilityCache.paint;
                fade = scrollabilityCache.shader;
                matrix.setScale(2, 20 * topFadeStrength);
                matrix.postTranslate(left, top2);
                fade.setLocalMatrix(matrix);
                canvas.drawRect(left, top2, right, rowHeight + 100, paint2);

            }
            if (drawBottom) {
                mScrollCache.setFadeColor(Color.BLACK);
                paint2 = scrollabilityCache.paint;
                fade = scrollabilityCache.shader;
                matrix.setScale(2, fadeHeightEx * bottomFadeStrength);
                matrix.postRotate(180);
                matrix.postTranslate(left, bottom);
                fade.setLocalMatrix(matrix);
                canvas.drawRect(left, bottom - 100, right, bottom, paint2);
            }

            //对title左上角遮挡
            if (translateX < 0 && gridTitle != null) {
                // Over the title band the fade uses gray so it blends into the band's background.
                mScrollCache.setFadeColor(Color.GRAY);
                paint2 = scrollabilityCache.paint;
                fade = scrollabilityCache.shader;
                matrix.setScale(2, 20 * leftFadeStrength);
                matrix.postRotate(-90);
                matrix.postTranslate(gridColumnWidth[0] + 7, top);
                fade.setLocalMatrix(matrix);
                canvas.drawRect(gridColumnWidth[0] + 7, top, gridColumnWidth[0] + 80, rowHeight, paint2);
            }

            //遮盖右边缘 画渐变色板
            if (drawRight) {
                // The right fade covers the data area below the title, and is then repeated in
                // gray over the title band when there is a title.
                int top2 = gridTitle != null ? rowHeight : 0;
                mScrollCache.setFadeColor(Color.BLACK);
                paint2 = scrollabilityCache.paint;
                fade = scrollabilityCache.shader;
                matrix.setScale(2, 20 * rightFadeStrength);
                matrix.postRotate(90);
                matrix.postTranslate(right, top2);
                fade.setLocalMatrix(matrix);
                canvas.drawRect(right - 80, top2, right, bottom, paint2);

                if (gridTitle != null) {
                    mScrollCache.setFadeColor(Color.GRAY);
                    paint2 = scrollabilityCache.paint;
                    fade = scrollabilityCache.shader;
                    matrix.setScale(2, 20 * rightFadeStrength);
                    matrix.postRotate(90);
                    matrix.postTranslate(right, top);
                    fade.setLocalMatrix(matrix);
                    canvas.drawRect(right - 80, top, right, rowHeight, paint2);
                }
            }

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Results are stored in the static fields, which initGrid's pageCount and every scroll
        // limit read.
        drawWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        drawHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The vertical scroll limit follows the height measured now, as in setGridData.
        translateMinY = drawHeight - (itemIndex + (gridTitle == null ? 1 : 2)) * rowHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called first on every touch, the same as for key events.
        veridate();
        hasFocus = true;
        float x = event.getX();
        float y = event.getY();
        // d is the distance from the view's center, and sd the distance from its top-left corner;
        // ACTION_UP uses both.
        double xlen = Math.abs(drawWidth / 2 - x);
        double ylen = Math.abs(drawHeight / 2 - y);
        double d = Math.sqrt(xlen * xlen + ylen * ylen);
        double sxlen = Math.abs(x);
        double sylen = Math.abs(y);
        double sd = Math.sqrt(sxlen * sxlen + sylen * sylen);
        long currTime = System.currentTimeMillis();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                action_down_time = System.currentTimeMillis();

                isShowMenu = false;
                hasDefMoveType = false;
                // moveType 0 marks a fresh press; it becomes 1 while undecided, 2 for vertical, 4
                // for horizontal, and the keys use 10 and 12, with bit 8 meaning animated.
                moveType = 0;

                // Hit test: y, shifted back by translateY, is divided by the row step, less one
                // row. For example, a step of 30, translateY -60 and y 100 give 160 / 30 = 5, so
                // row 4.
                int index = (int) ((y - translateY) / (itemHeight + 16)) - 1;
                if (index >= 0 && index != selectIndex)
                    selectIndex = index;

                canUp = translateY == 0 || translateMinY >= 0;
                canDown = translateY <= translateMinY || translateMinY >= 0;

                invalidate();

                break;
            case MotionEvent.ACTION_UP:
                // A release within 3 px of the top-left corner only drops focus.
                if (radius > d || sd < 3) {
                    hasFocus = false;
                    break;
                }

                // A tap, with no locked direction, on an existing row. Without a title it fires
                // EVENT_LIST_OK with no code; with a title it either toggles the row's checkbox or
                // sends that row's last-column value.
                if (moveType < 2 && selectIndex < itemIndex)
                {
                    if (gridData == null) return true;

                    if (currTime - action_down_time < 800) {

                        if (gridTitle == null)        //没有标头
                        {
                            handleEvent(ViewTool.EVENT_LIST_OK, null);
                        } else                        //有标头，告诉更新详细信息
                        {
                            if (isMultiSelected) {
                                rowSelected[selectIndex] = !rowSelected[selectIndex];
                                invalidate();
                            } else {
                                String code = gridData[gridData.length - 1][selectIndex];        //最后一项是所关联的键值
                                handleEvent(ViewTool.EVENT_LIST_OK, code);
                            }
                        }
                    }
                } else if (moveType >= 2 && scrollSpeed != 0) {
                    // A drag that ended while still moving hands its speed to viewRunnable as a
                    // fling.
                    post(viewRunnable);
                }
                else if ((moveType & 2) == 2) {
                    // A vertical drag with no fling speed pages: pulling down at the top asks for
                    // the previous page, and pulling up at the bottom asks for the next.
                    if (canUp && ispageup)        //上轉下，可下一頁
                        handleEvent(ViewTool.EVENT_PREV_PAGE, null);
                    else if (!ispageup && canDown)        //下轉上，可上一頁
                        handleEvent(ViewTool.EVENT_NEXT_PAGE, null);
                }
                hasDefMoveType = false;
                break;
            case MotionEvent.ACTION_MOVE:
                setPressed(false);

                // The direction is locked once the gap between the first historical sample and the
                // current point is more than 14 px on either axis; until then moveType stays 1.
                if (!hasDefMoveType) {
                    moveType = 1;
                    if (event.getHistorySize() > 0)
                    {
                        float hx = event.getHistoricalX(0);
                        float hy = event.getHistoricalY(0);
                        float distanceX = Math.abs(x - hx), distanceY = Math.abs(y - hy);
                        int offset = 14;

                        if (Math.max(distanceX, distanceY) > offset) {
                            moveType = distanceY > distanceX ? 2 : 4;
                            hasDefMoveType = true;
                        }
                    }
                }

                // With no historical samples nothing moves, and the event falls through to default
                // and on to super.
                if (event.getHistorySize() > 0) {
                    if (moveType == 2) {
                        translateY += event.getY() - event.getHistoricalY(0);
                        //最小偏移量
                        translateY = translateY > 0 ? 0 : translateY;
                        // Clamps the offset into translateMinY..0, then pins it at 0 when the
                        // content is shorter than the view.
                        translateY = translateY < translateMinY ? translateMinY : translateY;
                        //内容過少時
                        translateY = translateMinY >= 0 ? 0 : translateY;

                        // Fling speed is 4 × the movement divided by the sample count, and
                        // scrollACC is the loss per frame. For example, a 30 px move over 3
                        // samples gives speed 40 and loss 13.33, so viewRunnable moves 40, then
                        // 26.67, then 13.33, then stops.
                        if (translateY > translateMinY && translateMinY < 0) {
                            scrollTime = event.getHistorySize();
                            //移动太快自动连续滚屏
                            scrollSpeed = 4.0f * (event.getY() - event.getHistoricalY(0)) / scrollTime;
                            //速度递减
                            scrollACC = scrollSpeed / scrollTime;
                            scrollTime = 0;
                        } else
                            scrollSpeed = 0;

                        ispageup = event.getY() > lastY;
                        // Pulling down at the top sets no fling, which leaves the release for the
                        // previous-page check.
                        if (ispageup && translateY == 0) {
                            scrollSpeed = 0;
                        }
                    } else if (moveType == 4) {
                        translateX += event.getX() - event.getHistoricalX(0);
                        translateX = translateX > 0 ? 0 : translateX;
                        // Recomputed on every horizontal move from the current drawWidth, for
                        // example 200 - 300 - 16 = -116.
                        translateMinX = drawWidth - contentWith - 16;
                        translateX = translateX < translateMinX ? translateMinX : translateX;
                        translateX = translateX >= 0 ? 0 : translateX;

                        if (translateX > translateMinX && translateMinX < 0) {
                            scrollTime = event.getHistorySize();
                            scrollSpeed = 4.0f * (event.getX() - event.getHistoricalX(0)) / scrollTime;
                            scrollACC = scrollSpeed / scrollTime;
                            scrollTime = 0;
                        } else {
                            scrollSpeed = 0;
                        }
                    }

                    Log.i("T X-Y:", translateX + "-" + translateY);
                    Log.i("contentWith", contentWith + "");
                    Log.i("itemHIndex", itemHIndex + "");

                    // During a vertical or undecided drag the selection follows the finger.
                    if (moveType <= 2) {
                        int index0 = (int) ((y - translateY) / (itemHeight + 16)) - 1;

                        if (index0 >= 0 && index0 != selectIndex)
                            selectIndex = index0;
                    }

                    invalidate();

                    lastX = x;
                    lastY = y;
                    // The move is consumed here and not passed to super.
                    return false;
                }
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return super.onTouchEvent(event);
    }

    public void veridate() {
        //登陆信息验证
        if (getType() == 1)
            Sys.updateLastTradeTime();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go through the same check as touches before any handling.
        veridate();
        boolean up, down, left, right;
        down = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
        up = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
        left = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT;
        right = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;

        // Up and down act on key release only, and only while focused. moveType 10 is animated and
        // vertical, so viewRunnable spreads scrollACC over scrollTime frames.
        if (hasFocus && (down || up)) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                case KeyEvent.ACTION_MULTIPLE:
                    break;
                case KeyEvent.ACTION_UP:
                    moveType = 10;
                    if (down)
                    {
                        selectIndex++;

                        // A second press while a scroll is still running adds another row and 4
                        // more frames to it.
                        if (isRunning) {
                            scrollTime += 4;
                            scrollACC += -rowHeight;//移动加速
                        } else {
                            scrollTime = 4;
                            scrollACC = -rowHeight;//移动加速
                        }
                        // Scrolls only when the new row's bottom falls past the visible area. For
                        // example, drawHeight 200, rowHeight 30 and translateY 0 scroll at row 5
                        // (7 × 30 = 210 ≥ 200) but not at row 4 (180). Types 1 and 2 scroll until
                        // the last row is in view.
                        if (Math.abs(translateY) + drawHeight <= (selectIndex + 2) * rowHeight
                                || (gridType == 1 || gridType == 2)
                                && Math.abs(translateY) + drawHeight <= (itemIndex + 1) * rowHeight) {
                            /*下一页*/
                            isRunning = true;
                            post(viewRunnable);
                        }
                    } else if (up)
                    {
                        selectIndex--;
                        if (isRunning) {
                            scrollTime += 4;
                            scrollACC += rowHeight;
                        } else {
                            scrollTime = 4;
                            scrollACC = rowHeight;//移动加速
                        }
                        // Scrolls back when the new row's top is above the visible area, or, for
                        // types 1 and 2, whenever the list is not at its top.
                        if ((selectIndex >= 0 && Math.abs(translateY) >= selectIndex * rowHeight)
                                || (gridType == 1 || gridType == 2) && Math.abs(translateY) > 0) {
                            isRunning = true;
                            post(viewRunnable);
                        }
                    }
                    break;
            }

            // In range, the key is consumed; otherwise the index is clamped back to the first or
            // last row and the event goes to super.
            if (selectIndex >= 0 && selectIndex < itemIndex) {
                invalidate();
                return true;
            }

            selectIndex = selectIndex < 0 ? 0 : selectIndex;
            selectIndex = selectIndex >= itemIndex ? itemIndex - 1 : selectIndex;
        }
        else if (event.getAction() == KeyEvent.ACTION_UP && (left || right)) {
            // Left and right snap horizontal scrolling to column edges: moveType 12 is animated
            // and horizontal. morew is how much of the column at the left edge is still visible.
            moveType = 12;
            // For example, widths {60, 50, 40} and translateX -30 give index 1, colw 63, morew 33
            // and clw 63. Right then scrolls by -33 to land at -63, and left scrolls by 30 back to
            // 0.
            int index = getCurColumnIndex(gridColumnWidth, 1, 13, translateX);
            int colw = getColumnsWidth(gridColumnWidth, 1, index, 13);
            float morew = colw - Math.abs(translateX);
            int clw = gridColumnWidth[index] + 13;
            float mw = morew;
            if (left) {
                // Left scrolls back by the hidden part of the column; when it is already aligned
                // (mw 0), it scrolls back by the whole previous column.
                mw = clw - morew;
                if (mw == 0 && index > 0)
                    mw = gridColumnWidth[index - 1] + 13;
            }

            mw = right ? -mw : mw;

            if (isRunning) {
                scrollTime += 4;
                scrollACC += mw;
            } else {
                scrollTime = 4;
                scrollACC = mw;
            }
            // A step shorter than half a column is done in one frame instead of four.
            if (Math.abs(mw) < clw / 2)
                scrollTime = 1;
            isRunning = true;
            post(viewRunnable);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the first column from start whose running total of width + fix exceeds |curw|, or 0
     * when the offset is past every column.
     */
    private int getCurColumnIndex(int[] columnsw, int start, int fix, float curw) {
        float mw = Math.abs(curw);
        int sw = 0;

        for (int i = start; i < columnsw.length; i++) {
            sw += columnsw[i] + fix;
            if (sw > mw) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the running total of width + fix through column index; if index is never reached,
     * including when it is below start, it returns the total of all columns from start.
     */
    private int getColumnsWidth(int[] columnsw, int start, int index, int fix) {
        int sw = 0;

        for (int i = start; i < columnsw.length; i++) {
            sw += columnsw[i] + fix;
            if (index == i)
                return sw;
        }
        return sw;
    }

    Runnable viewRunnable = new Runnable() {
        @Override
        public void run() {
            // Bits of moveType: 8 means animated (key-driven), 4 horizontal, 2 vertical.
            boolean animated = (moveType & 8) == 8;
            boolean horizontal = (moveType & 4) == 4;
            boolean vertical = (moveType & 2) == 2;

            if (animated) {
                // Each frame moves scrollACC / scrollTime, so the rest of the distance is split
                // evenly; for example -30 over 4 frames moves -7.5 each time. Once the frames run
                // out, the next run clears the motion.
                if (scrollTime > 0) {
                    scrollSpeed = scrollACC / scrollTime;
                    scrollTime--;//移动加速
                    scrollACC -= scrollSpeed;
                } else {
                    clearMove();
                }
            }
            if (horizontal) {
                translateX += scrollSpeed;
                int endX = drawWidth - contentWith - 16;

                // The offset is clamped into the content range, and any clamp ends the motion;
                // content narrower than the view stays at 0.
                if (translateX < endX) {
                    translateX = endX;
                    clearMove();
                }
                if (translateX > 0) {
                    translateX = 0;
                    clearMove();
                }
                if (endX >= 0) {
                    translateX = 0;
                    clearMove();
                }
            } else if (vertical) {
                translateY += scrollSpeed;

                int endY = (int) translateMinY;
                if (translateY < endY) {
                    translateY = endY;
                    clearMove();
                }
                if (translateY > 0) {
                    translateY = 0;
                    clearMove();
                }
                if (endY >= 0) {
                    translateY = 0;
                    clearMove();
                }
            }

            // Fling decay: speed drops by scrollACC each frame until it is no larger than
            // scrollACC, then stops.
            if (!animated) {
                if (Math.abs(scrollACC) < Math.abs(scrollSpeed))
                    scrollSpeed -= scrollACC;
                else {
                    clearMove();
                }
            }

            isRunning = true;
            invalidate();
            // Reposts itself while speed is nonzero; isRunning tells the key handlers whether to
            // add to a scroll already under way.
            if (scrollSpeed != 0)
                post(viewRunnable);
            else
                isRunning = false;
        }
    };


    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        // Kept so onDraw shows the selection bar only while focused.
        this.hasFocus = hasFocus;
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    private void clearMove() {
        scrollTime = 0;
        scrollSpeed = 0;
        scrollACC = 0;
    }

    /**
     * contentHIndex sets the column count, and title may be null, in which case no title band is
     * drawn. A non-null title must not have more entries than contentHIndex.
     */
    public void initGrid(String[] title, int contentHIndex, int gridType) {
        this.gridTitle = title;
        this.gridType = gridType;

        Rect fontRect = new Rect();
        gridColumnWidth = new int[contentHIndex];
        // Each column starts at least as wide as its title text.
        for (int i = 0; title != null && i < title.length; i++) {
            paint.getTextBounds(title[i], 0, title[i].length(), fontRect);
            if (gridColumnWidth[i] < fontRect.width()) {
                gridColumnWidth[i] = fontRect.width();
            }
        }

        paint.getTextBounds("0", 0, 1, fontRect);
        itemHeight = fontRect.height();
        rowHeight = itemHeight + 16;
        // Uses the drawHeight current at this call, which is 200 before any measure.
        pageCount = drawHeight / rowHeight;

        //多选初始化
        if (gridType == 3) {
            isMultiSelected = true;
            Drawable checkbox_off = getResources().getDrawable(R.drawable.btn_check_off);
            Drawable checkbox_on = getResources().getDrawable(R.drawable.btn_check_on);

            // Checkboxes are used only if both images load; otherwise rows still toggle, but no
            // box is drawn.
            if (checkbox_on != null && checkbox_off != null)
                checkboxDrawable = new Drawable[]{checkbox_off, checkbox_on};
        }
    }

    public boolean rowSelected[];

    /**
     * Requires initGrid first, and gridData[0] must be non-null because it gives the row count.
     * Passing null clears the counts and the selection.
     */
    public void setGridData(String[][] data, int[][] colors, int[] layoutStyle, int style) {
        isHideSelectedLine = false;

        gridData = data;

        gridLayoutStyle = layoutStyle;

        gridColors = colors;

        gridColorStyle = style;

        contentWith = 0;
        if (gridData != null) {
            itemHIndex = gridData.length;
            itemIndex = gridData[0].length;
            keyIndex = itemHIndex - 1;

            if (isMultiSelected)
                rowSelected = new boolean[itemIndex];

            // Keeps the previous selection if it still exists, otherwise clamps it to the last
            // row.
            selectIndex = selectIndex >= itemIndex ? itemIndex - 1 : selectIndex;
            selectIndex = selectIndex < 0 ? 0 : selectIndex;

            Rect fontRect = new Rect();
            for (int i = 0; i < gridData.length; i++) {
                if (gridData[i] != null) {
                    for (int j = 0; j < gridData[i].length; j++) {
                        paint.getTextBounds(gridData[i][j], 0, gridData[i][j].length(), fontRect);
                        // In the first column, room for a checkbox rowHeight wide is added to the
                        // text width when checkboxes are shown.
                        if ((gridData[i][j] != null) && (gridColumnWidth[i] < fontRect.width() + (checkboxDrawable != null && i == 0 ? rowHeight : 0))) {
                            //	checkBox显示
                            int checkBoxWidth = checkboxDrawable != null && i == 0 ? rowHeight : 0;
                            gridColumnWidth[i] = fontRect.width() + checkBoxWidth;
                        }
                    }
                }
            }
            for (int i = 0; i < gridColumnWidth.length; i++) {
                contentWith += gridColumnWidth[i];
                contentWith += 13;    //数据之间间隔
            }
            contentHeight = rowHeight * itemIndex;
            translateMinX = drawWidth - contentWith - 16;
            int delh = gridTitle == null ? 1 : 2;
            // Allows one row beyond the content, or two with a title, before the bottom limit. For
            // example, drawHeight 200, rowHeight 30, 10 rows and a title give 200 - 12 × 30 =
            // -160.
            translateMinY = drawHeight - (itemIndex + delh) * rowHeight;
            // The old offset is kept but pulled back inside the new limits.
            translateY = translateY < translateMinY ? translateMinY : translateY;
            translateY = translateMinY >= 0 ? 0 : translateY;

            invalidate();
        } else {
            selectIndex = 0;
            itemIndex = 0;
            itemHIndex = 0;
            keyIndex = 0;
        }
    }

    public String getKey(int index) {
        // Returns the last column's value for that row, the same code a tap sends with
        // EVENT_LIST_OK.
        return gridData != null ? gridData[keyIndex][index] : null;
    }

    /**
     * Holds the paint, matrix and 0-to-1 gradient shader that onDraw reuses for every edge fade.
     */
    private static class ScrollabilityCache {
        public int fadingEdgeLength = ViewConfiguration.getFadingEdgeLength();
        public int scrollBarSize = ViewConfiguration.getScrollBarSize();
        private int mLastColor = 0;
        public final Paint paint = new Paint();
        public final Matrix matrix = new Matrix();
        public Shader shader = new LinearGradient(0, 0, 0, 1, Color.BLACK, 0, Shader.TileMode.CLAMP);

        public ScrollabilityCache() {
            paint.setShader(shader);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // This call replaces the shader and sets SRC_OVER, so after construction the fades
            // paint color over the content rather than erasing it.
            setFadeColor(0xffff0000);
        }

        /**
         * Rebuilds the shader only when a nonzero color differs from the last one, forcing it
         * opaque and fading to transparent over the unit length; callers must read shader again
         * afterwards.
         */
        public void setFadeColor(int color) {
            if (color != 0 && color != mLastColor) {
                mLastColor = color;
                color |= 0xff << 24;
                shader = new LinearGradient(0, 0, 0, 1, color, 0, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            }
        }
    }
}
