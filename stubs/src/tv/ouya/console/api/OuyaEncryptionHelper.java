// Stand-in for the console SDK: reads the store's answers. A plain answer is JSON
// {"receipts":[{"identifier":..., "purchaseDate":"yyyy-MM-dd'T'HH:mm:ss'Z'"}, ...]}; an encrypted one is
// {"key", "iv", "blob"}, the reverse of MainActivity.requestPurchase: "key" is the AES key wrapped with the
// application's RSA key pair, "blob" the AES/CBC-encrypted JSON, each in Base64.
package tv.ouya.console.api;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OuyaEncryptionHelper
{
    static SimpleDateFormat dateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public List<Receipt> parseJSONReceiptResponse(String response) throws ParseException, JSONException
    {
        JSONArray array = new JSONObject(response).getJSONArray("receipts");
        List<Receipt> receipts = new ArrayList<Receipt>(array.length());
        SimpleDateFormat format = dateFormat();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject receipt = array.getJSONObject(i);
            receipts.add(new Receipt(receipt.getString("identifier"), format.parse(receipt.getString("purchaseDate"))));
        }
        return receipts;
    }

    public List<Receipt> decryptReceiptResponse(JSONObject response, PublicKey publicKey)
            throws GeneralSecurityException, IOException, JSONException, ParseException
    {
        return parseJSONReceiptResponse(decrypt(response, publicKey));
    }

    /** Returns the uuid of the purchase request that the store answers. */
    public String decryptPurchaseResponse(JSONObject response, PublicKey publicKey)
            throws GeneralSecurityException, IOException, JSONException, ParseException
    {
        return new JSONObject(decrypt(response, publicKey)).getString("uuid");
    }

    private String decrypt(JSONObject response, PublicKey publicKey) throws GeneralSecurityException, IOException, JSONException
    {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] keyBytes = rsa.doFinal(Base64.decode(response.getString("key"), Base64.NO_WRAP));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Base64.decode(response.getString("iv"), Base64.NO_WRAP)));
        return new String(aes.doFinal(Base64.decode(response.getString("blob"), Base64.NO_WRAP)), "UTF-8");
    }
}
