/*
 * Runs the library end to end in one main method, each step using an outside resource rather than
 * the result of the step before. An embedded Jetty server serves a servlet whose GET hands its
 * response to PayPalHandler, and main fetches it once without following redirects. DBStuff then
 * lists the items table. XMLTranslationUtility turns the sample order into target/order.html,
 * which is printed. Last, ANetHandler charges a card and creates, reads, cancels and rereads a
 * subscription. Any exception ends main, since main declares throws Exception.
 */
import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import net.authorize.data.Customer;
import net.authorize.data.creditcard.CreditCard;
import quaromex.ANetHandler;
import quaromex.DBStuff;
import quaromex.PayPalHandler;
import quaromex.XMLTranslationUtility;

/**
 * Uses the library as a shop's back end would: a servlet that sends the buyer to PayPal, a
 * query, an XSLT translation, and a card charge and a subscription through the gateway (the
 * stand-in in stubs/). Run from the project's root as the README says.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the operating system choose a free port. The real port is read back from the
		// first connector, which only works after start().
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(PayPalServlet.class, "/checkout");
		server.setHandler(context);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + "/checkout").openConnection();
		// With redirects not followed, the printed code and Location header come from the
		// servlet's own sendRedirect, not from the PayPal page it points to.
		http.setInstanceFollowRedirects(false);
		System.out.println("PayPal redirect (" + http.getResponseCode() + "): " + http.getHeaderField("Location"));
		server.stop();

		DBStuff db = new DBStuff();
		ResultSet rs = db.getFromDB("SELECT id, name FROM items ORDER BY id");
		// All rows are read here, before db.close() is called.
		while (rs.next()) {
			System.out.println("item " + rs.getInt("id") + ": " + rs.getString("name"));
		}
		db.close();

		// mkdirs makes the output folder when it is absent and just returns false when it already
		// exists, so reruns do not fail here.
		new File("target").mkdirs();
		// The arguments are the input file, the output folder, the stylesheet path and the output
		// file name inside that folder.
		new XMLTranslationUtility().translate(new File("example/order.xml"), "target", "example/order.xsl", "order.html");
		System.out.println("Translated into target/order.html:");
		System.out.println(new String(Files.readAllBytes(new File("target/order.html").toPath()), "UTF-8"));

		CreditCard card = CreditCard.createCreditCard();
		card.setCreditCardNumber("4111111111111111");
		card.setExpirationMonth("12");
		card.setExpirationYear("2030");
		Customer customer = Customer.createCustomer();
		customer.setFirstName("Ann");
		customer.setLastName("Lee");
		customer.setAddress("1 Main St");
		customer.setCity("Springfield");
		customer.setState("IL");
		customer.setZipPostalCode("62701");
		ANetHandler anet = new ANetHandler();
		// handlePayment returns the gateway's transaction id for a 19.99 charge, and throws the
		// gateway's reason when the charge is refused.
		System.out.println("Charged, transaction id: " + anet.handlePayment(card, customer, new BigDecimal("19.99"), "order-1"));
		String subscription = anet.createARB(card, customer, new BigDecimal("5.00"), "order-1", 1);
		System.out.println("Subscription id: " + subscription);
		System.out.println("Subscription status: " + anet.getARB(subscription));
		// After cancelARB, getARB is expected to report the canceled status rather than fail.
		anet.cancelARB(subscription);
		System.out.println("Subscription status after cancelARB: " + anet.getARB(subscription));
	}

	/**
	 * Jetty builds the servlet from the class given to addServlet, so it must stay public and
	 * static with a no-argument constructor.
	 */
	public static class PayPalServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			try {
				new PayPalHandler(resp).handlePayPal("19.99", "order-1");
			} catch (Exception e) {
				// doGet may only throw IOException or ServletException. Other checked failures
				// from handlePayPal are wrapped, so the request fails instead of returning an
				// empty success.
				throw new RuntimeException(e);
			}
		}
	}
}
