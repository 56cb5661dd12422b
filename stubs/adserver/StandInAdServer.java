package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad service behind the ad libraries (not the real one): a small HTTP server on
 * 127.0.0.1 that answers each path the libraries request with a page, JSON or image built from the
 * request. The ad pages close themselves through the libraries' JavaScript bridge. Every request
 * it receives is kept in order in {@link #requests}.
 */
public class StandInAdServer {
	/** The inventory id for which the native ad answer has no fill. */
	public static final String NO_FILL = "nofill";

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public StandInAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The server's address, e.g. http://127.0.0.1:40123 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		String ii = param(query, "ii");
		if (path.endsWith(".png")) {
			send(ex, 200, "image/png", png(path.contains("close") ? Color.RED : Color.BLUE));
		} else if (path.equals("/adreqnativead")) {
			send(ex, 200, "application/json", nativeAd(ii).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/adnicategory")) {
			send(ex, 200, "application/json", categories().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/adReq") || path.startsWith("/adRequest")) {
			send(ex, 200, "text/html", adPage(path, ii).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/app.php")) {
			send(ex, 200, "text/html", adPage(path, "banner_type=" + param(query, "banner_type")).getBytes(StandardCharsets.UTF_8));
		} else {
			// clicks, trackers
			send(ex, 200, "text/plain", new byte[0]);
		}
	}

	/** An ad page: the ad for the inventory id, a link to click and a close that calls the bridge. */
	private String adPage(String path, String ii) {
		return "<html>\n<body style='margin:0; background:#ffcc00;'>"
				+ "<a id='ad' href='" + url() + "/click?ii=" + ii + "'>Ad " + ii + " from " + path + "</a> "
				+ "<a id='close' href='#' onclick=\"window.tpmn_android.setClose(''); return false;\">X</a>"
				+ "</body></html>";
	}

	private String nativeAd(String ii) {
		String headline = NO_FILL.equals(ii) ? "" : "Native ad " + ii;
		return "{\"imageassets\":{\"icon\":{\"url\":\"" + url() + "/img/icon.png\",\"width\":\"50\",\"height\":\"50\"},"
				+ "\"main\":{\"url\":\"" + url() + "/img/main.png\",\"width\":\"320\",\"height\":\"180\"}},"
				+ "\"videoassets\":{\"vasttag\":\"\"},"
				+ "\"textassets\":{\"headline\":\"" + headline + "\",\"description\":\"Description of " + ii + "\","
				+ "\"cta\":\"Install\",\"rating\":\"4.5\",\"advertiser\":\"Advertiser\"},"
				+ "\"click_url\":\"" + url() + "/click?ii=" + ii + "\","
				+ "\"trackers\":[{\"url\":\"" + url() + "/tracker?n=1\"},{\"url\":\"" + url() + "/tracker?n=2\"}]}";
	}

	private String categories() {
		return "{\"category\":[{\"code\":\"game\",\"name\":\"Games\",\"icon_imgs\":[\"" + url() + "/img/game.png\"]},"
				+ "{\"code\":\"shop\",\"name\":\"Shopping\",\"icon_imgs\":[\"" + url() + "/img/shop.png\"]}]}";
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	/** A 40x40 image of one colour. */
	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
