// Stand-in for the console's store (not rebuilt here): no purchase is ever suspended.
package tv.ouya.console.api;

import android.content.Context;

public class OuyaPurchaseHelper
{
    /** The identifier of a purchase that a sign-in interrupted, or null when none waits. */
    public static String getSuspendedPurchase(Context context)
    {
        return null;
    }
}
