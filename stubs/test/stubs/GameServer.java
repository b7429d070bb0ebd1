// Stand-in for the game's server (it can't be had here), on OkHttp's mockwebserver. Each answer is
// computed from the request; products come from stubs/data/products.json and sound files from
// stubs/sounds. The app keeps its base URL: the JVM's HTTP proxy points at this server.
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class GameServer extends Dispatcher {

	public static final String BASE_URL = "http://app.game.example/";
	static final File SOUNDS = new File("stubs/sounds");

	/** A product of stubs/data/products.json: the page's price key and the store's price. */
	public static final class Product {
		public String priceKey;
		public long priceMicros;
		public String formattedPrice;
	}

	public final Map<String, Product> products;
	/** Every request served, in order. */
	public final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
	/** Sound files whose download fails: the connection closes before the answer. */
	public final Set<String> brokenFiles = new HashSet<>();
	/** Sound files that the server refuses (404) though its list names them. */
	public final Set<String> refusedFiles = new HashSet<>();
	private final MockWebServer server = new MockWebServer();
	private int sessions = 0;
	private int socialIds = 0;

	public GameServer() throws IOException {
		String json = new String(Files.readAllBytes(new File("stubs/data/products.json").toPath()), "UTF-8");
		products = new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, Product>>(){}.getType());
	}

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public void start() throws IOException {
		server.setDispatcher(this);
		server.start();
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	/** The last request served for the path, or null. */
	public RecordedRequest last(String path) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).getRequestLine().split(" ")[1].equals(BASE_URL + path)) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	public void stopServer() throws IOException {
		server.shutdown();
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		// Behind a proxy the request line holds the absolute URL.
		HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]);
		String path = url.encodedPath().substring(1);
		String form = request.getBody().clone().readUtf8();
		requests.add(request);
		System.out.println("server: " + request.getMethod() + " " + path + " " + form);
		try {
			if (!path.startsWith("game/")) {
				return new MockResponse().setResponseCode(404);
			}
			if (request.getMethod().equals("POST")) {
				return post(path, parseForm(form));
			}
			if (path.equals("game/manageapi/productlist")) {
				Map<String, String> keys = new LinkedHashMap<>();
				products.forEach((id, product) -> keys.put(id, product.priceKey));
				return json(new Gson().toJson(keys));
			}
			if (path.equals("game/manageapi/filelist")) {
				return json(new Gson().toJson(fileList()));
			}
			if (path.startsWith("game/sound/")) {
				return sound(path.substring("game/sound/".length()));
			}
			return page(request, path);
		} catch (IOException e) {
			return new MockResponse().setResponseCode(500).setBody(e.toString());
		}
	}

	/** A small HTML page; a new session gets its cookies and a new client its Open Social ID; logout clears the session. */
	private synchronized MockResponse page(RecordedRequest request, String path) {
		if (path.endsWith("/empty")) {
			// An answer with neither body nor Content-Type.
			return new MockResponse().setResponseCode(204);
		}
		MockResponse response = new MockResponse()
				.setHeader("Content-Type", "text/html; charset=UTF-8")
				.setBody("<html><body><h1>" + path + "</h1></body></html>");
		if (path.endsWith("/logout")) {
			response.addHeader("Set-Cookie", "game_session=");
		}
		String cookie = request.getHeader("Cookie");
		if (cookie == null || !cookie.contains("game_session=")) {
			sessions++;
			response.addHeader("Set-Cookie", "game_session=session" + sessions);
			response.addHeader("Set-Cookie", "fuel_csrf_token=csrf" + sessions);
		}
		if (request.getHeader("X-Open-Social-Id") == null) {
			socialIds++;
			response.addHeader("X-Open-Social-Id", "social" + socialIds);
		}
		return response;
	}

	private List<Map<String, String>> fileList() throws IOException {
		List<Map<String, String>> list = new ArrayList<>();
		File[] files = SOUNDS.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			CRC32 crc = new CRC32();
			crc.update(bytes);
			Map<String, String> entry = new LinkedHashMap<>();
			entry.put("fileName", file.getName());
			entry.put("version", Long.toHexString(crc.getValue()));
			entry.put("size", String.valueOf(bytes.length));
			entry.put("url", BASE_URL + "game/sound/" + file.getName());
			list.add(entry);
		}
		return list;
	}

	private MockResponse sound(String name) throws IOException {
		File file = new File(SOUNDS, name);
		if (!file.isFile() || refusedFiles.contains(name)) {
			return new MockResponse().setResponseCode(404);
		}
		MockResponse response = new MockResponse()
				.setHeader("Content-Type", "audio/wav")
				.setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
		if (brokenFiles.contains(name)) {
			response.setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
		}
		return response;
	}

	/** The shop's receipt check, else an answer built from the form in the format that the path's last part names. */
	private MockResponse post(String path, Map<String, String> form) {
		if (path.equals("game/shop/callback")) {
			boolean valid = !form.getOrDefault("receipt", "").isEmpty() && !form.getOrDefault("paymentId", "").isEmpty();
			return new MockResponse().setResponseCode(valid ? 200 : 400).setBody(valid ? "OK" : "NG");
		}
		String format = path.substring(path.lastIndexOf('/') + 1);
		StringBuilder body = new StringBuilder();
		String type;
		if (format.equals("xml")) {
			type = "text/xml";
			body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml>");
			form.forEach((key, value) -> body.append("<" + key + ">" + value + "</" + key + ">"));
			body.append("</xml>");
		} else if (format.equals("text")) {
			type = "text/plain";
			form.forEach((key, value) -> body.append(key + " is \"" + value + "\". "));
		} else if (format.equals("html")) {
			type = "text/html";
			body.append("<html><body>");
			form.forEach((key, value) -> body.append("<p>" + key + ": " + value + "</p>"));
			body.append("</body></html>");
		} else {
			type = "application/json";
			body.append(new Gson().toJson(form));
		}
		return new MockResponse()
				.setHeader("Content-Type", type + "; charset=UTF-8")
				.addHeader("Set-Cookie", "last_post=" + format)
				.setBody(body.toString());
	}

	private static MockResponse json(String body) {
		return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody(body);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] keyValue = pair.split("=", 2);
			fields.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
		}
		return fields;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
