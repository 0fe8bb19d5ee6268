/*
 * Tests ANetHandler against the gateway: card charges through handlePayment, the life of a
 * subscription through createARB, getARB, updateARB and cancelARB, and SIM posts through
 * handlePayment1. The helpers build cards and customers so each case varies only the card number,
 * expiry or amount. The tests fix three different ways a refusal must surface: an exception
 * carrying the gateway's reason text, a null subscription id, or an error written to the log with
 * nothing thrown.
 */
package quaromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.math.BigDecimal;

import net.authorize.data.Customer;
import net.authorize.data.creditcard.CreditCard;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Needs the gateway stand-in, started from the project's root with: java stubs/GatewayStub.java
 */
public class ANetHandlerTest {

	private static CreditCard card(String number, String month, String year) {
		CreditCard card = CreditCard.createCreditCard();
		card.setCreditCardNumber(number);
		card.setExpirationMonth(month);
		card.setExpirationYear(year);
		return card;
	}

	private static Customer customer() {
		Customer customer = Customer.createCustomer();
		customer.setFirstName("Ann");
		customer.setLastName("Lee");
		return customer;
	}

	@Test
	public void handlePaymentReturnsTheTransactionIdOrThrowsTheReason() throws Exception {
		ANetHandler handler = new ANetHandler();
		String id = handler.handlePayment(card("4111111111111111", "12", "2030"), customer(), new BigDecimal("19.99"), "k1");
		// The id must be a positive whole number without leading zeros.
		assertTrue(id, id.matches("[1-9]\\d*"));
		try {
			// This number differs from the good one only in its last digit, so it fails the
			// check-digit test. The gateway's reason comes back as the exception message, compared
			// after trimming.
			handler.handlePayment(card("4111111111111112", "12", "2030"), customer(), new BigDecimal("19.99"), "k1");
			fail("an invalid card number must throw");
		} catch (Exception e) {
			assertEquals("Error: The credit card number is invalid.", e.getMessage().trim());
		}
	}

	@Test
	public void subscriptionIsCreatedReadAndCanceled() throws Exception {
		ANetHandler handler = new ANetHandler();
		String id = handler.createARB(card("4111111111111111", "12", "2030"), customer(), new BigDecimal("5.00"), "kw", 2);
		assertNotNull(id);
		assertEquals("ACTIVE", handler.getARB(id));
		handler.cancelARB(id);
		assertEquals("CANCELED", handler.getARB(id));
	}

	@Test
	public void refusedCardsGiveNullOrAreLogged() throws Exception {
		ANetHandler handler = new ANetHandler();
		// Expiry 01/2020 lies in the past, so the subscription is refused. createARB must return
		// null rather than throw, and it must accept null as its last argument.
		assertNull(handler.createARB(card("4111111111111111", "01", "2020"), customer(), new BigDecimal("5.00"), "kw", null));

		String id = handler.createARB(card("4111111111111111", "12", "2030"), customer(), new BigDecimal("5.00"), "kw", 0);
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(ANetHandler.class);
		// The appender is attached only after createARB, so the log holds nothing but what the two
		// updateARB calls write at ERROR level.
		logger.setLevel(Level.ERROR);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		handler.updateARB(card("5555555555554444", "06", "2031"), id);
		assertEquals("", log.toString());
		// Changing the last digit breaks the check digit. updateARB is expected to log the refusal
		// rather than throw it.
		handler.updateARB(card("5555555555554445", "06", "2031"), id);
		assertTrue(log.toString(), log.toString().contains("Error in updating subscription"));
	}

	@Test
	public void simPostReturnsOnApprovalAndThrowsWhenRefused() throws Exception {
		ANetHandler handler = new ANetHandler();
		handler.handlePayment1("25.00", "k2");
		try {
			// "0" is not a positive amount, so the gateway refuses the post and handlePayment1
			// must throw.
			handler.handlePayment1("0", "k2");
			fail("an amount the gateway refuses must throw");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Payment Post failed"));
		}
	}
}
