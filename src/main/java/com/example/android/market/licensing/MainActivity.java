/*
 * An Android activity that sells an in-app unlock through the OUYA console API and passes
 * controller input to native code. On creation it starts the controller and OuyaFacade, restores
 * or requests the product list, and builds mPublicKey. Native code then calls unlockGame,
 * unlockGame_HalfPrice and checkReceipts, and the outcomes come back later through
 * PurchaseListener and ReceiptListener as unlockGameResult or checkReceiptsResult. Each purchase
 * is AES-encrypted under an RSA-wrapped key, and its uuid is kept in mOutstandingPurchaseRequests
 * so the response can be matched to it. Key and stick events reach the native Joypad_ methods only
 * after gameReady has been called.
 */
package com.example.android.market.licensing;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaAuthenticationHelper;
import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaPurchaseHelper;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

public class MainActivity extends LoaderActivity
{
    /**
     * Passed to ouyaFacade.init in onCreate, which runs before any product, receipt or purchase
     * request.
     */
    public static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";

    private OuyaFacade ouyaFacade;

    /**
     * Request codes that onActivityResult uses to tell the purchase sign-in flow apart from the
     * gamer-UUID sign-in flow.
     */
    private final static int PURCHASE_AUTHENTICATION_ACTIVITY_ID = 0x1;
    private final static int GAMER_UUID_AUTHENTICATION_ACTIVITY_ID = 0x2;

    /**
     * Bundle keys under which onSaveInstanceState stores the lists as Parcelable arrays and
     * onCreate reads them back.
     */
    private static final String RECEIPTS_INSTANCE_STATE_KEY = "Receipts";
    private static final String PRODUCTS_INSTANCE_STATE_KEY = "Products";

    /**
     * Sent as-is to requestProductList. unlockGame and unlockGame_HalfPrice look for the first and
     * second identifiers, and only receipts for those two set checkReceiptsResult to 1.
     */
    public static final List<Purchasable> PRODUCT_IDENTIFIER_LIST = Arrays.asList(
            new Purchasable("DeadRushingHDUnlock"),
            new Purchasable("DeadRushingHDUnlock_HalfPrice"),
            new Purchasable("__DECLINED__DeadRushingHDUnlock")
    );

    /**
     * Stays null until it is restored from the bundle or a product request succeeds. While it is
     * null, the unlock methods report 0 at once.
     */
    private List<Product> mProductList;

    /**
     * Kept sorted newest purchase first by ReceiptListener and saved across recreation.
     */
    private List<Receipt> mReceiptList;

    /**
     * Gates all input forwarding to native code. onCreate clears it and gameReady sets it.
     */
    boolean bGameReady = false;

    /**
     * Built from APPLICATION_KEY in onCreate. It RSA-wraps the AES key of each purchase and is
     * passed to the helper that decrypts responses. If key generation throws, the exception is
     * swallowed and the field stays null.
     */
    private PublicKey mPublicKey;

    // Placeholder: the application's X.509-encoded RSA public key
    private static final byte[] APPLICATION_KEY = new byte[0];

    /**
     * Set to the instance most recently passed through onCreate.
     */
    private static MainActivity m_Activity;

    /**
     * On success it replaces mProductList with the returned list; failures leave the list
     * unchanged.
     */
    OuyaResponseListener<ArrayList<Product>> productListListener = new CancelIgnoringOuyaResponseListener<ArrayList<Product>>()
    {
        @Override
        public void onSuccess(ArrayList<Product> products)
        {
            mProductList = products;
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
        {
        }
    };

    /**
     * The string argument is ignored. The first identifier is looked up in the cached products,
     * and the purchase result arrives later through PurchaseListener. Any exception from
     * requestPurchase is caught, and then no result is sent to native code.
     */
    public void unlockGame(String s)
    {
    	boolean success = false;

    	try
    	{
    		if ( mProductList != null )
    		{
    			for ( Product p : mProductList )
    			{
    				if ( p.getIdentifier().equals( "DeadRushingHDUnlock" ) )
    				{
    					requestPurchase( p );
    					success = true;
    					break;
    				}
    			}
    		}

    		// The product is not loaded yet, or the list lacks it, so native code gets 0 at once
    		// rather than waiting for a callback.
    		if ( !success )
    		{
    			unlockGameResult( 0 );
    		}
    	}
    	catch( Exception e )
    	{
    	}
    }

    /**
     * Same flow as unlockGame but for the second identifier in PRODUCT_IDENTIFIER_LIST.
     */
    public void unlockGame_HalfPrice(String s)
    {
    	boolean success = false;

    	try
    	{
    		if ( mProductList != null )
    		{
    			for ( Product p : mProductList )
    			{
    				if ( p.getIdentifier().equals( "DeadRushingHDUnlock_HalfPrice" ) )
    				{
    					requestPurchase( p );
    					success = true;
    					break;
    				}
    			}
    		}

    		if ( !success )
    		{
    			unlockGameResult( 0 );
    		}
    	}
    	catch( Exception e )
    	{
    	}
    }

    /**
     * Returns at once; the answer reaches native code through ReceiptListener as
     * checkReceiptsResult.
     */
    public void checkReceipts(String s)
    {
    	requestReceipts();
    }

    /**
     * Called by native code to say it can take input; until then the key and motion handlers
     * forward nothing.
     */
    public void gameReady(String s)
    {
    	bGameReady = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Cleared before super.onCreate so that no input reaches native code until gameReady is
    	// called again.
    	bGameReady = false;

        super.onCreate(savedInstanceState);

        m_Activity = this;

        OuyaController.init(this);
        OuyaController.showCursor(false);

        // initialize OuyaSDK
        ouyaFacade = OuyaFacade.getInstance();
        // Must run before requestProducts below and before any receipt or purchase request made
        // through this facade.
        ouyaFacade.init(this, DEVELOPER_ID);

        // Restore state from a previous instance
        if (savedInstanceState != null)
        {
            // Restore products
            if (savedInstanceState.containsKey(PRODUCTS_INSTANCE_STATE_KEY))
            {
                // Products were saved as a Product[] by onSaveInstanceState, so each element is
                // cast back to Product.
                Parcelable[] parcelables = savedInstanceState.getParcelableArray(PRODUCTS_INSTANCE_STATE_KEY);
                mProductList = new ArrayList<Product>(parcelables.length);
                for (Parcelable p : parcelables)
                {
                    mProductList.add((Product) p);
                }
            }

            // Restore receipts
            if (savedInstanceState.containsKey(RECEIPTS_INSTANCE_STATE_KEY))
            {
                Parcelable[] parcelables = savedInstanceState.getParcelableArray(RECEIPTS_INSTANCE_STATE_KEY);
                mReceiptList = new ArrayList<Receipt>(parcelables.length);
                for (Parcelable p : parcelables)
                {
                    mReceiptList.add((Receipt) p);
                }
            }
        }

        // If no products were restored then request them
        if (mProductList == null)
        {
            // Runs only when nothing was restored. The answer is asynchronous, so an unlock call
            // made before it arrives reports 0.
            requestProducts();
        }

        try
        {
        	// APPLICATION_KEY is read as an X.509 SubjectPublicKeyInfo for RSA. Any failure leaves
        	// mPublicKey unset.
        	X509EncodedKeySpec keySpec = new X509EncodedKeySpec(APPLICATION_KEY);
        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        	mPublicKey = keyFactory.generatePublic(keySpec);
        }
        catch ( Exception e )
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        IntentFilter authFilter = new IntentFilter();
        authFilter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        // Paired with unregisterReceiver in onStop. While the activity is started, an account
        // change sends receipts to native code again.
        registerReceiver(mAuthChangeReceiver, authFilter);
    }

    @Override
    public void onStop()
    {
        // Unregistered before super.onStop to match the registration made after super.onStart.
        unregisterReceiver(mAuthChangeReceiver);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Shuts down the facade that onCreate initialized; no OUYA requests are valid after this.
        OuyaFacade.getInstance().shutdown();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mProductList != null)
        {
            // Converted to typed arrays so onCreate can cast each Parcelable straight back.
            outState.putParcelableArray(PRODUCTS_INSTANCE_STATE_KEY, mProductList.toArray(new Product[mProductList.size()]));
        }
        if (mReceiptList != null)
        {
            outState.putParcelableArray(RECEIPTS_INSTANCE_STATE_KEY, mReceiptList.toArray(new Receipt[mReceiptList.size()]));
        }
    }

    private void requestProducts()
    {
        // Asks for every entry in PRODUCT_IDENTIFIER_LIST. Success replaces mProductList; cancel
        // and failure leave it null, so unlocks keep reporting 0.
        ouyaFacade.requestProductList(
            PRODUCT_IDENTIFIER_LIST,
            new CancelIgnoringOuyaResponseListener<ArrayList<Product>>()
        {
            @Override
            public void onSuccess(ArrayList<Product> products)
            {
                // Store the returned products in memory
                mProductList = products;
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
            {
            }
        });
    }

    private void requestReceipts()
    {
        // A fresh ReceiptListener is used per request, and every outcome ends in a
        // checkReceiptsResult call.
        ouyaFacade.requestReceipts(new ReceiptListener());
    }

    /**
     * Builds an encrypted purchase: a JSON body {"uuid","identifier"} is AES-128-CBC encrypted
     * under a random key and IV, the key is RSA-encrypted with mPublicKey, and all three are
     * Base64-encoded into the Purchasable. For example, a 60-byte JSON body pads to a 64-byte
     * payload. Exceptions propagate to the caller.
     */
    public void requestPurchase(Product product) throws GeneralSecurityException, UnsupportedEncodingException, JSONException
    {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // The uuid is the hex form of a random long, with no padding. For example, 255 gives "ff",
        // and any negative value gives 16 hex digits.
        String uuId = Long.toHexString(sr.nextLong());
        JSONObject purchaseRequest = new JSONObject();
        purchaseRequest.put("uuid", uuId); // unique id
        purchaseRequest.put("identifier", product.getIdentifier());
        String purchaseRequestJson = purchaseRequest.toString();
        // A 16-byte key selects AES-128. The IV is the same size as the AES block, as CBC
        // requires.
        byte[] keyBytes = new byte[16];
        sr.nextBytes(keyBytes);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        byte[] ivBytes = new byte[16];
        sr.nextBytes(ivBytes);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        // The cipher is requested from the "BC" provider by name, so getInstance throws if no
        // provider by that name is installed.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] payload = cipher.doFinal(purchaseRequestJson.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        c.init(Cipher.ENCRYPT_MODE, mPublicKey);
        // Only the 16 AES key bytes are RSA-encrypted. The JSON body is covered by the AES
        // payload.
        byte[] encryptedKey = c.doFinal(keyBytes);
        // NO_WRAP keeps each Base64 field on one line, with no line breaks.
        Purchasable purchasable = new Purchasable(
                product.getIdentifier(),
                Base64.encodeToString(encryptedKey, Base64.NO_WRAP),
                Base64.encodeToString(ivBytes, Base64.NO_WRAP),
                Base64.encodeToString(payload, Base64.NO_WRAP) );

        // The uuid is recorded before the request is sent, so a response can never arrive before
        // its entry exists. The lock guards the map against PurchaseListener, which removes
        // entries.
        synchronized (mOutstandingPurchaseRequests)
        {
            mOutstandingPurchaseRequests.put(uuId, product);
        }

        ouyaFacade.requestPurchase(purchasable, new PurchaseListener(product));
    }

    /**
     * Maps each sent uuid to the product requested. Entries are removed only when an encrypted
     * response decrypts to that uuid.
     */
    private final Map<String, Product> mOutstandingPurchaseRequests = new HashMap<String, Product>();

    /**
     * Checks one purchase response against the product it was created for, then reports 1 or 0 to
     * native code.
     */
    private class PurchaseListener implements OuyaResponseListener<String>
    {
        private Product mProduct;

        PurchaseListener(Product product)
        {
            this.mProduct = product;
        }

        @Override
        public void onSuccess(String result)
        {
            try
            {
                OuyaEncryptionHelper helper = new OuyaEncryptionHelper();

                JSONObject resultJSON = new JSONObject(result);

                // The response is either a plain product JSON, with no key or iv, or an encrypted
                // body that carries key and iv.
                if (!resultJSON.has("key") || !resultJSON.has("iv"))
                {
                    // Plain responses are checked only by comparing the returned identifier with
                    // the product that was requested.
                    Product purchasedProduct = new Product(new JSONObject(result));

                    // Check to make sure the same product was purchased as requested
                    if (!mProduct.getIdentifier().equals(purchasedProduct.getIdentifier()))
                    {
                        // failure
                        onFailure(
                                3004,
                                "Purchased product is not the same as purchase request product",
                                Bundle.EMPTY);

                        return;
                    }
                }
                else
                {
                    // Remove the uuid from the cypher text and compare it with our list of known sent uuids
                    String uuId = helper.decryptPurchaseResponse(resultJSON, mPublicKey);
                    Product purchasedProduct = null;
                    synchronized (mOutstandingPurchaseRequests)
                    {
                        // Find the uuid in the list of outstanding requests
                        purchasedProduct = mOutstandingPurchaseRequests.remove(uuId);
                    }

                    // Check to make sure the same product was purchased as requested
                    if (purchasedProduct == null || !purchasedProduct.getIdentifier().equals(mProduct.getIdentifier()))
                    {
                        // failure
                        onFailure(
                                3004,
                                "Purchased product is not the same as purchase request product",
                                Bundle.EMPTY);

                        return;
                    }
                }
            }
            catch (ParseException e)
            {
                // failure
                onFailure(
                        3004,
                        e.getMessage(),
                        Bundle.EMPTY);

                return;
            }
            catch (JSONException e)
            {
                // failure
                onFailure(
                        3004,
                        e.getMessage(),
                        Bundle.EMPTY);

                return;
            }
            catch (IOException e)
            {
                // failure
                onFailure(
                        3004,
                        e.getMessage(),
                        Bundle.EMPTY);

                return;
            }
            catch (GeneralSecurityException e)
            {
                // failure
                onFailure(
                        3004,
                        e.getMessage(),
                        Bundle.EMPTY);

                return;
            }

   			// Reached only when every check passed.
   			unlockGameResult( 1 );
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
        {
			// After reporting 0, receipts are fetched again, so native code also gets a
			// checkReceiptsResult. That result may still show an earlier unlock.
			unlockGameResult( 0 );

            requestReceipts();
        }

        @Override
        public void onCancel()
        {
			// A cancel reports 0 but, unlike failure, does not refresh receipts.
			unlockGameResult( 0 );
        }
    }

    /**
     * Native callbacks: 1 means unlocked or owned, 0 means not.
     */
    public native void unlockGameResult( int result );
    public native void checkReceiptsResult( int result );

    /**
     * Parses a receipts response, stores it in mReceiptList, and tells native code whether either
     * unlock identifier has been bought.
     */
    private class ReceiptListener implements OuyaResponseListener<String>
    {
    	@Override
    	public void onSuccess(String result)
        {
            List<Receipt> receipts = null;

            try
            {
                OuyaEncryptionHelper helper = new OuyaEncryptionHelper();

                JSONObject receiptResponse = new JSONObject(result);

                // Same two shapes as purchase responses: plain JSON, or encrypted with key and iv
                // and decrypted using mPublicKey.
                if (!receiptResponse.has("key") || !receiptResponse.has("iv"))
                {
                    receipts = helper.parseJSONReceiptResponse(result);
                }
                else
                {
                    receipts = helper.decryptReceiptResponse(receiptResponse, mPublicKey);
                }
            }
            catch (ParseException e)
            {
                // Unlike the purchase path, errors here are rethrown unchecked. onSuccess then
                // ends without calling checkReceiptsResult.
                throw new RuntimeException(e);
            }
            catch (JSONException e)
            {
                throw new RuntimeException(e);
            }
            catch (GeneralSecurityException e)
            {
                throw new RuntimeException(e);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }

            // Sort receipts so the most recent receipt is first
            Collections.sort(receipts, new Comparator<Receipt>()
            {
                @Override
                public int compare(Receipt lhs, Receipt rhs)
                {
                    return rhs.getPurchaseDate().compareTo(lhs.getPurchaseDate());
                }
            });

            // Store the returned list of receipts in memory
            mReceiptList = receipts;

            // Only the first two product identifiers count, and an empty receipt list gives 0.
            boolean found = false;
            for(Receipt r : mReceiptList)
            {
            	if ( r.getIdentifier().equals( "DeadRushingHDUnlock" ) || r.getIdentifier().equals( "DeadRushingHDUnlock_HalfPrice" ) )
            	{
            		found = true;
            		break;
            	}
            }

            if ( found )
            {
            	checkReceiptsResult( 1 );
            }
            else
            {
            	checkReceiptsResult( 0 );
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
        {
        	// Failure and cancel both report 0 to native code.
        	checkReceiptsResult( 0 );
        }

        @Override
        public void onCancel()
        {
        	checkReceiptsResult( 0 );
        }
    }

    /**
     * Fires on account changes while the activity is started and re-runs the receipt check.
     */
    private BroadcastReceiver mAuthChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            requestReceipts();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK are ignored, so a declined sign-in neither retries nor
        // reports anything.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case GAMER_UUID_AUTHENTICATION_ACTIVITY_ID:
                    fetchGamerUUID();
                    break;
                case PURCHASE_AUTHENTICATION_ACTIVITY_ID:
                    restartInterruptedPurchase();
                    break;
            }
        }
    }

    /**
     * Success does nothing with the UUID. On failure, handleError may start an activity with
     * GAMER_UUID_AUTHENTICATION_ACTIVITY_ID, whose OK result calls back into this method, or
     * report success, in which case the request is retried directly.
     */
    private void fetchGamerUUID()
    {
        ouyaFacade.requestGamerUuid(new CancelIgnoringOuyaResponseListener<String>()
        {
            @Override
            public void onSuccess(String gamerUuid)
            {
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
            {
                OuyaAuthenticationHelper.handleError(MainActivity.this, errorCode, errorMessage, errorBundle, GAMER_UUID_AUTHENTICATION_ACTIVITY_ID,
                        new OuyaResponseListener<Void>()
                        {
                            @Override
                            public void onSuccess(Void result)
                            {
                                fetchGamerUUID();
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
                            {
                                return;
                            }

                            @Override
                            public void onCancel()
                            {
                                return;
                            }
                        });
            }
        });
    }

    /**
     * Finds the identifier of the suspended purchase in mProductList and purchases that product
     * again. If the list is null, the exception is caught and nothing is purchased.
     */
    private void restartInterruptedPurchase()
    {
        String suspendedPurchase = OuyaPurchaseHelper.getSuspendedPurchase(this);
        if (suspendedPurchase != null)
        {
            try
            {
            	for (Product p : mProductList)
            	{
                    if ( suspendedPurchase.equals( p.getIdentifier() ) )
                    {
                        requestPurchase(p);
                        break;
                    }
            	}
            }
            catch (Exception e)
            {
            }
        }
    }

    public void startOfFrame(String s)
    {
    	// Forwards to OuyaController.startOfFrame when native code calls it.
    	OuyaController.startOfFrame();
    }

    /**
     * A stick position becomes one direction code, with a dead zone of 0.35. The Y axis is checked
     * first, so x=0.9 with y=0.4 gives 1. The order is y>0.35 gives 1, y<-0.35 gives 2, x>0.35
     * gives 3, x<-0.35 gives 4, and anything else gives 0. Every motion event is reported as
     * handled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
    	if ( bGameReady )
    	{
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0)
            {
                final float x = event.getAxisValue(MotionEvent.AXIS_X);
                final float y = event.getAxisValue(MotionEvent.AXIS_Y);

                boolean found = false;
                if ( y > 0.35f )
                {
                	found = true;
                	Joypad_Motion( 1 );
                }
                else if ( y < -0.35f )
                {
                	found = true;
                	Joypad_Motion( 2 );
                }
                else if ( x > 0.35f )
                {
                	found = true;
                	Joypad_Motion( 3 );
                }
                else if ( x < -0.35f )
                {
                	found = true;
                	Joypad_Motion( 4 );
                }

                if ( !found )
                {
                	Joypad_Motion( 0 );
                }

                return true;
            }
    	}

        return true;
    }

    /**
     * KEYCODE_MENU is sent to native code as BUTTON_START; the other listed keys keep their own
     * codes. Keys that are not listed, or any key before gameReady, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bResult = false;

    	if ( bGameReady )
    	{
    		boolean found = false;
	        switch ( keyCode )
	        {
	        case KeyEvent.KEYCODE_MENU:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_BUTTON_START );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_A:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_BUTTON_A );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_B:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_BUTTON_B );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_Y:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_BUTTON_Y );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_X:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_BUTTON_X );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_DPAD_LEFT );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_DPAD_RIGHT );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_UP:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_DPAD_UP );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        {
	        	Joypad_KeyDown( KeyEvent.KEYCODE_DPAD_DOWN );
	        	found = true;
	        } break;
	        }

	        if ( found )
	        {
	        	bResult = true;
	        }
    	}

    	if ( !bResult )
    	{
    		bResult = super.onKeyDown( keyCode, event );
    	}

        return bResult;
    }

    /**
     * Mirrors onKeyDown with the same key mapping, so every forwarded press has a matching
     * release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean bResult = false;

    	if ( bGameReady )
    	{
    		boolean found = false;
	        switch ( keyCode )
	        {
	        case KeyEvent.KEYCODE_MENU:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_BUTTON_START );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_A:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_BUTTON_A );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_B:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_BUTTON_B );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_Y:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_BUTTON_Y );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_BUTTON_X:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_BUTTON_X );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_DPAD_LEFT );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_DPAD_RIGHT );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_UP:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_DPAD_UP );
	        	found = true;
	        } break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        {
	        	Joypad_KeyUp( KeyEvent.KEYCODE_DPAD_DOWN );
	        	found = true;
	        } break;
	        }

	        if ( found )
	        {
	        	bResult = true;
	        }
    	}

    	if ( !bResult )
    	{
    		bResult = super.onKeyUp( keyCode, event );
    	}

        return bResult;
    }

    /**
     * Native input sinks. Key events carry Android key codes, and Joypad_Motion carries the
     * direction codes 0 to 4 from onGenericMotionEvent.
     */
    public native void Joypad_KeyDown( int keyCode );
    public native void Joypad_KeyUp( int keyCode );
    public native void Joypad_Motion( int direction );
};
