/*
 * Hosts a single MenuPanel for testing. On first draw it builds twenty rows, the fifth holding
 * five sub-rows, in a panel two-thirds the view's width and four-fifths its height centred in the
 * view. It then forwards touches and key releases to that panel, while the SuperView callbacks
 * return empty defaults.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import network.NetEngine;

public class MenuTestView extends SuperView {
	public MenuTestView(Context context) {
		super(context);
		setFocusable(true);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public ViewHandler clone(Context context, ViewHandler superView) {
		return null;
	}


	@Override
	public String getCode() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void handleData(NetEngine.ConnectInfo connectInfo) {
	}

	@Override
	public void handleEvent(int eventID, Object eventObject) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void action(int actionID) {
	}

	MenuPanel mp;
	Paint paint;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mp.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.BLACK);
		int width = getWidth();
		int height = getHeight();
		// E.g. a 480x800 view gives a 320x640 panel with left 80 and top 80.
		int panelWidth = width * 2 / 3, panelHeight = height * 4 / 5;
		int left = (width - panelWidth) / 2, top = (height - panelHeight) / 2;
		int right = left + panelWidth, bottom = top + panelHeight;
		// The panel is built here because the view's size is only known at draw time.
		if (mp == null) {
			Rect r = new Rect(left, top, right, bottom);
			KMenuItem[] items = new KMenuItem[20];
			KMenuItem[] subitems = new KMenuItem[5];
			for (int i = 0; i < subitems.length; i++) {
				subitems[i] = new KMenuItem(0, 0, 0, (i + 1) + ".子菜单项",
						null);
			}
			for (int i = 0; i < items.length; i++) {
				items[i] = new KMenuItem(0, 0, 0, "菜单项" + (i + 1),
						(i == 4) ? subitems : null);
			}
			mp = new MenuPanel(r, items, this);
		}
		mp.onDraw(canvas);
	}

	@Override
	public boolean onCreateMenu(Menu menu, int id) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key releases reach the panel, matching MenuPanel's handling of ACTION_UP; the event
		// still goes to the superclass either way.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (mp.dispatchKeyEvent(event)) {
				invalidate();
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
