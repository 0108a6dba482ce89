/*
 * Decodes the GIF once in the constructor into a Movie and sizes the view to the movie unless the
 * layout says otherwise. In onDraw it picks the frame from the time elapsed since the first draw
 * and stretches it over the view's full width and height.
 */
package com.quarero.carnet.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays the animated GIF named by android:src (a raw resource) in a loop, scaled into the view,
 * while the view is shown.
 */
public class GifView extends View {
    private Movie movie;
    private long startTime;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        if (resId != 0) {
            InputStream in = getResources().openRawResource(resId);
            movie = Movie.decodeStream(in);
        }
        // Drawn on a software layer because Movie.draw is not supported on hardware-accelerated
        // canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = movie != null ? movie.width() : 0;
        int h = movie != null ? movie.height() : 0;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        // A zero duration would make the modulo below divide by zero, so a 1000 ms loop is used
        // instead. For example, with a 1000 ms duration and 2500 ms elapsed, the frame at 500 ms
        // is shown.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - startTime) % duration));
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // The next frame is scheduled only while the view is visible; a later redraw restarts the
        // loop.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
