package com.pm.pixelart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.ImageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paint-by-numbers canvas: every non-transparent pixel of the picture is a cell, drawn
 * HIGH_QUALITY content pixels wide. It sits inside a ZoomLayout, so touch coordinates are in
 * content units and the zoom fields below only serve to skip cells that are off screen.
 */
public class PaintView extends View {

    /** Content pixels per cell: a 100-cell picture is a 4000 px wide view. */
    public static final int HIGH_QUALITY = 40;
    /** Side of the square the bomb tool paints, in cells (5x5 around the tapped cell). */
    private static final int BOMB_SIZE = 5;

    public interface ToolCallback {
        void onFinishUsingTool(String toolName);

        void onFinishPainting();
    }

    public ToolCallback toolCallback;

    public float zoomLevel = 1f, zoomPanX, zoomPanY;
    public int zlWidth, zlHeight;
    public float zoomNeededToDraw = 1f;
    public List<Integer> paletteColorsRgb = new ArrayList<>();
    /** 0 paint, 1 fill tool, 2 bomb tool. */
    public int currMode = 0;

    private int imgWidth, imgHeight;
    // Per cell, row by row: the picture's colour (0 for a transparent pixel, which is no cell),
    // its 1-based number, and the colour painted so far (0 when unpainted).
    private int[] colors;
    private int[] numbers;
    private int[] painted;
    private int[] greys;
    private String modPath;
    private boolean finishedAtLoad;
    private boolean finishNotified;

    private int selectedIndex = 0;
    private boolean dragPainting;
    private float lastX, lastY;

    private volatile Thread countThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect cellRect = new Rect();

    public PaintView(Context context) {
        super(context);
        init();
    }

    public PaintView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(HIGH_QUALITY * 0.45f);
    }

    /**
     * Reads the picture, builds the palette and numbers, and restores the saved work.
     */
    public void loadImage(ImageFile file) {
        Bitmap bmp = Helper.loadImageFile(getContext(), file);
        if (bmp == null) return;
        imgWidth = bmp.getWidth();
        imgHeight = bmp.getHeight();
        int count = imgWidth * imgHeight;
        colors = new int[count];
        bmp.getPixels(colors, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        // A selfie's palette file comes first, in its order; any colour it lacks (and every colour
        // of other pictures) is added in order of first appearance.
        List<Integer> palette = new ArrayList<>();
        if (file.source.equalsIgnoreCase("selfie")) {
            Bitmap pal = BitmapFactory.decodeFile(new File(file.path_before, "palette_" + file.file_name).getPath());
            if (pal != null) {
                int[] pixels = new int[pal.getWidth() * pal.getHeight()];
                pal.getPixels(pixels, 0, pal.getWidth(), 0, 0, pal.getWidth(), pal.getHeight());
                for (int c : pixels)
                    if (Color.alpha(c) != 0 && !palette.contains(c)) palette.add(c);
            }
        }
        Map<Integer, Integer> indexOf = new HashMap<>();
        for (int i = 0; i < palette.size(); i++) indexOf.put(palette.get(i), i);

        numbers = new int[count];
        for (int i = 0; i < count; i++) {
            if (Color.alpha(colors[i]) == 0) {
                colors[i] = 0;
                continue;
            }
            Integer index = indexOf.get(colors[i]);
            if (index == null) {
                index = palette.size();
                palette.add(colors[i]);
                indexOf.put(colors[i], index);
            }
            numbers[i] = index + 1;
        }
        paletteColorsRgb = palette;

        // Each number's light grey follows its colour's brightness (190..245).
        greys = new int[palette.size()];
        for (int i = 0; i < greys.length; i++) {
            int c = palette.get(i);
            int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            int g = 190 + lum * 55 / 255;
            greys[i] = Color.rgb(g, g, g);
        }

        painted = new int[count];
        modPath = Helper.getSavedResultPath(getContext(), file, "mod");
        if (new File(modPath).exists()) {
            Bitmap mod = BitmapFactory.decodeFile(modPath);
            if (mod != null) {
                int[] saved = new int[count];
                mod.getPixels(saved, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                for (int i = 0; i < count; i++)
                    if (colors[i] != 0 && Color.alpha(saved[i]) != 0) painted[i] = saved[i];
            }
        }
        finishedAtLoad = countRight() == countCells();

        // Cells must be about 1/16 of the screen wide to read and paint: 1 up to 16 cells, then
        // the longer side / 16 (6.25 for 100 cells).
        zoomNeededToDraw = Math.max(1f, Math.max(imgWidth, imgHeight) / 16f);

        requestLayout();
        invalidate();
    }

    public void selectColor(int index) {
        selectedIndex = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(imgWidth * HIGH_QUALITY, imgHeight * HIGH_QUALITY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors == null) return;

        // Only the cells in the ZoomLayout's window are drawn. The scale used is never above the
        // real one (content fitted inside the layout, and at most 1:1), so nothing visible is
        // skipped.
        int x0 = 0, y0 = 0, x1 = imgWidth, y1 = imgHeight;
        if (zlWidth > 0 && zlHeight > 0 && getWidth() > 0 && getHeight() > 0 && zoomLevel > 0) {
            float base = Math.min(1f, Math.min(zlWidth / (float) getWidth(), zlHeight / (float) getHeight()));
            float scale = zoomLevel * base;
            x0 = Math.max(0, (int) (-zoomPanX / HIGH_QUALITY) - 1);
            y0 = Math.max(0, (int) (-zoomPanY / HIGH_QUALITY) - 1);
            x1 = Math.min(imgWidth, (int) ((-zoomPanX + zlWidth / scale) / HIGH_QUALITY) + 2);
            y1 = Math.min(imgHeight, (int) ((-zoomPanY + zlHeight / scale) / HIGH_QUALITY) + 2);
        }

        boolean showNumbers = zoomLevel >= zoomNeededToDraw;
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;

        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int i = y * imgWidth + x;
                if (colors[i] == 0) continue;
                int num = numbers[i];
                int left = x * HIGH_QUALITY, top = y * HIGH_QUALITY;
                int textColor;

                if (painted[i] != 0) {
                    cellRect.set(left, top, left + HIGH_QUALITY, top + HIGH_QUALITY);
                    fillPaint.setColor(painted[i]);
                    canvas.drawRect(cellRect, fillPaint);
                    // A wrong colour keeps its number so it can be found and repainted.
                    if (painted[i] == colors[i] || !showNumbers) continue;
                    textColor = isDark(painted[i]) ? Color.WHITE : Color.BLACK;
                } else {
                    // Unpainted cells are inset by one pixel so the grid shows.
                    cellRect.set(left + 1, top + 1, left + HIGH_QUALITY - 1, top + HIGH_QUALITY - 1);
                    int grey = greys[num - 1];
                    if (num == selectedIndex + 1) {
                        // The cells of the selected number are marked in a darker grey.
                        int g = Color.red(grey) - 90;
                        grey = Color.rgb(g, g, g);
                        textColor = Color.WHITE;
                    } else {
                        textColor = Color.DKGRAY;
                    }
                    fillPaint.setColor(grey);
                    canvas.drawRect(cellRect, fillPaint);
                    if (!showNumbers) continue;
                }
                textPaint.setColor(textColor);
                canvas.drawText(String.valueOf(num), left + HIGH_QUALITY / 2f, top + HIGH_QUALITY / 2f + textOffset, textPaint);
            }
        }
    }

    private static boolean isDark(int c) {
        return Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colors == null) return false;

        if (currMode == 1 || currMode == 2) {
            // A tap: a drag is taken by the ZoomLayout as a pan, which cancels this gesture.
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                useTool(cellAt(event.getX(), event.getY()), currMode == 1 ? "fill_tool" : "bomb_tool");
            return true;
        }

        // Mode 0: below the drawing zoom the ZoomLayout gets every gesture.
        if (zoomLevel < zoomNeededToDraw) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // One finger paints; the ZoomLayout must not turn the drag into a pan.
                dragPainting = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                lastY = event.getY();
                paintCell(cellAt(lastX, lastY));
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger hands the gesture back to the ZoomLayout (pinch and pan).
                dragPainting = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragPainting) break;
                for (int h = 0; h < event.getHistorySize(); h++)
                    paintLine(event.getHistoricalX(h), event.getHistoricalY(h));
                paintLine(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPainting = false;
                break;
        }
        return true;
    }

    /** Paints every cell on the segment from the last touch point, so fast drags skip none. */
    private void paintLine(float x, float y) {
        float dx = x - lastX, dy = y - lastY;
        int steps = (int) (Math.max(Math.abs(dx), Math.abs(dy)) / (HIGH_QUALITY / 2f)) + 1;
        for (int s = 1; s <= steps; s++)
            paintCell(cellAt(lastX + dx * s / steps, lastY + dy * s / steps));
        lastX = x;
        lastY = y;
    }

    private int cellAt(float x, float y) {
        if (x < 0 || y < 0) return -1;
        int cx = (int) (x / HIGH_QUALITY), cy = (int) (y / HIGH_QUALITY);
        if (cx >= imgWidth || cy >= imgHeight) return -1;
        return cy * imgWidth + cx;
    }

    private void paintCell(int i) {
        if (i < 0 || colors[i] == 0) return;
        painted[i] = selectedIndex < 0 ? 0 : paletteColorsRgb.get(selectedIndex);
    }

    private void useTool(int i, String toolName) {
        if (i < 0) return;
        int cx = i % imgWidth, cy = i / imgWidth;
        if (toolName.equals("fill_tool")) {
            int num = numbers[i];
            if (num == 0) return;
            // Flood over 4-neighbours that carry the tapped cell's number.
            boolean[] seen = new boolean[colors.length];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(i);
            seen[i] = true;
            while (!queue.isEmpty()) {
                int c = queue.poll();
                painted[c] = colors[c];
                int x = c % imgWidth, y = c / imgWidth;
                int[] next = {x > 0 ? c - 1 : -1, x < imgWidth - 1 ? c + 1 : -1,
                        y > 0 ? c - imgWidth : -1, y < imgHeight - 1 ? c + imgWidth : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && numbers[n] == num) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
        } else {
            int r = BOMB_SIZE / 2;
            for (int y = Math.max(0, cy - r); y <= Math.min(imgHeight - 1, cy + r); y++)
                for (int x = Math.max(0, cx - r); x <= Math.min(imgWidth - 1, cx + r); x++)
                    painted[y * imgWidth + x] = colors[y * imgWidth + x];
        }
        invalidate();
        new Helper(getContext()).decreaseTool(toolName);
        toolCallback.onFinishUsingTool(toolName);
    }

    /**
     * Bounding rectangle in cells (right and bottom exclusive) of the largest 4-connected group
     * of cells not painted right, or null when every cell is right.
     */
    public Rect getMaxRect() {
        if (colors == null) return null;
        boolean[] seen = new boolean[colors.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        Rect best = null;
        int bestSize = 0;
        for (int start = 0; start < colors.length; start++) {
            if (seen[start] || isRight(start)) continue;
            seen[start] = true;
            queue.add(start);
            int size = 0;
            Rect rect = new Rect(imgWidth, imgHeight, 0, 0);
            while (!queue.isEmpty()) {
                int c = queue.poll();
                size++;
                int x = c % imgWidth, y = c / imgWidth;
                rect.union(x, y, x + 1, y + 1);
                int[] next = {x > 0 ? c - 1 : -1, x < imgWidth - 1 ? c + 1 : -1,
                        y > 0 ? c - imgWidth : -1, y < imgHeight - 1 ? c + imgWidth : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && !isRight(n)) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = rect;
            }
        }
        return best;
    }

    /** A transparent pixel is no cell, so it counts as right. */
    private boolean isRight(int i) {
        return painted[i] == colors[i];
    }

    private int countCells() {
        int n = 0;
        for (int c : colors) if (c != 0) n++;
        return n;
    }

    private int countRight() {
        int n = 0;
        for (int i = 0; i < colors.length; i++) if (colors[i] != 0 && isRight(i)) n++;
        return n;
    }

    /**
     * Writes the painted cells (the rest transparent) to the "mod" PNG and flags the work in the
     * "main" preferences as unfinished (true) or finished (false).
     */
    public void saveChanges() {
        if (colors == null) return;
        Bitmap bmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        bmp.setPixels(painted, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        try (FileOutputStream out = new FileOutputStream(modPath)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean finished = countRight() == countCells();
        getContext().getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean(modPath, !finished).apply();
    }

    /**
     * Watches for the last cell becoming right and then posts onFinishPainting once. Does nothing
     * while a count thread already runs.
     */
    public void startCountThread() {
        if (countThread != null) return;
        countThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until finalize() replaces or clears countThread.
                while (countThread == Thread.currentThread()) {
                    if (colors != null && !finishedAtLoad && !finishNotified && countRight() == countCells()) {
                        finishNotified = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                toolCallback.onFinishPainting();
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        countThread.start();
    }

    /** Stops the count thread; safe to call any number of times. */
    @Override
    public void finalize() {
        Thread t = countThread;
        countThread = null;
        if (t != null) t.interrupt();
    }
}
