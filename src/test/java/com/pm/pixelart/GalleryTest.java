/*
 * Drives the app from the launcher into MainActivity through AppHost and checks what the user sees
 * there: the category tabs, the order of each grid and its lock icons, a work saved to My Works
 * and deleted again, a reward picture unlocked by watching the ad, the rate dialog, the header
 * carousel, and a gallery rebuilt while its tabs are still loading. Each test begins with
 * AppHost.startMain, which resets the static state earlier tests leave behind. The helpers tab,
 * grid and item find the live TabFragment, wait until its loader thread has handed the adapter to
 * the main thread, and return a laid-out cell. ShopAndPurchaseTest and PaintTest use them as well,
 * so grid must be called before any adapter is read.
 */
package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.adapters.ImageListAdapter;
import com.pm.pixelart.fragments.PaintFragment;
import com.pm.pixelart.fragments.TabFragment;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.ImageFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The gallery grid, My Works, the reward pictures and the rate dialog, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for every grid item to be laid out
public class GalleryTest {

    @Test
    public void firstTabShowsTheAnimalsOfTodayWithLocksOnRewardAndPaidPictures() throws Exception {
        // The terms are marked accepted in MainActivity's preferences before it starts, and the
        // looper is idle once this returns.
        MainActivity activity = AppHost.startMain(true);

        // The tabs come from the category folders at the assets root, which AssetRootShadow lists
        // as Android would. The tab titled ANIMALS holds the grid whose tabName is x_animals.
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals("ANIMALS", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("FOOD", activity.tabLayout.getTabAt(1).getText().toString());

        RecyclerView grid = grid(activity, "x_animals");
        List<String> names = new ArrayList<>();
        // The names are collected in adapter order, so the whole order is compared as one string.
        for (ImageFile file : ((ImageListAdapter) grid.getAdapter()).assetFiles) names.add(file.file_name);
        // The two dated files lead, the later date first, and the undated names follow in
        // alphabetical order. A file with a date still to come is left out of the list.
        assertEquals("dated pictures newest first, the one dated 2099 not yet shown",
                "[bee_yxy_date(05.12.2026).png, bird_date(01.12.2026).png, cat.png, fish.png, frog_yxy.png, owl_bxb.png]",
                names.toString());

        // As asserted here, the files marked _yxy show the reward lock and the one marked _bxb
        // shows the paid lock. The check goes through the drawable's resource id.
        assertLock(R.drawable.lock_reward, item(activity, "x_animals", "bee_yxy_date(05.12.2026).png"));
        assertLock(R.drawable.lock_reward, item(activity, "x_animals", "frog_yxy.png"));
        assertLock(R.drawable.lock_paid, item(activity, "x_animals", "owl_bxb.png"));
        // Free pictures hide the lock with GONE, not INVISIBLE.
        for (String free : new String[]{"bird_date(01.12.2026).png", "cat.png", "fish.png"})
            assertEquals(free, View.GONE, item(activity, "x_animals", free).findViewById(R.id.lock_icon).getVisibility());
    }

    @Test
    public void savedWorkIsListedInMyWorksAndDeletedOnLongPress() throws Exception {
        MainActivity activity = AppHost.startMain(true);
        // A work is stored as my_works/<category folder>/mod_<asset name> under the app's files
        // folder.
        File work = new File(AppHost.context().getFilesDir(), "my_works/x_food/mod_apple.png");

        // Open the apple from the gallery and leave the painter with its back button: the work is saved.
        item(activity, "x_food", "apple.png").performClick();
        AppHost.idle();
        // AppHost clears CustomApp.paintFragment before each start, so this is the painter the
        // click above opened.
        View back = CustomApp.paintFragment.requireView().findViewById(R.id.back_button);
        // Only a down event is sent. The back button acts on it, as PaintTest's touchDown also
        // relies on.
        back.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle();
        assertTrue("work saved", work.exists());
        // The unfinished flag lives in the "main" preferences, keyed by the work file's path (see
        // the check after the delete).
        assertTrue("flagged unfinished", Helper.hasUnfinished(activity));

        // Changing the bottom navigation item switches to the My Works view without any click.
        activity.bottomNavigationView.setSelectedItemId(R.id.my_works);
        assertEquals(View.VISIBLE, activity.my_works_view.getVisibility());
        RecyclerView list = grid(activity, "my_works");
        List<ImageFile> works = ((ImageListAdapter) list.getAdapter()).assetFiles;
        assertEquals(1, works.size());
        // path_before holds the category folder and file_name the asset's own name, without the
        // mod_ prefix, so the work maps back to x_food/apple.png.
        assertEquals("x_food/apple.png", works.get(0).path_before + "/" + works.get(0).file_name);

        // A long press asks before deleting, and the positive button confirms.
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        AppHost.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertFalse("work file deleted", work.exists());
        // The delete removes the flag key as well as the file, so hasUnfinished turns false.
        assertFalse("its flag removed", activity.getSharedPreferences("main", 0).contains(work.getPath()));
        assertFalse("no unfinished work left", Helper.hasUnfinished(activity));
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty list is replaced by the emptiness_text view, which carries the My Works
        // message.
        View empty = tab(activity, "my_works").requireView().findViewById(R.id.emptiness_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.my_works_emptiness),
                ((TextView) empty.findViewById(R.id.emptiness_text_view)).getText().toString());
    }

    @Test
    public void watchingTheAdUnlocksARewardPictureAndOpensThePainter() throws Exception {
        MainActivity activity = AppHost.startMain(true);

        // A locked reward picture opens a choice dialog instead of the painter, so paintFragment
        // stays null.
        item(activity, "x_animals", "frog_yxy.png").performClick();
        AppHost.idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("choice dialog shown", choice.isShowing());
        assertNull(CustomApp.paintFragment);

        // One idle after the watch click, the reward has been granted. The dialog closes, Helper
        // records the picture as unlocked and the painter is added under the tag "paint".
        choice.findViewById(R.id.button_watch).performClick();
        AppHost.idle();

        assertFalse(choice.isShowing());
        assertTrue(new Helper(activity).isUnlocked("x_animals/frog_yxy.png"));
        Fragment paint = activity.getSupportFragmentManager().findFragmentByTag("paint");
        assertTrue("painter opened", paint instanceof PaintFragment && paint.isAdded());
        // The grid rebinds with the lock hidden. The unlock is keyed by "folder/file", so only
        // this picture changes.
        assertEquals(View.GONE, item(activity, "x_animals", "frog_yxy.png").findViewById(R.id.lock_icon).getVisibility());
        assertEquals("the other reward picture stays locked", View.VISIBLE,
                item(activity, "x_animals", "bee_yxy_date(05.12.2026).png").findViewById(R.id.lock_icon).getVisibility());
    }

    @Test
    public void rateDialogOpensTheStoreAndStopsForGoodOnlyWhenClosed() {
        MainActivity activity = AppHost.startMain(true);

        // The rate dialog is a framework android.app.AlertDialog, not the appcompat one the other
        // dialogs use.
        Helper.showRateDialog(activity);
        android.app.AlertDialog rate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Rate starts an ACTION_VIEW intent for the app's store page and dismisses the dialog, but
        // it does not stop later showings.
        rate.findViewById(R.id.button_rate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pm.pixelart", store.getDataString());
        assertFalse(rate.isShowing());

        Helper.showRateDialog(activity);
        android.app.AlertDialog again = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // While the dialog has never been closed, every call builds a new dialog instance.
        assertTrue("rating does not stop the dialog", again != rate && again.isShowing());
        again.findViewById(R.id.close_button).performClick();
        assertFalse(again.isShowing());

        Helper.showRateDialog(activity);
        // After close, showRateDialog shows nothing, so the latest dialog is still the closed one.
        assertSame("never shown again after close", again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void carouselShowsTodaysPicturesAndItsFirstPageOpensThePainter() {
        MainActivity activity = AppHost.startMain(true);
        // The carousel is the first child of the header view.
        ViewPager pages = (ViewPager) ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(0);
        assertEquals("free picture, limited pack, reward picture", 3, pages.getAdapter().getCount());
        // The newest dated free picture is the lemon in FOOD; the newest reward one is in ANIMALS.
        assertEquals("New in FOOD", ((TextView) page(pages, R.id.firstpage).findViewById(R.id.newfreepicturecat)).getText().toString());
        // Jumping without smooth scroll and then idling lays the third page out before page()
        // searches for it.
        pages.setCurrentItem(2, false);
        AppHost.idle();
        assertEquals("Bonus in ANIMALS", ((TextView) page(pages, R.id.thirdpage).findViewById(R.id.newrewardpicturetitle)).getText().toString());

        pages.setCurrentItem(0, false);
        AppHost.idle();
        // The first page is the newest free picture, and clicking it opens the painter directly.
        page(pages, R.id.firstpage).performClick();
        AppHost.idle();
        assertNotNull("the painter opens", activity.getSupportFragmentManager().findFragmentByTag("paint"));
    }

    @Test
    public void galleryRebuiltWhileItsTabsLoadStaysTouchableAndLoads() throws Exception {
        MainActivity activity = AppHost.startMain(true);
        // Loader threads report their crashes here instead of to the runner. A
        // CopyOnWriteArrayList is used because other threads add to it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Each gallery tap rebuilds the tabs; the second drops those the first left loading.
            activity.findViewById(R.id.gallery).performClick();
            activity.findViewById(R.id.gallery).performClick();
            // The window is flagged not touchable while the tabs load. The test passes only if
            // that flag is cleared within waitFor's 20 seconds.
            AppHost.waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
            // Six items, the same list the first test checks, show that the surviving tab still
            // loads.
            assertEquals(6, grid(activity, "x_animals").getAdapter().getItemCount());
        } finally {
            // The default handler is process-wide, so it is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing the list as a string puts any crashes in the failure message.
        assertEquals("no loader crashed", "[]", crashes.toString());
    }

    /** The carousel page whose part pageId is the one shown. */
    private static View page(ViewPager pages, int pageId) {
        // Every child page is expected to contain a view with pageId, visible only on the page
        // that part belongs to. The first visible one is returned.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View part = pages.getChildAt(i).findViewById(pageId);
            if (part.getVisibility() == View.VISIBLE) return part;
        }
        throw new AssertionError("no page shows " + pageId);
    }

    // --- the grid as the app builds it (also used by ShopAndPurchaseTest and PaintTest) ---

    /** The live tab showing tabName ("x_animals", "my_works", ...). */
    static TabFragment tab(MainActivity activity, String tabName) {
        // Only added fragments count, so a tab left behind by a rebuild is skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof TabFragment && f.isAdded() && tabName.equals(((TabFragment) f).tabName))
                return (TabFragment) f;
        throw new AssertionError("no tab " + tabName);
    }

    /** The tab's list once its loader thread has handed the adapter to the main thread. */
    static RecyclerView grid(MainActivity activity, String tabName) {
        // Idling first runs the work already posted. waitFor then keeps idling until the loader
        // thread's handoff has set the adapter.
        AppHost.idle();
        AppHost.waitFor(() -> tab(activity, tabName).requireView().<RecyclerView>findViewById(R.id.gallery_image_list).getAdapter() != null);
        // The tab is looked up again, because the one seen before the wait may have been replaced.
        return tab(activity, tabName).requireView().findViewById(R.id.gallery_image_list);
    }

    /** The laid-out grid cell of fileName in tabName. */
    static View item(MainActivity activity, String tabName, String fileName) {
        RecyclerView list = grid(activity, tabName);
        List<ImageFile> files = ((ImageListAdapter) list.getAdapter()).assetFiles;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).file_name.equals(fileName)) {
                // A cell that is not laid out gives null. The h1000dp qualifier keeps every cell
                // on screen, so no scrolling is needed.
                View cell = list.getLayoutManager().findViewByPosition(i);
                assertNotNull(fileName + " laid out", cell);
                return cell;
            }
        }
        throw new AssertionError(fileName + " not in " + tabName);
    }

    private static void assertLock(int drawable, View cell) {
        ImageView lock = cell.findViewById(R.id.lock_icon);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The shadow's creation resource id shows which lock drawable the image view was given.
        assertEquals(drawable, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }
}
