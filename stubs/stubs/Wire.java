package stubs;

import java.io.ByteArrayOutputStream;

import util.KUtils;

/**
 * The stand-in's reading of request bodies and writing of replies, in the app's own wire forms
 * (little-endian numbers, GBK strings ended by 0x00), with the app's util.KUtils.
 */
public class Wire {

	public static class In {
		public final byte[] body;
		public int pos;

		In(byte[] body) {
			this.body = body;
		}

		/** The next 0x00-ended string; "" past the end. */
		public String z() {
			int len = KUtils.bytes2Stringlen(body, pos);
			String s = KUtils.bytes2String(body, pos, len);
			pos += len + 1;
			return s;
		}

		/** The next n 0x00-ended strings. */
		public String[] z(int n) {
			String[] f = new String[n];
			for (int i = 0; i < n; i++) f[i] = z();
			return f;
		}

		public int i16() {
			pos += 2;
			return KUtils.bytes2Short(body, pos - 2);
		}

		public int i32() {
			pos += 4;
			return KUtils.bytes2Integer(body, pos - 4);
		}

		/** A fixed-width, 0x00-padded text field. */
		public String fixed(int n) {
			pos += n;
			return KUtils.bytes2StringZ(body, pos - n, n);
		}

		public In skip(int n) {
			pos += n;
			return this;
		}
	}

	public static class Out {
		private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		/** A string and its 0x00, the form of both Z and plain fields. */
		public Out z(String s) {
			bos.writeBytes(KUtils.stringToBytes(s));
			bos.write(0);
			return this;
		}

		public Out i8(int v) {
			bos.write(v);
			return this;
		}

		public Out i16(int v) {
			bos.writeBytes(KUtils.short2Bytes((short) v));
			return this;
		}

		public Out i32(int v) {
			bos.writeBytes(KUtils.integerToBytes(v));
			return this;
		}

		/** A fixed-width, 0x00-padded text field. */
		public Out fixed(String s, int n) {
			byte[] b = new byte[n];
			byte[] t = KUtils.stringToBytes(s);
			System.arraycopy(t, 0, b, 0, Math.min(t.length, n));
			bos.writeBytes(b);
			return this;
		}

		public byte[] bytes() {
			return bos.toByteArray();
		}
	}
}
