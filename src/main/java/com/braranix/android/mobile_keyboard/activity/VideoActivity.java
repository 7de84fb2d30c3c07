/*
 * Plays the stream at the URL passed in with libVLC on a SurfaceView inflated from a ViewStub,
 * under a title and a back button. onCreate builds the MediaPlayer with a listener that shows or
 * hides the error text; onStart attaches the surface, loads fresh Media and plays, onStop stops
 * and detaches, and onDestroy releases the player. libVLC reports frame geometry through
 * onNewVideoLayout, which stores it in fields that updateVideoLayout reads, and a layout-change
 * listener on the surface frame reruns that method whenever the frame's bounds change. The static
 * aspectMode picks one of six sizing rules.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * attachViews(this) in onStart registers this activity as the new-video-layout listener.
 */
public class VideoActivity extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener {
    private MediaPlayer player = null;
    private SurfaceView surfaceView = null;
    private View videoView = null;
    /**
     * Created with the activity, so relayout tasks posted here run on the main thread.
     */
    private final Handler handler = new Handler();
    private View.OnLayoutChangeListener layoutChangeListener = null;
    private FrameLayout surfaceFrame = null;
    /**
     * Coded size, visible size and sample aspect ratio stay zero until the first onNewVideoLayout;
     * a zero coded size makes updateVideoLayout fall back to full-size views.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;
    /**
     * Static and private, and nothing in this class assigns it, so it keeps its initial 0,
     * SURFACE_BEST_FIT, shared by every instance.
     */
    private static int aspectMode = 0;
    private String mediaUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initLayout(savedInstanceState, R.layout.video_activity);

        // These keys must match the ones start() writes.
        String name = getIntent().getStringExtra("***VideoActivity.name");
        mediaUrl = getIntent().getStringExtra("***VideoActivity.url");

        final TextView errorView = (TextView) findViewById(R.id.error_text);
        errorView.setVisibility(View.GONE);

        // Built on the shared LibVLC held in MKApp.libVlc; the player is kept until onDestroy
        // releases it.
        player = new MediaPlayer(MKApp.libVlc);

        // The listener only toggles the error text: shown on EncounteredError, hidden again once
        // Playing is reported; other event types are just logged.
        player.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(VLCEvent event) {
                handleEvent((MediaPlayer.Event)event);
            }

            public void handleEvent(MediaPlayer.Event event) {
                Log.d(TAG, "Event type: " + event.type);
                // 266: playback error, 260: playing
                if (event.type == MediaPlayer.Event.EncounteredError) {
                    errorView.setVisibility(View.VISIBLE);
                } else if (event.type == MediaPlayer.Event.Playing) {
                    errorView.setVisibility(View.GONE);
                }
            }
        });

        final ViewStub stub = (ViewStub) findViewById(R.id.surface_stub);
        // inflate() replaces the stub with its layout and returns that view, which must be a
        // SurfaceView for this cast.
        surfaceView = (SurfaceView) stub.inflate();
        videoView = surfaceView;
        surfaceFrame = (FrameLayout) findViewById(R.id.video_surface_frame);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(name);
    }

    /**
     * Writes the same extra keys onCreate reads.
     */
    public static void start(Context context, String name, String url) {
        Intent starter = new Intent(context, VideoActivity.class);
        starter.putExtra("***VideoActivity.name", name);
        starter.putExtra("***VideoActivity.url", url);
        context.startActivity(starter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Only reached while no video geometry has arrived, so libVLC scales into the swf by shf
     * window itself; scale 0 with a null ratio lets it fit automatically.
     */
    private void applyAspectMode(int swf, int shf) {
        switch(aspectMode) {
            case SURFACE_BEST_FIT:
                player.setAspectRatio(null);
                player.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = player.getCurrentVideoTrack();
                if (vtrack == null) {
                    return;
                }
                // A LeftBottom or RightTop track is turned a quarter turn, so its width and height
                // swap for display.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if(aspectMode == SURFACE_FIT_SCREEN) {

                    int vw, vh;
                    if (videoSwapped) {
                        vw = vtrack.height;
                        vh = vtrack.width;
                    } else {
                        vw = vtrack.width;
                        vh = vtrack.height;
                    }
                    float width;
                    // Applies the sample aspect ratio in int arithmetic, so the result is
                    // truncated before it becomes a float; e.g. 720 wide at 16:15 gives 768.
                    if (vtrack.sarNum != vtrack.sarDen) {
                        width = vw * vtrack.sarNum / vtrack.sarDen;
                    } else {
                        width = vw;
                    }
                    // Scales so the video covers the screen: a 1280x720 square-pixel track on a
                    // 1080x1920 screen has multiplier about 1.78 against dispAR 0.5625, so the
                    // scale is 1920 / 720, about 2.67.
                    float multiplier = width / vh;
                    float dispAR = (float) swf / shf;

                    float sizeMultiplier;
                    if (dispAR >= multiplier)
                        sizeMultiplier = swf / width;
                    else
                        sizeMultiplier = shf / (float) vh;
                    player.setScale(sizeMultiplier);
                    player.setAspectRatio(null);
                } else {
                    // Fill forces the screen's own ratio, swapped for rotated tracks, so the
                    // picture is stretched to the window.
                    player.setScale(0);
                    player.setAspectRatio(!videoSwapped?""+swf+":"+shf
                            :""+shf+":"+swf);
                }
                break;
            }
            case SURFACE_16_9:
                player.setAspectRatio("16:9");
                player.setScale(0);
                break;
            case SURFACE_4_3:
                player.setAspectRatio("4:3");
                player.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                player.setAspectRatio(null);
                player.setScale(1);
                break;
        }
    }

    /**
     * Sizes the surface and its frame from the decor view size and the stored video geometry, and
     * tells libVLC the window size first.
     */
    private void updateVideoLayout() {
        int sw = getWindow().getDecorView().getWidth(),
                sh = getWindow().getDecorView().getHeight();
        // A zero product means the decor view has no size yet, so nothing is changed.
        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }
        player.getVLCVout().setWindowSize(sw, sh);
        double dw = sw, dh = sh;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        // Without video geometry both views fill their parent and libVLC scales inside them
        // through applyAspectMode.
        if (videoWidth * videoHeight == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoView.setLayoutParams(lp);
            lp = surfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceFrame.setLayoutParams(lp);
            applyAspectMode(sw, sh);
            return;
        }

        // Views still at MATCH_PARENT mean libVLC was doing the scaling; its ratio and scale are
        // reset because sizing now moves to the view layout below.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            player.setAspectRatio(null);
            player.setScale(0);
        }

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Swaps the dimensions when the decor size disagrees with the configuration orientation,
        // so dw stays the long side in landscape and the short side in portrait.
        if ((sw > sh && isPortrait) || (sw < sh && !isPortrait)) {
            double d = dw;
            dw = dh;
            dh = d;
        }

        // dar is the screen ratio and ar the visible video ratio after sample aspect correction:
        // 720x576 visible at 16:15 gives vw 768 and ar 768 / 576, about 1.33.
        double dar = dw / dh, vw;
        double ar;
        if (sarDen == sarNum) {
            vw = visibleWidth;
            ar = (double) visibleWidth / visibleHeight;
        } else {
            vw = visibleWidth * (double)sarNum / sarDen;
            ar = vw / visibleHeight;
        }

        // Best fit shrinks one side to fit inside the screen, fit screen grows one side to cover
        // it, fill keeps the screen size, 16:9 and 4:3 fit fixed ratios, and original uses the
        // visible size; e.g. best fit of ar 1.33 in 1920x1080 (dar 1.78) keeps dh 1080 and sets dw
        // 1440.
        switch(aspectMode){
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0/9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0/3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = visibleHeight;
                dw = vw;
                break;
        }

        // The surface is enlarged by coded over visible size while the frame keeps the target
        // size: dw 1440 with videoWidth 736 and visibleWidth 720 gives a surface 1472 wide in a
        // frame 1440 wide.
        lp.width  = (int) Math.ceil(dw * videoWidth / visibleWidth);
        lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
        videoView.setLayoutParams(lp);
        lp = surfaceFrame.getLayoutParams();
        lp.width  = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(lp);

        videoView.invalidate();
    }

    /**
     * Stores the geometry libVLC reports and resizes straight away.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.d(TAG, "New video layout");
        videoWidth = width;
        videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoLayout();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is removed and nulled so the next onStart builds and adds a new one; the
        // player is stopped and the surface detached while the activity is hidden.
        if(layoutChangeListener != null) {
            surfaceFrame.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        if (player != null) {
            player.stop();
            player.getVLCVout().detachViews();
        }
    }

    /**
     * Runs on each start: reattaches the surface, loads a fresh Media from mediaUrl and plays, so
     * playback begins again after every stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        final IVLCVout vlcVout = player.getVLCVout();
        if (surfaceView != null) {
            vlcVout.setVideoView(surfaceView);
        }
        vlcVout.attachViews(this);
        Media media = new Media(MKApp.libVlc, Uri.parse(mediaUrl));
        player.setMedia(media);
        // The local Media reference is released once it has been handed to the player.
        media.release();
        player.play();

        if(layoutChangeListener == null) {
            layoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable relayoutTask = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoLayout();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.d(TAG, "Layout changed!");
                    // Reacts only when the frame's bounds really change; removing the pending task
                    // before posting collapses several changes into one updateVideoLayout run.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        handler.removeCallbacks(relayoutTask);
                        handler.post(relayoutTask);
                    }
                }
            };
        }
        surfaceFrame.addOnLayoutChangeListener(layoutChangeListener);
    }

    private static final String TAG = "***VideoActivity";

    /**
     * Values for aspectMode, matched in both applyAspectMode and updateVideoLayout.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
}
