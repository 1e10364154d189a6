// Stand-in for the console's sign-in service (not rebuilt here): a failed request that needs the gamer
// to sign in opens the sign-in screen for result; the activity's onActivityResult gets the answer.
package tv.ouya.console.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OuyaAuthenticationHelper
{
    private static final String ACTION_SIGN_IN = "tv.ouya.console.api.action.SIGN_IN";

    public static void handleError(Activity activity, int errorCode, String errorMessage, Bundle errorBundle,
            int requestCode, OuyaResponseListener<Void> listener)
    {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }
}
