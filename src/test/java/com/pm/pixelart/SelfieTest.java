/*
 * Follows a gallery photo, and in one case a camera photo, through MainActivity's selfie flow:
 * permission checks, the chooser, UCrop and QuantizeActivity, ending with the saved PNGs and the
 * tab's list. The test plays each external app by answering the recorded intents with
 * receiveResult. It writes the crop file itself at the path named in the crop intent. The checks
 * then read the files under files/selfie and the "quantize" preferences that the flow writes.
 */
package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.activities.QuantizeActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Selfie tab to a new selfie: the gallery button's rewarded-ad popup, the gallery chooser, UCrop,
 * QuantizeActivity (size and colour count) and the tab's list.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieTest {

    /**
     * Both storage permissions, used for granting and, in the same order, as the permission list
     * passed to onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void galleryPhotoIsCroppedQuantizedAndListedAsTheNextSelfie() throws Exception {
        MainActivity main = AppHost.startMain(true);
        // Granted up front so the flow skips the permission request that
        // galleryNeedsStoragePermission covers.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        ShadowActivity host = shadowOf(main);
        RecyclerView list = openSelfieTab(main);

        // The gallery button offers a rewarded ad; watching it opens the gallery chooser.
        main.findViewById(R.id.selfie_frag).findViewById(R.id.btn_add_gallery).performClick();
        AppHost.idle();
        // The latest dialog is the rewarded-ad popup just shown; pressing its watch button leads
        // to the chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_watch).performClick();
        AppHost.idle();
        Intent chooser = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual pick intent travels inside the chooser's EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The picked photo goes to UCrop, which writes the square crop to cache/temp.png.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Answers the chooser as a gallery would, with the picked photo's URI as the data.
        host.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = host.getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        File temp = new File(main.getCacheDir(), "temp.png");
        assertEquals(Uri.fromFile(temp), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        // The file is written before the crop result is delivered, because the next step reads
        // cache/temp.png.
        writeCrop(temp);

        // UCrop's result intent carries nothing here; the file at the output URI is what the flow
        // uses.
        host.receiveResult(crop, Activity.RESULT_OK, new Intent());
        Intent quantizeIntent = host.getNextStartedActivity();
        assertEquals(QuantizeActivity.class.getName(), quantizeIntent.getComponent().getClassName());
        // Robolectric does not launch activities from startActivity, so QuantizeActivity is
        // started from the recorded intent.
        QuantizeActivity quantize = AppHost.start(QuantizeActivity.class, quantizeIntent);
        View tick = quantize.findViewById(R.id.tick_btn);
        // The tick button becomes visible only once the image is ready, so the test polls for it
        // before it touches the seek bars.
        AppHost.waitFor(() -> tick.getVisibility() == View.VISIBLE);
        assertNull("the progress dialog closed", quantize.getSupportFragmentManager().findFragmentByTag("progress"));
        // The test expects size progress 40 to mean a 50x50 grid and colour progress 1 to mean 16
        // colours, as the two labels then confirm.
        quantize.image_size.setProgress(40);
        quantize.image_colors.setProgress(1);
        assertEquals("50x50", ((TextView) quantize.findViewById(R.id.thumb_text_size)).getText().toString());
        assertEquals("16", ((TextView) quantize.findViewById(R.id.thumb_text_color)).getText().toString());
        // Pressing the tick saves both files and closes the activity.
        tick.performClick();
        assertTrue(quantize.isFinishing());

        File dir = new File(main.getFilesDir(), "selfie");
        Bitmap selfie = BitmapFactory.decodeFile(new File(dir, "selfie_0.png").getPath());
        Bitmap palette = BitmapFactory.decodeFile(new File(dir, "palette_selfie_0.png").getPath());
        assertNotNull("selfie saved", selfie);
        assertNotNull("palette saved", palette);
        assertEquals(50, selfie.getWidth());
        assertEquals(50, selfie.getHeight());
        Set<Integer> paletteColours = new HashSet<>();
        // Only the palette's first row is read, one colour per pixel, into a set so repeated
        // colours count once.
        for (int x = 0; x < palette.getWidth(); x++) paletteColours.add(palette.getPixel(x, 0));
        // More than one colour and no more than 16: the 25-colour crop must be reduced, but not
        // down to a single colour.
        assertTrue("at most 16 colours: " + paletteColours.size(), paletteColours.size() <= 16 && paletteColours.size() > 1);
        // Every one of the 2,500 pixels of the 50x50 selfie must use a palette colour.
        for (int y = 0; y < 50; y++)
            for (int x = 0; x < 50; x++)
                assertTrue("pixel " + x + "," + y + " from the palette", paletteColours.contains(selfie.getPixel(x, y)));
        // The counter in the "quantize" preferences starts at 0 and must be 1 after one saved
        // selfie.
        assertEquals(1, main.getSharedPreferences("quantize", Context.MODE_PRIVATE).getInt("count", 0));

        // Back in the main screen the selfie tab lists the new picture.
        host.receiveResult(quantizeIntent, Activity.RESULT_OK, null);
        // Polled rather than checked once, because the list may update after the result has been
        // handled.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void galleryNeedsStoragePermission() {
        MainActivity main = AppHost.startMain(true);
        ShadowActivity host = shadowOf(main);

        // Storage is not granted here, so choosing the gallery requests permission with request
        // code 2 instead of opening the chooser.
        main.thirdChooseGallery();
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        host.getNextStartedActivity();                      // the system's permission dialog
        // With both permissions denied, a toast explains the need and no chooser starts.
        main.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.ava_permission_required), ShadowToast.getTextOfLatestToast());
        assertNull("no chooser", host.getNextStartedActivity());

        // A granted result for the same request code resumes the gallery flow.
        main.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, host.getNextStartedActivity().getAction());
    }

    @Test
    public void cameraPhotoGoesToUCropAfterTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = AppHost.mainController(true);
        MainActivity main = controller.get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, STORAGE[0], STORAGE[1]);
        // The camera feature and a resolvable capture activity are both set so that
        // thirdChooseCamera finds an app to start.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        main.thirdChooseCamera();
        // The capture intent carries the URI the camera app should write to; the same URI must
        // reach UCrop.
        Uri photo = shadowOf(main).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        controller.recreate();   // while the camera app is in front
        MainActivity again = controller.get();
        // Request code 3 with null data: the result carries no URI, so the new instance can only
        // find the photo from what it kept across recreation.
        again.onActivityResult(3, Activity.RESULT_OK, null);
        Intent crop = shadowOf(again).getNextStartedActivity();
        assertEquals(photo, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    private static RecyclerView openSelfieTab(MainActivity main) {
        main.findViewById(R.id.selfie).performClick();
        RecyclerView list = main.findViewById(R.id.selfie_frag).findViewById(R.id.gallery_image_list);
        // The adapter may not be set yet when the tab opens, so it is polled before the items are
        // counted.
        AppHost.waitFor(() -> list.getAdapter() != null);
        assertEquals("no selfies yet", 0, list.getAdapter().getItemCount());
        return list;
    }

    /** A 150x150 crop in 25 blocks of distinct colours, more than the 16 asked for. */
    private static void writeCrop(File file) throws Exception {
        Bitmap crop = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 150; x++) {
                // 150 / 30 gives 5 blocks per side, with block indices 0 to 4.
                int bx = x / 30, by = y / 30;
                // Red and green step by 50 per block, so every block's colour differs; for example
                // bx 1, by 2 gives rgb(90, 140, 140), and blue stays between 40 and 200.
                crop.setPixel(x, y, Color.rgb(40 + bx * 50, 40 + by * 50, 200 - (bx + by) * 20));
            }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so all 25 colours reach QuantizeActivity unchanged.
            crop.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
