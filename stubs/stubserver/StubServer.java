// Stand-in for the app's web services (their hosts do not exist here): the defibrillator service
// (defibrillator-service.example, defiapp.example), the fax and SMS gateways (sms.rescue-app.example,
// messaging.example), the holiday service (holidays.rescue-app.example) and Google's directions and
// distance matrix API (maps.googleapis.com). One server on 127.0.0.1:80 and, with a keystore, :443 answers
// by Host header and path, computing each answer from the request and its data files (stubs/data, each
// replaceable by a system property). The JVM finds it through -Djdk.net.hosts.file=stubs/hosts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StubServer {

	/** Data files; each can be replaced by the system property of the same name. */
	public static final String PROP_DEFIS = "stubserver.defis";
	public static final String PROP_FEIERTAGE = "stubserver.feiertage";
	public static final String PROP_IMAGES = "stubserver.images";
	public static final String PROP_KEYSTORE = "stubserver.keystore";
	public static final String PROP_KEYSTORE_PASSWORD = "stubserver.keystorePassword";

	private static final String DEFAULT_DEFIS = "stubs/data/defis.xml";
	private static final String DEFAULT_FEIERTAGE = "stubs/data/feiertage.xml";
	private static final String DEFAULT_IMAGES = "stubs/data/images";

	/** The defibrillator list answers with the records within this distance of the asked position. */
	private static final double RADIUS_METRES = 50000;
	private static final double EARTH_RADIUS_METRES = 6371008.8;
	/** Intermediate points of a stand-in route between origin and destination. */
	private static final int ROUTE_SEGMENTS = 5;

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;
	private static final Map<String, List<Map<String, String>>> RECEIVED = new LinkedHashMap<>();
	private static final Map<String, String> SCHEMES = new java.util.concurrent.ConcurrentHashMap<>();

	private StubServer() {
	}

	/** Binds 127.0.0.1:80 and, when stubserver.keystore is set, 127.0.0.1:443. Does nothing when running. */
	public static synchronized void start() {
		if (http != null) {
			return;
		}
		HttpServer plain = null;
		HttpsServer secure = null;
		try {
			String keystore = System.getProperty(PROP_KEYSTORE);
			SSLContext ssl = keystore != null && !keystore.isEmpty() ? sslContext(keystore) : null;
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			plain = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			plain.createContext("/", StubServer::handle);
			plain.setExecutor(executor);
			plain.start();
			if (ssl != null) {
				secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
				secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
				secure.createContext("/", StubServer::handle);
				secure.setExecutor(executor);
				secure.start();
			}
			http = plain;
			https = secure;
			System.out.println("[stubserver] listening on http://127.0.0.1:80"
					+ (secure != null ? " and https://127.0.0.1:443" : " (no keystore, no https)"));
		} catch (IOException e) {
			// a bound server frees its port only once started (its dispatcher closes the socket)
			if (plain != null) {
				plain.stop(0);
			}
			if (executor != null) {
				executor.shutdownNow();
				executor = null;
			}
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (https != null) {
			https.stop(0);
			https = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/** The form fields of each request of that kind ("fax", "sms", "changeRequest"), oldest first. */
	public static List<Map<String, String>> received(String kind) {
		synchronized (RECEIVED) {
			List<Map<String, String>> list = RECEIVED.get(kind);
			return list == null ? Collections.emptyList() : new ArrayList<>(list);
		}
	}

	/** "http" or "https": how the last request to that host and path ("messaging.example/index.php") came. */
	public static String scheme(String hostAndPath) {
		return SCHEMES.get(hostAndPath);
	}

	public static void clear() {
		SCHEMES.clear();
		synchronized (RECEIVED) {
			RECEIVED.clear();
		}
	}

	private static void log(String kind, Map<String, String> fields) {
		synchronized (RECEIVED) {
			RECEIVED.computeIfAbsent(kind, k -> new ArrayList<>()).add(Collections.unmodifiableMap(fields));
		}
	}

	private static SSLContext sslContext(String keystore) throws IOException {
		char[] password = System.getProperty(PROP_KEYSTORE_PASSWORD, "changeit").toCharArray();
		try (InputStream in = new FileInputStream(keystore)) {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("keystore " + keystore + ": " + e, e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	/** Status, content type and body of an answer. */
	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Answer text(int status, String text) {
			return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Answer xml(Document doc) throws Exception {
			return new Answer(200, "text/xml; charset=us-ascii", serialize(doc));
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		URI uri = exchange.getRequestURI();
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		SCHEMES.put(host + uri.getPath(), exchange instanceof HttpsExchange ? "https" : "http");
		Answer answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> query = parseForm(uri.getRawQuery());
			Map<String, String> form = "POST".equals(method)
					? parseForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
			answer = answer(method, host, uri.getPath(), query, form);
		} catch (Exception e) {
			e.printStackTrace();
			answer = Answer.text(500, e.toString());
		}
		System.out.println("[stubserver] " + method + " " + (exchange instanceof HttpsExchange ? "https" : "http")
				+ "://" + host + uri + " -> " + answer.status + " (" + answer.body.length + " bytes)");
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private static Answer answer(String method, String host, String path, Map<String, String> query,
			Map<String, String> form) throws Exception {
		boolean get = "GET".equals(method);
		boolean post = "POST".equals(method);
		switch (host) {
			case "defibrillator-service.example":
				if (path.equals("/api/") && get) {
					return "4".equals(query.get("v")) ? defisAround(query) : Answer.text(400, "unknown version");
				}
				if (path.equals("/api/changeRequest.php") && post) {
					return changeRequest(form);
				}
				break;
			case "defiapp.example":
				if (path.equals("/api/") && get) {
					return query.containsKey("defi") ? singleDefi(query.get("defi")) : defisAround(query);
				}
				if (get) {
					return image(path);
				}
				break;
			case "sms.rescue-app.example":
				if (path.equals("/fax.php") && post) {
					return fax(form);
				}
				break;
			case "messaging.example":
				if (path.equals("/index.php") && post) {
					return sms(form);
				}
				break;
			case "holidays.rescue-app.example":
				if (path.equals("/api/") && get) {
					return "fe".equals(query.get("v")) ? feiertage() : Answer.text(400, "unknown version");
				}
				break;
			case "maps.googleapis.com":
				if (path.equals("/maps/api/directions/xml") && get) {
					return directions(query);
				}
				if (path.equals("/maps/api/distancematrix/xml") && get) {
					return distanceMatrix(query);
				}
				break;
			default:
				break;
		}
		return Answer.text(404, "not found: " + host + path);
	}

	// ---------------------------------------------------------------------------------------------
	// Defibrillator service

	/** The records of the data within RADIUS_METRES of lat/lon; all of them without a usable position. */
	private static Answer defisAround(Map<String, String> query) throws Exception {
		Double lat = parseDouble(query.get("lat"));
		Double lon = parseDouble(query.get("lon"));
		List<Element> found = new ArrayList<>();
		for (Element l : locations()) {
			Double y = parseDouble(childText(l, "y"));
			Double x = parseDouble(childText(l, "x"));
			if (lat == null || lon == null
					|| (y != null && x != null && distanceMetres(lat, lon, y, x) <= RADIUS_METRES)) {
				found.add(l);
			}
		}
		return locationsAnswer(found);
	}

	/** The record with that id (an empty list when there is none). */
	private static Answer singleDefi(String id) throws Exception {
		List<Element> found = new ArrayList<>();
		for (Element l : locations()) {
			if (l.getAttribute("i").equals(id == null ? "" : id.trim())) {
				found.add(l);
			}
		}
		return locationsAnswer(found);
	}

	/** The records (l elements) of the defibrillator data. */
	private static List<Element> locations() throws Exception {
		Document data = parse(dataFile(PROP_DEFIS, DEFAULT_DEFIS));
		List<Element> result = new ArrayList<>();
		NodeList list = data.getDocumentElement().getElementsByTagName("l");
		for (int i = 0; i < list.getLength(); i++) {
			result.add((Element) list.item(i));
		}
		return result;
	}

	private static Answer locationsAnswer(List<Element> records) throws Exception {
		Document doc = newDocument();
		Element root = doc.createElement("locations");
		doc.appendChild(root);
		for (Element l : records) {
			root.appendChild(doc.importNode(l, true));
		}
		return Answer.xml(doc);
	}

	/**
	 * A registration (anmeldung=1) or a report (abmeldung=1) with the fields DefiMeldenApi sends: answers
	 * 1 when all are there and description, contact name and a phone number or mail address (and for a
	 * report the defibrillator's id) are filled, else 0.
	 */
	private static Answer changeRequest(Map<String, String> form) {
		log("changeRequest", form);
		boolean anmeldung = "1".equals(form.get("anmeldung"));
		boolean abmeldung = "1".equals(form.get("abmeldung"));
		boolean ok;
		if (anmeldung && !abmeldung) {
			ok = present(form, "info", "plz", "ort", "strasse", "hsnr", "lon", "lat", "ils", "kontakt_name",
					"kontakt_email", "kontakt_telefon") && filled(form, "info", "kontakt_name");
		} else if (abmeldung && !anmeldung) {
			ok = present(form, "grund", "beschreibung", "defi_id", "kontakt_name", "kontakt_email", "kontakt_telefon")
					&& filled(form, "beschreibung", "kontakt_name") && form.get("defi_id").trim().matches("\\d+");
		} else {
			ok = false;
		}
		ok = ok && (filled(form, "kontakt_telefon") || filled(form, "kontakt_email"));
		return Answer.text(200, ok ? "1" : "0");
	}

	/** A logo or picture path that a record of the data names (lg or u), served from the images folder. */
	private static Answer image(String path) throws Exception {
		for (Element l : locations()) {
			for (String tag : new String[] { "lg", "u" }) {
				String url = childText(l, tag);
				if (url == null || url.isEmpty()) {
					continue;
				}
				URI named;
				try {
					named = URI.create(url.trim());
				} catch (IllegalArgumentException e) {
					continue;
				}
				if ("defiapp.example".equalsIgnoreCase(named.getHost()) && path.equals(named.getPath())) {
					File file = new File(dataFile(PROP_IMAGES, DEFAULT_IMAGES), new File(path).getName());
					if (file.isFile()) {
						String type = Files.probeContentType(file.toPath());
						return new Answer(200, type != null ? type : "image/png", Files.readAllBytes(file.toPath()));
					}
				}
			}
		}
		return Answer.text(404, "no image " + path);
	}

	// ---------------------------------------------------------------------------------------------
	// Fax and SMS gateways

	/** A fax (FaxApi): logged when it has a phone number and a message. */
	private static Answer fax(Map<String, String> form) {
		if (!isPhoneNumber(form.get("faxno")) || !filled(form, "message")) {
			return Answer.text(400, "0");
		}
		log("fax", form);
		return Answer.text(200, "1");
	}

	/** An SMS to comma-separated phone numbers (SMSApi) with a message: logged once per number, with "number". */
	private static Answer sms(Map<String, String> form) {
		List<String> numbers = new ArrayList<>();
		for (String number : form.getOrDefault("numbers", "").split(",")) {
			if (!number.trim().isEmpty()) {
				numbers.add(number.trim());
			}
		}
		if (numbers.isEmpty() || !numbers.stream().allMatch(StubServer::isPhoneNumber) || !filled(form, "message")) {
			return Answer.text(400, "0");
		}
		for (String number : numbers) {
			Map<String, String> one = new LinkedHashMap<>(form);
			one.put("number", number);
			log("sms", one);
		}
		return Answer.text(200, String.valueOf(numbers.size()));
	}

	// ---------------------------------------------------------------------------------------------
	// Holiday service

	private static Answer feiertage() throws Exception {
		Document data = parse(dataFile(PROP_FEIERTAGE, DEFAULT_FEIERTAGE));
		Document doc = newDocument();
		Element root = doc.createElement("feiertage");
		doc.appendChild(root);
		NodeList list = data.getDocumentElement().getElementsByTagName("fe");
		for (int i = 0; i < list.getLength(); i++) {
			root.appendChild(doc.importNode(list.item(i), true));
		}
		return Answer.xml(doc);
	}

	// ---------------------------------------------------------------------------------------------
	// Google directions and distance matrix (XML)

	/** A route along the straight line from origin to destination ("lat,lng" each). */
	private static Answer directions(Map<String, String> query) throws Exception {
		// Only "lat,lng" pairs are read. Any other origin or destination, such as an address or a
		// place name, gives INVALID_REQUEST here, whereas Google's Directions API geocodes it. The
		// key, mode and all other query parameters are ignored.
		double[] from = latLng(query.get("origin"));
		double[] to = latLng(query.get("destination"));
		Document doc = newDocument();
		Element root = doc.createElement("DirectionsResponse");
		doc.appendChild(root);
		if (from == null || to == null) {
			add(root, "status", "INVALID_REQUEST");
			return Answer.xml(doc);
		}
		add(root, "status", "OK");
		Element route = add(root, "route", null);
		add(route, "summary", "Direct line, " + distanceText(distanceMetres(from[0], from[1], to[0], to[1])));
		Element polyline = add(route, "overview_polyline", null);
		List<double[]> points = new ArrayList<>();
		// The polyline runs straight from origin to destination rather than along roads: six
		// points (ROUTE_SEGMENTS + 1) spaced evenly in degrees, not along a great circle.
		for (int i = 0; i <= ROUTE_SEGMENTS; i++) {
			double f = (double) i / ROUTE_SEGMENTS;
			points.add(new double[] { from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f });
		}
		add(polyline, "points", encodePolyline(points));
		return Answer.xml(doc);
	}

	/** One row per origin, one element per destination ("lat,lng" separated by |), great-circle metres. */
	private static Answer distanceMatrix(Map<String, String> query) throws Exception {
		// Entries are read only as "lat,lng" pairs separated by |. An unparsable entry gives
		// NOT_FOUND for its element instead of being geocoded as Google does. The key, mode, units
		// and language parameters are ignored.
		String origins = query.getOrDefault("origins", "");
		String destinations = query.getOrDefault("destinations", "");
		Document doc = newDocument();
		Element root = doc.createElement("DistanceMatrixResponse");
		doc.appendChild(root);
		if (origins.isEmpty() || destinations.isEmpty()) {
			add(root, "status", "INVALID_REQUEST");
			return Answer.xml(doc);
		}
		add(root, "status", "OK");
		for (String origin : origins.split("\\|")) {
			Element row = add(root, "row", null);
			double[] from = latLng(origin);
			for (String destination : destinations.split("\\|")) {
				Element element = add(row, "element", null);
				double[] to = latLng(destination);
				if (from == null || to == null) {
					add(element, "status", "NOT_FOUND");
					continue;
				}
				add(element, "status", "OK");
				// The value is the great-circle distance, not the road distance Google reports. No
				// duration element is added, though Google's elements carry one.
				double metres = distanceMetres(from[0], from[1], to[0], to[1]);
				Element distance = add(element, "distance", null);
				add(distance, "value", String.valueOf(Math.round(metres)));
				add(distance, "text", distanceText(metres));
			}
		}
		return Answer.xml(doc);
	}

	/** Google's encoded polyline: per point the deltas of lat and lng in 1e-5 degrees, 5 bits a char. */
	static String encodePolyline(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			encodeValue(sb, lat - lastLat);
			encodeValue(sb, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(StringBuilder sb, long value) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	private static String distanceText(double metres) {
		if (metres < 1000) {
			return Math.round(metres) + " m";
		}
		if (metres < 100000) {
			return String.format(Locale.ROOT, "%.1f km", metres / 1000);
		}
		return Math.round(metres / 1000) + " km";
	}

	private static double[] latLng(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		if (parts.length != 2) {
			return null;
		}
		Double lat = parseDouble(parts[0]);
		Double lng = parseDouble(parts[1]);
		return lat == null || lng == null ? null : new double[] { lat, lng };
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/** Great-circle (haversine) distance in metres. */
	static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static Double parseDouble(String text) {
		if (text == null) {
			return null;
		}
		try {
			double d = Double.parseDouble(text.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return fields;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static boolean isPhoneNumber(String text) {
		return text != null && text.trim().matches("\\+?[0-9][0-9 /-]*");
	}

	private static boolean present(Map<String, String> form, String... keys) {
		for (String key : keys) {
			if (!form.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	private static boolean filled(Map<String, String> form, String... keys) {
		for (String key : keys) {
			String value = form.get(key);
			if (value == null || value.trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static File dataFile(String property, String fallback) {
		String path = System.getProperty(property);
		return new File(path != null && !path.isEmpty() ? path : fallback);
	}

	private static DocumentBuilderFactory factory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		return factory;
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = factory();
		factory.setIgnoringComments(true);
		try (InputStream in = new FileInputStream(file)) {
			Document doc = factory.newDocumentBuilder().parse(in);
			stripBlankText(doc.getDocumentElement());
			return doc;
		}
	}

	/** Drops the blank text between elements (the layout of the data file), so the answer can be indented. */
	private static void stripBlankText(Node node) {
		boolean hasElements = false;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			hasElements |= n.getNodeType() == Node.ELEMENT_NODE;
		}
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (hasElements && child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				stripBlankText(child);
			}
			child = next;
		}
	}

	private static Document newDocument() throws Exception {
		return factory().newDocumentBuilder().newDocument();
	}

	private static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	private static String childText(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/** Plain ASCII with character references, so the answer reads the same in any default charset. */
	private static byte[] serialize(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
