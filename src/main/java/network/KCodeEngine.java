/*
 * Turns message bodies into framed packets and back. encode builds the 24-byte header and a body
 * that is deflated and then AES-encrypted, as the flags from initSendHeader ask. decode checks the
 * header, stores its command fields and session on the instance, and undoes the body's encryption
 * and compression according to the frame's own flags. One instance carries state across calls: the
 * send flags used by every later encode, and the header of the last decoded frame, which callers
 * read after decode. On the client side, decode also turns a nonzero return code into an
 * exception.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import util.KUtils;

// 数据包编解码器：24字节小端包头 + 包体（可选 zlib 压缩、AES 加密），请求与应答同一格式

public class KCodeEngine {
	/*
	 * Header, little-endian, the same in both directions:
	 *  0 u16 main command      2 u16 sub command      4 i32 session id
	 *  8 u16 cmdver (request) / return code (reply, 0 = OK, else body is a GBK message)
	 * 10 u8  compress (body is a zlib stream)        11 u8 encrypt (body is AES with getEncryptKey())
	 * 12 8   user id          20 i32 body length as sent          24 body
	 * encode compresses first, then encrypts; decode undoes it in reverse, following the frame's
	 * own flags.
	 */
	private static final int HEADER_LEN = 24;

	// Fixed: encrypted requests come before the trade login (2905) carries this key.
	private static final byte[] ENCRYPT_KEY = { 0x1D, 0x7B, 0x72, 0x35, 0x60, 0x22, 0x79, 0x70,
			0x68, 0x5B, 0x44, 0x7F, 0x2D, 0x16, 0x58, 0x3A }; // "KDS-STK-16ByteKy"
	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	/** Header of the last decoded frame; the server dispatches on these. */
	public short mainCmd;
	public short subCmd;
	public int cmdVer; // unsigned; the return code when the frame was a reply

	/**
	 * Set on a server's instance: decode then reads offset 8 as cmdver and never throws on it, and
	 * getSessionID returns the session of the last decoded request as is (0 = none yet).
	 */
	public boolean serverSide;

	private byte bCompress;
	private byte bEncrypt;
	private int sessionID; // 会话号，由服务器分配

	public KCodeEngine() {

	}

	/**
	 * Hands out a copy, so a caller that changes the returned array cannot alter the key crypt
	 * uses.
	 */
	public static byte[] getEncryptKey() {
		return ENCRYPT_KEY.clone();
	}

	/** Flags for the following encode calls. */
	public void initSendHeader(byte bCompress, byte bEncrypt) {
		this.bCompress = bCompress;
		this.bEncrypt = bEncrypt;
	}

	public int getSessionID() {
		return sessionID;
	}

	/**
	 * A server passes its return code as cmdVer and, for an error, the GBK message as body. An
	 * empty or null body is sent as is, whatever the flags.
	 */
	public byte[] encode(short main, short sub, int sessionId, int cmdVer, byte[] userID, byte[] body) {
		// An empty body gets neither step, and both flags go out as 0, so the frame is exactly 24
		// bytes; otherwise deflate and PKCS5 padding would make a body out of nothing.
		byte[] data = body == null ? new byte[0] : body;
		boolean compress = bCompress != 0 && data.length > 0;
		boolean encrypt = bEncrypt != 0 && data.length > 0;
		// Compression runs before encryption because ciphertext does not compress; decode undoes
		// the two steps in the opposite order.
		if (compress) data = deflate(data);
		if (encrypt) {
			try {
				data = crypt(Cipher.ENCRYPT_MODE, data);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		byte[] frame = new byte[HEADER_LEN + data.length];
		KUtils.short2Bytes(frame, 0, main);
		KUtils.short2Bytes(frame, 2, sub);
		KUtils.integer2Bytes(frame, 4, sessionId);
		// Only the low 16 bits are kept: a return code of 65535 goes out as 0xFFFF and decode
		// reads it back as 65535, while 65536 would arrive as 0.
		KUtils.short2Bytes(frame, 8, (short) cmdVer);
		frame[10] = (byte) (compress ? 1 : 0);
		frame[11] = (byte) (encrypt ? 1 : 0);
		// At most 8 bytes are copied. A shorter id leaves the rest of the field 0, and a longer
		// one is cut.
		if (userID != null) System.arraycopy(userID, 0, frame, 12, Math.min(userID.length, 8));
		KUtils.integer2Bytes(frame, 20, data.length);
		System.arraycopy(data, 0, frame, HEADER_LEN, data.length);
		return frame;
	}

	/**
	 * Returns the bare body. An empty input (a failed connection) gives an empty body; a short or
	 * unreadable frame throws, and so does a reply whose return code is not 0, with the server's
	 * message.
	 */
	public byte[] decode(byte[] response) throws Exception {
		if (response == null || response.length == 0) return new byte[0];
		if (response.length < HEADER_LEN) throw new Exception("数据包错误");
		int len = KUtils.bytes2Integer(response, 20);
		// A negative length, or one larger than the bytes after the header, is rejected. Bytes
		// beyond len are ignored, so trailing data does not fail the frame.
		if (len < 0 || response.length - HEADER_LEN < len) throw new Exception("数据包错误");

		mainCmd = KUtils.bytes2Short(response, 0);
		subCmd = KUtils.bytes2Short(response, 2);
		// The mask gives 0..65535, undoing the sign extension of bytes2Short.
		cmdVer = KUtils.bytes2Short(response, 8) & 0xFFFF;
		int sid = KUtils.bytes2Integer(response, 4);
		// The client keeps its last session when a reply carries 0, so getSessionID survives such
		// replies; a server takes every request's id, 0 included.
		if (serverSide || sid != 0) sessionID = sid;

		byte[] data = new byte[len];
		System.arraycopy(response, HEADER_LEN, data, 0, len);
		if (len > 0) {
			try {
				if (response[11] != 0) data = crypt(Cipher.DECRYPT_MODE, data);
				if (response[10] != 0) data = inflate(data);
			} catch (GeneralSecurityException e) {
				// A wrong block size or bad padding from the cipher, and a malformed zlib stream,
				// all become the same packet error.
				throw new Exception("数据包错误");
			} catch (DataFormatException e) {
				throw new Exception("数据包错误");
			}
		}

		if (!serverSide && cmdVer != 0) {
			// The body is already decrypted and inflated here, so an error message may travel
			// compressed or encrypted like any body; it is read as GBK up to the first 0x00.
			String msg = KUtils.bytes2String(data, 0, data.length);
			if (msg.length() == 0) msg = "服务器返回错误(" + cmdVer + ")";
			throw new Exception(msg);
		}
		return data;
	}

	private static byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
		// A fresh Cipher is made for each call. ECB with PKCS5 padding makes ciphertext a multiple
		// of 16 bytes, and doFinal fails on decrypting anything else.
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(mode, new SecretKeySpec(ENCRYPT_KEY, "AES"));
		return c.doFinal(data);
	}

	private static byte[] deflate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buf = new byte[1024];
		while (!d.finished()) {
			int n = d.deflate(buf);
			out.write(buf, 0, n);
		}
		// end() frees the deflater's native memory now instead of leaving it to the garbage
		// collector.
		d.end();
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws DataFormatException {
		Inflater inf = new Inflater();
		try {
			inf.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buf = new byte[1024];
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// No progress without more input or with a preset dictionary: the stream is cut short.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					throw new DataFormatException("truncated");
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			inf.end();
		}
	}
}
