/*
 * Exercises MainActivity's paid features against a BillingClient that reports fixed prices, writes
 * launched flows to the log under its own tag and can be given owned purchases. The tests open
 * pictures from the gallery grid with GalleryTest.item and reach the painter and the buy popup
 * through CustomApp.paintFragment and CustomApp.buyDialog. Results are read from view texts, badge
 * and lock-icon visibility, Helper's tool state and MainActivity.purchasedSkus.
 */
package com.pm.pixelart;

import static com.pm.pixelart.GalleryTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.fragments.PaintFragment;
import com.pm.pixelart.fragments.ShopFragment;
import com.pm.pixelart.fragments.SubscribeFragment;
import com.pm.pixelart.models.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The shop, paid pictures, purchases the store reports at start, and the subscribe screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for every grid item to be laid out
public class ShopAndPurchaseTest {

    @Test
    public void usedUpToolOpensTheShopWhoseFreeVideoGivesOneMore() throws Exception {
        MainActivity activity = AppHost.startMain(true);
        // A hint count of 0 makes the painter show the shop badge instead of a number.
        activity.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putInt("hint_tool", 0).commit();

        PaintFragment painter = open(activity, "cat.png");
        View hint = painter.requireView().findViewById(R.id.hint_tool);
        assertEquals("SHOP", badgeText(hint));
        hint.performClick();
        AppHost.idle();

        // The shop is held by the painter's child fragment manager, not by the activity's.
        ShopFragment shop = (ShopFragment) painter.getChildFragmentManager().findFragmentByTag("shop");
        assertNotNull("shop opened", shop);
        View view = shop.requireView();
        assertEquals("1.99 USD", text(view, R.id.offer_hint_price));
        assertEquals("2.49 USD", text(view, R.id.offer_fill_price));
        assertEquals("2.99 USD", text(view, R.id.offer_bomb_price));
        assertEquals("3.49 USD", text(view, R.id.offer_removeads_price));
        assertEquals("limited pack: 2.2 x pack_1, then its real price", "10.98 USD\n4.99 USD", text(view, R.id.limited_price));

        // Clicking the price of the free-video offer starts the reward; idling then lets its
        // callbacks run before the checks.
        view.findViewById(R.id.offer_reward_price).performClick();
        AppHost.idle();

        assertEquals(activity.getString(R.string.collected), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new Helper(activity).getToolLeft("hint_tool"));
        assertFalse("shop closed", shop.isAdded());
        // Trimmed, so spaces around the count do not matter.
        assertEquals("1", badgeText(hint).trim());
    }

    @Test
    public void paidPictureOffersTheStorePriceAndACancelledFlowOwnsNothing() throws Exception {
        MainActivity activity = AppHost.startMain(true);

        // owl_bxb.png is a paid picture; clicking it opens the buy popup kept in
        // CustomApp.buyDialog.
        item(activity, "x_animals", "owl_bxb.png").performClick();
        AppHost.idle();
        AlertDialog buy = CustomApp.buyDialog;
        assertTrue(buy.isShowing());
        assertEquals("0.99 USD", text(buy.findViewById(R.id.button_unlock), R.id.button_text));

        // Cleared so that the log check below sees only the flow this click launches.
        ShadowLog.clear();
        buy.findViewById(R.id.button_unlock).performClick();
        AppHost.idle();

        assertTrue("billing flow launched for the picture",
                ShadowLog.getLogsForTag("BillingClient").toString().contains("x_animals.owl_bxb.png"));
        // No purchase result follows the launch, so the SKU stays out of purchasedSkus and the
        // picture keeps its lock.
        assertFalse(MainActivity.purchasedSkus.contains("x_animals.owl_bxb.png"));
        assertNull("no painter", CustomApp.paintFragment);
        assertEquals(View.VISIBLE, item(activity, "x_animals", "owl_bxb.png").findViewById(R.id.lock_icon).getVisibility());
    }

    @Test
    public void packBoughtBeforeStartMakesToolsUnlimitedAndRemovesAds() throws Exception {
        MainActivity activity = startOwning("pack_1");

        Helper helper = new Helper(activity);
        assertTrue(helper.isHintToolInfinite() && helper.isFillToolInfinite() && helper.isBombToolInfinite());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("ad-free: no reward lock", View.GONE,
                item(activity, "x_animals", "frog_yxy.png").findViewById(R.id.lock_icon).getVisibility());
        assertEquals("the pack does not buy pictures", View.VISIBLE,
                item(activity, "x_animals", "owl_bxb.png").findViewById(R.id.lock_icon).getVisibility());

        View painter = open(activity, "cat.png").requireView();
        // Each unlimited tool hides its count badge as INVISIBLE, not GONE.
        for (int tool : new int[]{R.id.hint_tool, R.id.fill_tool, R.id.bomb_tool})
            assertEquals("unlimited tool shows no count", View.INVISIBLE,
                    painter.findViewById(tool).findViewById(R.id.badge_text).getVisibility());
    }

    @Test
    public void subscriptionBoughtBeforeStartUnlocksPaidPictures() throws Exception {
        MainActivity activity = startOwning("unicorn_main");

        View owl = item(activity, "x_animals", "owl_bxb.png");
        assertEquals(View.GONE, owl.findViewById(R.id.lock_icon).getVisibility());
        owl.performClick();
        AppHost.idle();
        assertNull("no buy popup", CustomApp.buyDialog);
        assertTrue("painter opened", CustomApp.paintFragment.isAdded());
    }

    @Test
    public void subscribeScreenShowsTheThreePlansAndStartsTheFlow() {
        MainActivity activity = AppHost.startMain(true);

        // As the app opens it (MainActivity.choiceDialog, TabFragment.selfiePopup).
        SubscribeFragment subscribe = SubscribeFragment.newInstance("pay_sub_inapp");
        subscribe.show(activity.getSupportFragmentManager(), "subscribe");
        AppHost.idle();

        View view = subscribe.requireView();
        assertEquals("1 week for 2.99 USD", text(view, R.id.button_freetrial));
        assertTrue(text(view, R.id.button_month).startsWith("1 month for 7.99 USD\n"));
        assertTrue(text(view, R.id.button_year).startsWith("1 year for 29.99 USD\n"));
        // The price spinner is gone once prices have arrived, so the texts checked above came from
        // the store.
        assertEquals(View.GONE, view.findViewById(R.id.progress_price).getVisibility());

        ShadowLog.clear();
        view.findViewById(R.id.button_year).performClick();
        AppHost.idle();
        // The year button launches the flow for the unicorn_main_year SKU.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").toString().contains("unicorn_main_year"));
    }

    /** Starts the app with the store already reporting sku as bought. */
    private static MainActivity startOwning(String sku) {
        // Order matters: the owned purchase is added after startSplash, which would otherwise
        // clear it.
        Intent main = AppHost.startSplash(); // clears the store's purchases
        BillingClient.addOwnedPurchase(sku);
        // Written before MainActivity is started from the splash intent, so its first launch
        // already sees accepted as true.
        AppHost.context().getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("accepted", true).commit();
        return AppHost.start(MainActivity.class, main);
    }

    /** Opens a free animal picture from the gallery grid. */
    private static PaintFragment open(MainActivity activity, String fileName) {
        item(activity, "x_animals", fileName).performClick();
        AppHost.idle();
        // Fails early if the click did not open the painter, before any caller uses the fragment.
        assertTrue("painter opened", CustomApp.paintFragment.isAdded());
        return CustomApp.paintFragment;
    }

    private static String badgeText(View badge) {
        return text(badge, R.id.badge_text);
    }

    /**
     * Casts to TextView, so a missing id or a view that is not a TextView throws instead of
     * failing an assertion.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
