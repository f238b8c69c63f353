/*
 * Turns the image cached as temp.png into pixel-art candidates. A worker thread scales it to
 * 100x100, saves that as tempx.png, and quantizes it with PnnLABQuantizer once for each palette
 * size in colorCounts, storing the results in quantized. A progress dialog covers the hidden
 * controls until the results are ready. Two seek bars then choose the grid side (10 to 100 px) and
 * the palette, and onProgressChanged redraws the preview with unfiltered scaling. The tick button
 * writes the chosen image and its palette into the selfie folder, numbered by a counter in the
 * "quantize" preferences, and then finishes.
 */
package com.pm.pixelart.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.nQuant.PnnLABQuantizer;
import com.android.nQuant.PnnQuantizer;
import com.android.nQuant.QuantizeResult;
import com.pm.pixelart.R;
import com.pm.pixelart.fragments.DelayedProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class QuantizeActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    private DelayedProgressDialog progressDialog;

    /**
     * Index k holds the result for colorCounts[k]. It is filled on the worker thread and read on
     * the UI thread only after the seek bar listeners and the tick button are enabled.
     */
    private QuantizeResult[] quantized;
    public SeekBar image_size;
    public SeekBar image_colors;
    public ImageView preview;
    /**
     * The colour seek bar's progress, 0 to 3, indexes both this array and quantized.
     */
    private int[] colorCounts = new int[] { 10, 16, 24, 32 };
    private TextView size_thumb;
    private TextView color_thumb;
    private Thread currTask;
    private TextView label_size;
    private TextView label_colors;
    private ImageView tick_btn;
    private ImageView back_btn;
    private TextView title;
    /**
     * A size seek bar progress p gives a square side of p + MIN_IMGSIZE. For example, the maximum
     * progress of 90 gives 100.
     */
    private int MAX_IMGSIZE = 100;
    private int MIN_IMGSIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quantize);
        preview = findViewById(R.id.preview);
        image_size = findViewById(R.id.image_size);
        image_colors = findViewById(R.id.image_colors);
        // Every control stays hidden until quantization finishes, so nothing can read quantized
        // before it is filled.
        image_size.setVisibility(View.INVISIBLE);
        image_colors.setVisibility(View.INVISIBLE);
        size_thumb = findViewById(R.id.thumb_text_size);
        color_thumb = findViewById(R.id.thumb_text_color);
        label_size = findViewById(R.id.size_label);
        label_colors = findViewById(R.id.colors_label);
        size_thumb.setVisibility(View.INVISIBLE);
        color_thumb.setVisibility(View.INVISIBLE);
        label_size.setVisibility(View.INVISIBLE);
        label_colors.setVisibility(View.INVISIBLE);
        tick_btn = findViewById(R.id.tick_btn);
        tick_btn.setVisibility(View.INVISIBLE);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.INVISIBLE);
        title = findViewById(R.id.title);
        title.setVisibility(View.INVISIBLE);
        progressDialog = new DelayedProgressDialog();
        progressDialog.show(getSupportFragmentManager(), "progress");

        if (currTask != null) {
            if (currTask.isAlive()) {
                try {
                    currTask.interrupt();
                } catch (Exception e) {
                }
            }
        }
        currTask = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File tempfile = new File(getCacheDir(), "temp.png");
                    FileInputStream fis = new FileInputStream(tempfile);
                    Bitmap bmp = BitmapFactory.decodeStream(fis);
                    fis.close();
                    // The image is forced to a 100x100 square whatever its aspect ratio, with
                    // filtering off so pixels stay sharp.
                    bmp = Bitmap.createScaledBitmap(bmp, MAX_IMGSIZE, MAX_IMGSIZE, false);
                    File fx = new File(getCacheDir(), "tempx.png");
                    if (fx.exists()) fx.delete();
                    FileOutputStream fos = new FileOutputStream(fx);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    // The quantizer takes a file path, which is why the scaled bitmap is written
                    // to tempx.png first.
                    PnnQuantizer pnnLABQuantizer = new PnnLABQuantizer(fx.getPath());

                    quantized = new QuantizeResult[colorCounts.length];

                    int loopQ = 0;
                    // Runs one full quantization per palette size, four in total. This loop is the
                    // slow part that the progress dialog covers.
                    for (int qz : colorCounts) {
                        QuantizeResult qr = pnnLABQuantizer.convert(qz, false);
                        quantized[loopQ] = qr;
                        loopQ++;
                    }
                    // Views may only be touched on the main thread, so all setup after the work is
                    // posted here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            image_size.setVisibility(View.VISIBLE);
                            image_colors.setVisibility(View.VISIBLE);
                            image_colors.setProgress(0);
                            // With four palette sizes the maximum is 3.
                            image_colors.setMax(colorCounts.length - 1);
                            image_colors.setOnSeekBarChangeListener(QuantizeActivity.this);
                            image_colors.setTag("colors");

                            image_size.setMax(MAX_IMGSIZE - MIN_IMGSIZE);
                            // Starts at full size, progress 90, which is a 100x100 grid.
                            image_size.setProgress(MAX_IMGSIZE - MIN_IMGSIZE);
                            image_size.setOnSeekBarChangeListener(QuantizeActivity.this);

                            image_size.setTag("size");

                            image_size.invalidate();
                            image_colors.invalidate();

                            size_thumb.setVisibility(View.VISIBLE);
                            color_thumb.setVisibility(View.VISIBLE);

                            label_colors.setVisibility(View.VISIBLE);
                            label_size.setVisibility(View.VISIBLE);

                            tick_btn.setVisibility(View.VISIBLE);
                            back_btn.setVisibility(View.VISIBLE);
                            title.setVisibility(View.VISIBLE);
                            // The progress values were set before the listeners were attached, so
                            // these manual calls place the thumb captions and set their text.
                            onProgressChanged(image_size, image_size.getProgress(), true);
                            onProgressChanged(image_colors, image_colors.getProgress(), true);
                            // Replaces the preview with the unscaled 10-colour result. It matches
                            // the start state, which is the first palette at 100x100.
                            BitmapDrawable drawable = new BitmapDrawable(quantized[0].quantized_image);
                            drawable.setAntiAlias(false);
                            drawable.setFilterBitmap(false);
                            preview.setImageDrawable(drawable);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    });
                }
            }
        });
        currTask.start();

        tick_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = getSharedPreferences("quantize", Context.MODE_PRIVATE);
                // Builds the final image from the selected palette at the chosen side. For
                // example, a size progress of 40 gives 50x50.
                Bitmap ximg = Bitmap.createScaledBitmap(quantized[image_colors.getProgress()].quantized_image, MIN_IMGSIZE + image_size.getProgress(), MIN_IMGSIZE + image_size.getProgress(), false);
                // The counter supplies the file suffix, so each save writes new names. It is
                // incremented even if a write failed, since failures are only printed.
                int count = sharedPreferences.getInt("count", 0);
                String fn = String.valueOf(count);
                File sfolder = new File(getFilesDir(), "selfie");
                File file = new File(sfolder, "selfie_" + fn + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ximg.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The palette image shares the same suffix as its picture, so the two files stay
                // paired by name.
                file = new File(sfolder, "palette_selfie_" + fn + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    quantized[image_colors.getProgress()].quantized_palette.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                count++;
                sharedPreferences.edit().putInt("count", count).apply();

                finish();
            }
        });
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Interrupts the worker thread before leaving, if it is still running.
        if (currTask != null) {
            if (currTask.isAlive()) {
                try {
                    currTask.interrupt();
                } catch (Exception e) {}
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Interrupts a worker that is still running when the activity goes away.
        if (currTask != null) {
            if (currTask.isAlive()) {
                try {
                    currTask.interrupt();
                } catch (Exception e) {}
            }
        }
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Tags are set in the UI setup and tell the two bars apart. Any bar not tagged "size" is
        // treated as the colour bar.
        if (((String)seekBar.getTag()).equalsIgnoreCase("size")) {
            // Rescales the currently selected palette result to the new side of i + 10.
            Bitmap scaled = Bitmap.createScaledBitmap(quantized[image_colors.getProgress()].quantized_image, i + MIN_IMGSIZE, i + MIN_IMGSIZE, false);
            BitmapDrawable drawable = new BitmapDrawable(scaled);
            drawable.setAntiAlias(false);
            drawable.setFilterBitmap(false);
            preview.setImageDrawable(drawable);

            // Centres the caption on the thumb by moving it left by half its measured width.
            int pos = calculateX(size_thumb, seekBar, i);
            size_thumb.setX(pos - size_thumb.getMeasuredWidth() / 2f);

            size_thumb.setText((i + MIN_IMGSIZE) + "x" + (i + MIN_IMGSIZE));
        } else {
            // Here i indexes the palette results, and the side comes from the size bar.
            Bitmap scaled = Bitmap.createScaledBitmap(quantized[i].quantized_image, MIN_IMGSIZE + image_size.getProgress(), MIN_IMGSIZE + image_size.getProgress(), false);
            BitmapDrawable drawable = new BitmapDrawable(scaled);
            drawable.setAntiAlias(false);
            drawable.setFilterBitmap(false);
            preview.setImageDrawable(drawable);

            int pos = calculateX(color_thumb, seekBar, i);
            color_thumb.setX(pos - color_thumb.getMeasuredWidth() / 2f);
            color_thumb.setText(String.valueOf(colorCounts[i]));
        }
    }

    /**
     * Computes a caption x position from the thumb's share of the track. The position is clamped
     * so the caption stays 16 px inside the screen's right edge, then shifted back by a correction
     * that grows with progress and moved by the bar's left edge and thumb offset. For example,
     * with width 1000, thumb offset 40, max 90 and number 45: fullWidth is 920, i is 20 + 460 =
     * 480, the correction is (int)(0.5 × 40 × 1.64) = 32, and the result is 488 plus getLeft().
     * getMax is 3 or 90 here, never 0.
     */
    public int calculateX(TextView caption, SeekBar seekBar, int number) {
        int fullWidth = seekBar.getWidth() - 2 * seekBar.getThumbOffset();
        int i = seekBar.getThumbOffset() / 2 + (fullWidth * number / seekBar.getMax());
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        if (i + caption.getMeasuredWidth() > width) {
            i = width - caption.getMeasuredWidth() - 16;
        }
        return (((i - (int) ((float) number / seekBar.getMax() * seekBar.getThumbOffset() * 1.64f)) + seekBar.getLeft()) + seekBar.getThumbOffset());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
