/*
 * Downloads an image from the URL given in the launching intent, shows it fitted to the view, and
 * lets the user zoom with an animated double tap or a two-finger pinch, and pan once zoomed.
 * Touches the view hierarchy does not consume reach the gesture detector through
 * dispatchTouchEvent, after the activity's own onTouchEvent has handled any pinch; GestureHandler
 * handles taps, double taps and drags. Both paths share savedMatrix, zoomMode and the zoomed flag:
 * a press or pinch start copies the image matrix into savedMatrix, and later moves rebuild the
 * matrix from that copy. computeMinScale and computeFitScale derive scale limits from the view,
 * display and drawable sizes. Drag and pinch results are clamped so an edge that overflows the
 * view is not pulled inside it.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.widget.ImageView.ScaleType;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.widget.ResizebleImageView;

import unnamed.ImageDownloadThread;

/**
 * Activity that loads an image by URL and displays it with zoom and drag support
 */
public class ImageActivity extends BaseActivity {
    private ResizebleImageView imageView;
    private String imageUrl;
    /**
     * Downloaded bitmap, kept so onDestroy can recycle it.
     */
    private Bitmap bitmap;
    /**
     * Last orientation seen in onConfigurationChanged; a different value resets the zoomed flag.
     */
    private int orientation;
    /**
     * Ratio of a display dimension to the fitted image size on the axis the image does not fill;
     * pinch scaling stops growing at fitScale * minScale * 8.
     */
    private float fitScale;
    /**
     * True when the fitted image exactly spans the view width; a drag or pinch on an image that
     * does not cover the view is then limited to the horizontal axis for drags and a vertically
     * centred pivot for pinches.
     */
    private boolean fitWidth;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by a double tap or pinch; onScroll ignores drags while it is false.
     */
    private boolean zoomed;
    private float currentScale;
    /**
     * True until the download callback runs; double taps are ignored meanwhile.
     */
    private boolean loading;
    private View.OnTouchListener touchListener;

    private GestureDetector gestureDetector;
    /**
     * Image matrix captured at the start of a drag or pinch; each move applies its total offset or
     * scale to a copy of it, so changes do not accumulate from event to event.
     */
    private Matrix savedMatrix;
    /**
     * Touch position at onDown, the origin of the drag offset.
     */
    private PointF downPoint = new PointF();
    /**
     * Pivot for pinch scaling, normally the midpoint of the two fingers.
     */
    private PointF zoomCenter = new PointF();
    private ZoomMode zoomMode;
    /**
     * Finger spacing when the pinch started or was last re-anchored; divisor for the pinch scale.
     */
    private float initialSpread = 1.0f;
    /**
     * Scale of the last accepted pinch move relative to savedMatrix, used to reject sudden jumps.
     */
    private float zoomRatio;
    /**
     * Whether the image covered the whole view at pinch start or at the last move.
     */
    private boolean fillsView;

    /**
     * NONE when idle, DRAG after a single-finger press, ZOOM after a two-finger press with a
     * spread above 10 px.
     */
    enum ZoomMode {
        NONE, DRAG, ZOOM
    }

    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            zoomMode = ZoomMode.NONE;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles between the fitted and the zoomed-in scale, animated around the
            // tap point.
            return handleDoubleTap(e.getX(), e.getY());
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Matrix current = new Matrix();
            // With no drawable there is nothing to move, so the press is not handled and no drag
            // mode is set.
            if (imageView != null && ((imageView == null) || (imageView.getDrawable() != null))) {
                current.set(imageView.getImageMatrix());
                savedMatrix.set(current);
                downPoint.set(e.getX(), e.getY());
                zoomMode = ZoomMode.DRAG;

            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // An unzoomed image is fitted to the view, so drags are only handled after zooming.
            if (!zoomed) {
                return false;
            }

            if (zoomMode == ZoomMode.DRAG) {
                Matrix current;

                if ((imageView == null) || ((imageView != null) && (imageView.getDrawable() == null))) {
                    return false;
                }
                // Measures where the image currently sits on screen, before resetting to
                // savedMatrix, to decide whether it covers the whole view.
                current = imageView.getImageMatrix();

                int w = imageView.getWidth();
                int h = imageView.getHeight();

                float[] topLeft = new float[]{0, 0};
                float[] bottomRight = new float[]{imageView.getDrawable().getIntrinsicWidth(),
                        imageView.getDrawable().getIntrinsicHeight()};

                current.mapPoints(topLeft);
                current.mapPoints(bottomRight);
                // Starting from the snapshot lets the full finger offset since onDown be applied
                // once.
                current.set(savedMatrix);
                // An image covering the view on both axes pans freely; otherwise only the axis the
                // image spans moves, x when fitWidth and y otherwise.
                if (topLeft[0] <= 0 && topLeft[1] <= 0 && bottomRight[0] >= w && bottomRight[1] >= h) {
                    current.postTranslate(e2.getX() - downPoint.x, e2.getY() - downPoint.y);
                } else {
                    if (fitWidth) {
                        current.postTranslate(e2.getX() - downPoint.x, 0);
                    } else {
                        current.postTranslate(0, e2.getY() - downPoint.y);
                    }
                }

                // Re-measures after the move and pulls back any edge that moved inside the view
                // while the opposite edge still overflows; e.g. with w 1000 and the image spanning
                // 50 to 1500, it is shifted by -50 to span 0 to 1450.
                topLeft = new float[]{0, 0};
                bottomRight = new float[]{imageView.getDrawable().getIntrinsicWidth(),
                        imageView.getDrawable().getIntrinsicHeight()};

                current.mapPoints(topLeft);
                current.mapPoints(bottomRight);
                if (topLeft[0] > 0 && bottomRight[0] > w) {
                    current.postTranslate(-topLeft[0], 0);
                }
                if (topLeft[1] > 0 && bottomRight[1] > h) {
                    current.postTranslate(0, -topLeft[1]);
                }
                if (bottomRight[0] < w && topLeft[0] < 0) {
                    current.postTranslate(w - bottomRight[0], 0);
                }
                if (bottomRight[1] < h && topLeft[1] < 0) {
                    current.postTranslate(0, h - bottomRight[1]);
                }

                // MATRIX scale type makes the view draw with the computed matrix instead of
                // fit-centre.
                imageView.setScaleType(ScaleType.MATRIX);
                imageView.setImageMatrix(current);
                imageView.invalidate();
                return true;
            }

            return true;
        }
    }

    private boolean handleDoubleTap(final float x, final float y) {
        // Double taps during the download are ignored so no zoom runs against a missing drawable.
        if (loading) {
            return false;
        }
        zoomed = !zoomed;
        animateZoom(x, y, zoomed);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.image_activity);

        imageUrl = getIntent().getStringExtra("ImageActivity.ExtraUrl");
        // Without a non-empty, valid URL the activity finishes before any view or gesture setup.
        if (imageUrl == null || imageUrl.equals("") || !URLUtil.isValidUrl(imageUrl)) {
            finish();
            return;
        }

        imageView = (ResizebleImageView) findViewById(R.id.image);
        savedMatrix = new Matrix();
        savedMatrix.reset();
        zoomMode = ZoomMode.NONE;
        zoomed = false;
        // Each size change of the view returns it to fit-centre and recomputes the fit scale,
        // dropping any zoom matrix.
        imageView.setListener(new ResizebleImageView.SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw,
                                      int oldh) {
                imageView.setScaleType(ScaleType.FIT_CENTER);
                imageView.invalidate();
                computeFitScale();
            }
        });

        // Fed from dispatchTouchEvent with events no view consumed.
        gestureDetector = new GestureDetector(new GestureHandler());
        touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Progress stays visible and double taps stay blocked until the download callback runs.
        loading = true;
        Utils.setProgressVisible(this, R.id.progress, true);
        loadImage();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageActivity.this.finish();
            }
        });
    }

    /**
     * Open ImageActivity showing the image at the given URL
     */
    public static void start(Context context, String url) {
        // The extra key must match the one onCreate reads, or the activity finishes immediately.
        Intent i = new Intent(context, ImageActivity.class);
        i.putExtra("ImageActivity.ExtraUrl", url);
        context.startActivity(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory; the check avoids recycling twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Activity.dispatchTouchEvent calls onTouchEvent for events no view consumes, so the pinch
        // handling runs first; because it always returns false, the same events then go to the
        // gesture detector.
        boolean handled = super.dispatchTouchEvent(ev);
        return !handled ? gestureDetector.onTouchEvent(ev) : handled;
    }

    private float spacing(float x1, float y1, float x2, float y2) {
        // Euclidean distance; (0,0) to (30,40) gives 50.
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midpoint(PointF point, float x1, float y1, float x2, float y2) {
        float x = (x1 + x2) / 2;
        float y = (y1 + y2) / 2;
        point.set(x, y);
    }

    /**
     * Handles two-finger pinch zoom only; events with any other pointer count are ignored, and
     * false is always returned so the gesture detector also sees the event.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        int point0;
        int point1;
        float p0x;
        float p0y;
        float p1x;
        float p1y;
        float[] m = new float[9];
        float[] topLeft = new float[]{0, 0};
        float[] bottomRight;
        Matrix current;

        if (ev.getPointerCount() != 2) {
            return false;
        }

        // Resolves the indices of the first two pointers; -1 means a pointer could not be found
        // and the event is skipped.
        point0 = ev.findPointerIndex(ev.getPointerId(0));
        point1 = ev.findPointerIndex(ev.getPointerId(1));
        if ((point0 == -1) || (point1 == -1)) {
            return false;
        }
        p0x = ev.getX(point0);
        p0y = ev.getY(point0);
        p1x = ev.getX(point1);
        p1y = ev.getY(point1);
        current = new Matrix();

        if ((imageView != null) && ((imageView == null) || (imageView.getDrawable() != null))) {
            current.set(imageView.getImageMatrix());
        } else {
            return false;
        }

        float distance = 1;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                initialSpread = spacing(p0x, p0y, p1x, p1y);
                // Spreads of 10 px or less are ignored, so a near-zero spread never becomes the
                // divisor on later moves.
                if (initialSpread > 10f) {
                    savedMatrix.set(current);
                    midpoint(zoomCenter, p0x, p0y, p1x, p1y);
                    int w = imageView.getWidth();
                    int h = imageView.getHeight();
                    topLeft = new float[]{0, 0};
                    bottomRight = new float[]{imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()};
                    current.mapPoints(topLeft);
                    current.mapPoints(bottomRight);
                    if (topLeft[0] < 0 && topLeft[1] < 0 && bottomRight[0] > w && bottomRight[1] > h) {
                        // no need to move - image fills view
                    } else {
                        // When the image does not cover the view, the pivot is moved to the view
                        // centre on the axis the image does not fill, so that axis grows evenly in
                        // both directions.
                        if (fitWidth) {
                            zoomCenter.y = h / 2;
                        } else {
                            zoomCenter.x = w / 2;
                        }
                        fillsView = false;
                    }
                    zoomMode = ZoomMode.ZOOM;
                    if (topLeft[0] <= 0 && topLeft[1] <= 0 && bottomRight[0] >= w && bottomRight[1] >= h) {
                        fillsView = true;
                    }
                    // No scale has been applied yet relative to the new snapshot.
                    zoomRatio = 1;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (zoomMode == ZoomMode.ZOOM) {
                    float spread = spacing(p0x, p0y, p1x, p1y);
                    if (spread > 10f) {
                        // distance is the total scale since the snapshot; a move that more than
                        // doubles the last accepted scale is dropped, e.g. spread 250 from 100
                        // with zoomRatio 1 gives 2.5 and is rejected.
                        distance = spread / initialSpread;
                        float newRatio = distance / zoomRatio;
                        if (newRatio > 2f) {
                            return false;
                        }

                        zoomRatio = distance;
                        // Marks the image as zoomed so single-finger drags can pan it.
                        zoomed = true;
                        float ms = computeMinScale();

                        int w = imageView.getWidth();
                        int h = imageView.getHeight();
                        topLeft = new float[]{0, 0};
                        bottomRight = new float[]{imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()};
                        current.mapPoints(topLeft);
                        current.mapPoints(bottomRight);
                        // If the image covered the view but one axis now fits inside it, the pinch
                        // is re-anchored: centred pivot on that axis, snapshot and spread taken
                        // from the current state, and scaling restarts from 1.
                        if (((topLeft[0] >= 0 && bottomRight[0] <= w) || (topLeft[1] >= 0 && bottomRight[1] <= h)) && fillsView) {
                            if (fitWidth) {
                                zoomCenter.y = h / 2;
                            } else {
                                zoomCenter.x = w / 2;
                            }
                            distance = 1;
                            zoomRatio = 1;
                            initialSpread = spread;
                            savedMatrix.set(current);
                            fillsView = false;
                        }
                        if (topLeft[0] < 0 && topLeft[1] < 0 && bottomRight[0] > w && bottomRight[1] > h) {
                            fillsView = true;
                        }
                        topLeft = new float[]{0, 0};
                        bottomRight = new float[]{imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()};
                        // Rebuilds the matrix from the snapshot scaled about the pivot; m holds
                        // its values before clamping, so m[0] is the new horizontal scale.
                        current.set(savedMatrix);
                        current.postScale(distance, distance, zoomCenter.x, zoomCenter.y);
                        current.getValues(m);
                        current.mapPoints(topLeft);
                        current.mapPoints(bottomRight);
                        // Clamps edges the same way as a drag.
                        if (topLeft[0] > 0 && bottomRight[0] > w) {
                            current.postTranslate(-topLeft[0], 0);
                        }
                        if (topLeft[1] > 0 && bottomRight[1] > h) {
                            current.postTranslate(0, -topLeft[1]);
                        }
                        if (bottomRight[0] < w && topLeft[0] < 0) {
                            current.postTranslate(w - bottomRight[0], 0);
                        }
                        if (bottomRight[1] < h && topLeft[1] < 0) {
                            current.postTranslate(0, h - bottomRight[1]);
                        }
                        // Scales at or above fitScale * minScale * 8 are not applied; e.g.
                        // minScale 0.5 and fitScale 1.5 cap the scale at 6.
                        if (m[0] < fitScale * ms * 8) {
                            imageView.setScaleType(ScaleType.MATRIX);
                            imageView.setImageMatrix(current);
                            imageView.invalidate();
                            currentScale = m[0];
                        }
                        // Shrinking to the fitted scale or below snaps back to fit-centre and
                        // clears zoomed; the scale is read back from the view's own matrix.
                        if (m[0] <= ms) {
                            imageView.setScaleType(ScaleType.FIT_CENTER);
                            imageView.invalidate();
                            imageView.getImageMatrix().getValues(m);
                            currentScale = m[0];
                            zoomed = false;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger ends the pinch; moves are ignored until the next two-finger
                // press.
                zoomMode = ZoomMode.NONE;
                fillsView = false;
                break;
        }

        return false;
    }



    /**
     * Stores the display size, then finds which axis the fitted image fills; e.g. a 2000x1000
     * drawable in a 1080-wide, 1920-tall view fits at 0.54 to 1080x540, so fitWidth is true and
     * fitScale is screenHeight / 540.
     */
    private void computeFitScale() {
        Display display = this.getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
        if (imageView == null) {
            return;
        }
        if (imageView.getDrawable() != null) {
            RectF r = new RectF(imageView.getDrawable().getBounds());
            float s = computeMinScale();
            float windowHeight = s * r.height();
            float windowWidth = s * r.width();
            int iw = Math.round(windowWidth);
            if (iw == imageView.getWidth()) {
                fitWidth = true;
                fitScale = screenHeight / windowHeight;
            } else {
                fitWidth = false;
                fitScale = screenWidth / windowWidth;
            }
        }

    }


    /**
     * The bitmap loaded and show it at center
     */
    private void showBitmap(Bitmap bitmap) {
        // Any zoom state is cleared because the new image starts fitted.
        zoomed = false;

        if (bitmap != null && !bitmap.isRecycled() ) {
            int height = imageView.getHeight();
            int width = imageView.getWidth();
            // The drawable is only set once the view has a positive size; errors while setting it
            // are logged, and the fit scale is still recomputed.
            if (height>0 && width>0) {
                try {
                    imageView.setImageDrawable(new BitmapDrawable(bitmap));
                    imageView.setScaleType(ScaleType.FIT_CENTER);
                } catch (OutOfMemoryError e) {
                    Log.e("*** ImageActivity", "Out of memory during set image drawable: "+e.getMessage());
                } catch (Exception e) {
                    Log.e("*** ImageActivity", "Exception while set image drawable: "+e.getMessage());
                    e.printStackTrace();
                }
                computeFitScale();
            }
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Load the image.
     */
    private void loadImage() {
        // The callback stores the bitmap, shows it, ends loading and hides the progress indicator;
        // a null bitmap means the download failed and a message is shown on the UI thread.
        new ImageDownloadThread(imageUrl, 500, new ImageDownloadThread.ImageCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageActivity.this.bitmap = bitmap;
                showBitmap(bitmap);
                loading = false;
                Utils.setProgressVisible(ImageActivity.this, R.id.progress, false);
                if (ImageActivity.this.bitmap == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.showMessageById(ImageActivity.this, R.string.download_fail);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the zoomed flag is reset here; the view matrix is reset by the size-change
        // listener.
        if (config.orientation != orientation) {
            orientation = config.orientation;
            zoomed = false;
        }
    }

    /**
     * Scale at which the whole image fits the view, the smaller of the two axis ratios; for the
     * 2000x1000 image in a 1080x1920 view that is min(0.54, 1.92) = 0.54. A drawable must be set.
     */
    private float computeMinScale() {
        int w = imageView.getWidth();
        int h = imageView.getHeight();
        float rel_w = 1.0f * w / imageView.getDrawable().getIntrinsicWidth();
        float rel_h = 1.0f * h / imageView.getDrawable().getIntrinsicHeight();
        return Math.min(rel_w, rel_h);
    }


    /**
     * Animates the view between zoomed and non-zoomed size
     *
     * @param x      X part of the target point that should stay in place
     * @param y      Y part of the target point that should stay in place
     * @param zoomIn If true, the view will be zoomed in; otherwise, it will be zoomed out
     */
    private void animateZoom(final float x, final float y, final boolean zoomIn) {
        if ((imageView != null) && ((imageView == null) || (imageView.getDrawable() != null))) {

            float minscale = computeMinScale();

            RectF bounds = new RectF(imageView.getDrawable().getBounds());
            // Zooming in targets 4 times the fitted scale.
            final float maxscale = 3.2f * 1.25f;

            final Matrix starting = new Matrix();
            final Matrix m = new Matrix();
            final float[] point = new float[]{0, 0};
            final float[] mv = new float[9];
            final Matrix current = new Matrix();

            starting.reset();
            starting.set(imageView.getImageMatrix());
            starting.getValues(mv);

            // Inverting the matrix maps the tap point into image coordinates (rel_x, rel_y), the
            // image point the animation keeps anchored.
            starting.invert(m);
            point[0] = x;
            point[1] = y;
            m.mapPoints(point);

            final float rel_x = point[0];
            final float rel_y = point[1];

            final float startingScale = mv[0];
            final float finishScale;
            final float start_x;
            final float start_y;
            final float finish_x;
            final float finish_y;

            finishScale = zoomIn ? maxscale * minscale : minscale;
            currentScale = finishScale;

            // Zooming out computes where the image lands after moving the anchor to the origin and
            // scaling, then the anchor position that centres the image in the view.
            if (!zoomIn) {
                current.reset();
                current.postTranslate(-rel_x, -rel_y);
                current.postScale(finishScale, finishScale);
                current.mapRect(bounds);
                start_x = x;
                start_y = y;
                finish_x = (imageView.getWidth() - bounds.width()) / 2 - bounds.left;
                finish_y = (imageView.getHeight() - bounds.height()) / 2 - bounds.top;
            } else {
                int iw = imageView.getDrawable().getIntrinsicWidth();
                int ih = imageView.getDrawable().getIntrinsicHeight();

                start_x = x;
                start_y = y;
                // left_x, top_y and test_x, test_y are the image's left, top, right and bottom
                // edges if the tapped point stayed put; e.g. w 1000, scale 2, iw 1000, rel_x 950,
                // x 500 puts the right edge at 600, so fix_x becomes 900 and the right edge meets
                // the view edge at 1000.
                float left_x = -finishScale * rel_x + x;
                float top_y = -finishScale * rel_y + y;

                float test_x = -finishScale * rel_x + x + finishScale * iw;
                float test_y = -finishScale * rel_y + y + finishScale * ih;
                float fix_x;
                float fix_y;

                // keep the zoomed image from leaving empty space at the view edges
                if (test_x < imageView.getWidth()) {
                    fix_x = imageView.getWidth() - finishScale * iw;
                    fix_x += finishScale * rel_x;
                } else {
                    fix_x = x;
                }
                if (test_y < imageView.getHeight()) {
                    fix_y = imageView.getHeight() - finishScale * ih;
                    fix_y += finishScale * rel_y;
                } else {
                    fix_y = y;
                }
                // A gap on the left or top wins over the right or bottom correction and pins that
                // edge to 0.
                if (left_x > 0) {
                    fix_x = finishScale * rel_x;
                }
                if (top_y > 0) {
                    fix_y = finishScale * rel_y;
                }
                finish_x = fix_x;
                finish_y = fix_y;
            }

            final Interpolator interpolator = new AccelerateDecelerateInterpolator();
            final long startTime = System.currentTimeMillis();
            final float durationMs = 800;

            // Each frame, posted on the view's queue, eases elapsed time capped at 800 ms,
            // interpolates the scale and the anchor position from the tap point to the target,
            // rebuilds the matrix from scratch, and reposts itself until the duration is reached.
            imageView.post(new Runnable() {
                public void run() {
                    long now = System.currentTimeMillis();
                    float currentMs = Math.min(durationMs, now - startTime);
                    float target = interpolator.getInterpolation(currentMs / durationMs);
                    float ratio = startingScale + (finishScale - startingScale) * target;
                    float x_value = x + (finish_x - start_x) * target;
                    float y_value = y + (finish_y - start_y) * target;

                    m.reset();
                    m.postTranslate(-rel_x, -rel_y);
                    m.postScale(ratio, ratio);
                    m.postTranslate(x_value, y_value);
                    imageView.setScaleType(ScaleType.MATRIX);
                    imageView.setImageMatrix(m);
                    if (currentMs < durationMs) {
                        imageView.post(this);
                    }
                }
            });
        }
    }
}
