/*
 * One text item, with an optional title, that works out its own bounds from a Paint and draws
 * itself on a Canvas. `initText` places the value left-aligned at a point. `initBox` places the
 * title left-aligned and the value right-aligned so that it ends at `valueX`. `draw` renders only
 * items whose `type` is 0.
 */
package views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DrawItem {
	public int type;
	public Rect rect;
	public Object value;
	public Paint p;
	public int color;

	public int titleColor;
	public Rect titleRect;
	public String title;

	public DrawItem() {

	}

	public DrawItem(int type, Rect rect, Object value, int color) {
		this.type = type;
		this.rect = rect;
		this.value = value;
		this.color = color;
	}

	/**
	 * `value` must be a String, or the cast throws.
	 */
	public void initText(int x, int y, Paint paint) {
		p = paint;
		String value = (String) this.value;
		rect = new Rect();
		p.getTextBounds(value, 0, value.length(), rect);
		// Height and width are read from `getTextBounds` before `top` and `left` are overwritten.
		// For example, a height of 25 at y=100 gives bottom 125 and top 100.
		rect.bottom = rect.height() + y;
		rect.top = y;
		rect.right = rect.width() + x;
		rect.left = x;
	}

	/**
	 * `title` must be set before the call, because its bounds are measured here.
	 */
	public void initBox(int titleX, int titleY, int valueX, int valueY, Paint paint) {
		p = paint;

		titleRect = new Rect();
		p.getTextBounds(title, 0, title.length(), titleRect);
		titleRect.bottom = titleRect.height() + titleY;
		titleRect.top = titleY;
		titleRect.right = titleRect.width() + titleX;
		titleRect.left = titleX;

		String value = (String) this.value;
		rect = new Rect();
		p.getTextBounds(value, 0, value.length(), rect);
		rect.bottom = rect.height() + valueY;
		rect.top = valueY;

		// Right-aligns the value: width 40 with valueX 300 gives left 260 and right 300.
		rect.left = valueX - rect.width();
		rect.right = valueX;
	}

	public void draw(Canvas cv) {
		if (type == 0) {
			if (title != null) {
				p.setColor(titleColor);
				p.setTextAlign(Paint.Align.LEFT);
				// `top` holds the y passed to init, and `drawText` uses it as the baseline.
				cv.drawText(title, titleRect.left, titleRect.top, p);
			}
			String tmp = (String) value;
			p.setColor(color);
			p.setTextAlign(Paint.Align.LEFT);
			cv.drawText(tmp, rect.left, rect.top, p);
		}
	}
}
