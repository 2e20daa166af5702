/*
 * Shows video frames with a text overlay drawn on top. The overlay holds the DVR name at top left,
 * an optional resolution line, FPS and KBPS at top centre, the stream timestamp at top right, and
 * a zoom label. updateInfo is called once per frame: it adds frame and byte counts to a two-slot
 * ring. When the wall-clock second changes, it averages the filled slots into FPS and BPS and
 * stores the frame's timestamp. onDraw only reads these fields. setTextSize and setDvrName drop
 * the cached name cut so the next draw measures it again.
 */
package com.garnotro.DVRoid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garnotro.DVRoid.datahandler.DvrStreamInfo;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")

public class DVRImage extends ImageView {

    /**
     * Number of one-second slots averaged into FPS and BPS.
     */
    public static final int MAX_FPS_COUNT = 2;
    private long dvrTime;
    Date currentTime;
    private int FPS; // frames per second
    private int BPS; // kilobytes per second
    private int[] fpsBytes; // bytes list array for MAX_FPS_COUNT periods
    private int[] fpsFrames; // frame count list for MAX_FPS_COUNT periods
    /**
     * Slots included in the average; starts at 1 and grows to MAX_FPS_COUNT, so the first seconds
     * are not diluted by empty slots.
     */
    private int fpsCount; // period count
    private int fpsPos; // array position for writing
    /**
     * Wall-clock time in whole seconds of the last roll-over; 0 makes the very first update roll
     * over at once.
     */
    private long fpsTime; // time to check FPS
    /**
     * m_dz and resol_over are static, so setting them on one view changes what every DVRImage
     * draws.
     */
    private static String m_dz = "";
    private static String resol_over = "";
    private boolean showfps;
    private boolean osdOn;
    private String dvrName = "";
    /**
     * Number of name characters to draw; -1 asks onDraw to measure it again.
     */
    private int dvrName_w = -1;
    private int textsize = 11;

    private boolean m_zoomed = false;
    private float m_zoomx = 1.0f;
    /**
     * When 1, onDraw draws resol_over on the second text line.
     */
    private int resolution_chk = 0;

    Paint strokePaint, textPaint;
    SimpleDateFormat formatter;

    public DVRImage(Context context) {
        super(context);
        init_constructor();
    }

    public DVRImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_constructor();
    }

    public DVRImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_constructor();
    }

    public void set_dz(String dz) {
        m_dz = dz;
    }

    public void set_resolution_chk(int resol) {
        resolution_chk = resol;

    }

    public int get_resolution_chk() {
        return resolution_chk;
    }

    public void set_resolution_string(String resolution) {
        resol_over = resolution;

    }

    public void set_zoom(boolean zoomed, float zoomx) {
        m_zoomed = zoomed;
        m_zoomx = zoomx;
    }

    /**
     * Compares against getLeft and getTop, so x and y must be in the parent's coordinates; points
     * exactly on an edge count as outside.
     */
    public boolean isClicked(float x, float y) {
        return (x > getLeft() && x < getLeft() + getWidth() && y > getTop() && y < getTop() + getHeight()) ? true
                : false;
    }

    public void setTextSize(int size) {
        textsize = size;
        strokePaint.setTextSize(textsize);
        textPaint.setTextSize(textsize);
        // New text size changes character widths, so the cached name cut must be measured again.
        dvrName_w = -1;
    }

    public void setDvrName(String name) {
        dvrName = name;
        dvrName_w = -1;
    }

    public void setShowfps(boolean show) {
        showfps = show;
    }

    public void setOsdOn(boolean show) {
        osdOn = show;
    }

    public int getFPS() {
        return FPS;
    }

    public int getBPS() {
        return BPS;
    }

    private void init_constructor() {
        FPS = 0;
        BPS = 0;
        fpsBytes = new int[MAX_FPS_COUNT];
        fpsFrames = new int[MAX_FPS_COUNT];
        fpsCount = 1;
        fpsPos = 0;
        fpsTime = 0;
        showfps = false;
        osdOn = true;
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setARGB(0xff, 0x00, 0x00, 0x00);
        strokePaint.setTextSize(textsize);
        strokePaint.setTypeface(Typeface.DEFAULT);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Integer division: the default size 11 gives a stroke width of 2; the black stroke drawn
        // under the white fill outlines the text.
        strokePaint.setStrokeWidth(textsize / 4);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        textPaint.setTextSize(textsize);
        textPaint.setTypeface(Typeface.DEFAULT);
        formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Formats in GMT so the stream's millisecond timestamp is shown without the device's
        // time-zone offset.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        strokePaint.setTextAlign(Align.LEFT);
        textPaint.setTextAlign(Align.LEFT);
        if (dvrName_w < 0) {
            int w;
            // Fits the name into half of the width left after the FPS text. Example: a 400-pixel
            // canvas and 100 pixels of FPS text leave 150 pixels for the name.
            w = textPaint.breakText(
                    dvrName,
                    true,
                    (canvas.getWidth() - textPaint.measureText(" " + FPS + "(FPS)/" + BPS + "(KBPS)")) / 2,
                    null);

            if (w > dvrName.length()) {
                w = dvrName.length();
            }
            dvrName_w = w;
        } else if (dvrName_w > dvrName.length()) {
            dvrName_w = dvrName.length();
        }
        // Stroke first, then fill on top at the same point, so each text item gets a dark outline.
        canvas.drawText(dvrName.substring(0, dvrName_w), 0, textsize, strokePaint);
        canvas.drawText(dvrName.substring(0, dvrName_w), 0, textsize, textPaint);
        if (resolution_chk == 1) {
            // Second line at y = 2 * textsize + 10, which is 32 with the default size 11.
            canvas.drawText(resol_over, 0, (textsize * 2) + 10, strokePaint);
            canvas.drawText(resol_over, 0, (textsize * 2) + 10, textPaint);
        }
        if (osdOn) {
            if (showfps) {
                strokePaint.setTextAlign(Align.CENTER);
                textPaint.setTextAlign(Align.CENTER);
                canvas.drawText(FPS + "(FPS)/" + BPS + "(KBPS)", canvas.getWidth() / 2, textsize, strokePaint);
                canvas.drawText(FPS + "(FPS)/" + BPS + "(KBPS)", canvas.getWidth() / 2, textsize, textPaint);
            }
            // dvrTime stays 0 until updateInfo has run, and updateInfo also sets currentTime.
            if (dvrTime > 0) {
                strokePaint.setTextAlign(Align.RIGHT);
                textPaint.setTextAlign(Align.RIGHT);
                String dateString = formatter.format(currentTime);
                canvas.drawText(dateString, canvas.getWidth(), textsize, strokePaint);
                canvas.drawText(dateString, canvas.getWidth(), textsize, textPaint);
            }
        }
        if (m_zoomed) {
            strokePaint.setTextAlign(Align.CENTER);
            textPaint.setTextAlign(Align.CENTER);
            // Example: a zoom of 1.5 gives " 1.50x", appended after m_dz.
            String x = String.format(" %.2fx", m_zoomx);
            // With the OSD on, the first line is taken by the FPS and time text, so the zoom label
            // moves to the second line.
            if (osdOn) {
                canvas.drawText(m_dz + x, canvas.getWidth() / 2, (textsize * 2) + 10, strokePaint);
                canvas.drawText(m_dz + x, canvas.getWidth() / 2, (textsize * 2) + 10, textPaint);
            } else {
                canvas.drawText(m_dz + x, canvas.getWidth() / 2, textsize, strokePaint);
                canvas.drawText(m_dz + x, canvas.getWidth() / 2, textsize, textPaint);
            }
        }
    }

    public void updateInfo(DvrStreamInfo streamInfo) {
        // Adds this frame to the slot for the current second.
        fpsBytes[fpsPos] += streamInfo.cur_size;
        fpsFrames[fpsPos]++;
        long cur = System.currentTimeMillis() / 1000;
        // Runs on the first frame after the wall second changes. Example: 25 frames in slot 0 with
        // fpsCount 1 give FPS 25. fpsCount becomes 2, and the next roll-over averages both slots.
        // The first call rolls over at once, so FPS starts out as 1.
        if (fpsTime != cur) {
            long fpsByteTotal = 0;
            long fpsFrameTotal = 0;
            for (int i = 0; i < fpsCount; i++) {
                fpsByteTotal += fpsBytes[i % MAX_FPS_COUNT];
                fpsFrameTotal += fpsFrames[i % MAX_FPS_COUNT];
            }
            FPS = (int) (fpsFrameTotal / fpsCount);
            BPS = (int) (fpsByteTotal / fpsCount / 1024);
            if (++fpsCount > MAX_FPS_COUNT) {
                fpsCount = MAX_FPS_COUNT;
            }
            fpsPos = (fpsPos + 1) % MAX_FPS_COUNT;
            // Clears the slot about to be written, dropping the oldest second from the average.
            fpsBytes[fpsPos] = 0;
            fpsFrames[fpsPos] = 0;
            fpsTime = cur;
        }
        dvrTime = streamInfo.time;
        // time is in milliseconds; Date wraps it for the formatter, and a positive dvrTime lets
        // onDraw show it.
        currentTime = new Date(dvrTime);

    }

}
