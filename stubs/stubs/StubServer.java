package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import network.KCodeEngine;

/**
 * Stand-in for the broker's servers (login, info, stock, trade and system), which cannot be had:
 * one HTTP server on 127.0.0.1 that takes the app's POSTed frames, decodes them with the app's
 * own network.KCodeEngine, and computes each answer from the request and from state kept in
 * memory. Its login reply names this server for every server type. Each area registers its
 * commands in its own class: Login here, and the classes beside it.
 */
public class StubServer {

	/** Answers one request body; an Exception's message goes back as the server's error. */
	public interface Command {
		byte[] answer(Wire.In req) throws Exception;
	}

	private final Map<Integer, Command> commands = new HashMap<Integer, Command>();
	private final HttpServer http;
	private int sessions;
	/** Every request answered, as "main/sub", oldest first. */
	public final java.util.List<String> log = new java.util.Vector<String>();

	public final Login login = new Login(this);
	public final Info info = new Info(this);
	public final Trade trade = new Trade(this);
	public final Quotes quotes = new Quotes(this);
	public final Funds funds = new Funds(this, trade);

	public StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			byte[] reply;
			try (InputStream in = exchange.getRequestBody()) {
				reply = answer(in.readAllBytes());
			}
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		http.start();
	}

	public void on(int main, int sub, Command c) {
		commands.put(main << 16 | sub, c);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String addr() {
		return "127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	synchronized byte[] answer(byte[] frame) {
		KCodeEngine ce = new KCodeEngine();
		ce.serverSide = true;
		short main = 0, sub = 0;
		int session = 0;
		try {
			byte[] body = ce.decode(frame);
			main = ce.mainCmd;
			sub = ce.subCmd;
			session = ce.getSessionID() != 0 ? ce.getSessionID() : ++sessions;
			log.add(main + "/" + sub);
			Command c = commands.get(main << 16 | sub);
			if (c == null) throw new Exception("不支持的请求 " + main + "/" + sub);
			byte[] reply = c.answer(new Wire.In(body));
			ce.initSendHeader((byte) 1, (byte) 0);
			return ce.encode(main, sub, session, 0, null, reply);
		} catch (Exception e) {
			ce.initSendHeader((byte) 0, (byte) 0);
			return ce.encode(main, sub, session, 1, null, new Wire.Out().z(String.valueOf(e.getMessage())).bytes());
		}
	}
}
