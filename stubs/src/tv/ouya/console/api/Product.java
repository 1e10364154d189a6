// Stand-in for the console SDK: a store product, read from the store's JSON.
package tv.ouya.console.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the console SDK's Product, this reads and parcels only the identifier, not name or price.
 */
public class Product implements Parcelable
{
    private final String mIdentifier;

    public Product(JSONObject json) throws JSONException
    {
        mIdentifier = json.getString("identifier");
    }

    private Product(Parcel in)
    {
        mIdentifier = in.readString();
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mIdentifier);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>()
    {
        @Override
        public Product createFromParcel(Parcel in)
        {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size)
        {
            return new Product[size];
        }
    };
}
