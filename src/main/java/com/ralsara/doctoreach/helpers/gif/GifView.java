/*
 * Decodes a GIF raw resource into an android.graphics.Movie and animates it by redrawing itself.
 * The playback position comes from the uptime clock: movieStart anchors the current loop, and
 * play() moves it back by pausedTime so the animation resumes where pause() left it. onDraw keeps
 * requesting frames only while playing.
 */
package com.ralsara.doctoreach.helpers.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource, scaled to fit the view. Draws nothing while no GIF is decoded.
 */
public class GifView extends View {

    private Movie movie;
    /**
     * Starts false, so after setGif the frame at time 0 is shown until play() is called.
     */
    private boolean playing = false;
    // Uptime at which the current loop of the GIF started.
    private long movieStart;
    // Position in the GIF, in ms, kept while paused.
    private int pausedTime = 0;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGif(int resId) {
        InputStream is = getResources().openRawResource(resId);
        movie = Movie.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both are reset, so a newly set GIF starts at time 0 whether it is currently paused or
        // playing.
        pausedTime = 0;
        movieStart = SystemClock.uptimeMillis();
        // The measured size depends on the movie's dimensions, so a new GIF needs a new layout
        // pass.
        requestLayout();
        invalidate();
    }

    public void play() {
        if (playing)
            return;
        playing = true;
        // Example: paused at 300 ms and played again at uptime 10000, movieStart becomes 9700, so
        // currentTime resumes at 300.
        movieStart = SystemClock.uptimeMillis() - pausedTime;
        invalidate();
    }

    public void pause() {
        if (!playing)
            return;
        pausedTime = currentTime();
        playing = false;
    }

    private int currentTime() {
        int duration = movie == null ? 0 : movie.duration();
        // Covers a missing movie and a zero duration, such as a single-frame GIF, and keeps the
        // modulo below from dividing by zero.
        if (duration <= 0)
            return 0;
        // Example: duration 1000 with 2500 ms elapsed gives 500, the middle of the third loop.
        return (int) ((SystemClock.uptimeMillis() - movieStart) % duration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = movie.width() + getPaddingLeft() + getPaddingRight();
        int height = movie.height() + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps an exact or at-most parent size; otherwise the view takes the GIF's
        // own size plus padding.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0)
            return;
        movie.setTime(playing ? currentTime() : pausedTime);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 300x200 of space and a 100x100 GIF give scale min(3, 2)=2. The GIF is drawn
        // 200x200, shifted (300-200)/2=50 to the right and 0 down.
        float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
        canvas.save();
        canvas.translate(getPaddingLeft() + (availableWidth - movie.width() * scale) / 2,
                getPaddingTop() + (availableHeight - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // The next frame is posted only while playing, so pause() ends the redraw loop simply by
        // clearing the flag.
        if (playing)
            postInvalidateOnAnimation();
    }
}
