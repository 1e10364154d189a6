// Stand-in for the console SDK: a purchase receipt, made by OuyaEncryptionHelper from the store's answer.
package tv.ouya.console.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Unlike the console SDK's Receipt, this keeps only the identifier and purchase date, not the
 * price.
 */
public class Receipt implements Parcelable
{
    private final String mIdentifier;
    private final Date mPurchaseDate;

    Receipt(String identifier, Date purchaseDate)
    {
        mIdentifier = identifier;
        mPurchaseDate = purchaseDate;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public Date getPurchaseDate()
    {
        return mPurchaseDate;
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
        out.writeLong(mPurchaseDate.getTime());
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>()
    {
        @Override
        public Receipt createFromParcel(Parcel in)
        {
            return new Receipt(in.readString(), new Date(in.readLong()));
        }

        @Override
        public Receipt[] newArray(int size)
        {
            return new Receipt[size];
        }
    };
}
