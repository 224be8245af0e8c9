/*
 * Drives UtilActivity under Robolectric with the stub store and the shadow that records native
 * answers. Each test calls the static methods the native side uses, then reads the answers in
 * arrival order as lists of type, result and data. setUp runs the full create, start and resume
 * sequence, so billing is connected before any test body runs. tearDown turns paying off again
 * because that switch is static and would otherwise carry into the next test.
 */
package com.qualedex.utils;

import static com.qualedex.nativelib.ShadowUtilActivity.nextAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

// The native side's calls on UtilActivity, as the game makes them, with the stand-in store and native library.
@RunWith(RobolectricTestRunner.class)
public class UtilActivityTest {

    private ActivityController<UtilActivity> mController;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(UtilActivity.class).setup();
    }

    @After
    public void tearDown() {
        BillingClient.paidForTests = false;
        mController.destroy();
    }

    private static void assertAnswer(Object... expected) throws InterruptedException {
        // nextAnswer gives null after its timeout, so a missing answer fails as a mismatch against
        // null instead of hanging the test.
        assertEquals(Arrays.asList(expected), nextAnswer());
    }

    @Test
    public void startShowsGameViewAndConnectsBilling() {
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(ShadowLog.getLogsForTag("BLv3").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("Billing Library connected.")));
    }

    @Test
    public void productDetailsAnswerKnownProductsOnly() throws InterruptedException {
        // unknown is not in the catalogue and is left out; the data holds id, title, description
        // and price of each product found, one product after another.
        UtilActivity.requestProductData(new String[] {"coins_100", "unknown", "remove_ads"});
        assertAnswer(2, 0, Arrays.asList(
                "coins_100", "100 Coins (The Game)", "A bag of <b>100</b> coins.", "$0.99",
                "remove_ads", "Remove Ads (The Game)", "Play on with <i>no ads</i>.", "$2.99"));

        // When no id matches, the answer has result 1 and an empty list.
        UtilActivity.requestProductData(new String[] {"unknown"});
        assertAnswer(2, 1, Collections.emptyList());
    }

    @Test
    public void purchaseAnswers() throws InterruptedException {
        UtilActivity.requestProductData(new String[] {"remove_ads"});
        // Discards the details answer. coins_100 below was never fetched and gets 1, while the
        // fetched remove_ads gets 2 from the store's cancel.
        nextAnswer();
        UtilActivity.purchaseProduct("remove_ads");
        assertAnswer(0, 2, "");

        UtilActivity.purchaseProduct("coins_100");
        assertAnswer(0, 1, "");

        // Paid, but it has no signature of the app's key: the check refuses it.
        BillingClient.paidForTests = true;
        UtilActivity.purchaseProduct("remove_ads");
        assertAnswer(0, 1, "remove_ads");

        // The refused purchase above is still recorded in the store, so buying again meets
        // ITEM_ALREADY_OWNED, which comes back as 102.
        UtilActivity.purchaseProduct("remove_ads");
        assertAnswer(0, 102, "");
    }

    @Test
    public void restoreAnswersEachOwnedProduct() throws InterruptedException {
        UtilActivity.restorePurchases();
        // With nothing recorded in the store, restore gives a single answer with result 1 and no
        // data.
        assertAnswer(1, 1, "");

        UtilActivity.requestProductData(new String[] {"coins_100", "remove_ads"});
        nextAnswer();
        BillingClient.paidForTests = true;
        UtilActivity.purchaseProduct("coins_100");
        UtilActivity.purchaseProduct("remove_ads");
        // These two answers are discarded; whatever they were, the store has already recorded both
        // purchases, and the restore below lists those.
        nextAnswer();
        nextAnswer();

        UtilActivity.restorePurchases();
        // Restore gives one answer with 200 for each recorded purchase, in the order bought, then
        // a closing answer with 0.
        assertAnswer(1, 200, "coins_100");
        assertAnswer(1, 200, "remove_ads");
        assertAnswer(1, 0, "");
    }

    @Test
    public void consumableIdsComeFromResources() {
        assertTrue(mController.get().isConsumable("coins_100"));
        assertFalse(mController.get().isNotConsumable("coins_100"));
        assertTrue(mController.get().isNotConsumable("remove_ads"));
    }
}
