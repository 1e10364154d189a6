package com.welrilio.deadrushinghd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.android.market.licensing.MainActivity;
import com.example.android.market.licensing.ShadowMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Receipt;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void startLikeTheConsole()
    {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void destroy()
    {
        // Tests that already destroyed the activity, such as destroyShutsTheStoreDown, are
        // skipped; all others must be destroyed here so the next test's OuyaFacade.getInstance
        // starts over.
        if (!controller.get().isDestroyed())
        {
            controller.destroy();
        }
    }

    private static List<String> told(Activity activity)
    {
        // The list lives on the activity's shadow, so each activity instance has its own.
        return ((ShadowMainActivity) Shadow.extract(activity)).calls;
    }

    private List<String> saved(String key)
    {
        Bundle state = new Bundle();
        // The activity's own save runs into a fresh Bundle at this moment; a key it did not write
        // gives null from getParcelableArray and the loop throws.
        controller.saveInstanceState(state);
        List<String> identifiers = new ArrayList<String>();
        for (Parcelable p : state.getParcelableArray(key))
        {
            // Products and Receipts share this helper, each element read as whichever of the two
            // it is, in saved order.
            identifiers.add(p instanceof Product ? ((Product) p).getIdentifier() : ((Receipt) p).getIdentifier());
        }
        return identifiers;
    }

    @Test
    public void startsLikeTheConsole()
    {
        OuyaFacade store = OuyaFacade.getInstance();
        assertEquals(MainActivity.DEVELOPER_ID, store.getDeveloperId());
        assertEquals(Arrays.asList("requestProductList"), store.getRequests());
        // The stub lists every product it is asked for, so these three are exactly what Main
        // requested, in its order.
        List<String> products = saved("Products");
        assertEquals(Arrays.asList("DeadRushingHDUnlock", "DeadRushingHDUnlock_HalfPrice", "__DECLINED__DeadRushingHDUnlock"), products);
        assertTrue(OuyaController.isInitialised());
        // The stub's init leaves the cursor shown, so false means Main hid it after initialising
        // the controller.
        assertFalse(OuyaController.isCursorShown());
        System.out.println("Started " + main.getClass().getName() + ": store initialised for developer id "
                + store.getDeveloperId() + ", asked " + store.getRequests() + ", holds products " + products
                + "; controller set up, cursor shown: " + OuyaController.isCursorShown());
    }

    @Test
    public void checkReceiptsTellsWhetherAnUnlockWasBought() throws Exception
    {
        OuyaFacade store = OuyaFacade.getInstance();
        // Results arrive within each call because the stub answers at once: first no receipts,
        // then only an unrelated one, then two unlock receipts.
        main.checkReceipts("");
        store.recordReceipt("SomeOtherProduct", new Date(1000));
        main.checkReceipts("");
        store.recordReceipt("DeadRushingHDUnlock_HalfPrice", new Date(3000));
        store.recordReceipt("__DECLINED__DeadRushingHDUnlock", new Date(2000));
        main.checkReceipts("");
        assertEquals(Arrays.asList("checkReceiptsResult(0)", "checkReceiptsResult(0)", "checkReceiptsResult(1)"), told(main));
        // Dates step by whole seconds because the stub keeps them as second-resolution strings;
        // they come back 3000, 2000, 1000 ms, newest first rather than in recording order.
        assertEquals(Arrays.asList("DeadRushingHDUnlock_HalfPrice", "__DECLINED__DeadRushingHDUnlock", "SomeOtherProduct"),
                saved("Receipts"));
    }

    @Test
    public void accountChangeChecksReceiptsAgain() throws Exception
    {
        OuyaFacade.getInstance().recordReceipt("DeadRushingHDUnlock", new Date());
        main.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // The broadcast reaches the receiver only once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("checkReceiptsResult(1)"), told(main));
    }

    @Test
    public void stopStartStopKeepsTheAccountReceiver()
    {
        // A full stop and restart comes before the broadcast, so the receiver must still answer
        // after onStop; the closing pause and stop must also pass without throwing.
        controller.pause().stop().start().resume();
        main.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        assertEquals(Arrays.asList("checkReceiptsResult(0)"), told(main));
    }

    @Test
    public void unlockWithoutTheProductTellsTheGameNo()
    {
        Bundle state = new Bundle();
        // An empty Products array restored through setup(state) means no product is known, so both
        // unlocks answer 0.
        state.putParcelableArray("Products", new Product[0]);
        controller.destroy();
        controller = Robolectric.buildActivity(Main.class).setup(state);
        main = controller.get();
        main.unlockGame("");
        main.unlockGame_HalfPrice("");
        assertEquals(Arrays.asList("unlockGameResult(0)", "unlockGameResult(0)"), told(main));
    }

    @Test
    public void unlockStopsAtThePlaceholderKey()
    {
        main.unlockGame("");
        main.unlockGame_HalfPrice("");
        // Unlike the test above the products are present, yet no requestPurchase is sent and the
        // game hears nothing.
        assertEquals(Arrays.asList("requestProductList"), OuyaFacade.getInstance().getRequests());
        assertEquals(Arrays.asList(), told(main));
    }

    @Test
    public void purchaseSignInLooksForNoSuspendedPurchase()
    {
        // Request code 1 with RESULT_OK; the stub's getSuspendedPurchase gives null, and nothing
        // is requested, started or told.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("requestProductList"), OuyaFacade.getInstance().getRequests());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(), told(main));
    }

    @Test
    public void recreatedActivityGetsItsStateBack() throws Exception
    {
        OuyaFacade.getInstance().recordReceipt("DeadRushingHDUnlock", new Date());
        main.checkReceipts("");
        controller.recreate();
        // Recreate destroyed the old activity and shut that store down; this fresh one shows the
        // new activity asked for nothing, its products and receipts coming back from saved state.
        assertEquals(Arrays.asList(), OuyaFacade.getInstance().getRequests());
        assertEquals(3, saved("Products").size());
        assertEquals(Arrays.asList("DeadRushingHDUnlock"), saved("Receipts"));
    }

    private static MotionEvent joystick(float x, float y)
    {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        // One pointer, ACTION_MOVE, precision 1 on both axes, other fields zero, source
        // SOURCE_JOYSTICK; only AXIS_X and AXIS_Y carry values.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void inputReachesTheGameOnlyOnceItIsReady()
    {
        // Before gameReady the key is refused and the stick move dropped, not queued, so
        // afterwards only the two new events are told.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        main.onGenericMotionEvent(joystick(0, 1));
        assertEquals(Arrays.asList(), told(main));
        main.gameReady("");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        main.onGenericMotionEvent(joystick(0, 1));
        // 96 is KEYCODE_BUTTON_A passed on unchanged; the stick at (0, 1) gives direction 1.
        assertEquals(Arrays.asList("Joypad_KeyDown(96)", "Joypad_Motion(1)"), told(main));
    }

    @Test
    public void keysAreMappedToTheJoypad()
    {
        main.gameReady("");
        List<String> expected = new ArrayList<String>();
        int[] keys = { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_VOLUME_UP };
        for (int key : keys)
        {
            main.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            main.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
            // VOLUME_UP is not forwarded; MENU is told as BUTTON_START; every other key keeps its
            // code, one KeyDown and one KeyUp each.
            if (key != KeyEvent.KEYCODE_VOLUME_UP)
            {
                int passed = key == KeyEvent.KEYCODE_MENU ? KeyEvent.KEYCODE_BUTTON_START : key;
                expected.add("Joypad_KeyDown(" + passed + ")");
                expected.add("Joypad_KeyUp(" + passed + ")");
            }
        }
        assertEquals(expected, told(main));
    }

    @Test
    public void joystickGivesADirectionOutsideTheDeadZone()
    {
        main.gameReady("");
        // In order: (0.9, 0.5) gives 1, (0, -0.5) gives 2, (0.5, 0.3) gives 3, (-0.5, -0.3) gives
        // 4, and (0.3, -0.3) lies in the dead zone yet is still told, as 0.
        float[][] moves = { { 0.9f, 0.5f }, { 0, -0.5f }, { 0.5f, 0.3f }, { -0.5f, -0.3f }, { 0.3f, -0.3f } };
        for (float[] move : moves)
        {
            main.onGenericMotionEvent(joystick(move[0], move[1]));
        }
        assertEquals(Arrays.asList("Joypad_Motion(1)", "Joypad_Motion(2)", "Joypad_Motion(3)", "Joypad_Motion(4)",
                "Joypad_Motion(0)"), told(main));
    }

    @Test
    public void startOfFrameReachesTheController()
    {
        main.startOfFrame("");
        // The stub's counter is static and only OuyaController.init resets it, so 1 holds only if
        // no other startOfFrame ran since the last init.
        assertEquals(1, OuyaController.getFramesStarted());
    }

    @Test
    public void gamerSignInAsksForTheGamerAgain()
    {
        // Request code 2 makes Main ask for the gamer; the stub store says nobody is signed in and
        // the stub helper opens sign-in with the same code.
        shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, null);
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, signIn.requestCode);
        // That sign-in's answer asks again, fails again and opens another; the first was taken off
        // the queue above, so the next one read is the new sign-in.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("requestProductList", "requestGamerUuid", "requestGamerUuid"),
                OuyaFacade.getInstance().getRequests());
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void destroyShutsTheStoreDown()
    {
        // Kept before destroy, since shutdown clears the singleton and a later getInstance would
        // give a fresh store never shut down.
        OuyaFacade store = OuyaFacade.getInstance();
        controller.pause().stop().destroy();
        assertTrue(store.isShutDown());
    }
}
