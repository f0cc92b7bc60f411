/*
 * Root container that hosts one active screen in a placeholder, keeps the back history, and draws
 * overlays on top: spinning progress drawables, a slide transition and a menu panel. showView
 * swaps the current ViewHandler, pushes the old one onto historyViewStack, snapshots it to a
 * bitmap and starts superRunnable. That runnable reposts itself each frame to advance the rotation
 * or the slide. Most state is static and reached through root, which only the XML constructor
 * sets, so the XML layout must be inflated before any static method runs. dispatchEvent and
 * dispatchQuoteEvent turn event ids into new screens or forward them to the current screen.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gp.activitys.KDS;
import gp.activitys.R;

import java.util.ArrayList;
import java.util.Stack;

import network.NetEngine;

import system.Sys;

public class RootLayout extends LinearLayout {
	/**
	 * Set only by the attribute constructor; the static helpers dereference it without a check.
	 */
	public static RootLayout root;
	public static boolean keepRunning;
	
	int translateX;
	int translateW;
	
	/**
	 * 0 for forward navigation and 1 for back; it is passed to the new view's action.
	 */
	public int actionType;
	
	float mCurrentDegrees;
	
	/**
	 * Selects what superRunnable animates: 0 rotates progress spinners, 1 slides, and -1 means
	 * idle.
	 */
	int runType;
	Runnable superRunnable = new Runnable() { 
        public void run() {
        	// On each tick mode 0 adds 15 degrees and wraps to 0 once past 360. Mode 1 moves
        	// translateX by translateW (±80), clamped to ±screen_width; for example, starting at 0
        	// with -80 it reaches -screen_width after screen_width/80 ticks.
        	switch(runType) {
        	case 0:
	        	mCurrentDegrees += 15f;
	        	if (mCurrentDegrees > 360f) {
	        		mCurrentDegrees = 0f;
	        	}
	        	break;
        	case 1:
	        	translateX += translateW;
	        	if (translateX < -screen_width) {
	        		translateX = -screen_width;
	        	} else if (translateX > screen_width) {
	        		translateX = screen_width;
	        	}
	        	break;
        	}
        	invalidate();
        	
        	boolean willrun = false;
        	// The slide continues while translateX has not yet reached the edge in the direction
        	// of translateW.
        	if ((translateX > -screen_width && translateW < 0) || (translateX < screen_width && translateW > 0)) {
        		willrun = true;
        	}
        	// The runnable reposts itself while animating. When a slide finishes, it calls action
        	// on the current view instead. Otherwise it resets all animation state.
        	if (keepRunning && ((runType == 0 && drawList.size() > 0) || (willrun && runType == 1))) {
        		post(superRunnable);
        	} else if (runType == 1 && currViewStack.size() > 0) {
        		ViewHandler cv = currViewStack.elementAt(0);
        		cv.action(actionType);
        	} else {
        		runType = -1;
        		keepRunning = false;
        		translateW = 0;
        	}
        } 
    };
    
    public RootLayout(Context context) {
        super(context);
    }
    
    public RootLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	root = this;
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    	
    	// When the menu panel is shown, it replaces the whole overlay pass.
    	if (!isShowMenuPanel || menuPanel == null) {
    		if (keepRunning) {
    	    }
    	
    		boolean hasprogress = false;
	    	for (Drawer d : drawList) {
	    		canvas.save();
	        	canvas.translate(d.x, d.y);
	        	// Type 1 drawers are spinners, rotated about their own centre by mCurrentDegrees.
	        	// If no spinner is drawn, keepRunning is cleared and the rotation loop stops at
	        	// its next tick.
	        	if (d.type == 1) {
	        		int w = d.r.right - d.r.left;
	        		int h = d.r.bottom - d.r.top;
	        		canvas.rotate(mCurrentDegrees, w / 2, h / 2);
	        		hasprogress = true;
	        	}
	        	d.drawable.draw(canvas);
	    		canvas.restore();
	    	}
	    	if (!hasprogress) {
	    		keepRunning = false;
	    	}
    	} else {
    		menuPanel.onDraw(canvas);
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// The view's own background is skipped while a slide is running.
    	if (keepRunning && runType == 1) {
    		
    	} else {
    		super.onDraw(canvas);
    	}
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	boolean  handled = true;
    	// While a panel exists it takes every touch. When the panel returns false it is dropped
    	// and the screen redrawn; the touch is still reported as handled.
    	if (menuPanel != null) {
    		if (!menuPanel.onTouchEvent(event)) {
    			menuPanel = null;
    			isShowMenuPanel = false;
    			invalidate();
    		}
    	} else {
    		handled = super.dispatchTouchEvent(event);
    	}
    	return handled;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean handled = true;
    	// Keys go only to a shown panel and are then always reported as handled.
    	if (isShowMenuPanel && menuPanel != null) {
    		if (menuPanel.dispatchKeyEvent(event)) {
    			invalidate();
    		}
    	} else {
    		handled = super.dispatchKeyEvent(event);
    	}
    	return handled;
    }
    
    public static int screen_height;
    public static int screen_width;
    public static int title_height;
    public static MenuPanel menuPanel;
    public static boolean isShowMenuPanel;
    
    public static Stack<ViewHandler> historyViewStack = new Stack<ViewHandler>();
    /**
     * Holds the current screen at index 0; showView pops before pushing, so it normally holds one
     * entry.
     */
    public static Stack<ViewHandler> currViewStack = new Stack<ViewHandler>();
    public static Stack<ViewHandler> forwardViewStack = new Stack<ViewHandler>();
    
    public static void start() {
    	if (root != null) {
	    	root.runType = 0;
	    	keepRunning = true;
	    	root.post(root.superRunnable);
    	}
    }
    
    public static void startScroll() {
    	if (root != null) {
	    	root.runType = 1;
	    	// translateX is reset so every slide starts from rest; the direction comes from
	    	// translateW, which the caller sets beforehand.
	    	root.translateX = 0;
	    	keepRunning = true;
	    	root.post(root.superRunnable);
    	}
    }
    
    public static void stop() {
    	keepRunning = false;
    }
    
    /**
     * One overlay item that dispatchDraw paints at offset (x, y). Type 1 marks a spinner, and r
     * gives the size used to find its rotation centre.
     */
    public static class Drawer {
    	public int type;
    	public int x;
    	public int y;
    	public Drawable drawable;
    	public Rect r;
    	
    	public Drawer(int t, int dx, int dy, Drawable d, Rect rect) {
    		type = t;
    		x = dx;
    		y = dy;
    		drawable = d;
    		r = rect;
    	}
    }
    
    public static ArrayList<Drawer> drawList = new ArrayList<Drawer>();
    
    public static void addDraw(Drawer drawer) {
    	drawList.add(drawer);
    }
    
    public static void clearDraw() {
    	// Clearing the overlays also closes the menu panel and stops the animation loop.
    	keepRunning = false;
    	menuPanel = null;
    	isShowMenuPanel = false;
    	drawList.clear();
    }
    
    public static final RootLayout getRoot() {
        return root;
    }
    
    public void addProgress() {
    	// A 50x50 spinner centred in drawRect; in a 480x800 area it is drawn at (215, 375).
    	int pd_w = 50;
    	int pd_h = 50;
    	
    	RotateDrawable rd = (RotateDrawable) getContext().getResources().getDrawable(R.drawable.progress_small_titlebar);
		Rect r = new Rect(0,0,pd_w,pd_h);
		rd.setBounds(r);
		rd.setVisible(true, true);
		RootLayout.addDraw(new Drawer(1, (drawRect.width() - pd_w) / 2, (drawRect.height() - pd_h) / 2, rd, r));
    }
    
    /**
     * Also turns on the activity's title-bar indeterminate progress, then starts the rotation
     * loop.
     */
    public static void startProgress() {
    	((Activity) root.getContext()).setProgressBarIndeterminateVisibility(true);
    	root.addProgress();
    	start();
    }
    
    public static void showView(ViewHandler v, boolean isBack) {
    	// The outgoing screen is popped first; a null v means the popped view is shown again.
    	View currView = null;
    	if (currViewStack.size() > 0) {
    		currView = (View) currViewStack.pop();
    	}
    	View sv = null;
    	if (v != null) {
    		sv = (View) v;
    	} else {
    		sv = currView;
    	}
    	
    	if (sv != null) {
	    	if (!isBack) {
	    		sv.setLayoutParams(new LinearLayout.LayoutParams(
	    			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
	    	}
	    	
	    	if (!isBack && currView != null && currView != sv) {
	    		((View) v).setLayoutParams(new LinearLayout.LayoutParams(
		    			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
	    		// Login screens are never put in history, so going back skips past them.
	    		if (!(currView instanceof LoginGfView) &&!(currView instanceof TrdLoginView)) {
	    			historyViewStack.push((ViewHandler) currView);
	    		}
	    	}
	    	
	    	// The outgoing view is killed, and its drawing cache is copied into root.drawingCache
	    	// as the picture for the slide. Any earlier snapshot is recycled first.
	    	if (currView != null) {
	    		((ViewHandler) currView).kill();
	    		
	    		if (root.drawingCache != null) {
	    			root.drawingCache.recycle();
	    		}
	    		root.drawingCache = null;
	    		
	    		Bitmap cbm = currView.getDrawingCache();
		    	if (cbm == null) {
		    		currView.buildDrawingCache();
		    		cbm = currView.getDrawingCache();
		    	}
		    	if (currView.isDrawingCacheEnabled()  && cbm != null) {
	    			root.drawingCache = Bitmap.createBitmap(cbm);
		    	}
	    	}
	    	
	    	currViewStack.push((ViewHandler) sv);
	    	// A slide runs on every back navigation, and on a forward one only when a snapshot
	    	// exists. translateW is 80 for back and -80 for forward.
	    	if (!isBack && root.drawingCache != null || isBack) {
	    		root.translateW = isBack ? 80 : -80;
	    		RootLayout.startScroll();
	    	}
	    	
	    	LinearLayout placeholder = (LinearLayout)root.findViewById(R.id.placeholder);
	    	placeholder.removeAllViews();
	    	placeholder.addView(sv);
	    	
	    	ViewHandler vh = (ViewHandler) sv;
	    	Menu omenu = KDS.activity.OptionsMenu;
	    	// The options menu is rebuilt from the view's own items; if onCreateMenu returns
	    	// false, the default navigation menu is used.
	    	if (omenu != null) {
	    		omenu.clear();
		    	if (!vh.onCreateMenu(omenu, 0)) {
		    		MenuInflater mi = KDS.activity.getMenuInflater();
		    		mi.inflate(R.menu.menu_navigation, omenu);
		    	}
	    	}
	    	
	    	KDS.activity.registerForContextMenu(sv);
	    		    	
	    	sv.requestFocus();
	    	sv.setEnabled(true);
	    	sv.setLongClickable(true);
	    	
	    	RootLayout.root.invalidate();
	    	RootLayout.root.actionType = isBack ? 1 : 0;
	    	// Without a snapshot, action runs at once; otherwise superRunnable calls it when the
	    	// slide ends.
	    	if (root.drawingCache == null) {
	    		((ViewHandler) sv).action(RootLayout.root.actionType);
	    	}
    	}
    }
    
    public static boolean refresh() {
    	if (currViewStack.size() == 0) {
    		return false;
    	} else {
    		// Popping first means showView sees no outgoing view, so the clone replaces the screen
    		// without adding a history entry.
    		ViewHandler currView = currViewStack.pop();
    		showView(currView.clone(root.getContext(), currView), false);
    		return true;
    	}
    }
    
    /**
     * Starts from the static screen size; onLayout overwrites it with the laid-out right and
     * bottom whenever both are positive.
     */
    public Rect drawRect = new Rect(0,0,screen_width,screen_height);
    public static Rect getDrawRect() {
    	return root.drawRect;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if (r > 0 && b > 0) {
	    	drawRect.left = 0;
			drawRect.top = 0;
			drawRect.right = r;
			drawRect.bottom = b;
    	}
    	
    	super.onLayout(changed, l, t, r, b);
    }
    
    /**
     * Back first closes an open menu panel. Otherwise it shows the previous screen, and returns
     * false when the history is empty, which dispatchEvent treats as exit.
     */
    public static boolean useReturn() {
    	boolean result = false;
    	if (isShowMenuPanel) {
    		menuPanel = null;
    		isShowMenuPanel = false;
    		root.invalidate();
    		result = true;
    	} else {
    		clearDraw();
    		if (historyViewStack.size() > 0) {
    			// 返回
    			ViewHandler v = historyViewStack.pop();
    			RootLayout.showView(v, true);
    			result = true;
    		} else {
    			result = false;
    		}
    	}
    	return result;
    }
    
    public static View getCurrView() {
    	// Expects at least one view on currViewStack.
    	return (View) currViewStack.elementAt(0);
    }
    
    public static void showMenuPanel(KMenuItem[] items) {
    	View v = getCurrView();
    	int width = v.getWidth();
		int height = v.getHeight();
		// The panel is 2/3 of the width and 4/5 of the height. In landscape the width shrinks to
		// 4/5 of that and the height becomes height minus two title bars; for example, at 800x480
		// the width is 533*4/5 = 426. The panel is centred.
		int panelWidth = width * 2 / 3;
		int panelHeight = height * 4 / 5;
		if (width > height) {
			panelWidth = panelWidth * 4 / 5;
		}
		if (width > height) {
			panelHeight = height - title_height * 2;
		}
		
		int left = (width - panelWidth) / 2;
		int top = (height - panelHeight) / 2;
		int right = left + panelWidth;
		int bottom = top + panelHeight;
		Rect r = new Rect(left, top, right, bottom);
		menuPanel = new MenuPanel(r, items, v);
		isShowMenuPanel = true;
		root.invalidate();
    }
    
    public static void setTitle(String title) {
    	TextView tv = (TextView)root.findViewById(R.id.textTitle);
    	tv.setText(title);
    	tv.setTextColor(Color.WHITE);
    }
    
    public static void setTitle(int titleid) {
    	TextView tv = (TextView)root.findViewById(R.id.textTitle);
    	tv.setText(titleid);
    	tv.setTextColor(Color.WHITE);
		tv.invalidate();
    }
    
    public static void setTitle(String title, int color) {
    	TextView tv = (TextView)root.findViewById(R.id.textTitle);
    	tv.setText(title);
    	tv.setTextColor(color);
		tv.invalidate();
    }
    
    public static void clearViewStack() {
		currViewStack.clear();
    	historyViewStack.removeAllElements();
    }
    
    public static Bitmap getPreDrawingCache() {
    	return root.drawingCache;
    }
    
    public Bitmap drawingCache;
    
    public static void dispatchEvent(int eventID, MenuItem item) {
		// Overlays are cleared before any event is handled.
		clearDraw();
		switch(eventID) {
		case ViewTool.EVENT_BACK:
    		if (!useReturn()) {
    			clearDraw();
    			clearViewStack();
    			NetEngine.clearConnection();
				KDS.onExit();
    		}
			break;
		case ViewTool.EVENT_EXIT:
    		clearViewStack();
			KDS.onExit();
			break;
			
		case ViewTool.EVENT_MAIN_PAGE:
			MainGridView vc = new MainGridView(KDS.activity);
			RootLayout.showView(vc, false);
			break;
			
		case ViewTool.EVENT_REFRESH_1:
			((ViewHandler) getCurrView()).handleEvent(ViewTool.EVENT_REFRESH_1, null);
			break;
			
		case ViewTool.EVENT_ABOUT:
			KDS.activity.showDialog(KDS.DIALOG_ABOUT_ID);
			break;
			
		// menu
		case ViewTool.EVENT_ORDER:
	    	StkRankingView svr = new StkRankingView(root.getContext());
			RootLayout.showView(svr, false);
			break;
			
		case ViewTool.EVENT_DAPAN_ORDER:
			StkRankingView sva = new StkRankingView(root.getContext());
			sva.setModeID(1);
			RootLayout.showView(sva, false);
			break;
			
		case ViewTool.EVENT_MYCODES:
			StkMyCodesView vbc = new StkMyCodesView(root.getContext());
			RootLayout.showView(vbc, false);
			break;
			
		case ViewTool.EVENT_BUY:
		case ViewTool.EVENT_SALE:
			// BUY maps to 0 and SALE to 1. A user who is not logged in gets the trade login
			// screen, which carries redirection id+2 and the current code.
			int id = eventID == ViewTool.EVENT_BUY ? 0 : 1;
			ViewHandler vh = (ViewHandler) getCurrView();
			if (Sys.isLogined) {
				ScrollViewLayout tv = ScrollViewLayout.inflate(R.layout.trade_buyandsale, root.getContext(), 
						id, vh.getCode());
				tv.show();
			} else {
				TrdLoginView trdLogin = (TrdLoginView) ScrollViewLayout.inflate(R.layout.tradelogin, root.getContext());
				trdLogin.setRedirection(id + 2);
				trdLogin.setViewData(vh.getCode());
				trdLogin.show();
			}
			break;
			
		default:
			// stock code
			if (eventID > 100000 && eventID < 1000000) {
				KDS.goStock(Integer.toString(eventID));
				
			// add current code to my codes
			} else
			if (ViewTool.EVENT_ADDTO_MYCODES == eventID) {
				ViewHandler currView = (ViewHandler) getCurrView();
				if (currView.getCode() != null) {
					StkMyCodesView.addCode(currView.getCode());
				}
			// dispatch to child window
			} else {
				// Any other id goes to the current view, with the menu item as its data.
				ViewHandler currView = (ViewHandler) getCurrView();
				currView.handleEvent(eventID, item);
			}
			
		}
	}
    
    public static void dispatchQuoteEvent(int eventID, String code, String name) {
    	View v;
    	
		// Each quote event opens a new screen for the code; F10 uses the listinfo layout with mode
		// 4. Unknown ids do nothing.
		switch (eventID) {
		case ViewTool.EVENT_QUOTE_FENSHI:
			v = new StkMinuteView(root.getContext(), code);
			RootLayout.showView((ViewHandler) v, false);
			break;
			
		case ViewTool.EVENT_QUOTE_KLINE:
			v = new StkKLineView(root.getContext(), code);
			RootLayout.showView((ViewHandler) v, false);
			break;
			
		case ViewTool.EVENT_QUOTE_BAOJIA:
    		StkQuoteView qc = new StkQuoteView(root.getContext(), code);
			RootLayout.showView(qc, false);
			break;
			
		case ViewTool.EVENT_QUOTE_FENBI:
			StkBrushstrokeView bc = new StkBrushstrokeView(root.getContext(), code);
			RootLayout.showView(bc, false);
			break;
			
		case ViewTool.EVENT_QUOTE_F10:
			ListViewLayout.inflate(R.layout.listinfo, root.getContext(), 4, null,
					code, name).show();
			break;
		}
	}
}
