/*
 * Each handler registered in the constructor reads a fixed count of fields and checks the account
 * and password first. It refuses by throwing an Exception that carries the error text, and field
 * positions differ per command. The constructor seeds the funds, one fund account, two holdings
 * and two orders of earlier days, so the deals query has rows from the start. Order numbers count
 * up from 5001 across all types. Trade cash is shared with the trade server: purchases subtract
 * the amount and cancels add it back, and that amount is zero for redemptions and conversions.
 * Available shares are worked out by available() from today's open orders.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.KUtils;

/**
 * The stand-in's fund server (main command 2: lookup 255, deals 130/140/150/170, companies 210,
 * account opening 100, queries 190/120/200/110, cancel 160) for the trade server's account: a
 * small table of funds and their companies, the account's fund accounts per company, its fund
 * holdings and its fund orders, held in memory. A purchase takes its amount from the trade
 * account's cash at once and a cancel gives it back; a redemption or conversion holds its shares
 * until cancelled. Orders of earlier days count as confirmed (the deals query); today's are open.
 * A wrong account or password is refused with the server's error.
 */
public class Funds {

	/** 基金公司: code, name. */
	public String[][] companies = { { "01", "华夏基金" }, { "02", "南方基金" }, { "03", "嘉实基金" } };
	/** 基金帐户 by company code. */
	public final Map<String, String> accounts = new LinkedHashMap<String, String>();
	public final List<Fund> funds = new ArrayList<Fund>();
	/** 基金代码 → holding. */
	public final Map<String, Holding> holdings = new LinkedHashMap<String, Holding>();
	public final List<Order> orders = new ArrayList<Order>();
	/** The account's risk tolerance, 1 to 5: a purchase of a riskier fund is confirmed twice. */
	public int riskLevel = 3;
	/** The opCode that asks for the second confirmation and that the client sends back with it. */
	public static final String RISK_CONFIRM = "101";
	/** The least purchase, in fen. */
	public static final long MIN_AMOUNT = 100000;
	/** Dividend modes, by the code the client sends (its spinner position). */
	public static final String[] SHARE_MODES = { "红利再投资", "现金分红" };
	static final String[] RISKS = { "", "低风险", "中低风险", "中风险", "中高风险", "高风险" };
	static final String[] TOLERANCES = { "", "保守型", "谨慎型", "稳健型", "积极型", "激进型" };
	/** Charge modes: code, label; "A" takes a front fee of 1.5 % of a purchase. */
	static final String[][] CHARGES = { { "A", "前端收费" }, { "B", "后端收费" } };

	private final Trade trade;
	private int nextNo = 5001;

	public static class Fund {
		public String code, name, company;
		/** 净值 in 1/10000 yuan. */
		public long nav;
		/** In its subscription period (认购 only), else open (申购, 赎回, 转换). */
		public boolean ipo;
		public int risk;
		public String[][] charges;

		Fund(String code, String name, String company, long nav, boolean ipo, int risk, String[][] charges) {
			this.code = code;
			this.name = name;
			this.company = company;
			this.nav = nav;
			this.ipo = ipo;
			this.risk = risk;
			this.charges = charges;
		}
	}

	public static class Holding {
		public String code;
		/** Shares in 1/100. */
		public long shares;
		public int mode;
	}

	public static class Order {
		/** type: JJRG 认购, JJSG 申购, JJSH 赎回, JJZH 转换. */
		public String no, date, time, code, type, target, charge;
		/** Amount in fen (purchases), shares in 1/100 (redemptions, conversions). */
		public long amount, shares;
		public boolean cancelled;
	}

	Funds(StubServer server, Trade trade) {
		this.trade = trade;
		funds.add(new Fund("000001", "华夏成长混合", "01", 12345, false, 3, CHARGES));
		funds.add(new Fund("000011", "华夏大盘精选", "01", 105210, false, 4, new String[0][]));
		funds.add(new Fund("000021", "华夏优势增长", "01", 10000, true, 3, CHARGES));
		funds.add(new Fund("003003", "华夏现金增利", "01", 10000, false, 1, new String[0][]));
		funds.add(new Fund("202001", "南方稳健成长", "02", 15678, false, 3, CHARGES));
		funds.add(new Fund("070001", "嘉实成长收益", "03", 20123, false, 3, CHARGES));
		accounts.put("01", account("01"));
		hold("000001", 1000000, 1);
		hold("003003", 500000, 0);
		order(-1, "000001", "JJSG", null, "A", 1000000, 0);
		order(-2, "003003", "JJSH", null, null, 0, 100000);

		server.on(2, 255, req -> {
			String[] f = req.z(6);
			check(f[1], f[4]);
			Fund fd = fund(f[2]);
			Wire.Out out = new Wire.Out().z(fd.code).z(fd.name).z(nav(fd.nav)).z(accounts.getOrDefault(fd.company, ""))
					.z(Trade.yuan(trade.available())).z(Trade.yuan(available(fd.code))).i16(fd.charges.length);
			for (String[] c : fd.charges) out.z(c[0]).z(c[1]);
			return out.bytes();
		});
		server.on(2, 130, req -> {
			String[] f = req.z(12);
			check(f[1], f[3]);
			Fund fd = fund(f[2]);
			boolean rg = "JJRG".equals(f[7]);
			if (rg && !fd.ipo) throw new Exception("该基金不在认购期，请选择申购");
			if (!rg && fd.ipo) throw new Exception("该基金正在认购期，请选择认购");
			account(fd);
			charge(fd, f[11]);
			long amount = Trade.fen(f[6]);
			if (amount < MIN_AMOUNT) throw new Exception("金额不能低于" + Trade.yuan(MIN_AMOUNT) + "元");
			if (amount > trade.available()) throw new Exception("可用资金不足");
			if (fd.risk > riskLevel && !RISK_CONFIRM.equals(f[10]))
				return new Wire.Out().z("该基金为" + RISKS[fd.risk] + "产品，高于您的风险承受能力(" + TOLERANCES[riskLevel] + ")，确定继续吗？")
						.z(RISK_CONFIRM).bytes();
			trade.cash -= amount;
			Order o = order(0, fd.code, f[7], null, f[11], amount, 0);
			return new Wire.Out().z(business(o.type) + "委托已提交，合同编号：" + o.no).z("0").bytes();
		});
		server.on(2, 140, req -> {
			String[] f = req.z(13);
			check(f[1], f[3]);
			Fund fd = fund(f[2]);
			account(fd);
			charge(fd, f[12]);
			long shares = shares(fd, f[5]);
			return new Wire.Out().z("赎回委托已提交，合同编号：" + order(0, fd.code, "JJSH", null, f[12], 0, shares).no).bytes();
		});
		server.on(2, 150, req -> {
			String[] f = req.z(8);
			check(f[1], f[5]);
			Fund fd = fund(f[2]), to = fund(f[4]);
			if (fd == to) throw new Exception("转入基金不能与转出基金相同");
			if (!fd.company.equals(to.company)) throw new Exception("只能在同一基金公司的基金间转换");
			if (to.ipo) throw new Exception("转入基金不在开放期");
			account(fd);
			long shares = shares(fd, f[3]);
			return new Wire.Out().z("转换委托已提交，合同编号：" + order(0, fd.code, "JJZH", to.code, null, 0, shares).no).bytes();
		});
		server.on(2, 170, req -> {
			String[] f = req.z(8);
			check(f[1], f[5]);
			Fund fd = fund(f[2]);
			Holding h = holdings.get(fd.code);
			if (h == null) throw new Exception("您未持有该基金");
			int m = num(f[3]);
			if (m < 0 || m >= SHARE_MODES.length) throw new Exception("分红方式错误");
			h.mode = m;
			return new Wire.Out().z(fd.name + "的分红方式已改为：" + SHARE_MODES[m]).bytes();
		});
		server.on(2, 210, req -> {
			String[] f = req.z(4);
			check(f[1], f[3]);
			Wire.Out out = new Wire.Out().i16(companies.length);
			for (String[] c : companies) out.z(c[0]).z(accounts.getOrDefault(c[0], "")).z(c[1]);
			return out.z("基金投资有风险，基金的过往业绩并不预示其未来表现。您的风险承受能力为" + TOLERANCES[riskLevel]
					+ "，请选择与之相符的基金。开户即表示您已阅读并接受以上提示。").bytes();
		});
		server.on(2, 100, req -> {
			String[] f = req.z(7);
			check(f[1], f[4]);
			String[] c = company(f[2]);
			if (accounts.containsKey(c[0])) throw new Exception("您已有" + c[1] + "的基金帐户：" + accounts.get(c[0]));
			if ("1".equals(f[3])) {
				accounts.put(c[0], account(c[0]));
				return new Wire.Out().z(c[1] + "开户成功，基金帐户：" + accounts.get(c[0])).bytes();
			}
			if (f[6].length() != 10 || !KUtils.isNum(f[6])) throw new Exception("基金帐户应为10位数字");
			accounts.put(c[0], f[6]);
			return new Wire.Out().z(c[1] + "基金帐户登记成功：" + f[6]).bytes();
		});
		server.on(2, 190, req -> {
			String[] f = req.z(6);
			check(f[1], f[4]);
			List<Order> list = new ArrayList<Order>();
			for (Order o : orders)
				if (!"1".equals(f[5]) || open(o)) list.add(o);
			Wire.Out out = new Wire.Out().i16(list.size());
			for (Order o : list) {
				Fund fd = fund(o.code);
				out.z(o.date).z(fd.name).z(o.code).z(company(fd.company)[1]).z(o.no).z(o.time).z(o.type)
						.z(o.amount == 0 ? "" : Trade.yuan(o.amount)).z(o.shares == 0 ? "" : Trade.yuan(o.shares)).z(nav(fd.nav))
						.z(o.charge == null ? "" : o.charge).z(o.target == null ? "" : o.target).z("")
						.z(o.cancelled ? "2" : open(o) ? "0" : "1").z(fd.company).z(accounts.getOrDefault(fd.company, ""))
						.z(trade.account).z("").z(business(o.type)).z(status(o));
			}
			return out.bytes();
		});
		server.on(2, 120, req -> {
			String[] f = req.z(5);
			check(f[1], f[4]);
			Wire.Out out = new Wire.Out().i16(holdings.size());
			for (Holding h : holdings.values()) {
				Fund fd = fund(h.code);
				long av = available(h.code);
				out.z(h.code).z(accounts.getOrDefault(fd.company, "")).z(fd.company).z(fd.name).z(Trade.yuan(h.shares))
						.z(Trade.yuan(av)).z(nav(fd.nav)).z(Trade.yuan(h.shares * fd.nav / 10000)).z(Trade.yuan(h.shares - av))
						.z(String.valueOf(h.mode)).z(SHARE_MODES[h.mode]);
			}
			return out.bytes();
		});
		server.on(2, 200, req -> {
			String[] f = req.z(5);
			check(f[1], f[4]);
			List<Order> list = new ArrayList<Order>();
			for (Order o : orders)
				if (!o.cancelled && !open(o)) list.add(o);
			Wire.Out out = new Wire.Out().i16(list.size());
			for (Order o : list) {
				Fund fd = fund(o.code);
				long[] c = confirmed(o, fd);
				out.z(o.date).z(fd.name).z(o.code).z(company(fd.company)[1]).z(o.no).z("Q" + o.no).z(o.time).z(o.type)
						.z(Trade.yuan(c[0])).z(Trade.yuan(c[1])).z(nav(fd.nav)).z(Trade.yuan(c[2]))
						.z(accounts.getOrDefault(fd.company, "")).z(trade.account).z(fd.company).z(business(o.type))
						.z(o.target == null ? "" : o.target);
				for (int i = 17; i < 23; i++) out.z("");
			}
			return out.bytes();
		});
		server.on(2, 110, req -> {
			String[] f = req.z(4);
			check(f[1], f[3]);
			Wire.Out out = new Wire.Out().i16(funds.size());
			for (Fund fd : funds) {
				StringBuilder modes = new StringBuilder();
				for (String[] c : fd.charges) modes.append(modes.length() > 0 ? "/" : "").append(c[1]);
				out.z(fd.code).z(fd.name).z(company(fd.company)[1]).z(nav(fd.nav)).z(fd.ipo ? "1" : "0").z(fd.company)
						.z(fd.ipo ? "认购期" : "开放").z(Trade.yuan(MIN_AMOUNT)).z(modes.length() > 0 ? modes.toString() : "不收费");
			}
			return out.bytes();
		});
		server.on(2, 160, req -> {
			String[] f = req.z(4);
			check(f[1], f[2]);
			int n = req.i16(), done = 0;
			for (int i = 0; i < n; i++) {
				String code = req.z(), no = req.z();
				for (Order o : orders)
					if (o.no.equals(no) && o.code.equals(code) && open(o)) {
						o.cancelled = true;
						trade.cash += o.amount;
						done++;
					}
			}
			if (done == 0) throw new Exception("没有可撤销的委托");
			return new Wire.Out().z("撤单成功" + done + "笔" + (done < n ? "，失败" + (n - done) + "笔" : "")).bytes();
		});
	}

	/** Shares held less those that open redemptions and conversions hold. */
	public long available(String code) {
		Holding h = holdings.get(code);
		long s = h == null ? 0 : h.shares;
		for (Order o : orders)
			if (open(o) && o.code.equals(code)) s -= o.shares;
		return s;
	}

	/** Confirmed amount (fen), shares (1/100) and fee (fen) of an order of an earlier day. */
	static long[] confirmed(Order o, Fund fd) {
		if (o.amount > 0) {
			long fee = "A".equals(o.charge) ? o.amount * 15 / 1000 : 0;
			return new long[] { o.amount, (o.amount - fee) * 10000 / fd.nav, fee };
		}
		long gross = o.shares * fd.nav / 10000;
		long fee = "JJSH".equals(o.type) ? gross * 5 / 1000 : 0;
		return new long[] { gross - fee, o.shares, fee };
	}

	static boolean open(Order o) {
		return !o.cancelled && o.date.equals(Trade.day(0));
	}

	static String status(Order o) {
		return o.cancelled ? "已撤" : open(o) ? "已报" : "已确认";
	}

	static String business(String type) {
		return "JJRG".equals(type) ? "认购" : "JJSG".equals(type) ? "申购" : "JJSH".equals(type) ? "赎回" : "转换";
	}

	/** Net value text, four decimals. */
	static String nav(long v) {
		return v / 10000 + "." + String.format("%04d", v % 10000);
	}

	private static int num(String s) {
		return KUtils.isNum(s) ? Integer.parseInt(s) : -1;
	}

	/** The fund account the stand-in opens at a company: its code, then the customer number. */
	private String account(String company) {
		return company + String.format("%08d", Long.parseLong(trade.customer));
	}

	private String account(Fund fd) throws Exception {
		String a = accounts.get(fd.company);
		if (a == null) throw new Exception("您尚未开立" + company(fd.company)[1] + "的基金帐户");
		return a;
	}

	private void charge(Fund fd, String code) throws Exception {
		for (String[] c : fd.charges)
			if (c[0].equals(code)) return;
		if (fd.charges.length > 0) throw new Exception("请选择收费方式");
	}

	private long shares(Fund fd, String text) throws Exception {
		long s = Trade.fen(text);
		if (s <= 0) throw new Exception("请输入份额");
		if (s > available(fd.code)) throw new Exception("可用份额不足，可用" + Trade.yuan(available(fd.code)) + "份");
		return s;
	}

	private Fund fund(String code) throws Exception {
		for (Fund fd : funds)
			if (fd.code.equals(code)) return fd;
		throw new Exception("无此基金代码：" + code);
	}

	private String[] company(String code) throws Exception {
		for (String[] c : companies)
			if (c[0].equals(code)) return c;
		throw new Exception("无此基金公司");
	}

	private void check(String acct, String pwd) throws Exception {
		if (!trade.account.equals(acct)) throw new Exception("账号不存在");
		if (!trade.password.equals(pwd)) throw new Exception("交易密码错误");
	}

	private void hold(String code, long shares, int mode) {
		Holding h = new Holding();
		h.code = code;
		h.shares = shares;
		h.mode = mode;
		holdings.put(code, h);
	}

	private Order order(int day, String code, String type, String target, String charge, long amount, long shares) {
		Order o = new Order();
		o.no = String.valueOf(nextNo++);
		o.date = Trade.day(day);
		o.time = Trade.time();
		o.code = code;
		o.type = type;
		o.target = target;
		o.charge = charge;
		o.amount = amount;
		o.shares = shares;
		orders.add(o);
		return o;
	}
}
