package stubs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import util.KFloat;
import util.KUtils;

/**
 * The stand-in's trade server (main command 2) and its broker list (3/6): one account held in
 * memory, with its cash, holdings, shareholder codes per market, orders, deals, fund flow,
 * placements and banks. Orders, cancels and bank transfers change it; the queries read it. A
 * request with a wrong account or password is refused: the message goes back as the server's
 * error. Prices and names are the stand-in stock server's (Quotes).
 */
public class Trade {

	/** 营业部: code and name; an account belongs to one. */
	public final String[][] depts = { { "3101", "上海浦东营业部" }, { "3102", "深圳福田营业部" } };
	public String dept = "3101";
	public String account = "3101000086"; // 资金账号
	public String customer = "86"; // 客户号
	public String password = "123456"; // 交易密码
	/** 余额 in fen (1/100 yuan). */
	public long cash = 10000000;
	/** Shareholder codes per market: exchange code (0 深圳, 1 上海), name, code. */
	public final String[][] holders = { { "1", "上海A股", "A310000086" }, { "0", "深圳A股", "0310000086" } };
	/** 证券代码 → holding. */
	public final Map<String, Holding> holdings = new LinkedHashMap<String, Holding>();
	public final List<Order> orders = new ArrayList<Order>();
	public final List<Deal> deals = new ArrayList<Deal>();
	/** 资金流水: date, business, code, price, quantity, amount (signed), balance after. */
	public final List<String[]> flow = new ArrayList<String[]>();
	/** 新股配号: date, code, name, start number, count. */
	public final List<String[]> placements = new ArrayList<String[]>();
	public final List<Bank> banks = new ArrayList<Bank>();
	/** 转账记录: date, time, bank name, direction "CR" in / "CC" out, amount, serial number. */
	public final List<String[]> transfers = new ArrayList<String[]>();
	private int nextNo = 1001;

	public static class Holding {
		public String code;
		public long qty;
		/** Total cost in fen. */
		public long cost;
	}

	public static class Order {
		public String no, date, time, code, bs, type;
		public long qty, price, dealQty, dealPrice;
		public boolean cancelled;
	}

	public static class Deal {
		public String no, orderNo, date, time, code, bs;
		public long qty, price;
	}

	public static class Bank {
		public String code, name, password;
		public long balance;
		/** Passwords asked for: {funds in, bank in, funds out, bank out}. */
		public boolean[] needs;

		Bank(String code, String name, String password, long balance, boolean... needs) {
			this.code = code;
			this.name = name;
			this.password = password;
			this.balance = balance;
			this.needs = needs;
		}
	}

	private final StubServer server;

	Trade(StubServer server) {
		this.server = server;
		hold("600000", 1000, 800000);
		hold("000001", 500, 500000);
		placements.add(new String[] { day(-3), "780001", "新股申购", "100012345", "2" });
		banks.add(new Bank("01", "工商银行", "888888", 5000000, false, true, true, false));
		banks.add(new Bank("02", "建设银行", "666666", 2000000, true, true, false, false));

		server.on(3, 6, req -> {
			Wire.Out out = new Wire.Out().i16(1).z(req.z(2)[1]).z("本机证券").z("").z("");
			out.i16(depts.length);
			for (String[] d : depts) out.z("").z(d[0]).z("").z(d[1]).z(prefix(d[0]));
			return out.bytes();
		});
		server.on(2, 2905, req -> {
			req.skip(16);
			String[] f = req.z(7);
			if (!dept.equals(f[5])) throw new Exception("该账号不属于所选营业部");
			if (!("Z".equals(f[0]) ? account : customer).equals(f[1])) throw new Exception("账号不存在");
			if (!password.equals(f[2])) throw new Exception("交易密码错误");
			Wire.Out out = new Wire.Out().i16(holders.length);
			for (String[] h : holders)
				out.z(h[0]).z(h[1]).z(h[2]).z("").z(account).z("").z(customer).z("").z("").z("1").z("");
			return out.bytes();
		});
		server.on(2, 2910, req -> {
			String[] f = req.z(9);
			check(f[3], f[4]);
			return amounts(quote(new Wire.Out(), f[5]), f[5]).bytes();
		});
		server.on(2, 7972, req -> {
			String[] f = req.z(8);
			check(f[2], f[7]);
			return quote(amounts(new Wire.Out(), f[3]), f[3]).bytes();
		});
		server.on(2, 3900, req -> {
			String[] f = req.z(11);
			return order(f[1], f[2], f[3], f[4], f[5], f[6], "限价委托");
		});
		server.on(2, 7971, req -> {
			String[] f = req.z(13);
			return order(f[1], f[2], f[3], f[4], f[6], null, "市价委托" + f[7]);
		});
		server.on(2, 2913, req -> {
			String[] f = req.z(11);
			check(f[1], f[2]);
			List<Order> list = new ArrayList<Order>();
			for (Order o : orders)
				if (!"1".equals(f[7]) || open(o)) list.add(o);
			return orders(list);
		});
		server.on(2, 2921, req -> {
			String[] f = req.z(12);
			check(f[1], f[2]);
			List<Order> list = new ArrayList<Order>();
			for (Order o : orders)
				if (in(o.date, f[7], f[8])) list.add(o);
			return orders(list);
		});
		server.on(2, 2915, req -> {
			String[] f = req.z(9);
			check(f[1], f[2]);
			List<Deal> list = new ArrayList<Deal>();
			for (Deal d : deals)
				if (d.date.equals(day(0))) list.add(d);
			Wire.Out out = new Wire.Out().i16(list.size());
			for (Deal d : list) {
				String[] h = holder(d.code);
				out.z(d.date).z(d.time).z(h[0]).z(h[1]).z(h[2]).z("").z("").z("").z("").z(d.orderNo).z(d.no).z(d.code)
						.z(name(d.code)).z(d.bs).z(bsName(d.bs)).z("").z("").z(d.time).z(String.valueOf(d.qty))
						.z(yuan(d.price)).z(yuan(d.price * d.qty)).z("");
			}
			return out.bytes();
		});
		server.on(2, 2922, req -> {
			String[] f = req.z(12);
			check(f[1], f[2]);
			List<Deal> list = new ArrayList<Deal>();
			for (Deal d : deals)
				if (in(d.date, f[7], f[8])) list.add(d);
			Wire.Out out = new Wire.Out().i16(list.size());
			for (Deal d : list)
				out.z(d.date).z("").z("").z("证券" + bsName(d.bs)).z("").z("").z(holder(d.code)[2]).z("").z("").z("")
						.z("").z(d.orderNo).z(d.code).z(name(d.code)).z("").z("").z(d.time).z(String.valueOf(d.qty))
						.z(yuan(d.price)).z(yuan(d.price * d.qty));
			return out.bytes();
		});
		server.on(2, 2908, req -> {
			String[] f = req.z(5);
			check(f[1], f[2]);
			long value = 0, profit = 0;
			for (Holding h : holdings.values()) {
				value += price(h.code) * h.qty;
				profit += price(h.code) * h.qty - h.cost;
			}
			return new Wire.Out().i16(1).z("").z("0").z(yuan(cash)).z(yuan(available())).z(yuan(value))
					.z(yuan(cash + value)).z(yuan(profit)).bytes();
		});
		server.on(2, 2907, req -> {
			String[] f = req.z(9);
			check(f[1], f[2]);
			Wire.Out out = new Wire.Out().i16(holdings.size());
			for (Holding h : holdings.values()) {
				String[] hd = holder(h.code);
				long p = price(h.code);
				out.z(hd[0]).z(hd[1]).z(hd[2]).z("").z(h.code).z(name(h.code)).z(String.valueOf(h.qty))
						.z(String.valueOf(sellable(h.code))).z("").z("").z("").z("").z("").z(plain(h.cost / h.qty))
						.z(plain(p * h.qty)).z(plain(p)).z(plain(p * h.qty - h.cost));
			}
			return out.bytes();
		});
		server.on(2, 2925, req -> {
			String[] f = req.z(8);
			check(f[1], f[5]);
			List<String[]> list = new ArrayList<String[]>();
			for (String[] r : flow)
				if (in(r[0], f[2], f[3])) list.add(r);
			Wire.Out out = new Wire.Out().i16(list.size());
			for (String[] r : list) {
				String h = r[2].isEmpty() ? "" : holder(r[2])[2];
				out.z(r[0]).z("").z("").z(r[1]).z("").z("").z("人民币").z("").z("").z(h).z("").z(r[5]).z("").z(r[6])
						.z(r[4]).z(r[3]).z("").z(r[2]);
				for (int i = 18; i < 30; i++) out.z("");
			}
			return out.bytes();
		});
		server.on(2, 2924, req -> {
			String[] f = req.z(11);
			check(f[1], f[2]);
			List<String[]> list = new ArrayList<String[]>();
			for (String[] r : placements)
				if (in(r[0], f[6], f[7])) list.add(r);
			Wire.Out out = new Wire.Out().i16(list.size());
			for (String[] r : list) {
				String[] h = holder(r[1]);
				out.z(r[0]).z("").z(h[2]).z(h[1]).z(r[1]).z(r[2]).z("").z(r[4]).z(r[3]).z("").z("");
			}
			return out.bytes();
		});
		server.on(2, 3901, req -> {
			String[] f = req.z(9);
			if (!password.equals(f[3])) throw new Exception("交易密码错误");
			Order o = null;
			for (Order x : orders)
				if (x.no.equals(f[4])) o = x;
			if (o == null || !holder(o.code)[2].equals(f[2])) throw new Exception("无此委托");
			if (!open(o)) throw new Exception("该委托已" + status(o).substring(1) + "，不能撤单");
			o.cancelled = true;
			byte[] msg = KUtils.stringToBytes("撤单已提交，委托编号：" + o.no);
			return new Wire.Out().i32(msg.length).fixed("撤单已提交，委托编号：" + o.no, msg.length).bytes();
		});
		server.on(2, 4900, req -> {
			String[] f = req.z(7);
			if (!account.equals(f[1])) throw new Exception("账号不存在");
			if (!password.equals(f[2])) throw new Exception("原交易密码错误");
			password = f[3];
			return new Wire.Out().z("交易密码修改成功！").bytes();
		});
		server.on(2, 7909, req -> {
			String[] f = req.z(4);
			check(f[0], f[1]);
			Wire.Out out = new Wire.Out().i16(banks.size());
			for (Bank b : banks) {
				out.z("0").z(b.code).z(b.name).z("").z("").z("");
				for (boolean n : b.needs) out.z(n ? "1" : "0");
				out.z("").z("").z("").z("").z("0").z("0").z("").z("");
			}
			return out.bytes();
		});
		server.on(2, 3902, req -> {
			String[] f = req.z(10);
			if (!account.equals(f[0])) throw new Exception("账号不存在");
			Bank b = null;
			for (Bank x : banks)
				if (x.code.equals(f[3])) b = x;
			if (b == null) throw new Exception("无此银行");
			boolean in = "1".equals(f[5]);
			if (b.needs[in ? 0 : 2] && !password.equals(f[2])) throw new Exception("资金密码错误");
			if (b.needs[in ? 1 : 3] && !b.password.equals(f[4])) throw new Exception("银行密码错误");
			long sum = fen(f[6]);
			if (sum <= 0) throw new Exception("转账金额错误");
			if (sum > (in ? b.balance : available())) throw new Exception(in ? "银行余额不足" : "可取资金不足");
			b.balance += in ? -sum : sum;
			cash += in ? sum : -sum;
			String no = String.valueOf(nextNo++);
			transfers.add(new String[] { day(0), time(), b.name, in ? "CR" : "CC", yuan(sum), no });
			flow(in ? "银行转证券" : "证券转银行", "", 0, 0, in ? sum : -sum);
			return new Wire.Out().z(no).z("").bytes();
		});
		server.on(2, 2917, req -> {
			String[] f = req.z(6);
			if (!account.equals(f[1])) throw new Exception("账号不存在");
			Wire.Out out = new Wire.Out().i16(transfers.size());
			for (String[] t : transfers) {
				out.z(t[3]).z(t[0]).z(t[1]).z(t[2]).z("").z("人民币").z(t[4]).z("成功").z(t[5]);
				for (int i = 9; i < 26; i++) out.z("");
			}
			return out.bytes();
		});
	}

	/** The price of a code in fen: its last price on the stand-in's stock server. */
	public long price(String code) throws Exception {
		return today(code).last;
	}

	long close(String code) throws Exception {
		return today(code).s.prevClose;
	}

	/** A code's trading today on the stand-in's stock server; an unknown code is refused. */
	private Quotes.Day today(String code) throws Exception {
		server.quotes.known(code);
		return server.quotes.day(code);
	}

	String name(String code) {
		Quotes.Stock s = server.quotes.stock(code);
		return s == null ? "证券" + code : s.name;
	}

	/** The shareholder row for a code's market: 6xxxxx and 7xxxxx are 上海, the rest 深圳. */
	public String[] holder(String code) {
		return holders[code.charAt(0) == '6' || code.charAt(0) == '7' ? 0 : 1];
	}

	/** Cash less what open buy orders hold. */
	public long available() {
		long a = cash;
		for (Order o : orders)
			if (open(o) && "B".equals(o.bs)) a -= o.price * o.qty;
		return a;
	}

	public long sellable(String code) {
		Holding h = holdings.get(code);
		long q = h == null ? 0 : h.qty;
		for (Order o : orders)
			if (open(o) && "S".equals(o.bs) && o.code.equals(code)) q -= o.qty;
		return q;
	}

	static boolean open(Order o) {
		return !o.cancelled && o.dealQty < o.qty;
	}

	static String status(Order o) {
		return o.cancelled ? "已撤" : open(o) ? "已报" : "已成";
	}

	private void check(String acct, String pwd) throws Exception {
		if (!account.equals(acct)) throw new Exception("账号不存在");
		if (!password.equals(pwd)) throw new Exception("交易密码错误");
	}

	/** The quote block: market, code, name, close, open, last, high, low, five bids and asks. */
	private Wire.Out quote(Wire.Out out, String code) throws Exception {
		if (code.length() != 6 || !KUtils.isNum(code)) throw new Exception("无此证券代码");
		long p = price(code);
		long vol = Long.parseLong(code) % 97 + 1;
		out.i32(Integer.parseInt(holder(code)[0])).fixed(code, 9).fixed(name(code), 26).i32(kf(close(code), 2)).i32(kf(close(code), 2))
				.i32(kf(p, 2)).i32(kf(p + 5, 2)).i32(kf(p - 5, 2));
		for (int k = 0; k < 5; k++) out.i32(kf(p - k, 2)).i32(kf(vol * (k + 1), 0));
		for (int k = 0; k < 5; k++) out.i32(kf(p + 1 + k, 2)).i32(kf(vol * (5 - k), 0));
		return out;
	}

	/** 可买, 持有, 可卖, unit. */
	private Wire.Out amounts(Wire.Out out, String code) throws Exception {
		Holding h = holdings.get(code);
		long buy = available() / (price(code) + 1) / 100 * 100;
		return out.z(String.valueOf(buy)).z(String.valueOf(h == null ? 0 : h.qty)).z(String.valueOf(sellable(code))).z("股");
	}

	private byte[] order(String holderCode, String pwd, String bs, String code, String qtyText, String priceText, String type)
			throws Exception {
		if (!password.equals(pwd)) throw new Exception("交易密码错误");
		if (code.length() != 6 || !KUtils.isNum(code)) throw new Exception("无此证券代码");
		if (!holder(code)[2].equals(holderCode)) throw new Exception("股东代码与证券市场不符");
		long qty = KUtils.isNum(qtyText) ? Long.parseLong(qtyText) : 0;
		if (qty <= 0) throw new Exception("委托数量错误");
		boolean buy = "B".equals(bs);
		if (buy && qty % 100 != 0) throw new Exception("买入数量必须为100的整数倍");
		long market = buy ? price(code) + 1 : price(code);
		long p = priceText == null ? market : fen(priceText);
		if (p > close(code) * 11 / 10 || p < close(code) * 9 / 10 + 1) throw new Exception("委托价格超出涨跌幅限制");
		if (buy && p * qty > available()) throw new Exception("可用资金不足");
		if (!buy && qty > sellable(code)) throw new Exception("可卖数量不足");
		Order o = new Order();
		o.no = String.valueOf(nextNo++);
		o.date = day(0);
		o.time = time();
		o.code = code;
		o.bs = bs;
		o.type = type;
		o.qty = qty;
		o.price = p;
		orders.add(o);
		// The rule that fills: a buy at or above the best ask, a sell at or below the best bid.
		if (buy ? p >= market : p <= market) fill(o, market);
		return new Wire.Out().z(o.no).z(holder(code)[0]).z(holderCode).z("委托已提交，委托编号：" + o.no + "，" + status(o)).bytes();
	}

	private void fill(Order o, long p) {
		o.dealQty = o.qty;
		o.dealPrice = p;
		Deal d = new Deal();
		d.no = String.valueOf(nextNo++);
		d.orderNo = o.no;
		d.date = o.date;
		d.time = o.time;
		d.code = o.code;
		d.bs = o.bs;
		d.qty = o.qty;
		d.price = p;
		deals.add(d);
		long amount = p * o.qty;
		Holding h = holdings.get(o.code);
		if ("B".equals(o.bs)) {
			cash -= amount;
			hold(o.code, o.qty, amount);
		} else {
			cash += amount;
			h.cost -= h.cost * o.qty / h.qty;
			h.qty -= o.qty;
			if (h.qty == 0) holdings.remove(o.code);
		}
		flow("证券" + bsName(o.bs), o.code, p, o.qty, "B".equals(o.bs) ? -amount : amount);
	}

	private void hold(String code, long qty, long cost) {
		Holding h = holdings.get(code);
		if (h == null) {
			h = new Holding();
			h.code = code;
			holdings.put(code, h);
		}
		h.qty += qty;
		h.cost += cost;
	}

	private void flow(String business, String code, long price, long qty, long amount) {
		flow.add(new String[] { day(0), business, code, price == 0 ? "" : yuan(price), qty == 0 ? "" : String.valueOf(qty),
				yuan(amount), yuan(cash) });
	}

	private byte[] orders(List<Order> list) {
		Wire.Out out = new Wire.Out().i16(list.size());
		for (Order o : list) {
			String[] h = holder(o.code);
			out.z(o.date).z(o.time).z(h[0]).z(h[1]).z(h[2]).z("").z("").z("").z("").z(o.no).z(o.code).z(name(o.code))
					.z(o.bs).z(bsName(o.bs)).z(String.valueOf(o.qty)).z(yuan(o.price)).z("").z(status(o))
					.z(String.valueOf(o.dealQty)).z(o.dealQty == 0 ? "0" : yuan(o.dealPrice)).z("").z("").z(o.type);
		}
		return out.bytes();
	}

	static String bsName(String bs) {
		return "B".equals(bs) ? "买入" : "卖出";
	}

	/** The department's account prefix: its code, then zeros to an account's length. */
	String prefix(String deptCode) {
		return (deptCode + "0000000000").substring(0, account.length());
	}

	static boolean in(String date, String begin, String end) {
		return date.compareTo(begin) >= 0 && date.compareTo(end) <= 0;
	}

	static int kf(long v, int digits) {
		return new KFloat((int) v, digits, 0).float2int();
	}

	/** Fen as yuan text with two decimals, e.g. 1050 → "10.50", -5 → "-0.05". */
	public static String yuan(long fen) {
		long a = Math.abs(fen);
		return (fen < 0 ? "-" : "") + a / 100 + "." + (a % 100 < 10 ? "0" : "") + a % 100;
	}

	/** Yuan text with no trailing zeros, as the holdings reply sends its amounts: "8.00" → "8". */
	static String plain(long fen) {
		return new java.math.BigDecimal(yuan(fen)).stripTrailingZeros().toPlainString();
	}

	/** Yuan text as fen: "10.5" → 1050; not a number → 0. */
	public static long fen(String yuan) {
		try {
			return Math.round(Double.parseDouble(yuan) * 100);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The date, in China's zone, days from today: YYYYMMDD. */
	public static String day(int days) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		c.add(Calendar.DATE, days);
		return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE));
	}

	static String time() {
		return String.format("%06d", Login.now());
	}
}
