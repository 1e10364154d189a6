// Stand-in for the game's native side (the engine game's compiled code, not here): a Robolectric shadow
// of MainActivity, registered in robolectric.properties, that keeps each call the game receives.
package com.example.android.market.licensing;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric runs these methods in place of MainActivity's own of the same signature, so calls
 * are recorded and nothing else happens.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    /** What the game was told, in order: "unlockGameResult(1)", "Joypad_KeyDown(96)", ... */
    public final List<String> calls = new ArrayList<String>();

    @Implementation
    public void unlockGameResult(int result)
    {
        calls.add("unlockGameResult(" + result + ")");
    }

    @Implementation
    public void checkReceiptsResult(int result)
    {
        calls.add("checkReceiptsResult(" + result + ")");
    }

    @Implementation
    public void Joypad_KeyDown(int keyCode)
    {
        calls.add("Joypad_KeyDown(" + keyCode + ")");
    }

    @Implementation
    public void Joypad_KeyUp(int keyCode)
    {
        calls.add("Joypad_KeyUp(" + keyCode + ")");
    }

    @Implementation
    public void Joypad_Motion(int direction)
    {
        calls.add("Joypad_Motion(" + direction + ")");
    }
}
