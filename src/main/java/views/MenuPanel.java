/*
 * Draws and drives a scrollable, collapsible tree of KMenuItem rows inside a framed panel, taking
 * input from both touch and D-pad keys. Rows are addressed by a flat index counted over visible
 * rows only, where an expanded item's children follow it directly. getShowItemsCount, getItem,
 * getItemIndex, onItemClick and drawMenu all walk the tree in that same order. drawMenu stores
 * each row's rectangle, so hit testing only works after a draw. Scrolling is held in translateY,
 * kept between translateMinY and 0, and animated by viewRunnable, which reposts itself through the
 * view until scrollSpeed falls to zero.
 */
package views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import gp.activitys.R;

public class MenuPanel {
	Rect panelRect;
	KMenuItem[] items;
	int itemHeight;
	/**
	 * Inner content area: panelRect inset by boundWidth on the left, top and right and by 40 at
	 * the bottom. Rows are clipped to it, and the frame drawable leaves exactly this area open.
	 */
	Rect bgRect;
	Paint paint;
	int panelType;
	View rootView;
	ShapeDrawable shapeDrawable;
	ShapeDrawable itemDrawable;
	ShapeDrawable selectItemDrawable;
	ShapeDrawable mutilItemDrawable;
	Rect drawHelper;
	CornerPathEffect pathEffect;
	/**
	 * Loaded once and shared by all panels; menuDrawSizeW/H come from the close icon and are used
	 * to centre both icons in a row and to offset the label text.
	 */
	static Bitmap closeImg, openImg;
	static int menuDrawSizeW, menuDrawSizeH;
	/**
	 * translateY is the vertical scroll offset in pixels and is kept at or below 0; translateMinY
	 * is the most negative it may get, and is zero or positive when all rows fit.
	 */
	float translateX = 0, translateY = 0;
	float translateMinX = 0, translateMinY = 0;
	/**
	 * In animated mode scrollACC is the distance still to travel and scrollTime the frames left;
	 * in drag-release mode scrollSpeed is the per-frame step and scrollACC the amount it shrinks
	 * each frame.
	 */
	private float scrollSpeed, scrollTime, scrollACC;
	private boolean isRunning;
	/**
	 * selectIndex is the highlighted row's flat visible index; after construction itemIndex is the
	 * number of visible rows, recomputed whenever a click changes expansion.
	 */
	int selectIndex, itemIndex;

	public MenuPanel(final Rect rect, final KMenuItem[] mitems, View view) {
		rootView = view;
		panelRect = rect;
		items = mitems;
		itemIndex = items.length;
		bgRect = new Rect(panelRect);
		bgRect.left += boundWidth;
		bgRect.top += boundWidth;
		bgRect.right -= boundWidth;
		bgRect.bottom -= 40;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(20);
		float outerR[] = new float[] { 12, 12, 12, 12, 12, 12, 12, 12 };
		// The frame's hole is inset 5 px on three sides and 40 px at the bottom, matching bgRect,
		// with only the hole's top corners rounded.
		RectF inset = new RectF(boundWidth, boundWidth, boundWidth, 40);
		float innerR[] = new float[] { 12, 12, 12, 12, 0, 0, 0, 0 };
		shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, inset,
				innerR));
		Shader shapegradient = new LinearGradient(0, 0, 0, rect.height(),
				new int[] { 0xffd5ba71, 0xff444444, 0xff444444, 0xffd5ba71 },
				null, TileMode.MIRROR);
		shapeDrawable.getPaint().setShader(shapegradient);
		float[] itemouterR = new float[] { 6, 6, 6, 6, 6, 6, 6, 6 };
		itemDrawable = new ShapeDrawable(new RoundRectShape(itemouterR, null,
				null));
		selectItemDrawable = new ShapeDrawable(new RoundRectShape(itemouterR,
				null, null));
		mutilItemDrawable = new ShapeDrawable(new RoundRectShape(itemouterR,
				null, null));

		Shader itemgradient = new LinearGradient(0, 0, bgRect.width(), 0,
				new int[] { 0xff280c00, 0xffcccccc }, null, TileMode.REPEAT);
		itemDrawable.getPaint().setShader(itemgradient);
		Shader slgradient = new LinearGradient(0, 0, bgRect.width(), 0,
				new int[] { 0xff0000ff, 0xffcccccc }, null, TileMode.REPEAT);
		selectItemDrawable.getPaint().setShader(slgradient);
		mutilItemDrawable.getPaint().setColor(0xff280c00);
		Rect bounds = new Rect();
		paint.getTextBounds("金", 0, 1, bounds);
		// Row height is the measured height of one sample character plus 16 px of padding.
		itemHeight = bounds.height() + 16;
		itemIndex = getShowItemsCount(items);
		// Example: a 500 px content area with 25 visible rows of 36 px plus a 5 px gap gives 500 -
		// 25 * 41 = -525, so the content can scroll up 525 px; a result of zero or more means no
		// scrolling.
		translateMinY = bgRect.height() - (itemIndex * (itemHeight + boundWidth));

		firstTouch = true;
		drawHelper = new Rect();

		pathEffect = new CornerPathEffect(12);
		// The bitmaps are static, so only the first panel decodes them; later panels reuse the
		// sizes already set.
		if (closeImg == null) {
			closeImg = BitmapFactory.decodeResource(rootView.getContext()
					.getResources(), R.drawable.menu_close);
			menuDrawSizeW = closeImg.getWidth();
			menuDrawSizeH = closeImg.getHeight();
			openImg = BitmapFactory.decodeResource(rootView.getContext()
					.getResources(), R.drawable.menu_open);
		}
	}

	public void onDraw(Canvas canvas) {

		canvas.save();

		// The paint is shared with drawMenu's text, so the stroke width changed for the outline is
		// put back afterwards.
		float StrokeWidth = paint.getStrokeWidth();
		paint.setPathEffect(null);
		canvas.clipRect(bgRect);
		paint.setColor(0xffffffff);
		paint.setStyle(Style.FILL);
		canvas.drawRect(bgRect, paint);
		// Rows are drawn in content coordinates shifted by the scroll offset, which is why the
		// touch code subtracts translateY before hit testing.
		canvas.translate(0, translateY);
		drawHelper.top = bgRect.top + boundWidth - 1;
		drawMenu(canvas, items, 0, drawHelper, 0);
		canvas.restore();

		// The frame is drawn after the rows so its inner edge covers them; its hole exposes
		// bgRect.
		canvas.save();
		canvas.clipRect(panelRect);
		shapeDrawable.setBounds(panelRect);
		shapeDrawable.draw(canvas);
		paint.setStyle(Style.STROKE);
		paint.setColor(0xff444444);
		paint.setPathEffect(pathEffect);
		paint.setStrokeWidth(3);

		canvas.drawRect(panelRect, paint);
		paint.setStrokeWidth(StrokeWidth);
		canvas.restore();
	}

	/**
	 * Recursively lays out and paints rows from helper.top downward; drawindex is the flat index
	 * of fItems[0], and helper.top advances one row pitch per row so nested calls continue below
	 * their parent. Each item's rectangle is stored here for later hit tests.
	 */
	public void drawMenu(Canvas canvas, final KMenuItem[] fItems,
			int drawindex, Rect helper, final int level) {
		int index = drawindex;
		float fixSize = paint.getTextSize() / 2;
		for (int i = 0; i < fItems.length; i++) {
			fItems[i].setRect(bgRect.left + 2, helper.top, bgRect.right - 2,
					helper.top + itemHeight);
			// Expanded parents get a solid fill, blue when selected, while other rows use the
			// left-to-right gradient; selected rows get yellow text.
			if (fItems[i].isExpanded && fItems[i].subMenuItems != null) {
				if (index + i == selectIndex) {
					mutilItemDrawable.getPaint().setColor(0xff0000ff);
					mutilItemDrawable.setBounds(fItems[i].r);
					mutilItemDrawable.draw(canvas);
					paint.setColor(0xffffff00);
				} else {
					mutilItemDrawable.getPaint().setColor(0xff280c00);
					mutilItemDrawable.setBounds(fItems[i].r);
					mutilItemDrawable.draw(canvas);
					paint.setColor(0xffd7f3ff);
				}
			} else {
				if (index + i == selectIndex) {
					selectItemDrawable.setBounds(fItems[i].r);
					selectItemDrawable.draw(canvas);
					paint.setColor(0xffffff00);
				} else {
					itemDrawable.setBounds(fItems[i].r);
					itemDrawable.draw(canvas);
					paint.setColor(0xffd7f3ff);
				}
			}

			// Disabled rows override whichever text colour was chosen above.
			if (!fItems[i].enabled) {
				paint.setColor(Color.GRAY);
			}

			if (fItems[i].subMenuItems != null) {
				// Centres the icon vertically; the indent grows by half the text size per nesting
				// level.
				int fix = (itemHeight - menuDrawSizeH) / 2;
				if (fItems[i].isExpanded) {
					canvas.drawBitmap(openImg, level * fixSize + bgRect.left
							+ boundWidth - 2, helper.top + fix, paint);
				} else {
					canvas.drawBitmap(closeImg, level * fixSize + bgRect.left
							+ boundWidth - 2, helper.top + fix, paint);
				}
			}
			// The label starts after the icon width plus 6 px, with its baseline 8 px above the
			// row bottom.
			canvas.drawText(fItems[i].eventString, level * (fixSize)
					+ bgRect.left + menuDrawSizeW + 6, helper.top
					+ itemHeight - 8, paint);
			helper.top += itemHeight + boundWidth;
			if (fItems[i].isExpanded && fItems[i].subMenuItems != null) {
				KMenuItem[] subItems = fItems[i].subMenuItems;
				drawMenu(canvas, subItems, index + i + 1, helper, level + 1);
				// Later siblings' flat indices must skip the child rows just drawn; e.g. a parent
				// at index 4 with 5 visible children makes the next sibling index 10.
				index += getShowItemsCount(subItems);
			}
		}
	}

	/**
	 * Only the release of D-pad up or down is acted on. Each press moves the selection one row and
	 * queues one row pitch of scroll over 4 frames, adding to a scroll already running, but the
	 * animation is only posted when the new row reaches the visible edge. Returns whether the
	 * selection lies within the visible rows.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDown = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
		boolean isUp = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;

		if (isDown || isUp) {
			switch (event.getAction()) {

			case KeyEvent.ACTION_UP:
				// DOWN is 10, which has both the 8 and 2 bits set, so viewRunnable runs this as an
				// animated vertical scroll.
				moveType = DOWN;
				if (isDown) {
					selectIndex++;
					if (selectIndex > itemIndex) {
						selectIndex = itemIndex;
					}
					if (isRunning) {
						scrollTime += 4;
						scrollACC += -(itemHeight + boundWidth);
					} else {
						scrollTime = 4;
						scrollACC = -(itemHeight + boundWidth);
					}
					// Scrolls only when the selected row's bottom edge is at or below the visible
					// bottom; e.g. with a 41 px pitch and a 500 px area at offset 0, moving to row
					// 12 (bottom 533) scrolls but row 11 (bottom 492) does not.
					if (Math.abs(translateY) + bgRect.height() <= (selectIndex + 1)
							* (itemHeight + boundWidth)) {
						isRunning = true;
						rootView.post(viewRunnable);
					}
				} else if (isUp) {
					selectIndex--;
					selectIndex = selectIndex < 0 ? 0 : selectIndex;
					if (isRunning) {
						scrollTime += 4;
						scrollACC += (itemHeight + boundWidth);
					} else {
						scrollTime = 4;
						scrollACC = (itemHeight + boundWidth);
					}
					// Scrolls up when the selected row's top is at or above the current scroll
					// offset.
					if (Math.abs(translateY) >= (selectIndex)
							* (itemHeight + boundWidth)) {
						isRunning = true;
						rootView.post(viewRunnable);
					}
				}
				firstTouch = true;
				break;
			}
			if (selectIndex >= 0 && selectIndex < itemIndex) {
				rootView.invalidate();
				return true;
			}
		}
		return selectIndex < itemIndex && selectIndex >= 0;
	}

	int itemWidth;

	/**
	 * Returns the flat visible index of the row whose stored rectangle contains the point, or -1.
	 * The point must already be in content coordinates.
	 */
	public int getItemIndex(final KMenuItem[] fItems, float x, float y,
			final int startIndex) {
		int index = startIndex;
		for (int i = 0; i < fItems.length; i++) {
			if (fItems[i].r.contains((int) x, (int) y)) {
				return i + index;
			}

			if (fItems[i].isExpanded && fItems[i].subMenuItems != null) {
				KMenuItem[] subItems = fItems[i].subMenuItems;
				int sIndex = getItemIndex(subItems, x, y, i + index + 1);
				if (sIndex != -1) {
					return sIndex;
				}
				index += getShowItemsCount(subItems);
			}
		}
		return -1;
	}

	/**
	 * Gap between rows and inset of the content area; the row pitch is itemHeight + boundWidth.
	 */
	final static int boundWidth = 5;
	boolean firstTouch;
	static final int DOWN = 10;
	int moveType;
	float firstX, firstY;
	float lastY;
	boolean hasDefMoveType;
	long time;
	long lastTouchTime;
	float distance;
	float speed;
	long timespan;
	int TouchCount;
	static final int Vertical = 2;

	/**
	 * Touch-down selects the row under the finger, a drag of more than one row height scrolls the
	 * list, and release either clicks the row or starts a fling. Returns false only for a first
	 * touch-down outside the panel; every other event is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running scroll, because the runnable sees zero speed on its next frame and
			// stops reposting.
			clearMove();
			hasDefMoveType = false;
			moveType = 0;
			if (firstTouch) {
				firstTouch = false;
				firstX = x;
				firstY = y;
				if (!panelRect.contains((int) x, (int) y)) {
					return false;
				}
			}

			// y - translateY converts the screen y into content coordinates matching the stored
			// row rectangles.
			int i = getItemIndex(items, x, y - translateY, 0);
			if (i >= 0 && i != selectIndex) {
				selectIndex = i;
			}
			rootView.invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			TouchCount++;
			if (!hasDefMoveType) {
				final float fy = firstY;
				float dy = Math.abs(y - fy);
				// vertical drag starts once the finger moved more than one item height
				if (dy > itemHeight) {
					moveType = Vertical;
					hasDefMoveType = true;
				}
			} else if (moveType == Vertical) {
				// Follows the finger by the change since the last event, clamped to
				// [translateMinY, 0].
				translateY += event.getY() - lastY;
				translateY = translateY > 0 ? 0 : translateY;
				if (translateY < translateMinY) {
					translateY = translateMinY;
				}
				if (translateMinY >= 0) {
					translateY = 0;
				}
				// While the list is free to scroll, this records a release speed in px per ms for
				// the fling check, plus a per-frame step and its decay; e.g. 12 px moved after 3
				// move events gives scrollSpeed 12 * 5 / 3 = 20 and scrollACC 20 / 10 * 3 = 6.
				if (translateY > translateMinY && translateMinY < 0) {
					time = event.getEventTime();
					timespan = time - lastTouchTime;
					distance = event.getY() - lastY;
					speed = distance / timespan;
					scrollTime = TouchCount;
					scrollSpeed = (event.getY() - lastY) * 5
							/ (scrollTime);
					scrollACC = scrollSpeed / 10 * TouchCount;

					scrollTime = 0;
				} else {
					scrollSpeed = 0;
					scrollACC = 0;
				}
			}
			rootView.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (moveType < 2 && selectIndex < itemIndex
					&& selectIndex == getItemIndex(items, x, y - translateY, 0)) {// 移动距离小于阀值
															// 且不能滑出
				boolean isClickExpanded = onItemClick(items, 0, selectIndex);
				itemIndex = getShowItemsCount(items);
				translateMinY = bgRect.height()
						- (itemIndex * (itemHeight + boundWidth));
				// Dispatches only for an enabled leaf row, and only when the finger is lifted over
				// the same row it touched down on.
				if (!isClickExpanded && selectIndex == getItemIndex(items, x, y - translateY,
						0)) {
					KMenuItem item = getItem(0, selectIndex, items);
					if (item.enabled)
						RootLayout.dispatchEvent(item.eventID, null);
				}
				rootView.invalidate();
			} else if (moveType == Vertical) {// 移动距离大于阀值
				if (scrollSpeed != 0)// 滑动结束
				{
					// A release faster than 0.5 px/ms becomes an animated fling; e.g. speed 1.2
					// gives rate 2, and with a 600 px panel and 36 px rows scrollACC is 600 and
					// scrollTime 600 / 36, so the list travels 600 px in 36 px steps.
					if (Math.abs(speed) > 0.5f) {
						moveType = DOWN;

						int rate = (int) (speed / 0.5f);
						scrollACC = panelRect.height() * rate / 2;
						int height = itemHeight * rate / 2;
						scrollTime = scrollACC / height;
					}

					// Slower releases keep moveType Vertical, so the runnable subtracts scrollACC
					// from the step each frame: with 20 and 6 the steps are 20, 14, 8 and 2, then
					// it stops after 44 px.
					rootView.post(viewRunnable);
				}
			}
			hasDefMoveType = false;
			// Reset so the next touch-down records a new start point and rechecks that it lies
			// inside the panel.
			firstTouch = true;
			TouchCount = 0;
			break;
		}
		// Stored for every action so the next move measures its delta and time span from here.
		lastY = y;
		lastTouchTime = event.getEventTime();
		return true;
	}

	/**
	 * One animation frame: advances translateY, clamps it and stops at either end, then reposts
	 * itself while scrollSpeed is non-zero. Animated mode spreads scrollACC evenly over the
	 * remaining scrollTime frames; otherwise the step shrinks by scrollACC each frame.
	 */
	Runnable viewRunnable = new Runnable() {
		@Override
		public void run() {
			// bit 8 marks an animated scroll driven by scrollTime/scrollACC
			boolean isAV = (moveType & 8) == 8;
			boolean isV = (moveType & (Vertical)) == Vertical;
			if (isAV) {
				if (scrollTime > 0) {

					// Splits the remaining distance equally; e.g. -41 px over 4 frames gives
					// -10.25 px per frame.
					scrollSpeed = (scrollACC / (scrollTime));
					scrollTime--;
					scrollACC -= scrollSpeed;

				} else {
					clearMove();
				}
			}
			if (isV) {
				translateY += scrollSpeed;
				if (translateY < (int) (translateMinY)) {
					translateY = (int) (translateMinY);
					clearMove();
				}
				if (translateY > 0) {
					translateY = 0;
					clearMove();
				}
				if ((int) (translateMinY) >= 0) {
					translateY = 0;
					clearMove();
				}
			}
			if (!isAV) {
				// Decay stops once the remaining step is no larger than the decrement, so the step
				// never changes sign.
				if (Math.abs(scrollACC) < Math.abs(scrollSpeed)) {
					scrollSpeed -= scrollACC;
				} else {
					clearMove();
				}
			}

			isRunning = true;
			rootView.invalidate();

			if (scrollSpeed != 0) {
				rootView.post(viewRunnable);
			} else {
				isRunning = false;
			}
		}
	};

	/**
	 * Toggles expansion of the row at flat index itemIndex and returns true if it has a submenu.
	 * Returns false for a leaf or an index not found, leaving the tree unchanged.
	 */
	public boolean onItemClick(final KMenuItem[] fItems,
			final int startIndex, final int itemIndex) {
		int index = startIndex;
		for (int i = 0; i < fItems.length; i++) {
			if (index + i == itemIndex) {
				if (fItems[i].subMenuItems != null) {
					fItems[i].isExpanded = !fItems[i].isExpanded;
					return true;
				} else {
					return false;
				}
			} else {
				if (fItems[i].isExpanded && fItems[i].subMenuItems != null) {
					KMenuItem[] subItems = fItems[i].subMenuItems;
					if (onItemClick(subItems, index + i + 1, itemIndex)) {
						return true;
					}
					index += getShowItemsCount(subItems);
				}
			}
		}
		return false;
	}

	/**
	 * Counts the rows that would be drawn: each item plus, recursively, the children of expanded
	 * parents; e.g. 20 items with the fifth expanded over 5 children gives 25.
	 */
	public int getShowItemsCount(KMenuItem[] KMenuItems) {
		int i, ret = 0;
		for (i = 0; i < KMenuItems.length; i++) {
			ret++;
			if (KMenuItems[i].isExpanded && KMenuItems[i].subMenuItems != null) {
				ret += getShowItemsCount(KMenuItems[i].subMenuItems);
			}
		}
		return ret;
	}

	/**
	 * Maps a flat visible index back to its item in the same order as drawMenu, or returns null if
	 * no row has that index.
	 */
	public KMenuItem getItem(final int startIndex, final int index,
			final KMenuItem[] fItems) {
		int indexFix = startIndex;
		for (int i = 0; i < fItems.length; i++) {
			if (index == i + indexFix) {
				return fItems[i];
			} else {
				if (fItems[i].isExpanded && fItems[i].subMenuItems != null) {
					KMenuItem item = getItem(i + 1 + indexFix, index,
							fItems[i].subMenuItems);
					if (item != null) {
						return item;
					}
					indexFix += getShowItemsCount(fItems[i].subMenuItems);
				}
			}
		}
		return null;
	}

	/**
	 * Zeroing scrollSpeed makes viewRunnable stop reposting at the end of its current frame.
	 */
	private void clearMove() {
		scrollTime = 0;
		scrollSpeed = 0;
		scrollACC = 0;
	}

}
