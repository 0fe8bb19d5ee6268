/*
 * Redirects the servlet response to a hosted payment page. The query string is built from payment
 * properties in MessageResources.properties plus the caller's amount and custom value. The
 * two-argument method passes a null notify key, which keeps the default paypal_notify_url.
 */
package quaromex;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PayPalHandler {
	
	private static final Logger logger = Logger.getLogger(PayPalHandler.class);
	String encode_scheme = "UTF-8";
	HttpServletResponse response;

	  public PayPalHandler(HttpServletResponse response) {
         this.response = response;
	  }
		    
	  public void handlePayPal(String amount,String customField) throws Exception{
						  
		  this.handlePayPal(amount, customField, null);
	  }
	  
	  /**
	   * notifyUrlKey, when given, names another property whose value replaces the notify URL.
	   * Every value is URL-encoded in UTF-8, so a custom value of "a b" is sent as custom=a+b.
	   * Currency defaults to USD when paypal_currency is absent. Any failure is rethrown as an
	   * Exception prefixed "handlePayPal: ".
	   */
	  public void handlePayPal(String amount,String customField, String notifyUrlKey) throws Exception{
		 try {
			 
			 Properties props = new Properties();
			 
			 props.load(this.getClass().getClassLoader().getResourceAsStream("MessageResources.properties"));
		     String return_url = props.getProperty("paypal_return_url");
		     String paypal_post_url = props.getProperty("paypal_post_url");
		     String notify_url = props.getProperty("paypal_notify_url");
		     
		     if (notifyUrlKey!=null)
		    	 notify_url = props.getProperty(notifyUrlKey);
		     
		     String business = props.getProperty("paypal_business");
		     String item_name = props.getProperty("paypal_item_name");
		     String currency = props.getProperty("paypal_currency","USD");			
		     
		     //build the paypal params
		     String str = "?cmd=_xclick";
		     str = str + "&business=" + URLEncoder.encode(business,encode_scheme);
	         str = str + "&item_name=" + URLEncoder.encode(item_name,encode_scheme);
	         str = str + "&currency_code=" + URLEncoder.encode(currency,encode_scheme);
	         str = str + "&amount=" + URLEncoder.encode(amount,encode_scheme);
	         str = str + "&no_shipping=1";
	         str = str + "&custom=" + URLEncoder.encode(customField,encode_scheme);
	         str = str + "&return=" + URLEncoder.encode(return_url,encode_scheme);
	         str = str + "&notify_url=" + URLEncoder.encode(notify_url,encode_scheme);
	             
	         logger.debug("handlePaypal: params = " + str);
	         
	         URL u = new URL(paypal_post_url);
	         // The query string already starts with ?, so it is appended straight to the post URL.
	         response.sendRedirect(u + str);
	         
	
		 } catch (Exception e) {
		      logger.error("Error in handlePayPal");
		      e.printStackTrace();
		      throw new Exception("handlePayPal: " + e.toString());
		 }
	
	  }
}
