// Stands in for the store's and account servers (ebookstore.example, store.example,
// bookshelf.example, bookstore.example): serves them on 127.0.0.1:80 from stubs/server/catalogue.txt.
// Billing is not available: only a test's call (markPaid, addCoupon, setBalance) pays for anything.
package storestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class StoreServer {
	static final String COVERS = "http://ebookstore.example/cover";
	private static StoreServer instance;

	// id, category, price, preview, title, authors, publisher, description
	final List<String[]> books = new ArrayList<>();
	// State lives in JDK types under a system property, so that copies of this class
	// loaded by other class loaders (Robolectric sandboxes) share the one running server.
	final Map<String, String[]> users;   // username -> id, password, e-mail, balance
	final Set<String> owned;             // username + "\n" + ebook id
	final Map<String, String> coupons;   // code -> ebook id
	final Map<String, String> tokens;    // token -> ebook id
	final AtomicInteger lastUserId;
	final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	private StoreServer(Object[] state) throws IOException {
		users = (Map<String, String[]>) state[0];
		owned = (Set<String>) state[1];
		coupons = (Map<String, String>) state[2];
		tokens = (Map<String, String>) state[3];
		lastUserId = (AtomicInteger) state[4];
		for (String line : Files.readAllLines(Paths.get("stubs/server/catalogue.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) books.add(line.split("\\|", -1));
		}
	}

	public static synchronized StoreServer start() {
		if (instance != null) return instance;
		Object[] state = {new ConcurrentHashMap<>(), ConcurrentHashMap.newKeySet(), new ConcurrentHashMap<>(),
				new ConcurrentHashMap<>(), new AtomicInteger(1000)};
		Object running = System.getProperties().putIfAbsent("storestub.state", state);
		try {
			StoreServer s = new StoreServer(running != null ? (Object[]) running : state);
			if (running == null) {
				System.setProperty("java.awt.headless", "true");
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", s::handle);
				http.setExecutor(Executors.newFixedThreadPool(4, r -> {
					Thread t = new Thread(r, "storestub");
					t.setDaemon(true);
					return t;
				}));
				Thread daemon = new Thread(http::start); // the dispatcher thread inherits daemon
				daemon.setDaemon(true);
				daemon.start();
				daemon.join();
			}
			return instance = s;
		} catch (IOException | InterruptedException e) {
			System.getProperties().remove("storestub.state", state);
			throw new IllegalStateException("store stand-in not started", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	// Test-only billing hooks.
	public void markPaid(String username, String ebookId) {
		owned.add(username + "\n" + ebookId);
	}

	public void addCoupon(String code, String ebookId) {
		coupons.put(code.toUpperCase(), ebookId);
	}

	public void setBalance(String username, String amount) {
		users.computeIfPresent(username, (k, u) -> new String[]{u[0], u[1], u[2], amount});
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			Object body;
			try {
				body = route(path, q);
			} catch (RuntimeException e) {
				body = null;
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
			String type = path.endsWith(".png") ? "image/png" : path.endsWith("store_app.php") ? "application/zip"
					: body.toString().startsWith("<html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
		}
	}

	// Answers a request: a String, bytes, or null for 404.
	private Object route(String path, Map<String, String> q) {
		String user = q.get("username"), id = q.get("idebook");
		String[] book = book(id);
		switch (path) {
		case "/xml/ebooksubkatmenu.php":
			return "<rmpi>" + categories().stream().map(c -> "<subkat><kode>" + x(c) + "</kode><nama>" + x(c) + "</nama></subkat>")
					.collect(Collectors.joining()) + "</rmpi>";
		case "/xml/jumebook.php":
			return String.valueOf(matching(q).size());
		case "/xml/ebooklist.php": {
			List<String[]> all = matching(q);
			int from = Math.max(0, num(q.get("page"), 1) - 1), to = Math.min(all.size(), from + num(q.get("lmt"), all.size()));
			return list(from < to ? all.subList(from, to) : List.of(), user);
		}
		case "/xml/jumsync.php":
			return String.valueOf(mine(user).size());
		case "/xml/ebooksync.php":
			return list(mine(user), user);
		case "/xml/ebookdetail.php":
			return book == null ? null : "<rmpi><ebook><authors>" + x(book[5]) + "</authors><title>" + enc(book[4]) + "</title><publisher>"
					+ x(book[6]) + "</publisher><description>" + enc(book[7]) + "</description><category>" + x(book[1])
					+ "</category><subcategory>" + x(book[1]) + "</subcategory>" + cover(book) + "<price>" + book[2] + "</price><status>"
					+ status(book, user) + "</status><preview>0" + book[3] + "</preview></ebook></rmpi>";
		case "/download/rmpi/rmpi_app_free.php":
			return book != null && book[2].equals("0") && !user.isEmpty() ? token(book, user) : "01;Not a free book";
		case "/download/rmpi/rmpi_app_again.php":
			return book != null && owns(user, book) ? token(book, user) : "01;Not your book";
		case "/download/rmpi/rmpi_app_coupon.php":
			return book != null && !user.isEmpty() && coupons.remove(q.get("coupon").toUpperCase(), id) ? token(book, user)
					: "01;Coupon not valid";
		case "/download/store/store_app.php": {
			String bookId = tokens.get(q.get("result"));
			return bookId == null ? null : files.computeIfAbsent(bookId, b -> BookFile.aeb(book(b)));
		}
		case "/buy/rmpibuycontent/buy.php":
			if (book == null) return null;
			if (owns(user, book)) return "<html><body><script>alert(\"download;" + token(book, user).substring(3) + "\");</script></body></html>";
			return page(esc(book[4]) + "</h3><p>Price: Rp " + book[2] + "</p><p>Balance: Rp " + balance(user)
					+ "</p><p>Payment not completed: billing is not available</p>");
		case "/buy/rmpiappsvcr/buy.php":
			return page("Top-up</h3><p>Balance: Rp " + balance(user) + "</p><p>Top-up is not available</p>");
		case "/preview/preview.php":
			return book == null ? null : page(esc(book[4]) + "</h3><p>" + esc(book[7]) + "</p>");
		case "/api/daftar/mobile/register.php":
			return register(q.get("user"), q.get("pass"), q.get("email"));
		case "/api/login/mobile": {
			String[] u = users.get(q.get("user"));
			return u != null && u[1].equals(q.get("pass")) ? "okeh;" + u[0] + ";" + q.get("user") + ";" + q.get("user") : "gagal";
		}
		case "/api/forgotpassword/mobile": {
			String email = q.get("email").trim();
			return email.isEmpty() ? "01" : users.values().stream().anyMatch(u -> u[2].equalsIgnoreCase(email)) ? "00" : "02";
		}
		case "/api/saldo/mobile":
			return users.values().stream().filter(u -> u[0].equals(q.get("iduser"))).map(u -> u[3]).findFirst().orElse("0");
		case "/api/changepassword/mobile": {
			String name = q.get("username");
			String[] u = users.get(name);
			if (u == null || !u[1].equals(q.get("oldpass")) || !q.get("pass1").equals(q.get("pass2"))) return "01";
			users.put(name, new String[]{u[0], q.get("pass1"), u[2], u[3]});
			return "00";
		}
		default:
			String[] b = path.startsWith("/cover/big_") && path.endsWith(".png") ? book(path.substring(11, path.length() - 4)) : null;
			return b == null ? null : BookFile.cover(b);
		}
	}

	private synchronized String register(String user, String pass, String email) {
		if (user.length() < 6) return "02";
		if (users.containsKey(user)) return "01";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "03";
		if (users.values().stream().anyMatch(u -> u[2].equalsIgnoreCase(email))) return "04";
		users.put(user, new String[]{String.valueOf(lastUserId.incrementAndGet()), pass, email, "0"});
		return "00";
	}

	private String[] book(String id) {
		return books.stream().filter(b -> b[0].equals(id)).findFirst().orElse(null);
	}

	private Set<String> categories() {
		return books.stream().map(b -> b[1]).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private List<String[]> matching(Map<String, String> q) {
		String cat = q.get("subkat"), title = q.get("judul").toLowerCase();
		return books.stream().filter(b -> b[1].toLowerCase().equals(cat) && b[4].toLowerCase().contains(title)).collect(Collectors.toList());
	}

	private List<String[]> mine(String user) {
		return books.stream().filter(b -> owns(user, b)).collect(Collectors.toList());
	}

	private boolean owns(String user, String[] book) {
		return !user.isEmpty() && owned.contains(user + "\n" + book[0]);
	}

	private String status(String[] book, String user) {
		return user.isEmpty() ? "05" : owns(user, book) ? "02" : book[2].equals("0") ? "00" : "01";
	}

	// Issues a download token for the book and records the book as the user's.
	private String token(String[] book, String user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, book[0]);
		owned.add(user + "\n" + book[0]);
		return "00;" + token;
	}

	private String balance(String user) {
		String[] u = users.get(user);
		return u == null ? "0" : u[3];
	}

	private String list(List<String[]> list, String user) {
		StringBuilder s = new StringBuilder("<rmpi>");
		for (String[] b : list) {
			s.append("<ebook><idebook>").append(b[0]).append("</idebook><ebook_code>EB").append(b[0]).append("</ebook_code><title>")
					.append(enc(b[4])).append("</title><authors>").append(x(b[5])).append("</authors><publisher>").append(x(b[6]))
					.append("</publisher><category>").append(x(b[1])).append("</category>").append(cover(b)).append("<price>")
					.append(b[2]).append("</price><status>").append(status(b, user)).append("</status><serviceid>RI</serviceid></ebook>");
		}
		return s.append("</rmpi>").toString();
	}

	private static String cover(String[] b) {
		return "<imageURL>" + COVERS + "</imageURL><imageFILE>" + b[0] + ".png</imageFILE>";
	}

	private static String page(String h3Body) {
		return "<html><head><meta name='viewport' content='width=device-width'></head><body><h3>" + h3Body + "</body></html>";
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<String, String>() {
			@Override public String get(Object k) {
				return getOrDefault(k, "");
			}
		};
		if (raw != null && !raw.isEmpty()) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		}
		return m;
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return x(s).replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String x(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
