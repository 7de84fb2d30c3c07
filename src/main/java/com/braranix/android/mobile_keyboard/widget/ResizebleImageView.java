package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that reports its size changes to a listener, so the screen that zooms and pans its
 * image can fit it again.
 */
public class ResizebleImageView extends ImageView {

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private SizeChangedListener listener;

    public ResizebleImageView(Context context) {
        super(context);
    }

    public ResizebleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A listener set after the first layout misses that first call.
     */
    public void setListener(SizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The view already has its new size here, so the listener can read getWidth and getHeight.
        // On the first layout oldw and oldh are 0.
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) listener.onSizeChanged(w, h, oldw, oldh);
    }
}
