// Stand-in for the console's store and sign-in service (a service, not rebuilt here). It answers unpaid:
// every product asked for is listed, every purchase is refused, nobody is signed in, and the receipts are
// only those that a test's own call to recordReceipt has recorded. It keeps each request it is sent.
package tv.ouya.console.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OuyaFacade
{
    private static final int PURCHASE_REFUSED = 1;
    private static final int NOT_SIGNED_IN = 2;

    private static OuyaFacade sInstance;

    private String mDeveloperId;
    private boolean mShutDown;
    private final List<String> mRequests = new ArrayList<String>();
    private final JSONArray mReceipts = new JSONArray();

    public static synchronized OuyaFacade getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new OuyaFacade();
        }
        return sInstance;
    }

    public void init(Context context, String developerId)
    {
        mDeveloperId = developerId;
    }

    /**
     * Each request here calls its listener before returning, while the console's store answers
     * later, so code under test gets the result within its own call.
     */
    public void requestProductList(List<Purchasable> purchasables, OuyaResponseListener<ArrayList<Product>> listener)
    {
        mRequests.add("requestProductList");
        ArrayList<Product> products = new ArrayList<Product>();
        try
        {
            for (Purchasable purchasable : purchasables)
            {
                products.add(new Product(new JSONObject().put("identifier", purchasable.mIdentifier)));
            }
        }
        catch (JSONException e)
        {
            listener.onFailure(0, e.getMessage(), Bundle.EMPTY);
            return;
        }
        listener.onSuccess(products);
    }

    public void requestPurchase(Purchasable purchasable, OuyaResponseListener<String> listener)
    {
        mRequests.add("requestPurchase");
        listener.onFailure(PURCHASE_REFUSED, "Not paid: " + purchasable.mIdentifier, Bundle.EMPTY);
    }

    public void requestReceipts(OuyaResponseListener<String> listener)
    {
        mRequests.add("requestReceipts");
        try
        {
            listener.onSuccess(new JSONObject().put("receipts", mReceipts).toString());
        }
        catch (JSONException e)
        {
            listener.onFailure(0, e.getMessage(), Bundle.EMPTY);
        }
    }

    public void requestGamerUuid(OuyaResponseListener<String> listener)
    {
        mRequests.add("requestGamerUuid");
        listener.onFailure(NOT_SIGNED_IN, "Nobody is signed in", Bundle.EMPTY);
    }

    public void shutdown()
    {
        mShutDown = true;
        synchronized (OuyaFacade.class)
        {
            sInstance = null;
        }
    }

    /** A test's own call: the store answers a receipt for this product from now on. */
    public void recordReceipt(String identifier, Date purchaseDate) throws JSONException
    {
        mReceipts.put(new JSONObject().put("identifier", identifier)
                .put("purchaseDate", OuyaEncryptionHelper.dateFormat().format(purchaseDate)));
    }

    public String getDeveloperId()
    {
        return mDeveloperId;
    }

    public List<String> getRequests()
    {
        return mRequests;
    }

    public boolean isShutDown()
    {
        return mShutDown;
    }
}
