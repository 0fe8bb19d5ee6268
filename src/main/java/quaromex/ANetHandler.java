/*
 * Wraps a net.authorize Merchant to take one-off card payments, to create, cancel, read and update
 * recurring billing subscriptions, and to send a form post signed with a fingerprint. The
 * constructor reads paymentEnv from MessageResources.properties on the classpath and picks the
 * production or test login pair for the Merchant. Every transaction method then reuses that
 * Merchant. Each method builds a request object, posts it through merchant.postTransaction and
 * turns the outcome into a return value, an exception or a log entry, depending on the method.
 */
package quaromex;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.authorize.Environment;
import net.authorize.Merchant;
import net.authorize.TransactionType;
import net.authorize.aim.Result;
import net.authorize.aim.Transaction;
import net.authorize.data.Customer;
import net.authorize.data.Order;
import net.authorize.data.arb.PaymentSchedule;
import net.authorize.data.arb.Subscription;
import net.authorize.data.arb.SubscriptionUnitType;
import net.authorize.data.creditcard.CreditCard;
import net.authorize.data.xml.Address;
import net.authorize.data.xml.Payment;
import net.authorize.sim.Fingerprint;
import net.authorize.xml.Message;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class ANetHandler {
	
	private static final Logger logger = Logger.getLogger(ANetHandler.class);
	/**
	 * Used for the Merchant in production, and by handlePayment1 for its fingerprint and its
	 * x_login field.
	 */
	private static final String apiLoginId = "YOUR_API_LOGIN_ID";
	private static final String transactionKey = "YOUR_TRANSACTION_KEY";
	/**
	 * Used for the Merchant whenever paymentEnv holds anything other than PRODUCTION.
	 */
	private static final String test_apiLoginId = "YOUR_TEST_API_LOGIN_ID";
	private static final String test_transactionKey = "YOUR_TEST_TRANSACTION_KEY";
    
	String encode_scheme = "UTF-8";
	HttpServletResponse response;
	/**
	 * Holds the raw paymentEnv value, which the constructor passes to Environment.valueOf, so it
	 * must match an Environment constant name exactly.
	 */
	String env = null;
	private Merchant merchant;

	  /** 
	   * Creates a new instance of ANetHandler using the credentials
	   * for the payment environment configured in 'paymentEnv'.
	   * 
	   * @throws Exception if the configuration cannot be loaded.
	   */
	 public ANetHandler() throws Exception{
		  
		 Properties props = new Properties();
		 props.load(this.getClass().getClassLoader().getResourceAsStream("MessageResources.properties"));
		 env = props.getProperty("paymentEnv");
		 // The comparison is exact and case-sensitive, and any other value selects the test
		 // credentials.
		 if (env.equals("PRODUCTION")) { 
			 //we're in production
	         // configure the Merchant
			 merchant = Merchant.createMerchant(Environment.valueOf(env),apiLoginId,transactionKey);
		 } else {
			 merchant = Merchant.createMerchant(Environment.valueOf(env),test_apiLoginId,test_transactionKey);
		 }
	         
	  }
	  /**
	   * Runs the default constructor first, so the Merchant is configured before the response is
	   * stored.
	   */
	  public ANetHandler(HttpServletResponse response) throws Exception{
         this();

         this.response = response;

	  }
	  
	  /**
	   * Charges the card in one authorize-and-capture step. The customer and card go on the
	   * transaction. customField is sent both in the order description, after the prefix "US411
	   * Keyword = ", and as merchant-defined field1. Returns the gateway transaction ID on
	   * approval. A decline or any other result is logged and thrown as an Exception whose message
	   * is "Declined: " or "Error: " followed by the gateway response text, so callers only get a
	   * value for approved charges.
	   */
	  public String handlePayment(CreditCard creditCard,Customer customer,BigDecimal amount,String customField) throws Exception {
		  
	        // create a transaction to send to the Merchant
	        Transaction authCaptureTransaction = merchant.createAIMTransaction(TransactionType.AUTH_CAPTURE, amount);
	        Order order = Order.createOrder();
	        order.setDescription("US411 Keyword = " + customField);
	        
	        // add the transaction to the request
	        // payment and customer can be also added but must be added to transaction
	        authCaptureTransaction.setCustomer(customer);
	        authCaptureTransaction.setOrder(order);
	        authCaptureTransaction.setCreditCard(creditCard);
	        authCaptureTransaction.setMerchantDefinedField("field1", customField);
	        // post the transaction and receive a response
	        Result<Transaction> result = (Result<Transaction>) merchant.postTransaction(authCaptureTransaction);
	        // check result for success or failure
	        // use the result (approved, authorization code, transaction id, ...)
	        // as needed for business needs
	        if(result.isApproved()){
	            return result.getTarget().getTransactionId();
	        }
	        else if(result.isDeclined()){
	        	// Declines are logged at error level, while the other failures below are logged
	        	// only at debug level.
	        	logger.error("Transaction declined: " + result.getResponseText());
	        	throw new Exception("Declined: " + result.getResponseText());
	        }
	        else{
	            //something went wrong... additional debugging might be required
	        	logger.debug("Transaction Error: " + result.getResponseText());
	        	throw new Exception("Error: " + result.getResponseText());
	        }  
	  }
	  
	  /**
	   * Creates a subscription billed every 3 months for 4 payments of amount, with no trial
	   * period. Billing address fields are copied from customer1 into a new XML customer. keyword
	   * becomes the reference ID, the invoice number and the suffix of the subscription name.
	   * Returns the new subscription ID when the result code is "Ok", otherwise null, so callers
	   * must check for null rather than catch an exception.
	   */
	  public String createARB(CreditCard creditCard,Customer customer1,BigDecimal amount,String keyword,Integer freeMonths) throws Exception {
		  	  // Formats the start date as the yyyy-MM-dd string that the schedule is given.
		  	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		      // create the customer
	          net.authorize.data.xml.Customer customer = net.authorize.data.xml.Customer.createCustomer();

	          logger.debug("Here in createARB");
	         
	          // create the customer billing address
	          Address address = Address.createAddress();
	          address.setFirstName(customer1.getFirstName());
	          address.setLastName(customer1.getLastName());
	          address.setAddress(customer1.getAddress());
	          address.setCity(customer1.getCity());
	          address.setState(customer1.getState());
	          address.setZipPostalCode(customer1.getZipPostalCode());
	          customer.setBillTo(address);
	          
	          logger.debug("set address");
	 
	          /*
	           * initialize the payment schedule
	           */
	          PaymentSchedule schedule = PaymentSchedule.createPaymentSchedule();
	          schedule.setIntervalLength(3);
	          schedule.setSubscriptionUnit(SubscriptionUnitType.MONTHS);
	          logger.debug("set schedule 1");
	          
	          Calendar cal = Calendar.getInstance();
	          // The first charge is delayed 3 months by default, and a null or non-positive
	          // freeMonths adds nothing. With freeMonths = 2, skipMons = 5, so a call made on the
	          // 10th of a month schedules the first charge for the 10th five months later.
	          int skipMons = 3;
	          if (freeMonths != null && freeMonths.intValue() > 0) {
	        	  skipMons = skipMons + freeMonths.intValue();
	          }
	          // Calendar.add rolls over into later years and clamps the day of month, so the 31st
	          // moved into a 30-day month becomes the 30th.
	          cal.add(Calendar.MONTH,skipMons);
	          logger.debug("startDate: " + sdf.format(cal.getTime()) );
	          schedule.setStartDate(sdf.format(cal.getTime()));
	          // Four occurrences at 3-month intervals place charges at the start date and at +3,
	          // +6 and +9 months.
	          schedule.setTotalOccurrences(4);
	          // With zero trial occurrences, the zero trial amount set below never produces a
	          // charge.
	          schedule.setTrialOccurrences(0);
	          logger.debug("set schedule 2");
	          
	          // create the subscription
	          Subscription subscription = Subscription.createSubscription();
	          subscription.setPayment(Payment.createPayment(creditCard));
	          subscription.setSchedule(schedule);
	          subscription.setCustomer(customer); 
	          subscription.setAmount(amount);
	          subscription.setTrialAmount(Transaction.ZERO_AMOUNT); // another way to set trial amount
	          subscription.setRefId(keyword);
	          subscription.setName("US411 Keyword Subscription " + keyword);
	          Order order = Order.createOrder();
	          order.setInvoiceNumber(keyword);
	          subscription.setOrder(order);
	          logger.debug("set subscription");
	          
	          net.authorize.arb.Transaction transaction = merchant.createARBTransaction(net.authorize.arb.TransactionType.CREATE_SUBSCRIPTION, subscription);
	          //add the transaction and retrieve results/response
	          net.authorize.arb.Result<Transaction> result = (net.authorize.arb.Result<Transaction>) merchant.postTransaction(transaction);
	          // Every message from the gateway is logged at error level, on success as well,
	          // tagged with the keyword.
	          for (int i = 0; i < result.getMessages().size(); i++) {
	        	    Message message  = result.getMessages().get(i);
	        	    logger.error("keyword: " + keyword + " Message code/text: " + message.getCode() + " - " + message.getText());
	          }
	          logger.debug("resultcode = " + result.getResultCode());
	          
	          // Only an exact "Ok" counts as success; any other code returns null without
	          // throwing.
	          if (result.getResultCode().equals("Ok")) {
	        	    return result.getResultSubscriptionId();
	          }
	          return null;
	          
	  }
	  
	  /**
	   * Cancels by subscription ID alone. Success and failure are both only logged and nothing is
	   * thrown, so callers cannot tell the outcome from the method itself.
	   */
	  public void cancelARB(String subscriptionId) throws Exception {
		  
	          Subscription subscription = Subscription.createSubscription();
	          subscription.setSubscriptionId(subscriptionId);
	          net.authorize.arb.Transaction transaction = merchant.createARBTransaction(net.authorize.arb.TransactionType.CANCEL_SUBSCRIPTION, subscription);
	          //add the transaction and retrieve results/response
	          net.authorize.arb.Result<Transaction> result = (net.authorize.arb.Result<Transaction>) merchant.postTransaction(transaction);
	          
	          if (result.getResultCode().equals("Ok")) {
	        	    logger.error("Subscription " + subscriptionId + " has been cancelled");
	        	} else {
	        	    logger.error("Error in cancelling subscription: " + subscriptionId);
	        	    result.printMessages(); // prints error/exception/fatal messages    
	        	}
	  }
	  
	  /**
	   * Reads the subscription status and returns its string form. A non-Ok result is logged and
	   * its messages printed, but the method still goes on to read the status.
	   */
	  public String getARB(String subscriptionId) throws Exception {
		  
	          Subscription subscription = Subscription.createSubscription();
	          subscription.setSubscriptionId(subscriptionId);
	          net.authorize.arb.Transaction transaction = merchant.createARBTransaction(net.authorize.arb.TransactionType.GET_SUBSCRIPTION_STATUS, subscription);
	          //add the transaction and retrieve results/response
	          net.authorize.arb.Result<Transaction> result = (net.authorize.arb.Result<Transaction>) merchant.postTransaction(transaction);
	          // print errors
	          if (!result.isOk()) {
	            logger.error("Error in getting subscription");
	            result.printMessages();
	          }
	          
	          return result.getSubscriptionStatus().toString();
	          
	  }
	  /**
	   * Replaces the stored payment on an existing subscription with the given card; only the
	   * payment and the ID are set on the update request. Failures are logged and printed, not
	   * thrown.
	   */
	  public void updateARB(CreditCard creditCard,String subscriptionId) throws Exception {
		  	
	          Subscription subscription = Subscription.createSubscription();
	          subscription.setPayment(Payment.createPayment(creditCard));
	          subscription.setSubscriptionId(subscriptionId);
	          net.authorize.arb.Transaction transaction = merchant.createARBTransaction(net.authorize.arb.TransactionType.UPDATE_SUBSCRIPTION, subscription);
	          //add the transaction and retrieve results/response
	          net.authorize.arb.Result<Transaction> result = (net.authorize.arb.Result<Transaction>) merchant.postTransaction(transaction);
	          // print errors
	          if (!result.isOk()) {
	            logger.error("Error in updating subscription");
	            result.printMessages();
	          }
	          
	          
	  }
	  /**
	   * Posts a payment form to the URL in the paymentPostURL property, signed with a fingerprint
	   * over the API login, the transaction key, the current timestamp and the amount. The card
	   * number and expiry fields are sent empty, and customField is sent as notes. x_invoice_num
	   * is a separate millisecond clock reading, taken apart from the fingerprint timestamp.
	   */
	  public void handlePayment1(String amount,String customField) throws Exception{
			
			PostMethod postMethod = null;
		    
		  try {
		      Properties props = new Properties();
		      props.load(this.getClass().getClassLoader().getResourceAsStream("MessageResources.properties"));
		        
		      long timestamp = System.currentTimeMillis();

		      // The same amount string is signed here and sent as x_amount below.
		      Fingerprint fingerprint = Fingerprint.createFingerprint(apiLoginId,transactionKey, timestamp, amount);
			 String returnUrl = props.getProperty("paymentReturnURL", "");
				  
		     String postUrl = props.getProperty("paymentPostURL");
		    

			 HttpClient client = new HttpClient();
		     postMethod = new PostMethod(postUrl);
			    
		      // SIM form fields
		      NameValuePair[] data = {
				
				new NameValuePair("x_card_num", ""),
				new NameValuePair("x_exp_date", ""),
				new NameValuePair("x_amount", amount),
				new NameValuePair("x_invoice_num", System.currentTimeMillis()+""),
				new NameValuePair("x_relay_url", returnUrl),
				new NameValuePair("x_login", apiLoginId), 
				
				new NameValuePair("x_fp_sequence", fingerprint.getSequence() + ""), 
				new NameValuePair("x_fp_timestamp", fingerprint.getTimeStamp() + ""), 
				new NameValuePair("x_fp_hash", fingerprint.getFingerprintHash()), 
				
				new NameValuePair("x_version", "3.1"), 
				new NameValuePair("x_method", "AUTH_CAPTURE"), 
		    	new NameValuePair("notes", customField)
				    	
		      };
		      // setRequestBody with name-value pairs form-encodes them, which matches the content
		      // type set next.
		      postMethod.setRequestBody(data);
		      postMethod.setRequestHeader("Content-type", "application/x-www-form-urlencoded");
		      
		      
		      // executeMethod returns the HTTP status code. Only 200 is accepted, so redirects and
		      // other 2xx codes also count as failures.
		      int ret = client.executeMethod(postMethod);
		      if (ret != HttpURLConnection.HTTP_OK) {
				 logger.error("Payment Post failed [" + postUrl + ", " + postMethod.getStatusText() + "]" );
				 throw new Exception("Payment Post failed [" + postUrl + ", " + postMethod.getStatusText() + "]" );
			 }
		    
		  }catch (Exception e) {
				  logger.error("Error in handlePayPal");
				  e.printStackTrace();
				  // Every failure is caught here and rethrown with the original exception's
				  // toString after the prefix "handlePayPal: ", including the non-200 exception
				  // thrown above.
				  throw new Exception("handlePayPal: " + e.toString());
				  
		  }finally { 
			     // postMethod stays null if property loading or earlier setup failed, so the
			     // release is guarded.
			     if (postMethod != null) {
			    	 postMethod.releaseConnection();
			     }
		  }
		
}
}
