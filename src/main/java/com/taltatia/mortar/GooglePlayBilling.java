/*
 * Connects the Google Play Billing client to native C++ code through JNI, keeping one billing
 * session in static fields. Call SetActivity, then Initialize, which builds the listeners and the
 * BillingClient, then Connect. After that the caller issues queries, billing flows,
 * acknowledgements and consumes. Each request is asynchronous. Its answer reaches an On* handler,
 * which caches the result arrays in static fields. A matching Platform* method then streams the
 * items to native code between a Begin call and an End call. The product and purchase queries run
 * in two chained steps, in-app first and then the requested type. Launching a flow needs the
 * cached product details from a finished QueryProducts.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.icu.text.NumberFormat;
import android.icu.util.Currency;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one client, one set of listeners and one set of
 * cached arrays.
 */
public
class GooglePlayBilling
{
	private static final String PREFIX = "GPB";
	/**
	 * Created once by InitializeBillingClient. The query, launch, acknowledge and consume methods
	 * call into it inside a try block, so calling them before Initialize logs an error and returns
	 * false or the initial code.
	 */
	private static BillingClient                          s_client;
	private static BillingClientStateListener             s_connectionListener;
	/**
	 * Reset to false when the connection listener is created. Set true only when OnConnect sees an
	 * OK response code, and set false again by OnDisconnect.
	 */
	private static boolean                                s_connection;
	/**
	 * The listeners below are each created only while their field is null, so a repeated
	 * Initialize keeps the existing instances.
	 */
	private static ProductDetailsResponseListener         s_productsListener;
	private static PurchaseHistoryResponseListener        s_recordsListener;
	private static PurchasesResponseListener              s_purchasesQueriedListener;
	private static PurchasesUpdatedListener               s_purchasesUpdatedListener;
	private static AcknowledgePurchaseResponseListener    s_acknowledgeListener;
	private static ConsumeResponseListener                s_consumeListener;
												          
	private static Activity                               s_activity;
	/**
	 * Holds the most recent BillingResult from the connect, product, launch, acknowledge and
	 * consume handlers. Each of those callbacks overwrites it.
	 */
	private static BillingResult                          s_result;
	/**
	 * Subscription-step product details. It is null while that step is pending, which is what
	 * HasQueriedProducts tests. LaunchBillingByProductIdAndOfferAttribute searches only this
	 * array.
	 */
	private static ProductDetails[]                       s_products;
	/**
	 * In-app product details stored by the first step of QueryProducts. LaunchBillingIAP searches
	 * only this array.
	 */
	private static ProductDetails[]                       s_productsIAP;
	/**
	 * Null from QueryRecords until the history answer arrives, then an array, empty when the
	 * library returned no list.
	 */
	private static PurchaseHistoryRecord[]                s_records;
	/**
	 * Filled by two paths: the query branch of OnPurchase replaces it, and the update branch
	 * appends to it.
	 */
	private static Purchase[]                             s_purchases;
	/**
	 * In-app purchases from the first step of QueryPurchases. It stays null when that step
	 * returned no list or failed.
	 */
	private static Purchase[]                             s_purchasesIAP;
	                                                      
	/**
	 * TAG is the logcat tag. KLASS is the class prefix written into trace signatures.
	 */
	private static final String TAG   = "GooglePlayBilling";
	private static final String KLASS = "GooglePlayBilling";
	
	/**
	 * These are implemented in native code and bound through JNI. Results reach the native side
	 * only through them. For each list, a *Begin call and an *End call bracket the per-item calls,
	 * and End carries the library response code.
	 */
	private static native void NativeJavaToCpp               (long ptr, String s, Object thiz);
	private static native void NativeOnAcknowledge           (int result);
	private static native void NativeOnConnect               (int result);
	private static native void NativeOnConsume               (int result, String token);
	private static native void NativeOnDisconnect            ();
	private static native void NativeOnInitialize            (boolean result);
	private static native void NativeOnLaunchBilling         (int result);
	/**
	 * The id is a plain product ID for in-app products, or productId:basePlanId:offerId for
	 * subscription offers. The value is the price in whole currency units.
	 */
	private static native void NativeOnQueryProducts         (String id, String token, String price, String code, float value);
	private static native void NativeOnQueryProductsBegin    ();
	private static native void NativeOnQueryProductsEnd      (int result);
	/**
	 * The last argument is 0 for purchases of the requested type and 1 for in-app purchases.
	 */
	private static native void NativeOnQueryPurchases        (boolean ack, String token, String id, int state);
	private static native void NativeOnQueryPurchasesBegin   ();
	private static native void NativeOnQueryPurchasesEnd     (int result);
	private static native void NativeOnQueryRecords          (String token, String id);
	private static native void NativeOnQueryRecordsBegin     ();
	private static native void NativeOnQueryRecordsEnd       (int result);
	private static native void NativeOnUpdatePurchases       (boolean ack, String token, String id);
	private static native void NativeOnUpdatePurchasesBegin  ();
	private static native void NativeOnUpdatePurchasesEnd    (int result);
	
	// Passes the object's class name in JNI form (slashes instead of dots)
	private static void NativeJavaToCpp(long ptr, Object thiz)
	{
	    NativeJavaToCpp(ptr, thiz.getClass().getName().replace('.', '/'), thiz);
	}
	
	/**
	 * The Platform* methods below turn library objects into primitives and strings, because the
	 * native callbacks take only those.
	 */
	private static void PlatformOnInitialize(boolean result)
	{
	    NativeOnInitialize(result);
	}
	
	/**
	 * Native code receives only the integer BillingResponseCode, not the debug message.
	 */
	private static void PlatformOnConnect(BillingResult result)
	{
	    Log.d(TAG, "[DEBUG] GPB:       == Calling NativeOnConnect(BillingResponseCode)");
	    NativeOnConnect(result.getResponseCode());
	}
	
	private static void PlatformOnDisconnect()
	{
	    NativeOnDisconnect();
	}
		
	/**
	 * Reports one entry per subscription offer, then one per stored in-app product, and the End
	 * call uses this result's code. For each offer, the key is productId:basePlanId: with the
	 * offer ID appended when there is one. For example, product pro with base plan monthly gives
	 * pro:monthly: without an offer and pro:monthly:intro with offer intro.
	 */
	private static void PlatformOnQueryProducts(BillingResult result, ProductDetails[] products)
	{
        NativeOnQueryProductsBegin();
        for(final ProductDetails product : products)
	    {
	        String currencyCode;
	        for(final ProductDetails.SubscriptionOfferDetails o : product.getSubscriptionOfferDetails())
	        {
	            // Both values are reset per offer. When no phase has a positive price, the
	            // currency code stays empty and the value stays 0.
	            currencyCode = "";
	            long priceMicros = 0;
	            for(ProductDetails.PricingPhase phase : o.getPricingPhases().getPricingPhaseList())
	            {
	                priceMicros = phase.getPriceAmountMicros();
	                // The first phase with a positive price wins. For phases of 0, 990000 and
	                // 4990000 micros, the offer is reported at 990000 micros, that is 0.99.
	                if (priceMicros > 0)
	                {
	                    phase.getFormattedPrice();
	                    currencyCode = phase.getPriceCurrencyCode();
	                    break;
	                }
	            }
	            String key = product.getProductId() + ":" + o.getBasePlanId() + ":";
	            if (o.getOfferId() != null)
	            {
	                key += o.getOfferId();
	            }
	            // The division happens in double before narrowing to float. For example, 4990000
	            // micros becomes 4.99.
	            float value = (float)(priceMicros / 1000000.0);
	            String price = FormatPrice(currencyCode, value);
	            NativeOnQueryProducts(
	                    key,
	                    o.getOfferToken(),
	                    price,
	                    currencyCode,
	                    value);
	        }
        }

        // In-app products come from the first step of QueryProducts, which is answered before the
        // subscription query is sent. This loop reports whatever that step stored, and nothing
        // while no in-app query has succeeded yet.
        for(final ProductDetails product : s_productsIAP != null ? s_productsIAP : new ProductDetails[0])
        {
            // One-time offers use the same micros conversion as subscription phases.
            String price = FormatPrice(product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(), (float)(product.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0));
            // The offer token is empty because the in-app entries are launched through
            // LaunchBillingIAP, which needs no token.
            NativeOnQueryProducts(
                    product.getProductId(),
                    "",
                    price,
                    product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                    (float)(product.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0));
	    }
	    NativeOnQueryProductsEnd(result.getResponseCode());
	}
	
	/**
	 * The requested-type list is reported unfiltered with state 0. The in-app list is reported
	 * with state 1 and only for PURCHASED entries, so pending in-app purchases never reach native
	 * code. A null array is skipped, but the Begin and End calls still happen.
	 */
	private static void PlatformOnQueryPurchases(BillingResult result, Purchase[] purchasesCurrent, Purchase[] purchasesIAP)
	{
	    NativeOnQueryPurchasesBegin();
	    if (purchasesCurrent != null)
	    {
	        for (final Purchase purchase : purchasesCurrent)
	        {
	            // Only the first product ID of each purchase is passed on.
	            NativeOnQueryPurchases(purchase.isAcknowledged(), purchase.getPurchaseToken(), purchase.getProducts().get(0), 0);
	        }
	    }
        if (purchasesIAP != null)
        {
            for (final Purchase purchase : purchasesIAP)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    NativeOnQueryPurchases(purchase.isAcknowledged(), purchase.getPurchaseToken(), purchase.getProducts().get(0), 1);
                }
            }
        }
        NativeOnQueryPurchasesEnd(result.getResponseCode());
	}
	
	/**
	 * The product ID is read from the productId field of the record's original JSON. If that JSON
	 * cannot be parsed, an empty ID is sent, so native code still receives the token.
	 */
	private static void PlatformOnQueryRecords(BillingResult result, PurchaseHistoryRecord[] records)
	{
	    NativeOnQueryRecordsBegin();
	    for(final PurchaseHistoryRecord record : records)
	    {
	        String token = record.getPurchaseToken();
	        try
            {
                NativeOnQueryRecords(token, new JSONObject(record.getOriginalJson()).getString("productId"));
            }
            catch(JSONException e)
            {
                Log.e(TAG, "[ERROR] GPB: cannot deserialize original record", e);
                NativeOnQueryRecords(token, "");
            }
	    }
	    NativeOnQueryRecordsEnd(result.getResponseCode());
	}
	
	private static void PlatformOnLaunchBilling(BillingResult result)
	{
	    NativeOnLaunchBilling(result.getResponseCode());
	}
	
	/**
	 * Receives the whole accumulated s_purchases array, so purchases from earlier updates are
	 * reported again with each new update. Only entries in the PURCHASED state are forwarded.
	 */
	private static void PlatformOnUpdatePurchases(BillingResult result, Purchase[] purchases)
	{
        NativeOnUpdatePurchasesBegin();
        for(final Purchase purchase : purchases)
        {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                NativeOnUpdatePurchases(purchase.isAcknowledged(), purchase.getPurchaseToken(), purchase.getProducts().get(0));
            }
        }
        NativeOnUpdatePurchasesEnd(result.getResponseCode());
	}
	
	private static void PlatformOnAcknowledge(BillingResult result)
	{
	    NativeOnAcknowledge(result.getResponseCode());
	}
	
	/**
	 * The token is passed through so native code can tell which consume finished.
	 */
	private static void PlatformOnConsume(BillingResult result, String token)
	{
        NativeOnConsume(result.getResponseCode(), token);
	}
	
	/**
	 * Formats with the default locale's currency pattern and the given currency. For example, USD
	 * and 4.99 in a US English locale give $4.99. The value arrives as a float, so it carries
	 * float precision.
	 */
	public static String FormatPrice(String currencyCode, float value)
	{
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setCurrency(Currency.getInstance(currencyCode));
		return nf.format(value);
	}
	
	/**
	 * Must run before Initialize, since the client is built from this activity's application
	 * context. Launch flows also use this activity. A null argument leaves any previously set
	 * activity in place and returns false.
	 */
	public static
	    boolean SetActivity(Activity activity)
	{
	    boolean result = true;
	    if (activity != null)
	    {
	        s_activity = activity;
	    }
	    else
	    {
	        Log.d(TAG, "[ERROR] GPB:          The activity being set is \"null\"");
	        result = false;
	    }
        return result;
	}
	
	/**
	 * True only when all seven listeners and the client exist. It does not check the connection;
	 * use IsConnected for that.
	 */
	public static
	    boolean IsInitialized()
	{
	    boolean isInitialized = true
	            && s_connectionListener              != null
	            && s_productsListener                != null
	            && s_recordsListener                 != null
	            && s_purchasesQueriedListener        != null
	            && s_purchasesUpdatedListener        != null
	            && s_acknowledgeListener             != null
	            && s_consumeListener                 != null
	            && s_client                          != null;
	    return isInitialized;
	}
	
	/**
	 * Runs each creation step in a short-circuit chain, so the first failure stops the later
	 * steps. The purchases-updated listener must exist before InitializeBillingClient, because the
	 * builder registers it. Native code is told the outcome through OnInitialize whether it
	 * succeeded or not.
	 */
	public static
	    boolean Initialize()
	{
	    final String signature = GetTraceSignature("Initialize");
	    LogTraceEnter(signature);
	    boolean result = true
	            && InitializeBillingClientStateListener()
	            && InitializeProductDetailsResponseListener()
	            && InitializePurchaseHistoryResponseListener()
	            && InitializePurchasesResponseListener()
	            && InitializePurchasesUpdatedListener()
	            && InitializeAcknowledgePurchaseResponseListener()
	            && InitializeConsumeResponseListener()
	            && InitializeBillingClient()
	            && IsInitialized();
	    OnInitialize(result);
	    LogTraceExit(signature);
	    return result;
	}
	
	/**
	 * Routes the client's setup-finished and disconnected callbacks to OnConnect and OnDisconnect.
	 */
	private static
	    boolean InitializeBillingClientStateListener()
	{
	    boolean result = true;
	    if (s_connectionListener == null)
	    {
	        try
	        {
	            s_connection = false;
	            s_connectionListener = new BillingClientStateListener()
            	{
            		@Override
            		public void onBillingSetupFinished(BillingResult billingResult)
            	    {
            			OnConnect(billingResult);
                    }
            		@Override
            		public void onBillingServiceDisconnected()
                	{
	            		OnDisconnect();
            		}
            	};
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new BillingClientStateListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * This listener serves only the subscription step of QueryProducts. The in-app step uses its
	 * own anonymous listener.
	 */
	private static
	    boolean InitializeProductDetailsResponseListener()
	{
	    boolean result = true;
	    if (s_productsListener == null)
	    {
	        try
	        {
	            s_products = null;
	            s_productsListener = GooglePlayBilling::OnQueryProducts;
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new ProductDetailsResponseListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	private static
	    boolean InitializePurchaseHistoryResponseListener()
	{
	    boolean result = true;
	    if (s_recordsListener == null)
	    {
	        try
	        {
	            s_records = null;
	            s_recordsListener = GooglePlayBilling::OnQueryRecords;
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new PurchaseHistoryResponseListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * The false flag selects the query branch of OnPurchase, which replaces s_purchases and
	 * reports through PlatformOnQueryPurchases.
	 */
	private static
	    boolean InitializePurchasesResponseListener()
	{
	    boolean result = true;
	    if (s_purchasesQueriedListener == null)
	    {
	        try
	        {
	            s_purchases = null;
	            s_purchasesQueriedListener = (PurchasesResponseListener) (res, lst) -> OnPurchase(res, lst, false);
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new PurchasesResponseListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * The client is built with this listener, so purchases finished through a billing flow arrive
	 * here. The true flag selects the appending update branch of OnPurchase.
	 */
	private static
	    boolean InitializePurchasesUpdatedListener()
	{
	    boolean result = true;
	    if (s_purchasesUpdatedListener == null)
	    {
	        try
	        {
	            s_purchases = null;
	            s_purchasesUpdatedListener = (res, lst) -> OnPurchase(res, lst, true);
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new PurchasesUpdatedListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * Forwards acknowledgement results to OnAcknowledge, which notifies native code without a
	 * token.
	 */
	private static
	    boolean InitializeAcknowledgePurchaseResponseListener()
	{
	    boolean result = true;
	    if (s_consumeListener == null)
	    {
	        try
	        {
	            s_acknowledgeListener = result_ -> OnAcknowledge(result_);
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new AcknowledgePurchaseResponseListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * Forwards the consume result together with its purchase token to OnConsume.
	 */
	private static
	    boolean InitializeConsumeResponseListener()
	{
	    boolean result = true;
	    if (s_consumeListener == null)
	    {
	        try
	        {
	            s_consumeListener = (result_, token) -> OnConsume(result_, token);
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new ConsumeResponseListener", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * A null s_activity throws inside the try, so the step logs an error and returns false.
	 * Pending purchases are enabled here, and the Platform* methods later filter out non-PURCHASED
	 * entries.
	 */
	private static
	    boolean InitializeBillingClient()
	{
	    boolean result = true;
	    if (s_client == null)
	    {
	        try
	        {
                s_client = BillingClient.newBuilder(s_activity.getApplicationContext())
                        .setListener(s_purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
	        }
	        catch(Throwable t)
	        {
	            Log.e(TAG, "[ERROR] GPB: cannot create new BillingClient", t);
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * A created listener is not enough; a successful OnConnect must also have happened since the
	 * last disconnect.
	 */
	public static
	    boolean IsConnected()
	{
	    return true
	            && s_connectionListener  != null
	            && s_connection;
	}
	
	/**
	 * Returns true as soon as startConnection is called. The actual outcome arrives later through
	 * OnConnect and NativeOnConnect.
	 */
	public static
	    boolean Connect()
	{
	    final String signature = GetTraceSignature("Connect");
	    LogTraceEnter(signature);
	    boolean result = true;
	    try
	    {
	        s_client.startConnection(s_connectionListener);
	    }
	    catch(Throwable t)
	    {
	        Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.startConnection", t);
	        result = false;
	    }
	    LogTraceExit(signature);
	    return result;
	}
	
	/**
	 * s_products is cleared only once the in-app step answers. So between calling QueryProducts
	 * and that answer, this can still report true for the previous results.
	 */
	public static
	    boolean HasQueriedProducts()
	{
	    return s_productsListener != null && s_products != null;
	}
	
	/**
	 * Sends an in-app query for idIAP and idIAP2. When it answers OK, its listener stores
	 * s_productsIAP and sends a single-product query for idSubs of type typeSubs to
	 * s_productsListener. A true return only means the first request was sent. Native code hears
	 * the outcome once, through OnQueryProducts.
	 */
	public static
	    boolean QueryProducts(final String idSubs, final String typeSubs, final String idIAP, final String idIAP2)
	{
        final String signature = GetTraceSignature("QueryProducts", idSubs, typeSubs, idIAP, idIAP2);
        LogTraceEnter(signature);
        boolean result = true;
        try
        {
            List<QueryProductDetailsParams.Product> productListIap = List.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(idIAP)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(idIAP2)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    );
            QueryProductDetailsParams queryProductDetailsParamsIap =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productListIap)
                            .build();

            // An anonymous listener is used because this step must store the in-app list and then
            // start the second query, rather than report to native code.
            s_client.queryProductDetailsAsync(
                queryProductDetailsParamsIap,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList)
                    {
                        final String signature = GetTraceSignature("OnQueryProductsIAP", idSubs, typeSubs, idIAP);
                        LogTraceEnter(signature);
                        int responseCode = billingResult.getResponseCode();
                        // On a non-OK code, the second query is never sent. OnQueryProducts gets a
                        // null list, reports this code, and reports whatever s_productsIAP held
                        // from earlier.
                        if (responseCode == BillingClient.BillingResponseCode.OK)
                        {
                            try
                            {
                                if (productDetailsList == null)
                                {
                                    Log.w(TAG, "[WARN ] GPB:          No (in-app) products queried!");
                                    // An empty array, unlike null, marks that the in-app query did
                                    // answer.
                                    s_productsIAP = new ProductDetails[0];
                                }
                                else
                                {
                                    Log.d(TAG, String.format("[DEBUG] GPB:          %d (in-app) products queried!", productDetailsList.size()));
                                    s_productsIAP = new ProductDetails[productDetailsList.size()];
                                    s_productsIAP = productDetailsList.toArray(s_productsIAP);
                                }
                                QueryProductDetailsParams queryProductDetailsParams =
                                        QueryProductDetailsParams.newBuilder()
                                                .setProductList(
                                                        List.of(
                                                                QueryProductDetailsParams.Product.newBuilder()
                                                                        .setProductId(idSubs)
                                                                        .setProductType(typeSubs)
                                                                        .build()
                                                                )
                                                )
                                                .build();
                                // Cleared so HasQueriedProducts reads false until the subscription
                                // answer arrives.
                                s_products = null;
                                s_client.queryProductDetailsAsync(queryProductDetailsParams, s_productsListener);
                            }
                            catch(Throwable t)
                            {
                                Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.queryProductDetailsAsync", t);
                                // A synthetic ERROR result still gives native code a Begin and End
                                // pair for this query.
                                OnQueryProducts(BillingResult.newBuilder()
                                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                        .build(), null);
                            }
                        }
                        else
                        {
                            OnQueryProducts(billingResult, null);
                        }
                        LogTraceExit(signature);
                    }
                }
            );
        }
        catch(Throwable t)
        {
            Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.queryProductDetailsAsync", t);
            result = false;
        }
        LogTraceExit(signature);
        return result;
	}
	
	public static
	    boolean HasQueriedRecords()
	{
	    // This is false between a QueryRecords call and its answer, because the call clears
	    // s_records before sending.
	    return s_recordsListener != null && s_records != null;
	}
	
	/**
	 * A single step: the history of productType goes straight to s_recordsListener, and from there
	 * to OnQueryRecords and the native record callbacks.
	 */
	public static
	    boolean QueryRecords(String productType)
	{
        final String signature = GetTraceSignature("QueryRecords", productType);
        LogTraceEnter(signature);
        boolean result = true;
        try
        {
            QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(productType)
                    .build();

            s_records = null;
            s_client.queryPurchaseHistoryAsync(params, s_recordsListener);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.queryPurchaseHistoryAsync", t);
            result = false;
        }
        LogTraceExit(signature);
        return result;
	}
	
	/**
	 * The purchases-updated path also fills s_purchases, so this can turn true from a billing flow
	 * without any query.
	 */
	public static
	    boolean HasQueriedPurchases()
	{
	    return s_purchasesQueriedListener != null && s_purchases != null;
	}
	
	/**
	 * First queries in-app purchases. When that answers OK, it stores s_purchasesIAP and queries
	 * productType through s_purchasesQueriedListener. OnPurchase then reports both lists together.
	 * A true return only means the first request was sent.
	 */
	public static
	    boolean QueryPurchases(final String productType)
	{
        final String signature = GetTraceSignature("QueryPurchases", productType);
        LogTraceEnter(signature);
        boolean result = true;
        try
        {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            
            // Cleared so in-app purchases from an earlier call are not reported again when this
            // step fails or returns no list.
            s_purchasesIAP = null;
            s_client.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener()
                {
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult,
                            List<Purchase> purchases)
                    {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK)
                        {
                            try
                            {
                                if (purchases != null)
                                {
                                    s_purchasesIAP = new Purchase[purchases.size()];
                                    s_purchasesIAP = purchases.toArray(s_purchasesIAP);
                                }
                                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                        .setProductType(productType)
                                        .build();
                                // Cleared until the second step answers, so HasQueriedPurchases
                                // reads false in between.
                                s_purchases = null;
                                s_client.queryPurchasesAsync(queryPurchasesParams, s_purchasesQueriedListener);
                            }
                            catch(Throwable t)
                            {
                                Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.queryPurchasesAsync", t);
                                OnPurchase(BillingResult.newBuilder()
                                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                        .build(), null, false);
                            }
                        }
                        else
                        {
                            Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.queryPurchasesAsync");
                            // Any non-OK first-step code is replaced by a synthetic ERROR, so
                            // native code sees ERROR rather than the original code.
                            OnPurchase(BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                    .build(), null, false);
                        }
                    }
                }
            );
        }
        catch(Throwable t)
        {
            Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.queryPurchasesAsync", t);
            result = false;
        }
        LogTraceExit(signature);
        return result;
	}
	
	/**
	 * The arguments are reordered: offerId goes into the token parameter and basePlanId into plan.
	 * The non-null plan then selects FindOfferById. For example, (pro, monthly, intro) looks up
	 * offer intro of plan monthly.
	 */
	public static
	    int LaunchBillingByProductIdAndOfferId(String id, String basePlanId, String offerId)
	{
	    return LaunchBillingByProductIdAndOfferAttribute(id, offerId, basePlanId);
	}
	
	/**
	 * The null plan makes the shared method search the offers by token.
	 */
	public static
	    int LaunchBillingByProductIdAndOfferToken(String id, String token)
    {
        return LaunchBillingByProductIdAndOfferAttribute(id, token, null);
    }
	
	/**
	 * Returns the library response code from launchBillingFlow, or the initial -4 if the flow was
	 * never reached. That happens when the product or offer is missing or an exception was caught.
	 * The result flag only decides whether a warning is logged.
	 */
	private static
	    int LaunchBillingByProductIdAndOfferAttribute(String id, String token, String plan)
	{
	    boolean result = false;
	    int     code = -4;
        try
        {
            // Searches only the subscription products. In-app products are launched through
            // LaunchBillingIAP instead.
            ProductDetails product = FindProductById(s_products, id);
            result = (product != null);
            if (!result)
            {
                Log.w(TAG, String.format("[WARN ] GPB: Could not find a matching product of %d: %s", s_products.length, id));
            }
            ProductDetails.SubscriptionOfferDetails[] offers = null;
            ProductDetails.SubscriptionOfferDetails   offer  = null;
            if (result)
            {
                List<ProductDetails.SubscriptionOfferDetails> list = product.getSubscriptionOfferDetails();
                // A product without a subscription offer list gets an empty array, so the offer
                // search returns null and the lookup fails.
                offers = list == null ? new ProductDetails.SubscriptionOfferDetails[0] : list.toArray(new ProductDetails.SubscriptionOfferDetails[0]);
            }
            if (result)
            {
                if (plan == null)
                {
                    offer  = FindOfferByToken(offers, token);
                    result = offer != null;
                    if (!result)
                    {
                        Log.w(TAG, String.format("[WARN ] GPB: Could not find a matching offer out of %d (token): %s", offers.length, token));
                    }
                }
                else
                {
                    offer  = FindOfferById(offers, plan, token);
                    result = offer != null;
                    if (!result)
                    {
                        Log.w(TAG, String.format("[WARN ] GPB: Could not find a matching offer out of %d (id): %s", offers.length, token));
                    }
                }
            }
            if (result)
            {
                Log.d(TAG, String.format("[DEBUG] GPB:          Launching billing for %s:%s:%s (%s)", product.getProductId(), offer.getBasePlanId(), offer.getOfferId(), offer.getOfferToken()));
                code = LaunchBillingByProductDetailsAndOfferToken(product, offer.getOfferToken());
                // The code is also forwarded to native code inside
                // LaunchBillingByProductDetailsAndOfferToken through OnLaunchBilling.
                result = (code == BillingClient.BillingResponseCode.OK);
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, String.format("[ERROR] GPB: error while searching for a matching product & offer & plan: %s & %s & %s", id, token, plan), t);
            result = false;
        }
        if (!result)
        {
            Log.w(TAG, "[WARN ] GPB: Billing flow did not succeed!");
        }
        return code;
	}
	
	/**
	 * Builds a single-product flow for the chosen offer token and reports the immediate launch
	 * code through OnLaunchBilling. The purchase itself arrives later through
	 * s_purchasesUpdatedListener and the update branch of OnPurchase.
	 */
	private static
        int LaunchBillingByProductDetailsAndOfferToken(ProductDetails product, String offerToken)
    {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(offerToken)
                        .build()
                );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        BillingResult billingResult =
                s_client.launchBillingFlow(s_activity, billingFlowParams);
        
        OnLaunchBilling(billingResult);
        
        return billingResult.getResponseCode();
    }
	
	/**
	 * Same flow as the subscription path, but it searches s_productsIAP and sets no offer token.
	 * The return value follows the same -4 rule when no flow is launched.
	 */
	public static
	    int LaunchBillingIAP(String id)
	{
	    boolean result = false;
	    int     code   = -4;
	    try
	    {
            ProductDetails product = FindProductById(s_productsIAP, id);
            result = (product != null);
            if (!result)
            {
                Log.w(TAG, String.format("[WARN ] GPB: Could not find a matching product of %d: %s", s_productsIAP.length, id));
            }
	        if (result)
	        {
	            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(
	                    BillingFlowParams.ProductDetailsParams.newBuilder()
	                        .setProductDetails(product)
	                        .build()
	                    );

	            BillingFlowParams billingFlowParams =
	                    BillingFlowParams.newBuilder()
	                        .setProductDetailsParamsList(productDetailsParamsList)
	                        .build();

	            BillingResult billingResult =
	                    s_client.launchBillingFlow(s_activity, billingFlowParams);
	            
	            OnLaunchBilling(billingResult);
	            
	            code   = billingResult.getResponseCode();
                result = (code == BillingClient.BillingResponseCode.OK);
                Log.d(TAG, String.format("[DEBUG] GPB: OnLaunchBilling %s:%d", billingResult.getDebugMessage(), billingResult.getResponseCode()));
	        }
	    }
	    catch(Throwable t)
	    {
	        Log.e(TAG, String.format("[ERROR] GPB: error while searching for a matching product & offer & plan: %s", id), t);
	        result = false;
	    }
	    if (!result)
	    {
	        Log.w(TAG, "[WARN ] GPB: Billing flow did not succeed!");
	    }
	    return code;
	}

	/**
	 * Unlike Consume, the result is only logged. Native code is not notified, s_result is not
	 * updated, and no exception is caught.
	 */
	public static
	void testConsumePurchase(String token_) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token_)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.i("onConsumeResponse", "Consumed!");
            }
        };

        s_client.consumeAsync(consumeParams, listener);
    }

	/**
	 * Asynchronous: true means only that the request was sent. The outcome reaches native code
	 * through OnAcknowledge, without the token.
	 */
	public static
	    boolean Acknowledge(String token)
	{
	    boolean result = true;
	    try
	    {
	        AcknowledgePurchaseParams acknowledgePurchaseParams =
	                AcknowledgePurchaseParams.newBuilder()
	                        .setPurchaseToken(token)
	                        .build();
            s_client.acknowledgePurchase(
                acknowledgePurchaseParams,
                s_acknowledgeListener);
	    }
	    catch(Throwable t)
	    {
	        Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.acknowledgePurchase", t);
	        result = false;
	    }
	    return result;
	}
	
	/**
	 * Asynchronous: the outcome reaches native code through OnConsume together with the token.
	 */
	public static
	    boolean Consume(String token)
	{
	    boolean result = true;
	    try
	    {
	        ConsumeParams consumeParams =
	                ConsumeParams.newBuilder()
	                        .setPurchaseToken(token)
	                        .build();
            s_client.consumeAsync(
                consumeParams,
                s_consumeListener);
	    }
	    catch(Throwable t)
	    {
	        Log.e(TAG, "[ERROR] GPB: cannot call BillingClient.consumeAsync", t);
	        result = false;
	    }
	    return result;
	}
	
    /**
     * Each On* handler wraps its work in enter and exit traces, updates the shared state, then
     * calls the matching Platform* forwarder.
     */
    private static void OnInitialize(boolean result)
    {
        final String signature = GetTraceSignature("OnInitialize", result);
        LogTraceEnter(signature);
        PlatformOnInitialize(result);
        LogTraceExit(signature);
    }
    
    private static void OnConnect(final BillingResult result)
    {
        final String signature = GetTraceSignature("OnConnect", result);
        LogTraceEnter(signature);
        s_result     = result;
        // Any non-OK setup result leaves the session disconnected, even though native code still
        // receives the code.
        s_connection = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        PlatformOnConnect(result);
        LogTraceExit(signature);
    }
    
    private static void OnDisconnect()
    {
        final String signature = GetTraceSignature("OnDisconnect");
        LogTraceEnter(signature);
        s_connection = false;
        PlatformOnDisconnect();
        LogTraceExit(signature);
    }
	
	/**
	 * A null list becomes an empty array. So even a failed query makes HasQueriedProducts true,
	 * and native code learns of the failure from the End code.
	 */
	private static void OnQueryProducts(final BillingResult result, final List<ProductDetails> products)
	{
        final String signature = GetTraceSignature("OnQueryProductsSubs", result, products);
        LogTraceEnter(signature);
        s_result = result;
        if(products == null)
        {
            Log.w(TAG, "[WARN ] GPB:          No (subs) products queried!");
            s_products = new ProductDetails[0];
        }
        else
        {
            Log.d(TAG, String.format("[DEBUG] GPB:          %d (subs) products(s) queried!", products.size()));
            s_products = new ProductDetails[products.size()];
            s_products = products.toArray(s_products);
        }
        PlatformOnQueryProducts(result, s_products);
        LogTraceExit(signature);
	}
	
	/**
	 * Like OnPurchase, this leaves s_result unchanged. A null list becomes an empty array so
	 * HasQueriedRecords turns true.
	 */
	private static void OnQueryRecords(final BillingResult result, final List<PurchaseHistoryRecord> records)
	{
        final String signature = GetTraceSignature("OnQueryRecords", result, records);
        LogTraceEnter(signature);
        if(records == null)
        {
            Log.w(TAG, "[WARN ] GPB:          No records queried!");
            s_records = new PurchaseHistoryRecord[0];
        }
        else
        {
            Log.d(TAG, String.format("[DEBUG] GPB:          %d records(s) queried!", records.size()));
            s_records = new PurchaseHistoryRecord[records.size()];
            s_records = records.toArray(s_records);
        }
        PlatformOnQueryRecords(result, s_records);
        LogTraceExit(signature);
	}
	
    /**
     * The update branch appends the new purchases to s_purchases and reports the whole array. The
     * query branch replaces s_purchases and reports it together with s_purchasesIAP.
     */
    private static void OnPurchase(final BillingResult result, final List<Purchase> purchases, final boolean update)
    {
        final String signature = GetTraceSignature("OnPurchase", result, purchases, update);
        LogTraceEnter(signature);
        if(update)
        {
            if(purchases == null)
            {
                Log.w(TAG, "[WARN ] GPB:          No updates queried!");
            }
            else
            {
                Log.d(TAG, String.format("[DEBUG] GPB:          %d update(s) queried!", purchases.size()));
                // The first update after a reset, made by InitializePurchasesUpdatedListener,
                // InitializePurchasesResponseListener or QueryPurchases, stores the list directly.
                if (s_purchases == null)
                {
                    s_purchases = new Purchase[purchases.size()];
                    s_purchases = purchases.toArray(s_purchases);
                }
                else
                {
                    Purchase[] array = purchases.toArray(new Purchase[purchases.size()]);
                    // Grows the array and copies the new entries to its end. For example, 2 stored
                    // and 1 new give length 3, and the new purchase lands at index 3 - 1 = 2.
                    s_purchases = Arrays.copyOf(s_purchases, s_purchases.length + array.length);
                    System.arraycopy(array, 0, s_purchases, s_purchases.length - array.length, array.length);
                }
            }
            // An update with no list and nothing stored still passes an empty array, so the
            // reporting loop never sees null.
            if (s_purchases == null)
            {
                s_purchases = new Purchase[0];
            }
            PlatformOnUpdatePurchases(result, s_purchases);
        }
        else
        {
            if(purchases == null)
            {
                Log.w(TAG, "[WARN ] GPB:          No purchases queried!");
                // A failed or empty query still produces an empty array, so HasQueriedPurchases
                // becomes true.
                s_purchases = new Purchase[0];
            }
            else
            {
                Log.d(TAG, String.format("[TRACE] GPB:          %d purchase(s) queried!", purchases.size()));
                s_purchases = new Purchase[purchases.size()];
                s_purchases = purchases.toArray(s_purchases);
            }
            PlatformOnQueryPurchases(result, s_purchases, s_purchasesIAP);
        }
        LogTraceExit(signature);
    }
	
	private static void OnLaunchBilling(final BillingResult result)
	{
        final String signature = GetTraceSignature("OnLaunchBilling", result);
        LogTraceEnter(signature);
        s_result = result;
        PlatformOnLaunchBilling(result);
        LogTraceExit(signature);
	}
	
	private static void OnAcknowledge(final BillingResult result)
	{
        final String signature = GetTraceSignature("OnAcknowledge", result);
        LogTraceEnter(signature);
        s_result = result;
        PlatformOnAcknowledge(result);
        LogTraceExit(signature);
	}
	
	private static void OnConsume(final BillingResult result, final String token)
	{
	    final String signature = GetTraceSignature("OnConsume", result, token);
	    LogTraceEnter(signature);
	    s_result = result;
	    PlatformOnConsume(result, token);
	    LogTraceExit(signature);
	}
	
    private static String GetTraceSignatureWithClass(String klass, String function)
    {
        return String.format("%s.%s()", klass, function);
    }
    
    private static String GetTraceSignature(String function)
    {
        return GetTraceSignatureWithClass(KLASS, function);
    }
    
    /**
     * Records argument types, not values. For example, OnConsume with a BillingResult and a null
     * token gives GooglePlayBilling.OnConsume(BillingResult, <null>), and a boolean is autoboxed
     * and shown as Boolean.
     */
    private static String GetTraceSignatureWithClass(String klass, String function, Object ... args)
    {
        List<String> types = new ArrayList<>(args.length);
        for(Object o : args)
        {
           if (o == null)
           {
               types.add("<null>");
           }
           else
           {
               types.add( o.getClass().getSimpleName() );
           }
        }
        return String.format("%s.%s(%s)", klass, function, String.join(", ", types));
    }
    
    /**
     * A call with only a function name resolves to the fixed-arity overload and yields names like
     * GooglePlayBilling.Initialize().
     */
    private static String GetTraceSignature(String function, Object ... args)
    {
        return GetTraceSignatureWithClass(KLASS, function, args);
    }
    
    /**
     * The >> and << markers pair each entry with its exit in the log.
     */
    private static void LogTraceEnter(String signature)
    {
        Log.d(TAG, String.format("[TRACE] %s:       >> %s", "GPB", signature) );
    }
    
    private static void LogTraceExit(String signature)
    {
        Log.d(TAG, String.format("[TRACE] %s:       << %s", "GPB", signature) );
    }
	
    /**
     * A linear search that returns the first product whose ID equals id. A null array throws here,
     * and both callers catch that.
     */
    private static ProductDetails FindProductById(ProductDetails[] list, String id)
    {
        for(ProductDetails p : list)
        {
            if (p.getProductId().equals(id))
            {
                return p;
            }
        }
        return null;
    }
    
    /**
     * Returns the first offer whose base plan equals plan and whose offer ID equals offer. An
     * empty offer matches an entry with no offer ID, that is, the base plan itself. For example,
     * plan monthly with offer "" selects the monthly offer whose ID is null. The loop keeps
     * running after a match only to log every offer.
     */
    private static ProductDetails.SubscriptionOfferDetails FindOfferById(ProductDetails.SubscriptionOfferDetails[] list, String plan, String offer)
    {
        final String signature = GetTraceSignature("FindOfferById", list, plan, offer);
        LogTraceEnter(signature);
        ProductDetails.SubscriptionOfferDetails result = null;
        for(final ProductDetails.SubscriptionOfferDetails o : list)
        {
            Log.d(TAG, String.format("[DEBUG] GPB:          Evaluating offer %s:%s (%s)", o.getBasePlanId(), o.getOfferId(), o.getOfferToken()));
            if (result == null)
            {
                if (plan.equals(o.getBasePlanId()))
                {
                    String offerId = o.getOfferId();
                    if (offer.equals(offerId) || (offer.equals("") && offerId == null))
                    {
                        result = o;
                    }
                }
            }
        }
        LogTraceExit(signature);
        return result;
    }
    
    /**
     * Returns the first offer whose token equals token. As in FindOfferById, later entries are
     * still walked only for logging.
     */
    private static ProductDetails.SubscriptionOfferDetails FindOfferByToken(ProductDetails.SubscriptionOfferDetails[] list, String token)
    {
        final String signature = GetTraceSignature("FindOfferByToken", list, token);
        LogTraceEnter(signature);
        ProductDetails.SubscriptionOfferDetails result = null;
        for(final ProductDetails.SubscriptionOfferDetails o : list)
        {
            Log.d(TAG, String.format("[DEBUG] GPB:          Evaluating offer %s:%s (%s)", o.getBasePlanId(), o.getOfferId(), o.getOfferToken()));
            if (result == null)
            {
                if (token.equals(o.getOfferToken()))
                {
                    result = o;
                }
            }
        }
        LogTraceExit(signature);
        return result;
    }
}
