/*
 * Holds a scaled decimal as mantissa, decimal digits and a power of 10000, and converts it to and
 * from a packed int. Arithmetic turns both operands into exact BigDecimals through big(), then
 * stores the result back through fit(). fit truncates toward zero and gives up decimals, then
 * raises the unit, until the mantissa fits an int. Instance methods change this object and return
 * it for chaining; the static ones work on copies.
 */
package util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

// 行情定点数: 值 = nValue * 10^(-nDigit) * 10000^(nUnit), nUnit 0=个 1=万 2=亿
// 打包为 int: 位 31-30 = nUnit, 位 29-28 = nDigit, 位 27-0 = nValue (28 位补码)
// 这样 nDigit/nUnit 相同的非负数, 打包后仍是按大小排序的非负 int, 且 (0,0,0) 打包为 0

public final class KFloat {
	public int nValue; // 尾数
	public int nDigit; // 小数位数
	public int nUnit; // 单位: 0 个, 1 万, 2 亿

	public KFloat() {
	}

	public KFloat(int packed) {
		init(packed);
	}

	public KFloat(int v, int d, int u) {
		init(v, d, u);
	}

	public KFloat(KFloat f) {
		init(f.nValue, f.nDigit, f.nUnit);
	}

	// 解包
	public KFloat init(int packed) {
		nUnit = (packed >>> 30) & 3;
		nDigit = (packed >>> 28) & 3;
		// Shifting left by 4 and then arithmetically right by 4 sign-extends bit 27, so 0x0FFFFFFB
		// unpacks to -5.
		nValue = (packed << 4) >> 4;
		return this;
	}

	public KFloat init(int v, int d, int u) {
		nValue = v;
		nDigit = d;
		nUnit = u;
		return this;
	}

	// 打包 (不改变本对象). 小数位超过 3 或尾数超过 28 位时先去小数位, 再升单位
	public int float2int() {
		long v = nValue;
		int d = nDigit;
		int u = nUnit;
		// Example: (1234567890, 0, 0) is past the 28-bit range and has no decimals, so it is
		// divided by 10000 once, giving (123456, 0, 1).
		while (d > 3 || v > 0x7FFFFFF || v < -0x7FFFFFF) {
			if (d > 0) {
				v /= 10;
				d--;
			} else {
				v /= 10000;
				u++;
			}
		}
		if (u > 3) { // 超出可表示范围, 饱和
			u = 3;
			v = v < 0 ? -0x7FFFFFF : 0x7FFFFFF;
		}
		return (u << 30) | (d << 28) | ((int) v & 0x0FFFFFFF);
	}

	// this = a - b, 对齐到较精细的刻度(较大 nDigit, 较小 nUnit); 允许 this == a 或 this == b
	public KFloat singleSub(KFloat a, KFloat b) {
		BigDecimal r = a.big().subtract(b.big());
		int d = Math.max(a.nDigit, b.nDigit);
		// Example: (15,1,1), that is 15000, minus (225,2,0), that is 2.25, is worked at scale 2
		// and unit 0: 14997.75 is stored as (1499775, 2, 0).
		int u = Math.min(a.nUnit, b.nUnit);
		return fit(r, d, u);
	}

	// this = this + b (刻度同 singleSub)
	public KFloat add(KFloat b) {
		// Subtracts a negated copy, so b itself is left unchanged.
		return singleSub(this, new KFloat(b).mul(-1));
	}

	// this = this - b
	public KFloat sub(KFloat b) {
		return singleSub(this, b);
	}

	// this = this * b, 保持本对象的 nDigit/nUnit, 截断
	public KFloat mul(KFloat b) {
		BigDecimal r = big().multiply(b.big());
		int d = nDigit;
		int u = nUnit;
		return fit(r, d, u);
	}

	public KFloat mul(int n) {
		return mul(new KFloat(n, 0, 0));
	}

	// this = this / b, 以本对象的 nDigit、单位 0 求商再适配, 商的位数不因被除数的单位而丢失; 截断; 除数为 0 时结果为 0
	public KFloat div(KFloat b) {
		// Only the mantissa is zeroed. nDigit and nUnit stay, so the result prints with this
		// object's decimals.
		if (b.nValue == 0) {
			nValue = 0;
			return this;
		}
		int d = nDigit;
		// Example: (700,2,0) divided by 2 is 3.50 at scale 2, stored as (350,2,0); a quotient of
		// 1/3 at two decimals truncates to 0.33.
		BigDecimal r = big().divide(b.big(), d, RoundingMode.DOWN);
		return fit(r, d, 0);
	}

	public KFloat div(int n) {
		return div(new KFloat(n, 0, 0));
	}

	// 换算成 end 的 nDigit/nUnit (截断)
	public void keepSame(KFloat end) {
		BigDecimal r = big();
		int d = end.nDigit;
		int u = end.nUnit;
		fit(r, d, u);
	}

	// 数值 nValue·10^-nDigit·10000^nUnit
	private BigDecimal big() {
		// Example: (12345,2,1) has scale 2 - 4 = -2, that is 12345 × 100 = 1234500.
		return BigDecimal.valueOf(nValue, nDigit - 4 * nUnit);
	}

	// this = r, 刻度 d/u; 结果超出 int 时去小数位, 再升单位, 不回绕; 截断取整
	private KFloat fit(BigDecimal r, int d, int u) {
		while (true) {
			// Example: r = 5000000000 at d = 0, u = 0 needs 33 bits, so u becomes 1 and the
			// mantissa becomes 500000.
			BigInteger q = r.setScale(d - 4 * u, RoundingMode.DOWN).unscaledValue();
			// A bitLength below 32 means the value fits a signed int, Integer.MIN_VALUE included.
			if (q.bitLength() < 32) {
				nValue = q.intValue();
				break;
			}
			if (d > 0)
				d--;
			else
				u++;
		}
		nDigit = d;
		nUnit = u;
		return this;
	}

	// 比较数值, 返回 -1, 0 或 1
	public static int compare(KFloat a, KFloat b) {
		// BigDecimal.compareTo ignores scale, so (10,1,0) and (1,0,0) compare as equal.
		return Integer.signum(a.big().compareTo(b.big()));
	}

	// 以下静态方法都返回新对象, 不改变参数
	public static KFloat add(KFloat a, KFloat b) {
		return new KFloat(a).add(b);
	}

	public static KFloat div(KFloat a, int n) {
		return new KFloat(a).div(n);
	}

	public static KFloat div(KFloat a, KFloat b) {
		return new KFloat(a).div(b);
	}

	public static KFloat abs(KFloat a) {
		KFloat r = new KFloat(a);
		if (r.nValue < 0)
			r.mul(-1);
		return r;
	}

	// 返回较大者的副本; 相等时取 a
	public static KFloat max(KFloat a, KFloat b) {
		return new KFloat(compare(a, b) >= 0 ? a : b);
	}

	// 例: (1234,2,0) "12.34", (-5,2,0) "-0.05", (0,2,0) "0.00", (12345,2,1) "123.45万"
	public String toString() {
		long v = nValue;
		StringBuffer sb = new StringBuffer();
		if (v < 0) {
			sb.append('-');
			v = -v;
		}
		String s = Long.toString(v);
		if (nDigit > 0) {
			// Pads with zeros on the left so that at least one digit stands before the point.
			while (s.length() <= nDigit)
				s = "0" + s;
			sb.append(s.substring(0, s.length() - nDigit)).append('.')
					.append(s.substring(s.length() - nDigit));
		} else {
			sb.append(s);
		}
		if (nUnit == 1)
			sb.append("万");
		else if (nUnit == 2)
			sb.append("亿");
		else if (nUnit == 3)
			sb.append("万亿");
		return sb.toString();
	}

	// toString() 后接 suffix (如 "%"; 不乘 100)
	public String toString(String suffix) {
		return toString() + suffix;
	}
}
