// Stand-in for the console's controller (a device, not rebuilt here): it keeps what it is told.
package tv.ouya.console.api;

import android.content.Context;

/**
 * Unlike the console SDK, showCursor only stores a flag and shows no cursor.
 */
public class OuyaController
{
    private static boolean sInitialised;
    private static boolean sCursorShown = true;
    private static int sFramesStarted;

    public static void init(Context context)
    {
        sInitialised = true;
        sCursorShown = true;
        sFramesStarted = 0;
    }

    public static void showCursor(boolean visible)
    {
        sCursorShown = visible;
    }

    public static void startOfFrame()
    {
        sFramesStarted++;
    }

    public static boolean isInitialised()
    {
        return sInitialised;
    }

    public static boolean isCursorShown()
    {
        return sCursorShown;
    }

    public static int getFramesStarted()
    {
        return sFramesStarted;
    }
}
