package stubs;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The stand-in's login and system server: phone login (5/1), the password SMS (5/2) and the
 * software version check (3/11).
 */
public class Login {

	/** The newest client version; "" when the app's own is the newest. */
	public String newVersion = "";
	/** Whether an older client must update before it goes on. */
	public boolean updateForced;
	public String updateURL = "";
	public String updateInfo = "";
	/** The last phone that logged in. */
	public String phone;

	Login(final StubServer server) {
		server.on(5, 1, req -> {
			req.skip(24);
			phone = req.z();
			long uid = phone.isEmpty() ? 0 : Long.parseLong(phone);
			Wire.Out out = new Wire.Out().i32((int) uid).i32((int) (uid >>> 32)).i32(0).i32(0).i32(now())
					.i8(0).i8(updateForced ? 0 : 1).z(newVersion).z(updateURL).z(updateInfo).z("").z("").z("").z("");
			int[] types = { 1, 2, 4, 8, 16 };
			out.i16(types.length);
			for (int t : types) out.z(String.valueOf(t)).z("127.0.0.1").z(String.valueOf(server.port())).z("0").z("本机");
			return out.bytes();
		});
		server.on(5, 2, req -> {
			String p = req.z();
			return new Wire.Out().z("登录密码已发送到手机" + p + "，请查收短信。").bytes();
		});
		server.on(3, 11, req -> new Wire.Out().i8(updateForced ? 0 : 1).z(newVersion).z(updateURL).z(updateInfo).bytes());
	}

	/** The server's clock, hhmmss in China's zone, as the login reply carries it. */
	static int now() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		return c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
	}
}
