package views;

import android.graphics.Rect;

/**
 * 用来表示菜单环上的一个元素
 */
public class KMenuItem {

	// item的位置
	public int x, y;
	// item的推送事件ID
	public int eventID;
	// item的内容串
	public String eventString;
	// 是菜单，还是功能项
	public boolean isExpanded;
	// 菜单是否可用
	public boolean enabled;
	// 功能项会有一个矩形位置
	public Rect r;
	// 子项
	public KMenuItem[] subMenuItems;

	/**
	 * @param mx
	 *            在菜单中的X位置
	 * @param my
	 *            在菜单中的Y位置
	 * @param event
	 *            事件ID
	 * @param eventstr
	 *            实际传递给事件的字符串
	 * @param subitems
	 *            是否是个可合并菜单滴
	 */
	public KMenuItem(int mx, int my, int event, String eventstr,
			KMenuItem[] subitems) {
		this.x = mx;
		this.y = my;
		this.eventID = event;
		this.eventString = eventstr;
		this.subMenuItems = subitems;
		// New items start enabled, and r is never null, so setRect works straight after
		// construction.
		enabled = true;
		r = new Rect();
	}

	/**
	 * @param mx
	 *            在菜单中的X位置
	 * @param my
	 *            在菜单中的Y位置
	 * @param event
	 *            事件ID
	 * @param eventstr
	 *            实际传递给事件的字符串
	 * @param subitems
	 *            是否是个可合并菜单滴
	 * @param enabled
	 *            菜单输入有效标志
	 */
	public KMenuItem(int mx, int my, int event, String eventstr,
			KMenuItem[] subitems, boolean enabled) {
		this(mx, my, event, eventstr, subitems);
		this.enabled = enabled;
	}

	public void setRect(int left, int top, int right, int bottom) {
		// Updates the existing Rect in place, so any code holding r sees the new bounds.
		r.set(left, top, right, bottom);
	}

}
