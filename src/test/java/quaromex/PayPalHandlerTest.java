/*
 * Checks the PayPal checkout address that handlePayPal builds. A proxy response records the
 * address passed to sendRedirect, and each test compares it with the expected query string.
 */
package quaromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class PayPalHandlerTest {

	private String location;

	/** A servlet response that keeps the address handed to sendRedirect. */
	private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
				if (method.getName().equals("sendRedirect")) {
					location = (String) args[0];
				}
				// Every other method returns null. That is right for void methods, but a method
				// with a primitive return type would throw NullPointerException when the null is
				// unboxed.
				return null;
			});

	@Test
	public void redirectsToCheckoutWithEncodedValues() throws Exception {
		// The space, & and = in the custom value must be URL-encoded as +, %26 and %3D, so they
		// cannot add parameters of their own.
		new PayPalHandler(response).handlePayPal("19.99", "order 7&gift=1");
		assertEquals("https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_xclick"
				+ "&business=seller%40example.com&item_name=Quaromex+order&currency_code=USD&amount=19.99"
				+ "&no_shipping=1&custom=order+7%26gift%3D1&return=http%3A%2F%2Flocalhost%3A8080%2Fpaypal%2Freturn"
				+ "&notify_url=http%3A%2F%2Flocalhost%3A8080%2Fpaypal%2Fnotify", location);
	}

	@Test
	public void notifyUrlComesFromTheNamedProperty() throws Exception {
		// The third argument names the property whose value becomes notify_url.
		new PayPalHandler(response).handlePayPal("5", "c", "paypal_return_url");
		assertTrue(location, location.endsWith("&notify_url=http%3A%2F%2Flocalhost%3A8080%2Fpaypal%2Freturn"));
		// Cleared so the check at the end proves that no redirect was sent when the property is
		// missing.
		location = null;
		try {
			new PayPalHandler(response).handlePayPal("5", "c", "no_such_key");
			fail("a missing notify property must throw");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("handlePayPal: "));
		}
		assertEquals(null, location);
	}
}
