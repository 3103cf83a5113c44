// Stand-in for the gw2spidy price service, which is gone: it answers the calls that the app makes,
// computed from items.tsv beside this file, on the JDK's HttpServer. Not the real service.
package gw2spidy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * GET /api/v0.9/json/item/{id}, /api/v0.9/json/listings/{id}/{sell|buy}/{page},
 * /api/v0.9/json/items/all/{page}?sort_trending={offer|sale} and the icons /file/{id}.png.
 */
public class PriceService {
	/**
	 * Every item has 150 listings per side, three pages of 50, whereas gw2spidy served as many as
	 * it had recorded.
	 */
	static final int LISTINGS = 150, LISTINGS_PAGE = 50, ITEMS_PAGE = 10;
	static final long LISTING_INTERVAL = 30 * 60 * 1000L;
	static final int[] RARITY_COLOURS = { 0x808080, 0xFFFFFF, 0x4F9DFE, 0x2DC50E, 0xFCD00B, 0xFFA405,
			0xFB3E8D, 0x4C139D };
	static final Pattern ITEM = Pattern.compile("/api/v0\\.9/json/item/(\\d+)");
	static final Pattern LISTINGS_PATH = Pattern.compile("/api/v0\\.9/json/listings/(\\d+)/(sell|buy)/(\\d+)");
	static final Pattern ITEMS = Pattern.compile("/api/v0\\.9/json/items/all/(\\d+)");
	static final Pattern ICON = Pattern.compile("/file/(\\d+)\\.png");

	/** An item's fields, by their names in the service's JSON. */
	private final Map<Integer, Map<String, Object>> mItems = new LinkedHashMap<Integer, Map<String, Object>>();
	private final long mNewestListing;
	private HttpServer mServer;

	public PriceService(Path data) throws IOException {
		String[] names = { "data_id", "name", "rarity", "restriction_level", "sale_availability",
				"offer_availability", "min_sale_unit_price", "max_offer_unit_price",
				"offer_price_change_last_hour", "sale_price_change_last_hour" };
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\t");
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			for (int i = 0; i < names.length; i++) {
				item.put(names[i], i == 1 ? f[i] : (Object) Integer.valueOf(f[i]));
			}
			mItems.put((Integer) item.get("data_id"), item);
		}
		mNewestListing = System.currentTimeMillis() / LISTING_INTERVAL * LISTING_INTERVAL;
	}

	public synchronized void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) mServer.stop(0);
		mServer = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		Matcher m;
		if ((m = ITEM.matcher(path)).matches() && mItems.containsKey(Integer.valueOf(m.group(1)))) {
			send(exchange, "application/json", ("{\"result\": " + json(mItems.get(Integer.valueOf(m.group(1)))) + "}").getBytes(StandardCharsets.UTF_8));
		} else if ((m = LISTINGS_PATH.matcher(path)).matches() && mItems.containsKey(Integer.valueOf(m.group(1)))) {
			send(exchange, "application/json", listings(mItems.get(Integer.valueOf(m.group(1))), m.group(2),
					Integer.parseInt(m.group(3))).getBytes(StandardCharsets.UTF_8));
		} else if ((m = ITEMS.matcher(path)).matches()) {
			String sort = "sort_trending=sale".equals(query) ? "sale_price_change_last_hour" : "offer_price_change_last_hour";
			send(exchange, "application/json", items(sort, Integer.parseInt(m.group(1))).getBytes(StandardCharsets.UTF_8));
		} else if ((m = ICON.matcher(path)).matches() && mItems.containsKey(Integer.valueOf(m.group(1)))) {
			send(exchange, "image/png", icon((Integer) mItems.get(Integer.valueOf(m.group(1))).get("rarity")));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	/** One page of an item's listings on one side, newest first, each half an hour before the last. */
	private String listings(Map<String, Object> item, String side, int page) {
		int base = (Integer) item.get(side.equals("sell") ? "min_sale_unit_price" : "max_offer_unit_price");
		int id = (Integer) item.get("data_id");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder results = new StringBuilder();
		for (int k = (page - 1) * LISTINGS_PAGE; k < Math.min(page * LISTINGS_PAGE, LISTINGS); k++) {
			// gw2spidy returned recorded listings; here each price is made from the item's current
			// one, swung by up to 8% along a sine in k and raised by k/1500, so listing 149 sits
			// about 10% above the wave, and it never goes under 1.
			int price = Math.max(1, (int) Math.round(base * (1 + 0.08 * Math.sin(k / 9.0 + id) + k / 1500.0)));
			int quantity = 1 + (k * 37 + id) % 250;
			results.append(results.length() == 0 ? "" : ", ")
					.append("{\"listing_datetime\": \"").append(format.format(new Date(mNewestListing - k * LISTING_INTERVAL)))
					.append("\", \"unit_price\": ").append(price)
					.append(", \"quantity\": ").append(quantity)
					.append(", \"listings\": ").append(1 + quantity / 25).append("}");
		}
		return "{\"sell-or-buy\": \"" + side + "\", \"page\": " + page + ", \"last_page\": "
				+ lastPage(LISTINGS, LISTINGS_PAGE) + ", \"total\": " + LISTINGS + ", \"results\": [" + results + "]}";
	}

	/** One page of all items, sorted by the given price change, highest first. */
	private String items(final String sort, int page) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(mItems.values());
		sorted.sort(Comparator.comparing((Map<String, Object> item) -> (Integer) item.get(sort)).reversed());
		StringBuilder results = new StringBuilder();
		for (int i = (page - 1) * ITEMS_PAGE; i < Math.min(page * ITEMS_PAGE, sorted.size()); i++) {
			results.append(results.length() == 0 ? "" : ", ").append(json(sorted.get(i)));
		}
		return "{\"page\": " + page + ", \"last_page\": " + lastPage(sorted.size(), ITEMS_PAGE)
				+ ", \"total\": " + sorted.size() + ", \"results\": [" + results + "]}";
	}

	private static int lastPage(int count, int pageSize) {
		return (count + pageSize - 1) / pageSize;
	}

	private static String json(Map<String, Object> item) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Object> field : item.entrySet()) {
			json.append(json.length() == 1 ? "" : ", ").append('"').append(field.getKey()).append("\": ");
			json.append(field.getValue() instanceof String
					? "\"" + ((String) field.getValue()).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
					: field.getValue());
		}
		return json.append("}").toString();
	}

	/** A 32x32 PNG in the rarity's colour. */
	private static byte[] icon(int rarity) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, RARITY_COLOURS[rarity]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
