/*
 * Opens the painter as the app does, by clicking a gallery, My Works or selfie item, then drives
 * it with clicks on its palette and tool buttons and with touch events on its PaintView. Results
 * are read back from the saved mod_ PNG under my_works, from the tool counts Helper keeps in the
 * "main" preferences, and from toasts, badges and the demo and shop dialog fragments. Touches are
 * placed at cell centres scaled by PaintView.HIGH_QUALITY. Drawing only takes effect once the zoom
 * tool has raised zoomLevel to zoomNeededToDraw. The main looper is advanced by hand, with idle or
 * idleFor, for the zoom animation and the delayed demo. Hint searches run off the main thread, so
 * hint waits until the progress bar hides.
 */
package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.adapters.ImageListAdapter;
import com.pm.pixelart.fragments.ShopFragment;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.views.PaintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The painter as the app opens it (a gallery or selfie item click shows PaintFragment), driven by
 * clicks on its palette and tools and by touches on its PaintView; results are read from the saved
 * "mod" PNG, the tool counts and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintTest {

    /**
     * An unpainted or erased cell reads back as fully transparent.
     */
    private static final int CLEAR = Color.TRANSPARENT;

    @Test
    public void paintingEveryCellSavesThePictureAndShowsTheFinishedDemo() throws Exception {
        MainActivity main = AppHost.startMain(true);
        // The painter view is returned only after its fragment is found under the tag "paint".
        View painter = openFromTab(main, "x_animals", "cat.png");
        PaintView canvas = painter.findViewById(R.id.src_image);
        LinearLayout palette = painter.findViewById(R.id.toolbar);
        // The source asset has one pixel per cell, so its pixels are the correct colours.
        Bitmap picture = asset(main, "x_animals/cat.png");

        // Taps below zoomNeededToDraw are ignored, as the second test shows, so zooming comes
        // first.
        zoomTool(painter);
        assertTrue("zoomed to draw", canvas.zoomLevel >= canvas.zoomNeededToDraw);
        // Palette button k selects paletteColorsRgb entry k. Each cell is tapped while the colour
        // it carries in the picture is selected.
        for (int k = 0; k < palette.getChildCount(); k++) {
            palette.getChildAt(k).performClick();
            for (int y = 0; y < picture.getHeight(); y++)
                for (int x = 0; x < picture.getWidth(); x++)
                    if (canvas.paletteColorsRgb.indexOf(picture.getPixel(x, y)) == k) tap(canvas, x, y);
        }

        // The count thread notices the last cell; the demo follows 300 ms later.
        long end = System.currentTimeMillis() + 10000;
        // The finish is noticed on a counting thread, and the demo is posted 300 ms later. Each
        // round sleeps for that thread, then moves the looper clock 300 ms, and gives up after 10
        // seconds.
        while (main.getSupportFragmentManager().findFragmentByTag("demo") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        DialogFragment demo = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("demo");
        assertNotNull("the finished demo shows", demo);
        assertEquals(main.getString(R.string.demo_finished), text(demo.requireView(), R.id.demo_title));
        assertEquals(main.getString(R.string.finished), ShadowToast.getTextOfLatestToast());

        // The saved PNG must match the asset pixel for pixel.
        File mod = modFile(main, "x_animals", "cat.png");
        assertPixels(picture, BitmapFactory.decodeFile(mod.getPath()));
        // The flag defaults to true here, so a missing key also fails. A finished work is stored
        // as false.
        assertFalse("saved as finished", main.getSharedPreferences("main", Context.MODE_PRIVATE).getBoolean(mod.getPath(), true));

        // Closing the finished demo shows the rate dialog, which is recognised by its rate button.
        demo.requireView().findViewById(R.id.close_button).performClick();
        AppHost.idle();
        assertNotNull("closing the demo asks for a rating", ShadowDialog.getLatestDialog().findViewById(R.id.button_rate));
    }

    @Test
    public void touchesPaintOnlyAtDrawingZoomTheEraserClearsAndReopenContinues() throws Exception {
        MainActivity main = AppHost.startMain(true);
        View painter = openFromTab(main, "x_animals", "cat.png");
        PaintView canvas = painter.findViewById(R.id.src_image);
        Bitmap picture = asset(main, "x_animals/cat.png");
        // Cell (0,0) carries palette colour 1 and cell (10,4) carries colour 2.
        int white = picture.getPixel(0, 0), orange = picture.getPixel(10, 4);   // colours 1 and 2

        // This tap is ignored, so cell 6 stays CLEAR in the expected row.
        tap(canvas, 6, 0);                                  // below zoomNeededToDraw: nothing
        zoomTool(painter);
        // A single move from cell 0 to cell 3 paints every cell between them, not just the two
        // ends.
        drag(canvas, 0, 0, 3, 0);                           // one fast move still paints 0..3
        painter.findViewById(R.id.erase_tool).performClick();
        // The eraser clears cell 1 back to CLEAR.
        tap(canvas, 1, 0);
        ((LinearLayout) painter.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        // Palette button 1 is colour 2, orange. Cell 4 keeps the wrong colour, and cell 5 was
        // never touched.
        tap(canvas, 4, 0);                                  // a wrong colour stays as painted
        // The painter is zoomed back out before the back button is pressed.
        zoomTool(painter);                                  // back out, so back may be pressed
        touchDown(painter.findViewById(R.id.back_button));
        assertNull("painter closed", main.getSupportFragmentManager().findFragmentByTag("paint"));

        // Expected row 0: cells 0, 2 and 3 white from the drag, 1 erased, 4 orange, and 5 and 6
        // clear.
        File mod = modFile(main, "x_animals", "cat.png");
        int[] expected = {white, CLEAR, white, white, orange, CLEAR, CLEAR};
        assertRow(expected, BitmapFactory.decodeFile(mod.getPath()));
        // The flag defaults to false here, so it must be stored as true, meaning unfinished.
        assertTrue("saved as unfinished", main.getSharedPreferences("main", Context.MODE_PRIVATE).getBoolean(mod.getPath(), false));

        // My Works lists it; reopened, the work goes on from there (closing saves it unchanged).
        main.findViewById(R.id.my_works).performClick();
        // My Works lists the work under the asset's name, without the mod_ prefix.
        painter = openFromTab(main, "my_works", "cat.png");
        touchDown(painter.findViewById(R.id.back_button));
        // Reopening and closing again writes the same pixels.
        assertRow(expected, BitmapFactory.decodeFile(mod.getPath()));
    }

    @Test
    public void fillAndBombPaintTheirCellsAndUseUpTheTool() throws Exception {
        MainActivity main = AppHost.startMain(true);
        // One bomb left, fill at its first-run count of 2.
        main.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putInt("bomb_tool", 1).commit();
        View painter = openFromTab(main, "x_animals", "cat.png");
        PaintView canvas = painter.findViewById(R.id.src_image);
        Bitmap picture = asset(main, "x_animals/cat.png");
        Helper helper = new Helper(main);

        // Fill starts with a count of 2. One tap on a white cell spends one and paints the whole
        // white region.
        painter.findViewById(R.id.fill_tool).performClick();
        tap(canvas, 0, 0);                                  // the white surround, one region
        assertEquals(1, helper.getToolLeft("fill_tool"));
        assertEquals("1", badge(painter, R.id.fill_tool));

        painter.findViewById(R.id.bomb_tool).performClick();
        // The bomb paints the 5x5 square centred on the tap with each cell's own colour, then
        // resets currMode to 0, plain painting.
        tap(canvas, 9, 10);                                 // an eye: 5x5 around it, x 7..11, y 8..12
        assertEquals(0, helper.getToolLeft("bomb_tool"));
        // When the count reaches 0, the badge shows SHOP instead of a number.
        assertEquals("SHOP", badge(painter, R.id.bomb_tool));
        assertEquals("back to painting", 0, canvas.currMode);

        // With none left, the click opens ShopFragment inside the painter's child fragment manager
        // and arms nothing.
        painter.findViewById(R.id.bomb_tool).performClick();   // none left: the shop opens
        AppHost.idle();
        DialogFragment paint = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("paint");
        assertTrue(paint.getChildFragmentManager().findFragmentByTag("shop") instanceof ShopFragment);
        assertEquals("no bomb armed", 0, canvas.currMode);

        touchDown(painter.findViewById(R.id.back_button));
        Bitmap saved = BitmapFactory.decodeFile(modFile(main, "x_animals", "cat.png").getPath());
        int white = picture.getPixel(0, 0);
        // The expected picture keeps every white cell, from the fill, and every cell in x 7..11 by
        // y 8..12, from the bomb. Every other cell is CLEAR.
        Bitmap expected = picture.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < picture.getHeight(); y++)
            for (int x = 0; x < picture.getWidth(); x++) {
                boolean bombed = x >= 7 && x <= 11 && y >= 8 && y <= 12;
                if (picture.getPixel(x, y) != white && !bombed) expected.setPixel(x, y, CLEAR);
            }
        assertPixels(expected, saved);
    }

    @Test
    public void hintFindsTheLargestUnpaintedGroupAndNothingWhenAllIsPainted() throws Exception {
        // A selfie: transparent, a red 2x2 at the top left, a larger blue 3x3 at 4..6; its palette
        // file puts blue first.
        int red = Color.rgb(200, 30, 30), blue = Color.rgb(30, 30, 200);
        // This 8x8 selfie holds 4 red cells and 9 blue ones, and the rest is transparent.
        Bitmap selfie = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                selfie.setPixel(x, y, x < 2 && y < 2 ? red : x >= 4 && x <= 6 && y >= 4 && y <= 6 ? blue : CLEAR);
        // The palette file is one pixel row. Its order sets the palette, blue first and red
        // second.
        Bitmap palette = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        palette.setPixel(0, 0, blue);
        palette.setPixel(1, 0, red);
        // The selfie folder under the files folder is written before the app starts, so the selfie
        // tab finds both files.
        File dir = new File(AppHost.context().getFilesDir(), "selfie");
        dir.mkdirs();
        savePng(selfie, new File(dir, "selfie_0.png"));
        savePng(palette, new File(dir, "palette_selfie_0.png"));

        MainActivity main = AppHost.startMain(true);
        main.findViewById(R.id.selfie).performClick();
        AppHost.idle();
        View painter = openFromTab(main, "selfie", "selfie_0.png");
        PaintView canvas = painter.findViewById(R.id.src_image);
        Helper helper = new Helper(main);

        // The hint scans for unpainted groups and keeps the largest: the 9-cell blue square beats
        // the 4-cell red one. Rect bounds are exclusive, so cells 4..6 give Rect(4,4,7,7). The
        // count drops from its starting 3 to 2.
        hint(painter);
        assertEquals("the larger group, though found second", new Rect(4, 4, 7, 7), canvas.getMaxRect());
        assertEquals(2, helper.getToolLeft("hint_tool"));
        assertEquals("2", badge(painter, R.id.hint_tool));

        painter.findViewById(R.id.fill_tool).performClick();
        // Once fill has painted the blue group, the largest unpainted group left is the red
        // square, Rect(0,0,2,2).
        tap(canvas, 5, 5);
        assertEquals(new Rect(0, 0, 2, 2), canvas.getMaxRect());

        ((LinearLayout) painter.findViewById(R.id.toolbar)).getChildAt(1).performClick();   // "2", red
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++)
                tap(canvas, x, y);
        // getMaxRect returns null when no unpainted cell is left.
        assertNull("all painted", canvas.getMaxRect());
        hint(painter);
        // The hint then only shows the all-painted toast and spends nothing.
        assertEquals(main.getString(R.string.all_painted), ShadowToast.getTextOfLatestToast());
        assertEquals("no hint spent", 2, helper.getToolLeft("hint_tool"));
    }

    @Test
    public void tickShowsTheUnfinishedWorkAndShareSendsItsPng() throws Exception {
        MainActivity main = AppHost.startMain(true);
        View painter = openFromTab(main, "x_animals", "cat.png");
        // Tick shows the demo for a work that is still unfinished.
        touchDown(painter.findViewById(R.id.tick_button));
        DialogFragment demo = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("demo");
        assertNotNull("the demo shows", demo);
        assertEquals(main.getString(R.string.demo_unfinished), text(demo.requireView(), R.id.demo_title));

        demo.requireView().findViewById(R.id.share_button).performClick();
        // Share starts a chooser that wraps an ACTION_SEND of a PNG. The stream is a content uri
        // under the app's FileProvider authority.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.pm.pixelart.fileprovider", uri.getAuthority());
        // The manifest's provider answers the uri with the saved PNG.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(main.getPackageManager().resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA));
        // The provider is built from the manifest's entry, so the uri resolves to the saved work.
        // The cat work decodes 24 pixels wide, one pixel per cell.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertEquals("the saved work", 24, BitmapFactory.decodeStream(in).getWidth());
        }
        // (Android's chooser also adds this flag for EXTRA_STREAM; the receiver needs it either way.)
        assertTrue("read permission", (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void thePainterItsDemoAndShopAndTheGalleryTabsComeBackWhenTheActivityIsRecreated() {
        // A controller is kept so that the activity can be recreated.
        ActivityController<MainActivity> controller = AppHost.mainController(true);
        // With no hints left, the hint click later opens the shop.
        controller.get().getSharedPreferences("main", Context.MODE_PRIVATE).edit().putInt("hint_tool", 0).commit();
        View painter = openFromTab(controller.get(), "x_animals", "cat.png");
        // The palette size identifies the picture the painter shows once it is restored.
        int colors = ((PaintView) painter.findViewById(R.id.src_image)).paletteColorsRgb.size();
        touchDown(painter.findViewById(R.id.tick_button));

        // After recreation, the painter and the demo are found again by their tags, "paint" and
        // "demo".
        controller.recreate();
        AppHost.idle();
        MainActivity main = controller.get();
        DialogFragment paint = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("paint");
        assertNotNull("the painter is back", paint);
        PaintView canvas = paint.requireView().findViewById(R.id.src_image);
        assertEquals("with the same picture", colors, canvas.paletteColorsRgb.size());
        DialogFragment demo = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("demo");
        demo.requireView().findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The restored demo still shares this work's mod_cat.png.
        assertTrue("the demo shares the work", send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/mod_cat.png"));
        demo.dismiss();
        AppHost.idle();

        paint.requireView().findViewById(R.id.hint_tool).performClick();   // no hint left: the shop
        AppHost.idle();
        // The shop is recreated too, as the child "shop" of the restored painter.
        controller.recreate();
        AppHost.idle();
        main = controller.get();
        paint = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("paint");
        DialogFragment shop = (DialogFragment) paint.getChildFragmentManager().findFragmentByTag("shop");
        // The reward offer's video grants one hint even after recreation.
        shop.requireView().findViewById(R.id.offer_reward_price).performClick();
        AppHost.idle();
        assertEquals("its video still gives a hint", 1, new Helper(main).getToolLeft("hint_tool"));
        paint.dismiss();
        AppHost.idle();
        // The gallery tabs must still open the painter after both recreations, and openFromTab
        // asserts that it opens.
        openFromTab(main, "x_animals", "cat.png");
    }

    @Test
    public void closingThePainterWhileAHintIsSoughtLeavesTheScreenTouchable() {
        MainActivity main = AppHost.startMain(true);
        View painter = openFromTab(main, "x_animals", "cat.png");
        // This starts a hint search, which shows a progress bar and blocks touches until it
        // reports back.
        painter.findViewById(R.id.hint_tool).performClick();
        // Closed at once, before the search can report back.
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("paint")).dismiss();
        // The dismissal is applied at once, so the painter is gone before the search finishes.
        main.getSupportFragmentManager().executePendingTransactions();
        AppHost.waitFor(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        // The hint count starts at 3, and an abandoned search spends none of it.
        assertEquals("no hint spent", 3, new Helper(main).getToolLeft("hint_tool"));
    }

    // ---- helpers ----

    /** Clicks a picture's item in its tab, as the user opens the painter. */
    static View openFromTab(MainActivity main, String tabName, String fileName) {
        // grid waits for the adapter, and the next wait also requires at least one item.
        RecyclerView list = GalleryTest.grid(main, tabName);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0);
        ImageListAdapter adapter = (ImageListAdapter) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.assetFiles.size(); i++)
            if (adapter.assetFiles.get(i).file_name.equals(fileName)) position = i;
        assertTrue(fileName + " listed", position >= 0);
        // This test class has no tall-screen qualifier, so the item is scrolled into view before
        // its view holder is looked up.
        list.scrollToPosition(position);
        AppHost.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item shown", holder);
        holder.itemView.performClick();
        AppHost.idle();
        DialogFragment paint = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("paint");
        assertNotNull("painter open", paint);
        return paint.requireView();
    }

    /** The zoom tool toggles between the drawing zoom and 1; the animation takes 200 ms. */
    private static void zoomTool(View painter) {
        painter.findViewById(R.id.zoom_tool).performClick();
        // The 400 ms of looper time cover the 200 ms animation with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void hint(View painter) {
        painter.findViewById(R.id.hint_tool).performClick();
        View progress = painter.findViewById(R.id.progress_bar);
        // The search runs off the main thread, and the progress bar hides when it ends.
        AppHost.waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    private static void tap(PaintView canvas, int x, int y) {
        // The touch lands at the centre of cell (x,y), at HIGH_QUALITY pixels per cell. Cell 2,
        // for example, is at 2.5 × HIGH_QUALITY.
        float cx = (x + 0.5f) * PaintView.HIGH_QUALITY, cy = (y + 0.5f) * PaintView.HIGH_QUALITY;
        canvas.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cx, cy));
        canvas.dispatchTouchEvent(event(MotionEvent.ACTION_UP, cx, cy));
        AppHost.idle();
    }

    private static void drag(PaintView canvas, int x0, int y0, int x1, int y1) {
        float h = PaintView.HIGH_QUALITY;
        canvas.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, (x0 + 0.5f) * h, (y0 + 0.5f) * h));
        // A single move event jumps straight to the last cell, so the painter has to fill in the
        // cells between.
        canvas.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, (x1 + 0.5f) * h, (y1 + 0.5f) * h));
        canvas.dispatchTouchEvent(event(MotionEvent.ACTION_UP, (x1 + 0.5f) * h, (y1 + 0.5f) * h));
        AppHost.idle();
    }

    private static void touchDown(View view) {
        // Only a down event is sent, at (1,1) inside the button, since that is what the painter's
        // buttons act on.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        AppHost.idle();
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are the same, and metaState is 0.
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    private static String badge(View painter, int toolId) {
        // The badge text is trimmed before it is compared.
        return ((TextView) painter.findViewById(toolId).findViewById(R.id.badge_text)).getText().toString().trim();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap asset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static File modFile(Context context, String folder, String fileName) {
        // Works are saved as my_works/<folder>/mod_<name>, the same path that GalleryTest checks.
        return new File(context.getFilesDir(), "my_works/" + folder + "/mod_" + fileName);
    }

    private static void savePng(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Row 0 is compared cell by cell. The check of (0,1) shows that nothing below the row was
     * painted.
     */
    private static void assertRow(int[] expected, Bitmap saved) {
        for (int x = 0; x < expected.length; x++)
            assertEquals("cell " + x + ",0", expected[x], saved.getPixel(x, 0));
        assertEquals("the rest is unpainted", CLEAR, saved.getPixel(0, 1));
    }

    private static void assertPixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < expected.getWidth(); x++)
                assertEquals("pixel " + x + "," + y, Integer.toHexString(expected.getPixel(x, y)), Integer.toHexString(actual.getPixel(x, y)));
    }
}
