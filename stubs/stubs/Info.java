/*
 * Builds a fixed menu tree once in the constructor and registers one handler per command on the
 * server; the handlers only read the tree. The coupon command gives nothing and only replies with
 * text, and a password change lives in this object's map alone, so a new Info starts every phone
 * at "0" again.
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's info server and the system server's user services: a small tree of menus and
 * texts looked up by menu id or resource key (help 4/1003, whose menu id "f" asks Quotes for F10; menu 4/3001, text 4/3002), the coupon
 * for a friend (3/13) and the login password change (3/2), checked against the password it holds
 * for each phone.
 */
public class Info {

	/** One menu (with items) or one text of the tree. */
	private static class Node {
		final String id, title, text;
		final List<Node> items = new ArrayList<Node>();

		Node(String id, String title, String text) {
			this.id = id;
			this.title = title;
			this.text = text;
		}
	}

	/** Every node by its menu id or resource key. */
	public final Map<String, Node> nodes = new HashMap<String, Node>();
	/** The login password of each phone; a phone not here has the app's default "0". */
	public final Map<String, String> passwords = new HashMap<String, String>();

	Info(final StubServer server) {
		Node vp = menu(null, "GDPL?MENU_ID=x&CUSTOMER_LEVEL=x", "观点");
		Node day = menu(vp, "GD01", "今日观点");
		text(day, "GD0101", "大盘综述", "沪深两市今日小幅高开，成交温和放大，权重板块护盘，指数在五日均线上方整理。");
		text(day, "GD0102", "板块热点", "券商、有色金属板块走强，资金流入居前；地产板块回调。");
		text(vp, "GD02", "操作策略", "控制仓位，逢低关注业绩确定的蓝筹股，不追高题材股。");
		Node jy = menu(null, "TZJY?MENU_ID=x&CUSTOMER_LEVEL=x", "投资教育");
		text(jy, "JY01", "新股民入门", "开户后先熟悉委托方式、交易时间和涨跌停规则，再小额试手。");
		Node basic = menu(jy, "JY02", "基础知识");
		text(basic, "JY0201", "什么是市盈率", "市盈率是股价除以每股收益，用来衡量股价相对盈利的高低。");
		text(jy, "JY03", "风险提示", "股市有风险，入市需谨慎。投资者应根据自身承受能力决定投资。");
		Node help = menu(null, "9", "帮助");
		text(help, "H01", "登录说明", "输入手机号码后点击登录，程序自动连接服务器；下次启动自动登录。");
		Node trade = menu(help, "H02", "交易说明");
		text(trade, "H0201", "委托下单", "在交易菜单中选择买入或卖出，输入代码、价格和数量后确认。");
		text(help, "H03", "行情操作", "在个股输入框中输入代码或拼音首字母即可查看个股行情。");

		// Help and its items: menu id, customer level, stock code, cpid.
		server.on(4, 1003, req -> {
			String id = req.z();
			if ("f".equals(id)) return server.quotes.f10(req.z(2)[1]);
			Node n = nodes.get(id);
			Wire.Out out = new Wire.Out().z(n == null || n.text == null ? "" : n.text);
			List<Node> items = n == null ? new ArrayList<Node>() : n.items;
			out.i16(items.size());
			for (Node i : items) out.z(i.id).z(i.title).z(n.id).z(i.text == null ? "1" : "0");
			return out.bytes();
		});
		// A menu for a key: key, offset, count.
		server.on(4, 3001, req -> {
			Node n = nodes.get(req.z());
			List<Node> items = n == null ? new ArrayList<Node>() : n.items;
			int from = Math.min(req.i32(), items.size());
			List<Node> part = items.subList(from, Math.min(items.size(), from + req.i32()));
			Wire.Out out = new Wire.Out().i32(items.size()).i16(part.size());
			for (Node i : part) out.z(i.id).z(i.title).i8(i.text == null ? 1 : 0);
			return out.bytes();
		});
		// A text for a key: key, offset, count (of characters).
		server.on(4, 3002, req -> {
			Node n = nodes.get(req.z());
			String t = n == null || n.text == null ? "" : n.text;
			int from = Math.min(req.i32(), t.length());
			return new Wire.Out().i32(t.length()).z(t.substring(from, Math.min(t.length(), from + req.i32()))).bytes();
		});
		// Coupon for a friend: my phone, friend's phone.
		server.on(3, 13, req -> {
			String my = req.z(), friend = req.z();
			return new Wire.Out().z("已向好友" + friend + "赠送优惠券，感谢" + my + "的推荐。").bytes();
		});
		// Login password change: phone, old, new; "1" when the old one is right, else "0".
		server.on(3, 2, req -> {
			String phone = req.z(), old = req.z(), psw = req.z();
			if (!old.equals(passwords.getOrDefault(phone, "0"))) return new Wire.Out().z("0").bytes();
			passwords.put(phone, psw);
			return new Wire.Out().z("1").bytes();
		});
	}

	private Node menu(Node parent, String id, String title) {
		return add(parent, new Node(id, title, null));
	}

	private Node text(Node parent, String id, String title, String text) {
		return add(parent, new Node(id, title, text));
	}

	private Node add(Node parent, Node n) {
		if (parent != null) parent.items.add(n);
		nodes.put(n.id, n);
		return n;
	}
}
