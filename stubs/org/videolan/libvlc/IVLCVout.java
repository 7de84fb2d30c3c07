// Stand-in for org.videolan.libvlc.IVLCVout: a player's video output, bound to a SurfaceView or a
// TextureView. Nothing is drawn into the view, and as no video size is ever known, no new layout
// is reported to the listener.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView view);

    void setVideoView(TextureView view);

    void attachViews();

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
