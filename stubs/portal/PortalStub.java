/*
 * A stand-in, for the tests and the example, for the servers that the SDK talks to and that can't
 * be had here: the vendor's portal, update and redirect servers, the hotspot's captive gateway
 * (192.168.60.1:3990 in the code), the carrier's auth servers and the connectivity probe
 * www.baidu.com. One small HTTP server on 127.0.0.1:80 that tells the hosts apart by the Host
 * header and works out every answer from the request and its state: accounts, the AP list and
 * its version (stubs/portal.data), the current challenge and whether its one device is online.
 * The JVM reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=80 (HttpURLConnection)
 * and -Djdk.net.hosts.file=stubs/hosts (Apache HttpClient).
 *
 * Run from the repository root: java stubs/portal/PortalStub.java [gateway|form|meta]
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PortalStub {
	/** The SDK's key strings, which its RC4 and AES keys are derived from. */
	static final String RC4_KEY = "YOUR_RC4_KEY";
	static final String AES_KEY = "YOUR_LOGIN_AES_KEY";
	static final String GATEWAY = "192.168.60.1";
	static final String LOGON_URL = "http://" + GATEWAY + ":3990/logon";
	static final String PORTAL_PAGE = "http://portal.vendor.example/portal.php";
	static final String SUC_URL = "http://success.vendor.example/auto/suc.php";
	static final String FORM_HOST = "login.vendor.example";
	static final String FORM_ACTION = "/auth/login.php";

	private final String kind;
	/** phone -> {password, imsi} */
	private final Map<String, String[]> accounts = new HashMap<>();
	/** The AP list's entries as JSON objects. */
	private final List<String> aps = new ArrayList<>();
	private String apmac;
	/** The AP list's current version. */
	public String version;
	private String challenge = "";
	/** The AP MAC that the device came online through; null while it is offline. */
	private String onlineApmac;
	private ServerSocket server;
	private Thread thread;

	private PortalStub(String kind) throws IOException {
		this.kind = kind;
		for (String line : Files.readAllLines(Paths.get("stubs/portal.data"))) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account")) {
				accounts.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("apmac")) {
				apmac = f[1];
			} else if (f[0].equals("version")) {
				version = f[1];
			} else if (f[0].equals("ap")) {
				aps.add("{\"mac\":" + q(dash(f[2])) + ",\"ssid\":" + q(dash(f[3])) + ",\"url\":" + q(dash(f[4]))
						+ ",\"opetype\":" + f[1] + ",\"itemtype\":" + f[5] + "}");
			}
		}
	}

	/** Starts the stand-in on 127.0.0.1:80 with the portal kind gateway, form or meta. */
	public static PortalStub start(String kind) throws IOException {
		PortalStub stub = new PortalStub(kind);
		stub.server = new ServerSocket();
		stub.server.setReuseAddress(true);
		stub.server.bind(new InetSocketAddress("127.0.0.1", 80));
		stub.thread = new Thread(stub::serve, "portal stand-in");
		stub.thread.setDaemon(true);
		stub.thread.start();
		return stub;
	}

	/** Returns once the port is free again. */
	public void stop() throws Exception {
		server.close();
		thread.join();
	}

	public static void main(String[] args) throws Exception {
		String kind = args.length > 0 ? args[0] : "gateway";
		PortalStub stub = start(kind);
		System.out.println("portal stand-in (" + kind + ") on 127.0.0.1:80");
		stub.thread.join();
	}

	/**
	 * One request a connection, answered with Connection: close. A plain socket and not the JDK's
	 * HttpServer, which finds no context for a proxy's request target with an empty path, as
	 * "GET http://www.baidu.com HTTP/1.1".
	 */
	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				handle(new Exchange(socket));
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(Exchange ex) throws Exception {
		URI uri = URI.create(ex.target);
		// A request without a Host header throws here, and the connection closes with no answer.
		// An HTTP/1.1 server must instead answer such a request with 400.
		String host = ex.headers.get("host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		boolean post = ex.method.equals("POST");
		Map<String, String> p = params(uri.getRawQuery());
		if (post) {
			p.putAll(params(ex.body));
		}
		synchronized (this) {
			answer(ex, host + path, p);
		}
	}

	/** A request as read from the socket, and the stream its answer goes to. */
	private static class Exchange {
		final String method, target, body;
		final Map<String, String> headers = new HashMap<>();
		final OutputStream out;

		Exchange(Socket socket) throws IOException {
			InputStream in = socket.getInputStream();
			String[] request = line(in).split(" ");
			method = request[0];
			target = request[1];
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				int colon = h.indexOf(':');
				// A header line without a colon throws, and the connection closes unanswered,
				// where an HTTP/1.1 server answers 400.
				headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			// The body is read by Content-Length only, so a chunked request body is read as empty.
			// An HTTP/1.1 server must accept chunked transfer coding.
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			out = socket.getOutputStream();
		}

		private static String line(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
				if (b != '\r') {
					bytes.write(b);
				}
			}
			return bytes.toString(StandardCharsets.ISO_8859_1);
		}
	}

	private void answer(Exchange ex, String where, Map<String, String> p) throws Exception {
		String[] acc = accounts.get(p.getOrDefault("phone", p.getOrDefault("mobile", p.get("username"))));
		switch (where) {
		case "www.baidu.com/":
			if (onlineApmac != null) {
				send(ex, 200, "<html><head><title>Baidu</title></head><body>online</body></html>", null);
				return;
			}
			challenge = hex(16);
			String portal = PORTAL_PAGE + "?challenge=" + challenge + "&apmac=" + enc(apmac) + "&loginurl="
					+ enc(LOGON_URL + "?challenge=" + challenge);
			if (kind.equals("meta")) {
				send(ex, 200, "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + portal
						+ "\"></head><body>portal</body></html>", null);
			} else {
				send(ex, 302, "", portal);
			}
			return;
		case "portal.vendor.example/portal.php":
			// A first hop adds a session to the query and redirects; the page after it answers.
			if (p.containsKey("sid")) {
				send(ex, 200, "<html><body>portal</body></html>", null);
			} else {
				send(ex, 302, "", PORTAL_PAGE + "?sid=" + hex(8) + "&loginurl=" + enc(p.get("loginurl")));
			}
			return;
		case "portal.vendor.example/auto/getlogin.php":
			String json;
			if (acc == null) {
				json = "{\"rt\":\"-2\"}";
			} else if (kind.equals("gateway")) {
				json = "{\"rt\":\"1\",\"method\":\"GET\",\"url\":" + q(LOGON_URL + "?username="
						+ p.get("phone") + "&response=" + md5(p.get("challenge") + p.get("passwd"))) + ",\"sucurl\":"
						+ q(SUC_URL) + ",\"isw\":\"1\"}";
			} else if (kind.equals("form")) {
				json = "{\"rt\":\"1\",\"method\":\"POST\",\"logininfo\":" + q(logininfo(p.get("phone"), acc)) + "}";
			} else {
				json = logininfo(p.get("phone"), acc);
			}
			send(ex, 200, Base64.getEncoder().encodeToString(cipher("ARCFOUR", RC4_KEY, json)), null);
			return;
		case "portal.vendor.example/auto/sendsms.php":
			if (acc != null) {
				System.out.println("SMS to " + p.get("phone") + ": your password is " + acc[0]);
			}
			send(ex, 200, acc != null ? "1" : "0", null);
			return;
		case "portal.vendor.example/auto/getonlinenum.php":
			boolean here = onlineApmac != null && mac(onlineApmac).equals(mac(p.get("apmac")));
			send(ex, 200, here ? "1" : "0", null);
			return;
		case "portal.vendor.example/auto/getresponse.php":
			String[] who = acc; // the account found by phone, else by IMSI
			for (String[] a : accounts.values()) {
				if (who == null && a[1].equals(p.get("imsi"))) {
					who = a;
				}
			}
			String passwd = p.containsKey("passwd") ? p.get("passwd") : who != null ? who[0] : null;
			send(ex, 200, passwd != null ? md5(p.get("challenge") + passwd) : "error", null);
			return;
		case "update.vendor.example/auto/getversion.php":
			List<String> list = version.equals(p.get("version")) ? new ArrayList<>() : aps;
			send(ex, 200, "{\"rt\":1,\"version\":" + q(version) + ",\"count\":" + list.size() + ",\"list\":["
					+ String.join(",", list) + "]}", null);
			return;
		case "redirect.vendor.example/redir/getaccount.php":
			if (acc == null) {
				send(ex, 200, "{\"rt\":\"-2\",\"logininfo\":\"\",\"url\":\"\"}", null);
			} else {
				String aes = Base64.getEncoder().encodeToString(cipher("AES/ECB/PKCS5Padding", AES_KEY,
						logininfo(p.get("phone"), acc)));
				send(ex, 200, "{\"rt\":\"1\",\"logininfo\":" + q(aes) + ",\"url\":\"\"}", null);
			}
			return;
		case FORM_HOST + FORM_ACTION:
			send(ex, 200, logon(accounts.get(p.get("user")), p.get("pwd")) ? "ok" : "failed", null);
			return;
		case "success.vendor.example/auto/suc.php":
			send(ex, 200, onlineApmac != null ? "success" : "offline", null);
			return;
		case GATEWAY + "/logon":
			boolean ok = acc != null && md5(challenge + acc[0]).equalsIgnoreCase(p.get("response"));
			if (ok) {
				onlineApmac = apmac;
			}
			send(ex, 302, "", SUC_URL + "?res=" + (ok ? "success" : "failed"));
			return;
		case GATEWAY + "/logoff":
			onlineApmac = null;
			send(ex, 200, "logged off", null);
			return;
		case "user.authportal.example/wiport/index/getresponse":
			boolean sim = acc != null && acc[1].equals(p.get("imsi"));
			send(ex, 200, sim ? md5(p.get("challenge") + acc[0]) : "error", null);
			return;
		case "user.authportal.example/wiport/index/checkimsi":
			send(ex, 200, acc != null && acc[1].equals(p.get("imsi")) ? "1" : "0", null);
			return;
		case "redirect.authportal.example/redir/testua.php":
			send(ex, 200, logon(acc, p.get("password")) ? "success" : "failed", null);
			return;
		default:
			send(ex, 404, "not found", null);
		}
	}

	/** Puts the device online when the account's password is given. */
	private boolean logon(String[] acc, String password) {
		boolean ok = acc != null && acc[0].equals(password);
		if (ok) {
			onlineApmac = apmac;
		}
		return ok;
	}

	/** The logininfo JSON text that the portal hands out for a phone's account. */
	private static String logininfo(String phone, String[] acc) {
		return "{\"s\":\"0\",\"host\":" + q(FORM_HOST) + ",\"port\":\"80\",\"action\":" + q(FORM_ACTION)
				+ ",\"method\":\"POST\",\"value\":" + q("user=" + phone + "&pwd=" + acc[0]) + ",\"sucurl\":"
				+ q(SUC_URL) + ",\"redirnum\":\"2\",\"lgoutdp\":\"0\",\"lgouts\":\"0\",\"lgouthost\":" + q(GATEWAY)
				+ ",\"lgoutport\":\"3990\",\"lgoutaction\":\"/logoff\",\"lgoutmethod\":\"GET\",\"lgoutparams\":\"\""
				+ ",\"needqstr\":\"0\"}";
	}

	private static void send(Exchange ex, int code, String body, String location) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 302 ? " Found" : " Not Found")
				+ "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
				+ (location != null ? "\r\nLocation: " + location : "") + "\r\nConnection: close\r\n\r\n";
		ex.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		ex.out.write(bytes);
		ex.out.flush();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return p;
	}

	private static byte[] cipher(String transformation, String key, String text) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest(key), transformation.split("/")[0]));
		return c.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] digest(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(String text) throws Exception {
		return hex(digest(text));
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static String mac(String mac) {
		return mac == null ? "" : mac.trim().replace('-', ':').toLowerCase();
	}

	private static String dash(String field) {
		return field.equals("-") ? "" : field;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
