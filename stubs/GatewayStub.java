/*
 * Stand-in for the Authorize.Net payment gateway, which these machines cannot reach. It is not the
 * gateway: it serves the three protocols that ANetHandler's calls speak, on 127.0.0.1:443 over
 * HTTPS, for the sandbox hosts that stubs/hosts maps there:
 *   /gateway/transact.dll  AIM (fields with x_tran_key): a delimited response;
 *                          SIM (fields with x_fp_hash): 200 and a payment page, or 4xx and the reason
 *   /xml/v1/request.api    ARB: create, get status, update and cancel subscriptions, kept in memory
 * It knows the merchants of stubs/merchants.properties, and approves or refuses each request from
 * what it holds: login and key, the card number's check digit, the expiry date and the amount.
 *
 * Run from the project's root, as root for port 443:  java stubs/GatewayStub.java
 * At each start keytool makes a self-signed certificate for both hosts in stubs/gateway.p12, which
 * the calling JVM trusts with -Djavax.net.ssl.trustStore=stubs/gateway.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStub {

	static final String KEYSTORE = "stubs/gateway.p12", PASSWORD = "changeit";
	static final Properties merchants = new Properties();
	static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000);
	/** Subscription id to its status, "active" or "canceled". */
	static final Map<String, String> subscriptions = new HashMap<>();

	public static void main(String[] args) throws Exception {
		try (FileInputStream in = new FileInputStream("stubs/merchants.properties")) {
			merchants.load(in);
		}
		// Binds first, so that a second start fails before it replaces the running one's certificate
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		new File(KEYSTORE).delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gateway", "-keyalg", "RSA", "-validity", "365", "-dname", "CN=test.authorize.net",
				"-ext", "SAN=dns:test.authorize.net,dns:apitest.authorize.net", "-keystore", KEYSTORE,
				"-storepass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/gateway/transact.dll", GatewayStub::transact);
		server.createContext("/xml/v1/request.api", GatewayStub::arb);
		server.start();
		System.out.println("Gateway stand-in listening on https://127.0.0.1:443");
	}

	/**
	 * The AIM reason code and text for a refused charge, such as "6 The credit card number is
	 * invalid.", or null when login, key, card, expiry and amount are good.
	 */
	static String refusal(String login, String key, String card, YearMonth expiry, String amount) {
		if (!known(login, key)) {
			return "13 The merchant login ID or password is invalid or the account is inactive.";
		}
		if (!luhn(card)) {
			return "6 The credit card number is invalid.";
		}
		if (expiry == null || expiry.isBefore(YearMonth.now())) {
			return "8 The credit card has expired.";
		}
		return validAmount(amount) ? null : "5 A valid amount is required.";
	}

	static boolean known(String login, String key) {
		return key != null && key.equals(merchants.getProperty(login == null ? "" : login));
	}

	static boolean luhn(String card) {
		if (card == null || !card.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < card.length(); i++) {
			int d = card.charAt(card.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	static boolean validAmount(String amount) {
		try {
			return new BigDecimal(amount).signum() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** AIM sends MMYYYY, MYYYY or MMYY. */
	static YearMonth aimExpiry(String text) {
		String d = text == null ? "" : text.replaceAll("\\D", "");
		int yearDigits = d.length() > 4 ? 4 : 2;
		if (d.length() < 3) {
			return null;
		}
		int year = Integer.parseInt(d.substring(d.length() - yearDigits)) + (yearDigits == 2 ? 2000 : 0);
		int month = Integer.parseInt(d.substring(0, d.length() - yearDigits));
		return month >= 1 && month <= 12 ? YearMonth.of(year, month) : null;
	}

	static void transact(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> f = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			f.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String login = f.get("x_login"), amount = f.get("x_amount");
		if (f.containsKey("x_fp_hash")) {
			String key = merchants.getProperty(login == null ? "" : login);
			if (key == null) {
				reply(exchange, 401, "text/plain", "Unknown merchant login " + login);
			} else if (!validAmount(amount)) {
				reply(exchange, 400, "text/plain", "A valid amount is required.");
			} else if (!fingerprint(key, login + "^" + f.get("x_fp_sequence") + "^" + f.get("x_fp_timestamp") + "^"
					+ amount + "^" + f.getOrDefault("x_currency_code", "")).equals(f.get("x_fp_hash"))) {
				reply(exchange, 403, "text/plain", "The fingerprint does not match.");
			} else {
				// On success the SIM path returns a bare page with a single input, not the
				// gateway's hosted payment form.
				reply(exchange, 200, "text/html", "<html><body><h1>Payment</h1><p>Amount: " + amount
						+ "</p><form method=\"post\">Card number: <input name=\"x_card_num\"/></form></body></html>");
			}
			return;
		}
		String refused = refusal(login, f.get("x_tran_key"), f.get("x_card_num"), aimExpiry(f.get("x_exp_date")), amount);
		String[] reason = (refused == null ? "1 This transaction has been approved." : refused).split(" ", 2);
		// This stub's delimited AIM response has twelve fields. The real gateway's response
		// carries many more, so a reader that looks past the twelfth field finds nothing here.
		String[] fields = { refused == null ? "1" : "3", "1", reason[0], reason[1],
				refused == null ? String.format("%06d", ids.get() % 1000000) : "", refused == null ? "Y" : "P",
				refused == null ? Long.toString(ids.incrementAndGet()) : "0", f.getOrDefault("x_invoice_num", ""),
				f.getOrDefault("x_description", ""), amount, "CC", f.getOrDefault("x_type", "auth_capture") };
		reply(exchange, 200, "text/plain", String.join(f.getOrDefault("x_delim_char", ","), fields));
	}

	static String fingerprint(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	static synchronized void arb(HttpExchange exchange) throws java.io.IOException {
		Element request;
		try {
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
		} catch (Exception e) {
			reply(exchange, 400, "text/plain", "The XML request is not well formed.");
			return;
		}
		String type = request.getTagName(), login = text(request, "name"), key = text(request, "transactionKey");
		String id = text(request, "subscriptionId"), extra = "", error = null;
		String card = text(request, "cardNumber"), expiry = text(request, "expirationDate");
		String refused = refusal(login, key, card, expiry == null || !expiry.matches("\\d{4}-\\d{2}") ? null
				: YearMonth.parse(expiry), type.startsWith("ARBCreate") ? text(request, "amount") : "1");
		refused = refused == null ? null : "E00013 " + refused.split(" ", 2)[1];
		if (!known(login, key)) {
			error = "E00007 User authentication failed due to invalid authentication values.";
		} else if (type.equals("ARBCreateSubscriptionRequest")) {
			if (refused != null) {
				error = refused;
			} else {
				id = Long.toString(ids.incrementAndGet());
				// Subscriptions live only in this map, so they are lost when the stub stops,
				// unlike the gateway, which keeps them.
				subscriptions.put(id, "active");
				extra = "<subscriptionId>" + id + "</subscriptionId>";
			}
		} else if (!subscriptions.containsKey(id)) {
			error = "E00035 The subscription cannot be found.";
		} else if (type.equals("ARBGetSubscriptionStatusRequest")) {
			extra = "<status>" + subscriptions.get(id) + "</status>";
		} else if (subscriptions.get(id).equals("canceled")) {
			error = "E00037 The subscription has been canceled and cannot be changed.";
		} else if (type.equals("ARBCancelSubscriptionRequest")) {
			subscriptions.put(id, "canceled");
		} else if (!type.equals("ARBUpdateSubscriptionRequest")) {
			error = "E00003 Unknown request " + type;
		} else if (card != null && refused != null) {
			error = refused;
		}
		String responseType = type.replaceAll("Request$", "Response");
		reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + responseType
				+ " xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\"><messages><resultCode>"
				+ (error == null ? "Ok</resultCode><message><code>I00001</code><text>Successful.</text>"
						: "Error</resultCode><message><code>" + error.substring(0, 6) + "</code><text>" + error.substring(7)
								+ "</text>")
				+ "</message></messages>" + (error == null ? extra : "") + "</" + responseType + ">");
	}

	static void reply(HttpExchange exchange, int status, String contentType, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println(exchange.getRequestURI() + " -> " + status + " " + body.replaceAll("\\s+", " "));
	}
}
