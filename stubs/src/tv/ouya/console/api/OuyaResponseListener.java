// Stand-in for the console SDK: the answer to a store or sign-in request.
package tv.ouya.console.api;

import android.os.Bundle;

public interface OuyaResponseListener<T>
{
    void onSuccess(T result);

    void onFailure(int errorCode, String errorMessage, Bundle errorBundle);

    void onCancel();
}
