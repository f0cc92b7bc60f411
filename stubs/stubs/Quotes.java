/*
 * Each handler builds its Day, bars or ticks afresh through rnd on every call, reading clock and
 * halted at that moment, so the same code, clock and date always give the same numbers. Between
 * calls only the saved watch lists are kept. tradingDay steps back over Saturdays and Sundays
 * only, so exchange holidays, on which the real Shanghai and Shenzhen markets are closed, still
 * show up here as trading days with bars of their own.
 */
package stubs;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.KFloat;

/**
 * The stand-in's stock server: quotes for a code list (1/3), rankings (1/2), minute points (1/1),
 * K-line bars (1/4), ticks (1/5) and pinyin search (1/6) over a small table of stocks and indices,
 * every number derived from the stock's code, the clock and the requested range; the watch-list
 * backup and restore (5/3), kept per phone in memory; and a stock's F10 text (4/1003, menu id "f").
 * Prices are in cents and packed with the app's util.KFloat.
 */
public class Quotes {

	/** One row of the table: wire market 1 深 / 2 沪, wire type 1 A股, 2 B股, 4 基金, 16 指数, 128 创业板. */
	public static class Stock {
		public final String code, name, py;
		public final int market, type, prevClose;

		Stock(String code, String name, String py, int market, int type, int prevClose) {
			this.code = code;
			this.name = name;
			this.py = py;
			this.market = market;
			this.type = type;
			this.prevClose = prevClose;
		}

		public boolean isIndex() {
			return (type & 0x10) != 0;
		}
	}

	public final List<Stock> table = new ArrayList<Stock>();
	/** The server's clock as hhmmss for today's trading; null: the day has closed. */
	public Integer clock;
	/** A code halted as far back as the stand-in looks: every price its previous close, nothing traded. */
	public String halted;
	/** Each phone's watch list backed up through 5/3. */
	public final Map<String, String> saved = new HashMap<String, String>();

	Quotes(final StubServer server) {
		add("999999", "上证指数", "SZZS", 2, 16, 300000);
		add("399001", "深证成指", "SZCZ", 1, 16, 1000000);
		add("399006", "创业板指", "CYBZ", 1, 16, 200000);
		add("600000", "浦发银行", "PFYH", 2, 1, 1032);
		add("600036", "招商银行", "ZSYH", 2, 1, 3521);
		add("600519", "贵州茅台", "GZMT", 2, 1, 168800);
		add("601398", "工商银行", "GSYH", 2, 1, 512);
		add("600004", "白云机场", "BYJC", 2, 1, 1085);
		add("600009", "上海机场", "SHJC", 2, 1, 3312);
		add("600010", "包钢股份", "BGGF", 2, 1, 178);
		add("600011", "华能国际", "HNGJ", 2, 1, 712);
		add("600015", "华夏银行", "HXYH", 2, 1, 689);
		add("600016", "民生银行", "MSYH", 2, 1, 395);
		add("600028", "中国石化", "ZGSH", 2, 1, 615);
		add("600030", "中信证券", "ZXZQ", 2, 1, 2745);
		add("600031", "三一重工", "SYZG", 2, 1, 1868);
		add("600048", "保利发展", "BLFZ", 2, 1, 892);
		add("600050", "中国联通", "ZGLT", 2, 1, 528);
		add("600104", "上汽集团", "SQJT", 2, 1, 1536);
		add("600276", "恒瑞医药", "HRYY", 2, 1, 4820);
		add("600309", "万华化学", "WHHX", 2, 1, 7456);
		add("600585", "海螺水泥", "HLSN", 2, 1, 2390);
		add("600887", "伊利股份", "YLGF", 2, 1, 2815);
		add("600900", "长江电力", "CJDL", 2, 1, 2930);
		add("601166", "兴业银行", "XYYH", 2, 1, 1920);
		add("601318", "中国平安", "ZGPA", 2, 1, 5160);
		add("601988", "中国银行", "ZGYH", 2, 1, 520);
		add("000001", "平安银行", "PAYH", 1, 1, 1186);
		add("000002", "万科A", "WKA", 1, 1, 1420);
		add("000858", "五粮液", "WLY", 1, 1, 14350);
		add("900901", "云赛B股", "YSBG", 2, 2, 45);
		add("200002", "万科B", "WKB", 1, 2, 612);
		add("510050", "50ETF", "ETF", 2, 4, 2650);
		add("159915", "创业板ETF", "CYBETF", 1, 4, 210);
		add("300750", "宁德时代", "NDSD", 1, 128, 21500);
		add("300059", "东方财富", "DFCF", 1, 128, 1620);

		server.on(1, 1, req -> minute(req.fixed(9)));
		server.on(1, 2, req -> {
			int market = req.i16(), type = req.i16();
			int sort = u8(req), dir = u8(req);
			return ranking(market, type, sort, dir, req.i16(), req.i16());
		});
		server.on(1, 3, req -> {
			int count = req.i16();
			String codes = req.z();
			int sort = u8(req), dir = u8(req);
			return quotes(codes, count, sort, dir, req.i16());
		});
		server.on(1, 4, req -> {
			String code = req.fixed(9);
			req.i32();
			int kind = req.i16() & 0xFFFF;
			return kline(code, kind, req.i16());
		});
		server.on(1, 5, req -> {
			String code = req.fixed(9);
			u8(req);
			int num = req.i32(), from = req.i32();
			return ticks(code, num, from, req.i32());
		});
		server.on(1, 6, req -> {
			req.i16();
			return pinyin(req.fixed(26));
		});
		server.on(5, 3, req -> {
			String[] f = req.z(6);
			if ("1".equals(f[2])) {
				saved.put(f[0], f[4]);
				int n = f[4].isEmpty() ? 0 : f[4].split(",").length;
				return new Wire.Out().z("自选股已备份到服务器，共" + n + "只。").z("").bytes();
			}
			String list = saved.get(f[0]);
			if (list == null || list.isEmpty()) return new Wire.Out().z("服务器上没有你备份的自选股。").z("").bytes();
			return new Wire.Out().z("").z(list).bytes();
		});
	}

	private void add(String code, String name, String py, int market, int type, int prevClose) {
		table.add(new Stock(code, name, py, market, type, prevClose));
	}

	public Stock stock(String code) {
		for (Stock s : table)
			if (s.code.equals(code)) return s;
		return null;
	}

	Stock known(String code) throws Exception {
		Stock s = stock(code);
		if (s == null) throw new Exception("没有代码为" + code + "的股票！");
		return s;
	}

	private static int u8(Wire.In req) {
		return req.body[req.pos++] & 0xFF;
	}

	/** KFloat-packs v·10^-d, dropping digits and then raising the unit while it does not fit. */
	public static int kf(long v, int d) {
		int u = 0;
		while (v > 0x7FFFFFF || v < -0x7FFFFFF) {
			if (d > 0) {
				v /= 10;
				d--;
			} else {
				v /= 10000;
				u++;
			}
		}
		return new KFloat((int) v, d, u).float2int();
	}

	/** A fixed number in [0,1) for this code and key. */
	static double rnd(String code, long key) {
		long x = Long.parseLong(code) * 0x9E3779B97F4A7C15L + key * 0xBF58476D1CE4E5B9L;
		x ^= x >>> 31;
		x *= 0x94D049BB133111EBL;
		x ^= x >>> 29;
		x *= 0xBF58476D1CE4E5B9L;
		x ^= x >>> 32;
		return (x >>> 11) / (double) (1L << 53);
	}

	// ------------------------------------------------------------ today's trading

	/** Minute slot i (0..120) as hhmm: 09:30 to 11:30 and 13:02 to 15:00, two minutes apart. */
	public static int slotTime(int i) {
		int m = i <= 60 ? 9 * 60 + 30 + 2 * i : 13 * 60 + 2 * (i - 60);
		return m / 60 * 100 + m % 60;
	}

	/** Today's trading of one stock up to the clock: per two-minute slot price, volume and average. */
	public class Day {
		public final Stock s;
		public final int n;
		public final int[] time, price, vol, avg;
		public int open, high, low, last;
		public long volume, amount;

		Day(Stock s) {
			this.s = s;
			int k = 0;
			while (k < 121 && (clock == null || slotTime(k) * 100 <= clock)) k++;
			n = Math.max(1, k);
			time = new int[n];
			price = new int[n];
			vol = new int[n];
			avg = new int[n];
			String c = s.code;
			double gap = (rnd(c, 1) - 0.5) * 0.02;
			double drift = (rnd(c, 2) - 0.5) * (s.isIndex() ? 0.04 : 0.10);
			double amp = 0.004 + rnd(c, 3) * 0.012;
			double w = 2 * Math.PI / (30 + rnd(c, 4) * 60), ph = rnd(c, 5) * 2 * Math.PI;
			int base = s.isIndex() ? 2000 : 100 + (int) (rnd(c, 6) * 900);
			long pv = 0;
			for (int i = 0; i < n; i++) {
				time[i] = slotTime(i);
				price[i] = (int) Math.round(s.prevClose
						* (1 + gap + drift * i / 120 + amp * (Math.sin(w * i + ph) - Math.sin(ph))));
				vol[i] = (int) (base * (1 + 1.5 * Math.exp(-i / 10.0) + Math.exp(-(120 - i) / 10.0))
						* (0.6 + 0.8 * rnd(c, 100 + i)));
				if (c.equals(halted)) {
					price[i] = s.prevClose;
					vol[i] = 0;
				}
				volume += vol[i];
				pv += (long) price[i] * vol[i];
				amount += s.isIndex() ? vol[i] * 1000L : (long) price[i] * vol[i];
				avg[i] = volume == 0 ? price[i] : (int) (pv / volume);
			}
			open = price[0];
			last = price[n - 1];
			high = low = open;
			for (int p : price) {
				high = Math.max(high, p);
				low = Math.min(low, p);
			}
		}

		public int change() {
			return last - s.prevClose;
		}

		/** Change in percent with two digits, as hundredths. */
		public int percent() {
			return (int) ((long) change() * 10000 / s.prevClose);
		}

		public int turnover() {
			return s.isIndex() ? 0 : (int) (volume * 10000 / shares(s));
		}
	}

	public Day day(String code) {
		return new Day(stock(code));
	}

	/** Tradable shares in hands. */
	static long shares(Stock s) {
		return 1000000L + (long) (rnd(s.code, 7) * 9000000);
	}

	static int pe(Stock s) {
		return s.isIndex() ? 0 : 500 + (int) (rnd(s.code, 8) * 4000);
	}

	// ------------------------------------------------------------ 1/1 minute points

	byte[] minute(String code) throws Exception {
		Day d = new Day(known(code));
		int maxVol = 0;
		for (int v : d.vol) maxVol = Math.max(maxVol, v);
		Wire.Out out = new Wire.Out().i16(0).i16(d.s.type).i32(0).fixed(code, 9).fixed(d.s.name, 26);
		out.i32(kf(d.s.prevClose, 2)).i32(kf(d.open, 2)).i32(kf(d.avg[d.n - 1], 2)).i32(kf(d.high, 2))
				.i32(kf(d.low, 2)).i32(kf(d.last, 2)).i32(kf(d.volume, 0)).i32(amount(d)).i32(kf(maxVol, 0)).i32(0);
		out.i16(d.n);
		for (int i = 0; i < d.n; i++) {
			long pct = (long) (d.price[i] - d.s.prevClose) * 10000 / d.s.prevClose;
			out.i32(d.time[i]).i32(kf(d.price[i], 2)).i32(kf(pct, 2)).i32(kf(d.vol[i], 0)).i32(0)
					.i32(kf(d.avg[i], 2)).z("");
		}
		return out.bytes();
	}

	/** The amount in 万元 with two digits. */
	static int amount(Day d) {
		long v = d.amount / 100;
		int u = 1;
		while (v > 0x7FFFFFF) {
			v /= 10000;
			u++;
		}
		return new KFloat((int) v, 2, u).float2int();
	}

	// ------------------------------------------------------------ 1/3 quotes and 1/2 rankings

	/** The value a sort field (the wire's bSort) orders by. */
	static long sortKey(Day d, int sort) {
		switch (sort) {
			case 3: return d.high;
			case 4: return d.low;
			case 5: return d.last;
			case 6: return d.volume;
			case 7: return d.amount;
			case 8: return d.percent();
			case 10: return d.turnover();
			case 11: return pe(d.s);
			default: return 0;
		}
	}

	/** Sorts by a field, direction 1 descending and 0 ascending; another field keeps the order given. */
	static void sort(List<Day> days, int sort, int dir) {
		if (sort < 3 || sort == 9 || sort > 11) return;
		Comparator<Day> c = Comparator.comparingLong(d -> sortKey(d, sort));
		if (dir == 1) c = c.reversed();
		days.sort(c.thenComparing(d -> d.s.code));
	}

	byte[] quotes(String codes, int count, int sort, int dir, int from) throws Exception {
		List<Day> days = new ArrayList<Day>();
		for (String c : codes.split(",")) {
			if (stock(c) != null) days.add(new Day(stock(c)));
		}
		if (days.isEmpty() && count > 0) throw new Exception("没有代码为" + codes + "的股票！");
		sort(days, sort, dir);
		int end = count > 0 ? Math.min(days.size(), from + count) : days.size();
		Wire.Out out = new Wire.Out().i16(Math.max(0, end - from));
		for (int k = from; k < end; k++) {
			Day d = days.get(k);
			Stock s = d.s;
			out.i16(s.market).i16(s.type).fixed(s.code, 9).fixed(s.name, 26);
			int[] f = fields(d, 46);
			for (int i = 0; i < 5 && !s.isIndex(); i++) {
				f[16 + 2 * i] = kf(d.last - i, 2);
				f[17 + 2 * i] = kf(10 + (int) (rnd(s.code, 200 + i) * 500), 0);
				f[26 + 2 * i] = kf(d.last + 1 + i, 2);
				f[27 + 2 * i] = kf(10 + (int) (rnd(s.code, 210 + i) * 500), 0);
			}
			f[36] = kf(d.change(), 2);
			f[37] = kf(d.percent(), 2);
			for (int j = 4; j <= 42; j++) out.i32(f[j]);
			out.i8(0).i32(kf(d.turnover(), 2)).i32(kf(pe(s), 2));
		}
		return out.bytes();
	}

	/** A quote record's fields from 4 on, with the day's prices, volume and amount set. */
	private int[] fields(Day d, int n) {
		int[] f = new int[n];
		f[4] = kf(d.s.prevClose, 2);
		f[6] = kf(d.open, 2);
		f[7] = kf(d.high, 2);
		f[8] = kf(d.low, 2);
		f[9] = kf(d.last, 2);
		f[10] = kf(d.volume, 0);
		f[11] = amount(d);
		return f;
	}

	byte[] ranking(int market, int type, int sort, int dir, int from, int count) {
		List<Day> days = new ArrayList<Day>();
		for (Stock s : table) {
			if ((market == 3 || market == s.market) && (s.type & type) != 0) days.add(new Day(s));
		}
		sort(days, sort, dir);
		int end = Math.min(days.size(), from + count);
		Wire.Out out = new Wire.Out().i16(Math.max(0, end - from));
		for (int k = from; k < end; k++) {
			Day d = days.get(k);
			Stock s = d.s;
			out.i16(s.market).i16(s.type).fixed(s.code, 9).fixed(s.name, 26);
			int[] f = fields(d, 27);
			f[16] = kf(d.change(), 2);
			f[17] = kf(d.percent(), 2);
			for (int j = 4; j <= 22; j++) out.i32(f[j]);
			out.i8(0).i32(kf(d.turnover(), 2)).i32(kf(pe(s), 2)).i32(0);
		}
		return out.bytes();
	}

	// ------------------------------------------------------------ 1/4 K-line bars

	/** One bar: date (yyyymmdd, or mmddhhmm for minute bars), prices in cents, volume in hands. */
	public static class Bar {
		public int date, prev, open, high, low, close;
		public long vol;
	}

	/** The last trading day on or before today, in China. */
	static LocalDate tradingDay(LocalDate d) {
		while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.minusDays(1);
		return d;
	}

	static int ymd(LocalDate d) {
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	/**
	 * n bars of one period, oldest first, the newest ending at today's trading. kind is the wire's
	 * wkxType: 0x01NN for NN×5 minutes, 0x0201 day, 0x0301 week, 0x0401 month.
	 */
	public List<Bar> bars(String code, int kind, int n) {
		Stock s = stock(code);
		Day today = new Day(s);
		if (kind >> 8 != 1) {
			List<Bar> days = days(s, today, kind == 0x0201 ? n : kind == 0x0301 ? n * 5 + 5 : n * 23 + 23);
			if (kind == 0x0201) return days;
			List<Bar> out = new ArrayList<Bar>();
			Bar cur = null;
			int key = -1;
			for (Bar b : days) {
				LocalDate d = LocalDate.of(b.date / 10000, b.date / 100 % 100, b.date % 100);
				int k = kind == 0x0301 ? ymd(d.with(DayOfWeek.MONDAY)) : b.date / 100;
				if (k != key) {
					key = k;
					cur = new Bar();
					cur.prev = b.prev;
					cur.open = b.open;
					cur.high = b.high;
					cur.low = b.low;
					out.add(cur);
				}
				cur.date = b.date;
				cur.close = b.close;
				cur.high = Math.max(cur.high, b.high);
				cur.low = Math.min(cur.low, b.low);
				cur.vol += b.vol;
			}
			return out.subList(Math.max(0, out.size() - n), out.size());
		}
		// Minute bars: a walk back from today's last price, bar ends stepping back through the sessions.
		int step = 5 * (kind & 0xFF);
		List<Bar> out = new ArrayList<Bar>();
		LocalDate day = tradingDay(LocalDate.now(ZoneId.of("Asia/Shanghai")));
		int end = today.time[today.n - 1];
		int close = today.last;
		long key = 0;
		while (out.size() < n) {
			int m = end / 100 * 60 + end % 100;
			Bar b = new Bar();
			b.date = day.getMonthValue() * 1000000 + day.getDayOfMonth() * 10000 + end;
			b.close = close;
			double r = (rnd(code, 5000 + key) - 0.5) * 0.004 * Math.sqrt(step / 5.0)
					+ 0.05 * Math.log((double) close / s.prevClose);
			b.prev = Math.max(1, (int) Math.round(close / (1 + r)));
			b.open = (int) Math.round(b.prev * (1 + (rnd(code, 6000 + key) - 0.5) * 0.002));
			b.high = (int) Math.round(Math.max(b.open, b.close) * (1 + rnd(code, 7000 + key) * 0.003));
			b.low = (int) Math.round(Math.min(b.open, b.close) * (1 - rnd(code, 8000 + key) * 0.003));
			b.vol = (long) ((s.isIndex() ? 2000 : 300) * step * (0.5 + rnd(code, 9000 + key)));
			out.add(0, b);
			close = b.prev;
			key++;
			m -= step;
			if (m <= 9 * 60 + 30) {
				day = tradingDay(day.minusDays(1));
				m = 15 * 60;
			} else if (m > 11 * 60 + 30 && m <= 13 * 60) {
				m = 11 * 60 + 30;
			}
			end = m / 60 * 100 + m % 60;
		}
		return out;
	}

	/** n daily bars ending today; each earlier close steps back from the next with a small change. */
	List<Bar> days(Stock s, Day today, int n) {
		String c = s.code;
		LocalDate day = tradingDay(LocalDate.now(ZoneId.of("Asia/Shanghai")));
		List<Bar> out = new ArrayList<Bar>();
		Bar t = new Bar();
		t.date = ymd(day);
		t.prev = s.prevClose;
		t.open = today.open;
		t.high = today.high;
		t.low = today.low;
		t.close = today.last;
		t.vol = today.volume;
		out.add(t);
		int close = s.prevClose;
		for (int k = 1; k < n; k++) {
			day = tradingDay(day.minusDays(1));
			Bar b = new Bar();
			b.date = ymd(day);
			b.close = close;
			double r = (rnd(c, 10000 + k) - 0.5) * 0.06 + 0.03 * Math.log((double) close / s.prevClose);
			b.prev = Math.max(1, (int) Math.round(close / (1 + r)));
			b.open = (int) Math.round(b.prev * (1 + (rnd(c, 20000 + k) - 0.5) * 0.02));
			b.high = (int) Math.round(Math.max(b.open, b.close) * (1 + rnd(c, 30000 + k) * 0.015));
			b.low = (int) Math.round(Math.min(b.open, b.close) * (1 - rnd(c, 40000 + k) * 0.015));
			b.vol = (long) (today.volume * (0.5 + rnd(c, 50000 + k)));
			if (c.equals(halted)) b.prev = b.open = b.high = b.low = b.close;
			out.add(0, b);
			close = b.prev;
		}
		return out;
	}

	byte[] kline(String code, int kind, int count) throws Exception {
		Stock s = known(code);
		int n = Math.max(1, Math.min(count, 1000));
		List<Bar> all = bars(code, kind, n + 29);
		List<Bar> bars = all.subList(Math.max(0, all.size() - n), all.size());
		int first = all.size() - bars.size();
		int max = 0, min = Integer.MAX_VALUE, maxChange = 0, maxRange = 0;
		long maxVol = 0;
		for (Bar b : bars) {
			max = Math.max(max, b.high);
			min = Math.min(min, b.low);
			maxVol = Math.max(maxVol, b.vol);
			maxChange = Math.max(maxChange, Math.abs(b.close - b.prev));
			maxRange = Math.max(maxRange, b.high - b.low);
		}
		Wire.Out out = new Wire.Out().i16(0).i16(s.type).i16(0).fixed(code, 9).fixed(s.name, 26);
		out.i32(kf(max, 2)).i32(kf(min, 2)).i32(kf(maxVol, 0)).i32(kf(maxChange, 2)).i32(kf(maxRange, 2));
		out.i16(bars.size());
		for (int k = 0; k < bars.size(); k++) {
			Bar b = bars.get(k);
			out.i32(b.date).i32(kf(b.prev, 2)).i32(kf(b.open, 2)).i32(kf(b.high, 2)).i32(kf(b.low, 2))
					.i32(kf(b.close, 2)).i32(kf((long) (b.close - b.prev) * 10000 / b.prev, 2)).i32(0)
					.i32(kf(b.vol, 0)).i32(0).i32(kf(ma(all, first + k, 5), 2)).i32(kf(ma(all, first + k, 10), 2))
					.i32(kf(ma(all, first + k, 30), 2)).i32(0).i32(0).i32(0).z("");
		}
		return out.bytes();
	}

	/** Average close of the days bars ending at bar k (fewer at the start). */
	public static long ma(List<Bar> bars, int k, int days) {
		long sum = 0;
		int n = 0;
		for (int i = k; i >= 0 && n < days; i--, n++) sum += bars.get(i).close;
		return sum / n;
	}

	// ------------------------------------------------------------ 1/5 ticks

	/** One trade: time hhmmss, side 'B' or 'S', price in cents, volume in hands. */
	public static class Tick {
		public int time, side, price, vol;
	}

	/** Today's ticks, oldest first: the opening trade, then three in each two-minute slot. */
	public List<Tick> ticks(String code) {
		Day d = day(code);
		List<Tick> out = new ArrayList<Tick>();
		int last = d.s.prevClose;
		for (int i = 0; i < d.n; i++) {
			int parts = i == 0 ? 1 : 3;
			int t = d.time[i] / 100 * 3600 + d.time[i] % 100 * 60;
			for (int j = 0; j < parts; j++) {
				Tick k = new Tick();
				int sec = t - 40 * (parts - 1 - j);
				k.time = sec / 3600 * 10000 + sec / 60 % 60 * 100 + sec % 60;
				k.price = i == 0 ? d.price[0] : d.price[i - 1] + (d.price[i] - d.price[i - 1]) * (j + 1) / 3;
				k.vol = j < parts - 1 ? d.vol[i] / parts : d.vol[i] - d.vol[i] / parts * (parts - 1);
				k.side = k.price >= last ? 'B' : 'S';
				last = k.price;
				out.add(k);
			}
		}
		return out;
	}

	/**
	 * The newest num ticks; once the app holds ticks up to timeE, the num ticks that follow it (none
	 * when nothing newer has traded).
	 */
	byte[] ticks(String code, int num, int timeS, int timeE) throws Exception {
		Stock s = known(code);
		List<Tick> all = ticks(code);
		List<Tick> page = new ArrayList<Tick>();
		if (timeE == 0) {
			page = all.subList(num > 0 ? Math.max(0, all.size() - num) : 0, all.size());
		} else {
			for (Tick t : all)
				if (t.time > timeE && (num <= 0 || page.size() < num)) page.add(t);
		}
		Wire.Out out = new Wire.Out().i16(0).i16(s.type).i32(0).fixed(code, 9).fixed(s.name, 26)
				.i32(kf(s.prevClose, 2)).i16(page.size());
		for (Tick t : page) out.i32(t.time).i8(t.side).i32(kf(t.price, 2)).i32(kf(t.vol, 0)).i32(0);
		return out.bytes();
	}

	// ------------------------------------------------------------ 1/6 pinyin, 4/1003 F10

	byte[] pinyin(String pattern) {
		List<Stock> hits = new ArrayList<Stock>();
		for (Stock s : table)
			if (!pattern.isEmpty() && s.py.startsWith(pattern.toUpperCase())) hits.add(s);
		Wire.Out out = new Wire.Out().i16(hits.size());
		for (Stock s : hits) out.i16(s.type).i16(s.market).fixed(s.code, 9).fixed("", 9).fixed(s.name, 26);
		return out.bytes();
	}

	static final String[] MARKETS = { "", "深圳", "上海" };

	/** The F10 reply: the stock's text and no sub-menu. */
	public byte[] f10(String code) throws Exception {
		Stock s = known(code);
		Day d = new Day(s);
		String kind = s.isIndex() ? "指数" : s.type == 2 ? "B股" : s.type == 4 ? "基金" : s.type == 128 ? "创业板" : "A股";
		StringBuilder t = new StringBuilder();
		t.append(s.name).append("(").append(s.code).append(") 个股资料\n");
		t.append("上市地点：").append(MARKETS[s.market]).append("证券交易所 ").append(kind).append("\n");
		if (!s.isIndex()) {
			t.append("流通股本：").append(new KFloat(kf(shares(s), 2)).toString())
					.append("万股\n");
			t.append("市盈率：").append(new KFloat(kf(pe(s), 2)).toString()).append("\n");
		}
		t.append("昨收：").append(new KFloat(kf(s.prevClose, 2)).toString()).append("  最新：")
				.append(new KFloat(kf(d.last, 2)).toString()).append("\n");
		return new Wire.Out().z(t.toString()).i16(0).bytes();
	}
}
