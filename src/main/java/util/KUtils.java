/*
 * Writes and reads little-endian 16- and 32-bit integers at an offset in a byte array. It converts
 * strings to and from GBK, falling back to the platform charset, and to UTF-16LE. It also checks
 * user input and keeps a 4-digit check code in a static field that codeGenerator replaces. The
 * string readers stop at the first 0x00 and return empty results on bad bounds, while the integer
 * readers and writers do no bounds checks.
 */
package util;

import java.io.UnsupportedEncodingException;

// 工具类: 小端字节序读写、GBK/UTF-16LE 字符串转换、输入校验和交易登录验证码

public final class KUtils {
	/** 交易登录验证码, 由 codeGenerator() 生成 */
	public static String validateCode;

	/**
	 * ************************************************************** 写入
	 * (小端: 低字节在前)
	 * ******************************************************************
	 */

	// 2 字节写入 b[off..off+1]
	public static void short2Bytes(byte[] b, int off, short v) {
		b[off] = (byte) v;
		// The cast keeps only the low 8 bits of each shift, so a negative value is written as its
		// two's complement.
		b[off + 1] = (byte) (v >> 8);
	}

	// 新建 2 字节数组
	public static byte[] short2Bytes(short v) {
		byte[] b = new byte[2];
		short2Bytes(b, 0, v);
		return b;
	}

	// 4 字节写入 b[off..off+3]
	public static void integer2Bytes(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	// 新建 4 字节数组
	public static byte[] integerToBytes(int v) {
		byte[] b = new byte[4];
		integer2Bytes(b, 0, v);
		return b;
	}

	// GBK 字节, 不带结束符 0x00; null 得到空数组
	public static byte[] stringToBytes(String s) {
		if (s == null)
			return new byte[0];
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	// UTF-16LE, 无 BOM, 不带结束符
	public static byte[] string2UnicodeBytes(String s) {
		if (s == null)
			return new byte[0];
		byte[] b = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each UTF-16 unit goes out low byte first. A character outside the BMP is already two
			// units in the String, so it takes four bytes.
			b[i * 2] = (byte) c;
			b[i * 2 + 1] = (byte) (c >> 8);
		}
		return b;
	}

	/**
	 * ************************************************************** 读取
	 * ******************************************************************
	 */

	// 有符号 16 位, 小端
	public static short bytes2Short(byte[] b, int off) {
		// The high byte is not masked, so its sign carries through: bytes FF 7F give 32767, and
		// bytes 00 80 give -32768.
		return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
	}

	// 有符号 32 位, 小端
	public static int bytes2Integer(byte[] b, int off) {
		// Only the top byte keeps its sign. The lower three are masked so they cannot spread ones
		// over the higher bits.
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
				| (b[off + 3] << 24);
	}

	// 从 off 到第一个 0x00 的字节数(不含 0x00); 没有 0x00 时为剩余字节数; 不抛异常
	public static int bytes2Stringlen(byte[] b, int off) {
		if (b == null || off < 0 || off >= b.length)
			return 0;
		int i = off;
		while (i < b.length && b[i] != 0)
			i++;
		return i - off;
	}

	// 同上, 但包含结束符 0x00
	public static int bytes2StringZlen(byte[] b, int off) {
		// Adds 1 even where the string runs to the array's end without a terminator, and gives 1
		// for bad bounds.
		return bytes2Stringlen(b, off) + 1;
	}

	// GBK 解码 b[off, off+len), 遇 0x00 停止; 空时返回 "", 不返回 null
	public static String bytes2String(byte[] b, int off, int len) {
		if (b == null || off < 0 || off >= b.length || len <= 0)
			return "";
		// A length past the array is cut to what is left instead of failing.
		if (len > b.length - off)
			len = b.length - off;
		int n = 0;
		while (n < len && b[off + n] != 0)
			n++;
		if (n == 0)
			return "";
		try {
			return new String(b, off, n, "GBK");
		} catch (UnsupportedEncodingException e) {
			return new String(b, off, n);
		}
	}

	// Z 串(代码、编号、数字、网址): 与 bytes2String 相同, 遇 0x00 停止
	public static String bytes2StringZ(byte[] b, int off, int len) {
		return bytes2String(b, off, len);
	}

	/**
	 * ************************************************************** 校验
	 * ******************************************************************
	 */

	// 非空且全为 '0'-'9', 并且能被 Integer.parseInt 解析(调用方随后会解析)
	public static boolean isNum(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		// Up to 9 digits always fit an int (999999999 < 2147483647), but a 10-digit string such as
		// 2147483648 does not, so only longer strings are parsed.
		if (s.length() > 9) {
			try {
				Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	// 拼音首字母输入: 非空且全为 ASCII 字母
	public static boolean isWords(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
				return false;
		}
		return true;
	}

	// 生成新的 4 位数字验证码到 validateCode
	public static void codeGenerator() {
		char[] code = new char[4];
		for (int i = 0; i < code.length; i++)
			code[i] = (char) ('0' + (int) (Math.random() * 10));
		validateCode = new String(code);
	}
}
