// Stand-in for the console SDK: a response listener that ignores onCancel.
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener<T> implements OuyaResponseListener<T>
{
    @Override
    public void onCancel()
    {
    }
}
