package trialserver;

import com.appspot.trialchk.deviceinfoendpoint.model.DeviceInfo;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in of the maker's trial server, which can't be had: it runs on this machine's loopback. It
 * stores in a file each DeviceInfo that the app inserts, under its registration id; answers the
 * lookup with the stored record, or 404 when there is none; and answers the checktrial form POST
 * (regid, app) with "regtime:<timestamp>" of that device's registration, or "unknown". A stored
 * registration is never replaced, so a trial can't be reset or extended.
 *
 * Start: mvn -q compile exec:java -Dexec.args="18080 trial-server.properties"
 */
public class TrialServer {
	private static final String DEVICE_INFO = "/_ah/api/deviceinfoendpoint/v1/deviceinfo";

	private final JsonFactory mJson = new JacksonFactory();
	private final Properties mStore = new Properties();
	private final File mFile;

	private TrialServer(File file) throws IOException {
		mFile = file;
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				mStore.load(in);
			} finally {
				in.close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File file = new File(args.length > 1 ? args[1] : "trial-server.properties");
		start(port, file);
		System.out.println("Trial server on http://127.0.0.1:" + port + "/, records in " + file);
	}

	public static HttpServer start(int port, File file) throws IOException {
		final TrialServer trial = new TrialServer(file);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(DEVICE_INFO, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				trial.deviceInfo(exchange);
			}
		});
		server.createContext("/checktrial", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				trial.checkTrial(exchange);
			}
		});
		server.start();
		return server;
	}

	private synchronized void deviceInfo(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			DeviceInfo info = mJson.fromString(body(exchange), DeviceInfo.class);
			String id = info.getDeviceRegistrationID();
			if (id == null || info.getTimestamp() == null) {
				reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"id and timestamp are required\"}}");
				return;
			}
			if (!mStore.containsKey(id)) {
				mStore.setProperty(id, mJson.toString(info));
				OutputStream out = new FileOutputStream(mFile);
				try {
					mStore.store(out, "Trial server stand-in: registrations by device id");
				} finally {
					out.close();
				}
			}
			reply(exchange, 200, mStore.getProperty(id));
		} else {
			String id = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(DEVICE_INFO.length() + 1), "UTF-8");
			String stored = mStore.getProperty(id);
			reply(exchange, stored != null ? 200 : 404,
					stored != null ? stored : "{\"error\":{\"code\":404,\"message\":\"No entity with id " + id + "\"}}");
		}
	}

	private synchronized void checkTrial(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body(exchange).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String stored = form.containsKey("regid") ? mStore.getProperty(form.get("regid")) : null;
		DeviceInfo info = stored != null ? mJson.fromString(stored, DeviceInfo.class) : null;
		if (info != null && String.valueOf(form.get("app")).equals(info.getAppPackageName())) {
			reply(exchange, 200, "regtime:" + info.getTimestamp());
		} else {
			reply(exchange, 200, "unknown");
		}
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type",
				body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
