package sportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's server, which cannot be had here: a small HTTP server in plain JDK
 * code that keeps everything in memory. It signs a device in, keeps each user's uploads
 * (sports with their locations, daily steps, target heats, profile) and returns them on
 * download, answers the version check and serves the APK file.
 *
 * <pre>
 * GET  /login?type=3&amp;device=D                   {"userId":"1"}: one user id per device id
 * POST /upload?user=U&amp;kind=K&amp;key=X&amp;time=T      body: one record as JSON; same kind and key replaces
 * GET  /download?user=U&amp;kind=K&amp;start=S&amp;end=E    JSON array of the user's records with S &lt;= time &lt;= E
 * GET  /version                                 {"versionCode":..,"versionDes":"..","apkUrl":"http://host/apk"}
 * GET  /apk                                     the APK file
 * </pre>
 *
 * Run: {@code java -cp target/classes sportserver.SportServer [port [versionCode [description [apkFile]]]]}
 */
public class SportServer {

	private static final int DEVICEID = 3;

	private final int port;
	private HttpServer server;

	/** device id -> user id */
	private final Map<String, String> users = new HashMap<String, String>();
	/** user id + "/" + kind -> record key -> record */
	private final Map<String, Map<String, Record>> records = new HashMap<String, Map<String, Record>>();

	private int versionCode = 1;
	private String versionDes = "";
	private File apkFile;

	private static class Record {
		final long time;
		final String json;

		Record(long time, String json) {
			this.time = time;
			this.json = json;
		}
	}

	/** port 0 takes a free port. */
	public SportServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public synchronized void setVersionDes(String versionDes) {
		this.versionDes = versionDes;
	}

	public synchronized void setApkFile(File apkFile) {
		this.apkFile = apkFile;
	}

	private synchronized void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.equals("/login")) {
			if (!String.valueOf(DEVICEID).equals(q.get("type")) || q.get("device") == null) {
				send(ex, 400, "device id sign-in only");
				return;
			}
			String userId = users.get(q.get("device"));
			if (userId == null) {
				userId = String.valueOf(users.size() + 1);
				users.put(q.get("device"), userId);
			}
			send(ex, 200, "{\"userId\":\"" + userId + "\"}");
		} else if (path.equals("/upload") || path.equals("/download")) {
			if (q.get("user") == null || !users.containsValue(q.get("user")) || q.get("kind") == null) {
				send(ex, 403, "unknown user");
				return;
			}
			String slot = q.get("user") + "/" + q.get("kind");
			if (path.equals("/upload")) {
				if (!records.containsKey(slot)) {
					records.put(slot, new HashMap<String, Record>());
				}
				records.get(slot).put(q.get("key"), new Record(number(q.get("time")), body(ex)));
				send(ex, 200, "{\"result\":\"ok\"}");
			} else {
				send(ex, 200, download(slot, number(q.get("start")), number(q.get("end"))));
			}
		} else if (path.equals("/version")) {
			send(ex, 200, "{\"versionCode\":" + versionCode + ",\"versionDes\":\"" + escape(versionDes)
					+ "\",\"apkUrl\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/apk\"}");
		} else if (path.equals("/apk") && apkFile != null && apkFile.isFile()) {
			byte[] bytes = Files.readAllBytes(apkFile.toPath());
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
		} else {
			send(ex, 404, "not found");
		}
	}

	private String download(String slot, long start, long end) {
		List<Record> found = new ArrayList<Record>();
		if (records.containsKey(slot)) {
			for (Record r : records.get(slot).values()) {
				if (r.time >= start && r.time <= end) {
					found.add(r);
				}
			}
		}
		Collections.sort(found, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				return Long.compare(a.time, b.time);
			}
		});
		StringBuilder sb = new StringBuilder("[");
		for (Record r : found) {
			sb.append(sb.length() > 1 ? "," : "").append(r.json);
		}
		return sb.append("]").toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && eq < pair.length() - 1) {
					q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bytes.write(buf, 0, len);
		}
		return bytes.toString("UTF-8");
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
	}

	public static void main(String[] args) throws IOException {
		SportServer s = new SportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		if (args.length > 1) {
			s.setVersionCode(Integer.parseInt(args[1]));
		}
		if (args.length > 2) {
			s.setVersionDes(args[2]);
		}
		if (args.length > 3) {
			s.setApkFile(new File(args[3]));
		}
		s.start();
		System.out.println("SportServer listening on http://127.0.0.1:" + s.getPort() + "/");
	}
}
