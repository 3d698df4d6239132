/*
 * Stand-in for the app's XML backend (the *.aspx pages on the placeholder hosts), which can't be had
 * here: a small working replacement. It ignores the host and routes on the page name. It keeps users,
 * sections, attribute definitions, advert types, adverts (with attribute values, images, status and
 * dates), payments and messages in memory, seeded from seed.txt beside it, and answers each page from
 * what it holds. It also serves the stored images, the image resizer's path (/?size=..&src=..: the
 * stored image, unresized) and a plain image for the static map. JDK only.
 *
 * Run: java stubs/server/backend/Backend.java [port [seed file]]
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Backend {

	static final String SEED = "stubs/server/backend/seed.txt";
	static final String SALT = "HASH_SALT_PLACEHOLDER";
	static final String HOST = "http://www.classifieds.example";
	static final String NO_DATE = "0001-01-01 00:00:00";
	static final int PAGE_SIZE = 10;
	static final String[] PROFILE = { "ime", "nazivFirme", "pib", "mb", "jmbg", "telefon", "mobilni", "adresa", "istice", "obavestenje" };
	static final int EXPIRING_DAYS = 7;
	public static final long DAY = 24L * 3600 * 1000;

	static final int ACTIVE = 1, PENDING = 2, INCOMPLETE = 3, EXPIRED = 5, EXPIRING = 999;

	public static class Section {
		public int id, parent, ordering;
		public String name;
		public boolean filter, thumbnails;
	}

	public static class Attribute {
		public int key, section, parentOption, type;
		public String code, name, help;
		public boolean mandatory, subattributes, inFilter;
		public final List<String[]> options = new ArrayList<>();
	}

	public static class AdType {
		public int id, price, days, promo;
		public String name;
	}

	public static class User {
		public int id, type;
		public String email, password, fbid = "";
		public final Map<String, String> profile = new LinkedHashMap<>();
		public final List<String> hashes = new ArrayList<>();
	}

	public static class Advert {
		public int id, user, section, type, status, views;
		public long published, expires;
		public String title, text, price, currency, phone, phone2 = "", email, video = "", gps;
		public boolean byAgreement;
		public final Map<String, String> attributes = new LinkedHashMap<>();
		public final List<String> images = new ArrayList<>();
	}

	public static class Payment {
		public int id, user, advert;
		public long time;
		public String type, amount;
	}

	public final List<Section> sections = new ArrayList<>();
	public final List<Attribute> attributes = new ArrayList<>();
	public final List<AdType> types = new ArrayList<>();
	public final List<User> users = new ArrayList<>();
	public final List<Advert> adverts = new ArrayList<>();
	public final List<Payment> payins = new ArrayList<>();
	public final List<Payment> payouts = new ArrayList<>();
	/** Messages sent to advertisers and to support: each the fields the form sent. */
	public final List<Map<String, String>> messages = new ArrayList<>();
	public final Map<String, byte[]> images = new LinkedHashMap<>();
	final long started = System.currentTimeMillis();
	private ServerSocket server;

	public Backend(String seed) throws IOException {
		for (String line : Files.readAllLines(Paths.get(seed), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "section": {
					Section s = new Section();
					s.id = num(f[1]);
					s.parent = num(f[2]);
					s.name = f[3];
					s.filter = f[4].equals("1");
					s.thumbnails = f[5].equals("1");
					s.ordering = sections.size();
					sections.add(s);
					break;
				}
				case "attribute": {
					Attribute a = new Attribute();
					a.key = num(f[1]);
					a.section = num(f[2]);
					a.parentOption = num(f[3]);
					a.code = f[4];
					a.name = f[5];
					a.type = num(f[6]);
					a.mandatory = f[7].equals("1");
					a.subattributes = f[8].equals("1");
					a.inFilter = f[9].equals("1");
					a.help = f[10];
					attributes.add(a);
					break;
				}
				case "option":
					for (Attribute a : attributes) {
						if (a.key == num(f[2])) a.options.add(new String[] { f[1], f[3] });
					}
					break;
				case "type": {
					AdType t = new AdType();
					t.id = num(f[1]);
					t.name = f[2];
					t.price = num(f[3]);
					t.days = num(f[4]);
					t.promo = num(f[5]);
					types.add(t);
					break;
				}
				case "user": {
					User u = addUser(num(f[1]), f[2], f[3], num(f[4]));
					for (int i = 0; i < PROFILE.length; i++) {
						u.profile.put(PROFILE[i], f[5 + i]);
					}
					break;
				}
				case "advert": {
					Advert a = new Advert();
					a.id = num(f[1]);
					a.user = num(f[2]);
					a.section = num(f[3]);
					a.type = num(f[4]);
					a.status = num(f[5]);
					a.published = a.status == ACTIVE ? day(f[6]) : 0;
					a.expires = day(f[7]);
					a.title = f[8];
					a.price = f[9];
					a.currency = f[10];
					a.byAgreement = f[11].equals("1");
					a.phone = f[12];
					a.email = f[13];
					a.gps = f[14];
					a.text = f[15];
					for (String pair : f[16].split(";")) {
						if (pair.contains("=")) a.attributes.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
					}
					for (int i = 1; i <= num(f[17]); i++) {
						a.images.add("/upload/images/" + a.id + "/" + i + ".png");
					}
					adverts.add(a);
					break;
				}
				case "payin":
				case "payout": {
					Payment p = new Payment();
					p.id = num(f[1]);
					p.user = num(f[2]);
					p.time = day(f[3]);
					p.type = f[4];
					p.amount = f[5];
					if (f[0].equals("payin")) payins.add(p);
					else {
						p.advert = num(f[6]);
						payouts.add(p);
					}
					break;
				}
			}
		}
	}

	/**
	 * Starts a backend with the default seed on the port (0: a free one).
	 */
	public static Backend start(int port) throws IOException {
		Backend backend = new Backend(SEED);
		backend.listen(port);
		return backend;
	}

	public void listen(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		ExecutorService workers = Executors.newFixedThreadPool(4);
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					workers.execute(() -> serve(client));
				} catch (IOException e) {
					// closed by stop()
				}
			}
			workers.shutdown();
		}, "backend");
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws IOException {
		Backend backend = new Backend(args.length > 1 ? args[1] : SEED);
		backend.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Backend on http://127.0.0.1:" + backend.getPort());
	}

	// ---------------------------------------------------------------------------------------- HTTP

	/**
	 * One HTTP/1.1 exchange, then the connection closes. The request target is taken as sent, so the
	 * characters that clients leave unencoded (spaces as "+", "|", letters with diacritics) pass.
	 */
	private void serve(Socket client) {
		try (Socket connection = client) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			String[] request = line(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String header = line(in); !header.isEmpty(); header = line(in)) {
				int colon = header.indexOf(':');
				if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(num(headers.getOrDefault("content-length", "0")));
			String target = request.length > 1 ? request[1] : "/";
			int question = target.indexOf('?');
			String path = question < 0 ? target : target.substring(0, question);
			String query = question < 0 ? null : target.substring(question + 1);
			String ip = connection.getInetAddress().getHostAddress();
			int status = 200;
			String type = "text/xml; charset=UTF-8";
			byte[] data;
			if (path.startsWith("/upload/") || path.startsWith("/maps/") || (path.equals("/") && query != null && query.contains("src="))) {
				type = "image/png";
				data = image(path, query);
			} else if (path.endsWith(".aspx")) {
				String page = path.substring(path.lastIndexOf('/') + 1, path.length() - 5).toLowerCase(Locale.ROOT);
				String xml;
				synchronized (this) {
					xml = page(page, new Request(params(query, body, headers.get("content-type")), files(body, headers.get("content-type")), ip));
				}
				data = xml.getBytes(StandardCharsets.UTF_8);
			} else {
				data = null;
			}
			if (data == null) {
				status = 404;
				data = new byte[0];
			}
			OutputStream out = connection.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
			out.flush();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The URL's and the body's parameters together: a form body's, or a multipart body's text parts.
	 */
	private static Map<String, List<String>> params(String query, byte[] body, String contentType) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		parse(params, query);
		if (contentType != null && contentType.startsWith("multipart/")) multipart(params, new LinkedHashMap<>(), body, contentType);
		else parse(params, new String(body, StandardCharsets.UTF_8));
		return params;
	}

	private static Map<String, byte[]> files(byte[] body, String contentType) {
		Map<String, byte[]> files = new LinkedHashMap<>();
		if (contentType != null && contentType.startsWith("multipart/")) multipart(new LinkedHashMap<>(), files, body, contentType);
		return files;
	}

	/**
	 * Adds k=v pairs, decoded as UTF-8; a value that is not validly encoded is kept as sent.
	 */
	private static void parse(Map<String, List<String>> params, String query) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return text;
		}
	}

	private static void multipart(Map<String, List<String>> params, Map<String, byte[]> files, byte[] body, String contentType) {
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int end = indexOf(body, boundary, headersStart);
			if (end < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0 || headersEnd > end) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, end - 2);
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=")) files.put(name, data);
			else params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
			start = end;
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/**
	 * The parameters of one request, and the user its hash (and crypted id, when sent) names.
	 */
	class Request {
		final Map<String, List<String>> params;
		final Map<String, byte[]> files;
		final String ip;

		Request(Map<String, List<String>> params, Map<String, byte[]> files, String ip) {
			this.params = params;
			this.files = files;
			this.ip = ip;
		}

		String get(String name) {
			List<String> values = params.get(name);
			return values == null ? "" : values.get(0);
		}

		int num(String name) {
			return Backend.num(get(name));
		}

		User user() {
			for (User u : users) {
				if (!get("hash").isEmpty() && u.hashes.contains(get("hash")) && (get("id").isEmpty() || decodeId(get("id"), ip) == u.id)) return u;
			}
			return null;
		}
	}

	/**
	 * The user id in a crypted id: two random digits, the two factor digits l1 and l2, then
	 * userId * ip digits * (3 * l1 + 2 * l2), then three random digits; -1 when it does not decode.
	 */
	public static long decodeId(String id, String ip) {
		try {
			long l1 = id.charAt(2) - '0', l2 = id.charAt(3) - '0';
			long product = Long.parseLong(id.substring(4, id.length() - 3));
			long divisor = Long.parseLong(ip.replace(".", "")) * (3 * l1 + 2 * l2);
			return product % divisor == 0 ? product / divisor : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// --------------------------------------------------------------------------------------- pages

	private String page(String page, Request r) {
		Xml x = new Xml(r.ip);
		User user = r.user();
		switch (page) {
			case "rubrike":
				if (r.get("rubrika_id").isEmpty()) {
					x.open("rubrike");
					for (Section s : children(0)) {
						section(x.open("rubrika"), s).close();
					}
					x.close();
				} else {
					Section s = section(r.num("rubrika_id"));
					if (s == null) return x.fail("Rubrika ne postoji").end();
					section(x.open("rubrika"), s).leaf("slika", s.thumbnails ? "1" : "0").open("children");
					for (Section child : children(s.id)) {
						section(x.open("child"), child).close();
					}
					x.close().close();
				}
				return x.end();

			case "atributi": {
				boolean filters = r.get("filter").equals("1");
				x.open(filters ? "filteri" : "atributi");
				for (Attribute a : attributes) {
					boolean matches = r.get("value").isEmpty() ? a.parentOption == 0 && inSection(r.num("rubrika_id"), a.section) : a.parentOption == r.num("value");
					if (matches && (!filters || a.inFilter)) attribute(x.open(filters ? "filter" : "atribut"), a).close();
				}
				return x.close().end();
			}

			case "tipovi":
				for (AdType t : types) {
					x.open("tipoglasa").leaf("id", t.id).leaf("naslov", t.name).leaf("cena", t.price).leaf("trajanje", t.days).close();
				}
				return x.end();

			case "search": {
				List<Advert> found = new ArrayList<>();
				for (Advert a : adverts) {
					if (visible(a) && matches(a, r)) found.add(a);
				}
				found.sort(Comparator.comparingInt((Advert a) -> -type(a.type).promo).thenComparingLong(a -> -a.published));
				Section s = section(r.num("rubrika_id"));
				x.leaf("slika", s == null || s.thumbnails ? "1" : "0").leaf("brojXmlova", pages(found.size())).leaf("ukupnoRezultata", found.size());
				for (Advert a : page(found, r.num("xml"))) {
					x.open("oglas").leaf("id", a.id).leaf("tip", type(a.type).promo).leaf("naslov", a.title).leaf("opis", a.text)
							.leaf("cena", price(a)).leaf("urlSlike", a.images.isEmpty() ? "" : HOST + a.images.get(0)).close();
				}
				return x.end();
			}

			case "addetails": {
				Advert a = advert(r.num("adid"));
				if (a == null) return x.fail("Oglas ne postoji").end();
				a.views++;
				User owner = user(a.user);
				x.open("oglas").leaf("naslov", a.title).leaf("tekst", a.text).leaf("ukratko", "").leaf("cena", price(a))
						.leaf("datumObjave", date(a.published)).leaf("istice", date(a.expires)).leaf("status", status(a))
						.leaf("oglasivac_id", a.user).leaf("oglasivac_naziv", owner.type == 1 ? owner.profile.get("nazivFirme") : owner.profile.get("ime"))
						.leaf("gps", a.gps).leaf("kontakt_mail", a.email).leaf("kontakt_telefon", a.phone).leaf("pregleda", a.views)
						.leaf("tipOglasa", type(a.type).name).leaf("share_link", HOST + "/oglas/" + a.id).leaf("brojSlika", a.images.size());
				for (int i = 0; i < a.images.size(); i++) {
					x.leaf("urlSlike" + (i + 1), a.images.get(i).isEmpty() ? "" : HOST + a.images.get(i));
				}
				x.open("atributi");
				for (Map.Entry<String, String> value : a.attributes.entrySet()) {
					Attribute definition = attribute(value.getKey());
					x.open("atribut").leaf("name", definition == null ? value.getKey() : definition.name).leaf("value", value.getValue())
							.leaf("prikaz", definition != null && definition.code.equals("grad") ? 1 : 0).close();
				}
				return x.close().close().end();
			}

			case "contact": {
				Map<String, String> message = new LinkedHashMap<>();
				for (Map.Entry<String, List<String>> p : r.params.entrySet()) {
					message.put(p.getKey(), p.getValue().get(0));
				}
				boolean toAdvertiser = !r.get("adid").isEmpty();
				boolean complete = toAdvertiser ? advert(r.num("adid")) != null && !r.get("poruka").isEmpty() && !r.get("email").isEmpty()
						: !r.get("message").isEmpty() && !r.get("email").isEmpty();
				if (!complete) return x.fail("Poruka nije potpuna").leaf("odgovor", 0).end();
				messages.add(message);
				return x.leaf("odgovor", 1).end();
			}

			case "login": {
				User u = null;
				if (r.get("pass").equals("@") && !r.get("fbid").isEmpty()) {
					u = facebookUser(r.get("user"), r.get("fbid"));
				} else {
					for (User candidate : users) {
						if (candidate.email.equalsIgnoreCase(r.get("user")) && candidate.password.equals(r.get("pass"))) u = candidate;
					}
				}
				if (u == null || !r.get("hash").equals(md5(r.get("user") + r.get("pass") + SALT))) return x.leaf("odgovor", 0).end();
				u.hashes.add(r.get("hash"));
				return x.leaf("odgovor", 1).leaf("id", u.id).end();
			}

			case "registration": {
				for (User candidate : users) {
					if (candidate.email.equalsIgnoreCase(r.get("user"))) return x.fail("Korisnik sa ovom e-mail adresom već postoji").leaf("odgovor", 0).end();
				}
				if (!r.get("user").contains("@") || r.get("pass").length() < 6) return x.fail("Neispravni podaci za registraciju").leaf("odgovor", 0).end();
				User u = addUser(users.get(users.size() - 1).id + 1, r.get("user"), r.get("pass"), r.get("nazivfirme").isEmpty() ? 2 : 1);
				u.fbid = r.get("fbid");
				u.profile.put("nazivFirme", r.get("nazivfirme"));
				u.profile.put("pib", r.get("pib"));
				u.profile.put("mb", r.get("mb"));
				return x.leaf("odgovor", 1).leaf("id", u.id).end();
			}

			case "dashboard": {
				if (user == null) return x.fail("Niste prijavljeni").end();
				int[] counts = counts(user);
				return x.leaf("kredit", balance(user)).leaf("aktivni", counts[0]).leaf("nacekanju", counts[1]).leaf("istice", counts[2])
						.leaf("urlslike", HOST + "/upload/users/" + user.id + ".png").leaf("email", user.email).end();
			}

			case "ads": {
				if (user == null) return x.fail("Niste prijavljeni").end();
				List<Advert> found = new ArrayList<>();
				String term = r.get("pojam").toLowerCase(Locale.ROOT);
				for (Advert a : adverts) {
					if (a.user != user.id) continue;
					int status = status(a);
					boolean byStatus = r.get("status").isEmpty() || (r.num("status") == 3 ? status == EXPIRED || status == EXPIRING : status == r.num("status"));
					if (byStatus && (term.isEmpty() || a.title.toLowerCase(Locale.ROOT).contains(term) || a.text.toLowerCase(Locale.ROOT).contains(term))) found.add(a);
				}
				found.sort(Comparator.comparingInt((Advert a) -> -a.id));
				int[] counts = counts(user);
				x.leaf("brojXmlova", pages(found.size())).leaf("aktivnihoglasa", counts[0]).leaf("nacekanjuoglasa", counts[1]).leaf("isticeoglasa", counts[2]);
				for (Advert a : page(found, r.num("xml"))) {
					x.open("oglas").leaf("id", a.id).leaf("naslov", a.title).leaf("cena", price(a)).leaf("urlSlike", a.images.isEmpty() ? "" : HOST + a.images.get(0))
							.leaf("datumObjave", date(a.published)).leaf("status", status(a)).close();
				}
				return x.end();
			}

			case "adchange": {
				if (user == null) return x.fail("Niste prijavljeni").end();
				Advert a = advert(r.num("adid"));
				if (a == null || a.user != user.id) return x.fail("Oglas ne pripada korisniku").leaf("odgovor", 0).end();
				switch (r.num("akcija")) {
					case 1:
						if (status(a) != EXPIRED && status(a) != EXPIRING) return x.fail("Oglas ne može da se produži").leaf("odgovor", 0).end();
						a.expires = Math.max(a.expires, System.currentTimeMillis()) + type(a.type).days * DAY;
						break;
					case 3:
						a.byAgreement = r.get("po_dogovoru").equals("1");
						if (!a.byAgreement) {
							if (r.get("cena").isEmpty()) return x.fail("Unesite cenu").leaf("odgovor", 0).end();
							a.price = r.get("cena");
						}
						break;
					case 4:
						adverts.remove(a);
						break;
					case 6: {
						if (a.status != INCOMPLETE) return x.fail("Oglas je već aktiviran").leaf("odgovor", 0).end();
						AdType t = type(a.type);
						if (t.price > Double.parseDouble(balance(user))) return x.fail("Nemate dovoljno sredstava na računu").leaf("odgovor", 0).end();
						Payment p = new Payment();
						p.id = payouts.isEmpty() ? 1 : payouts.get(payouts.size() - 1).id + 1;
						p.user = user.id;
						p.time = System.currentTimeMillis();
						p.type = t.name;
						p.amount = String.valueOf(t.price);
						p.advert = a.id;
						payouts.add(p);
						a.status = ACTIVE;
						a.published = System.currentTimeMillis();
						a.expires = a.published + t.days * DAY;
						break;
					}
					default:
						return x.fail("Nepoznata akcija").leaf("odgovor", 0).end();
				}
				return x.leaf("odgovor", 1).end();
			}

			case "profile":
				if (user == null) return x.fail("Niste prijavljeni").end();
				x.leaf("tipkorisnika", user.type).leaf("email", user.email);
				for (Map.Entry<String, String> field : user.profile.entrySet()) {
					x.leaf(field.getKey(), field.getValue());
				}
				return x.end();

			case "profilechange":
				if (user == null) return x.fail("Niste prijavljeni").leaf("odgovor", 0).end();
				for (String field : new String[] { user.type == 1 ? "nazivFirme" : "ime", "jmbg", "mobilni", "telefon", "adresa", "istice", "obavestenje" }) {
					user.profile.put(field, r.get(field));
				}
				return x.leaf("odgovor", 1).end();

			case "profilepassword":
				if (user == null) return x.fail("Niste prijavljeni").leaf("odgovor", 0).end();
				if (r.get("password").length() < 6) return x.fail("Lozinka je prekratka").leaf("odgovor", 0).end();
				user.password = r.get("password");
				user.hashes.add(md5(user.email + user.password + SALT));
				return x.leaf("odgovor", 1).end();

			case "payinhistory":
			case "payouthistory": {
				// Without a login this is only the IP probe: the envelope with meta/ip.
				if (user == null) return x.end();
				boolean in = page.equals("payinhistory");
				x.open("items");
				for (Payment p : in ? payins : payouts) {
					if (p.user != user.id) continue;
					x.open(in ? "uplata" : "potrosnja").leaf("id", p.id).leaf("datum_vreme", date(p.time)).leaf("tip", p.type).leaf("iznos", p.amount);
					if (!in) x.leaf("id_oglasa", p.advert);
					x.close();
				}
				return x.close().end();
			}

			case "newad": {
				if (user == null) return x.fail("Niste prijavljeni").end();
				Section s = section(r.num("rubrika"));
				if (s == null || !children(s.id).isEmpty()) return x.fail("Izaberite rubriku").end();
				if (type(r.num("tip")) == null) return x.fail("Izaberite vrstu oglasa").end();
				if (r.get("Naslov").isEmpty() || r.get("Telefon1").isEmpty()) return x.fail("Naslov i telefon su obavezni").end();
				Advert a = new Advert();
				a.id = adverts.stream().mapToInt(ad -> ad.id).max().orElse(500) + 1;
				a.user = user.id;
				a.section = s.id;
				a.type = r.num("tip");
				a.status = INCOMPLETE;
				a.title = r.get("Naslov");
				a.text = r.get("Komentar");
				a.price = r.get("Cena");
				a.currency = r.get("valuta").isEmpty() ? "RSD" : r.get("valuta");
				a.byAgreement = r.get("PoDogovoru").equals("1");
				a.phone = r.get("Telefon1");
				a.phone2 = r.get("Telefon2");
				a.email = r.get("Email");
				a.video = r.get("Video");
				a.gps = r.get("Latitude").isEmpty() ? "" : r.get("Latitude") + "," + r.get("Longitude");
				for (Attribute definition : attributes) {
					if (!r.get(definition.code).isEmpty()) a.attributes.put(definition.code, r.get(definition.code));
				}
				adverts.add(a);
				return x.leaf("id", a.id).end();
			}

			case "imageupload": {
				if (user == null) return x.fail("Niste prijavljeni").end();
				Advert a = advert(r.num("oglas_id"));
				byte[] file = r.files.get("Filedata");
				if (a == null || a.user != user.id || file == null) return x.fail("Slika nije primljena").leaf("odgovor", 0).end();
				String path = "/upload/images/" + a.id + "/" + (a.images.size() + 1) + ".jpg";
				a.images.add(path);
				images.put(path, file);
				return x.leaf("odgovor", 1).end();
			}

			default:
				return x.fail("Nepoznata stranica").end();
		}
	}

	private User facebookUser(String email, String fbid) {
		for (User u : users) {
			if (fbid.equals(u.fbid)) return u;
		}
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) {
				u.fbid = fbid;
				return u;
			}
		}
		if (!email.contains("@")) return null;
		User u = addUser(users.get(users.size() - 1).id + 1, email, "@", 2);
		u.fbid = fbid;
		return u;
	}

	/** A new user, its profile empty, whose hash from these e-mail and password is valid. */
	private User addUser(int id, String email, String password, int type) {
		User u = new User();
		u.id = id;
		u.email = email;
		u.password = password;
		u.type = type;
		for (String field : PROFILE) {
			u.profile.put(field, "");
		}
		u.hashes.add(md5(email + password + SALT));
		users.add(u);
		return u;
	}

	// -------------------------------------------------------------------------------------- models

	Section section(int id) {
		for (Section s : sections) {
			if (s.id == id) return s;
		}
		return null;
	}

	List<Section> children(int parent) {
		List<Section> result = new ArrayList<>();
		for (Section s : sections) {
			if (s.parent == parent) result.add(s);
		}
		return result;
	}

	/** Whether the section is the ancestor section or lies below it. */
	boolean inSection(int section, int ancestor) {
		for (Section s = section(section); s != null; s = section(s.parent)) {
			if (s.id == ancestor) return true;
		}
		return false;
	}

	private Xml section(Xml x, Section s) {
		int count = 0;
		for (Advert a : adverts) {
			if (visible(a) && inSection(a.section, s.id)) count++;
		}
		return x.leaf("id", s.id).leaf("naziv", s.name).leaf("image", HOST + "/upload/sections/" + s.id + ".png").leaf("br_oglasa", count)
				.leaf("podrubrike", children(s.id).isEmpty() ? 0 : 1).leaf("filter", s.filter ? 1 : 0);
	}

	private static Xml attribute(Xml x, Attribute a) {
		x.leaf("key", a.key).leaf("code", a.code).leaf("naziv", a.name).leaf("tip", a.type).leaf("help", a.help)
				.leaf("obavezno", a.mandatory ? 1 : 0).leaf("podatributi", a.subattributes ? 1 : 0);
		if (!a.options.isEmpty()) {
			x.open("vrednosti");
			for (String[] option : a.options) {
				x.open("vrednost").leaf("id", option[0]).leaf("naziv", option[1]).leaf("value", option[1]).close();
			}
			x.close();
		}
		return x;
	}

	Attribute attribute(String code) {
		for (Attribute a : attributes) {
			if (a.code.equals(code)) return a;
		}
		return null;
	}

	AdType type(int id) {
		for (AdType t : types) {
			if (t.id == id) return t;
		}
		return null;
	}

	User user(int id) {
		for (User u : users) {
			if (u.id == id) return u;
		}
		return null;
	}

	public Advert advert(int id) {
		for (Advert a : adverts) {
			if (a.id == id) return a;
		}
		return null;
	}

	/** The status as shown: an active advert past its expiry is expired, one close to it expiring. */
	public static int status(Advert a) {
		long now = System.currentTimeMillis();
		if (a.status != ACTIVE) return a.status;
		if (a.expires < now) return EXPIRED;
		return a.expires < now + EXPIRING_DAYS * DAY ? EXPIRING : ACTIVE;
	}

	static boolean visible(Advert a) {
		return status(a) == ACTIVE || status(a) == EXPIRING;
	}

	/**
	 * Whether the advert answers a search: in the section (or below it), with the term in its title
	 * or text, and with every filter: code=value (one of the values given for that code),
	 * code=min~max (a number in the range; either end may be empty) or code=1 (the flag is set).
	 */
	boolean matches(Advert a, Request r) {
		if (!r.get("rubrika_id").isEmpty() && !inSection(a.section, r.num("rubrika_id"))) return false;
		String term = r.get("pojam").toLowerCase(Locale.ROOT);
		if (!term.isEmpty() && !(a.title + " " + a.text).toLowerCase(Locale.ROOT).contains(term)) return false;
		for (Map.Entry<String, List<String>> filter : r.params.entrySet()) {
			if (attribute(filter.getKey()) == null) continue;
			String value = a.attributes.get(filter.getKey());
			boolean any = false;
			for (String wanted : filter.getValue()) {
				if (wanted.contains("~")) {
					String[] range = wanted.split("~", -1);
					try {
						double number = Double.parseDouble(value);
						any |= (range[0].isEmpty() || number >= Double.parseDouble(range[0])) && (range[1].isEmpty() || number <= Double.parseDouble(range[1]));
					} catch (RuntimeException e) {
						// no value, or not a number: out of every range
					}
				} else {
					any |= wanted.equals(value);
				}
			}
			if (!any) return false;
		}
		return true;
	}

	/** Active (not expiring), pending, and expiring or expired adverts of the user. */
	int[] counts(User user) {
		int[] counts = new int[3];
		for (Advert a : adverts) {
			if (a.user != user.id) continue;
			int status = status(a);
			if (status == ACTIVE) counts[0]++;
			else if (status == PENDING) counts[1]++;
			else if (status == EXPIRING || status == EXPIRED) counts[2]++;
		}
		return counts;
	}

	/** Payments in less payments out. */
	String balance(User user) {
		double balance = 0;
		for (Payment p : payins) {
			if (p.user == user.id) balance += Double.parseDouble(p.amount);
		}
		for (Payment p : payouts) {
			if (p.user == user.id) balance -= Double.parseDouble(p.amount);
		}
		return balance == Math.rint(balance) ? String.valueOf((long) balance) : String.valueOf(balance);
	}

	static String price(Advert a) {
		return a.byAgreement || a.price.isEmpty() ? "Po dogovoru" : a.price + " " + a.currency;
	}

	static int pages(int count) {
		return (count + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	static <T> List<T> page(List<T> items, int page) {
		int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
		return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
	}

	long day(String offset) {
		return started + num(offset) * DAY;
	}

	static String date(long time) {
		return time == 0 ? NO_DATE : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(time));
	}

	static int num(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// -------------------------------------------------------------------------------------- images

	/**
	 * An uploaded image, or a plain placeholder for any other image path (one colour, from the
	 * path); the resizer's src path gives the same image, at its own size.
	 */
	private byte[] image(String path, String query) {
		if (path.equals("/")) {
			String src = URLDecoder.decode(query.substring(query.indexOf("src=") + 4).replaceAll("&bg=.*", ""), StandardCharsets.UTF_8);
			path = src.replaceFirst("^[a-z]+://[^/]*", "");
		}
		if (images.containsKey(path)) return images.get(path);
		if (path.startsWith("/maps/")) return png(320, 107, 0xC8E6C9);
		if (!path.startsWith("/upload/")) return null;
		return png(64, 48, 0x808080 | (path.hashCode() & 0x7F7F7F));
	}

	static byte[] png(int width, int height, int rgb) {
		byte[] raw = new byte[(width * 3 + 1) * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * (width * 3 + 1) + 1 + x * 3;
				raw[i] = (byte) (rgb >> 16);
				raw[i + 1] = (byte) (rgb >> 8);
				raw[i + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
		byte[] header = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0 };
		header[0] = (byte) (width >> 24);
		header[1] = (byte) (width >> 16);
		header[2] = (byte) (width >> 8);
		header[3] = (byte) width;
		header[4] = (byte) (height >> 24);
		header[5] = (byte) (height >> 16);
		header[6] = (byte) (height >> 8);
		header[7] = (byte) height;
		chunk(png, "IHDR", header);
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		for (long value : new long[] { data.length, -1, -2, crc.getValue() }) {
			if (value == -1) out.write(name, 0, 4);
			else if (value == -2) out.write(data, 0, data.length);
			else for (int shift = 24; shift >= 0; shift -= 8) {
				out.write((int) (value >> shift));
			}
		}
	}

	// ----------------------------------------------------------------------------------------- XML

	/**
	 * A compact XML answer: <root><meta><ip>client</ip><error>text</error></meta>...</root>.
	 */
	static class Xml {
		private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
		private final List<String> open = new ArrayList<>();
		private final String ip;
		private String error = "";
		private final int metaAt;

		Xml(String ip) {
			this.ip = ip;
			metaAt = out.length();
		}

		Xml open(String name) {
			out.append('<').append(name).append('>');
			open.add(name);
			return this;
		}

		Xml close() {
			out.append("</").append(open.remove(open.size() - 1)).append('>');
			return this;
		}

		Xml leaf(String name, Object value) {
			out.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
			return this;
		}

		/** Sets the text of meta/error. */
		Xml fail(String text) {
			error = text;
			return this;
		}

		String end() {
			String meta = "<meta><ip>" + escape(ip) + "</ip><error>" + escape(error) + "</error></meta>";
			return new StringBuilder(out).insert(metaAt, meta).append("</root>").toString();
		}

		private static String escape(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}
}
