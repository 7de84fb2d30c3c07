/*
 * Base view group for a bar that draws its own children. It uses a popup-themed context when the
 * theme supplies one, and re-reads its height from the action bar style whenever the configuration
 * changes. It consumes every touch and hover event. Visibility changes fade the bar's alpha:
 * animateToVisibility and the inner VisibilityListener share currentAnimator, and setVisibility
 * cancels a running fade so it cannot overwrite the new value. Subclasses get helpers that measure
 * children against a shrinking width budget and lay them out from either edge.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public abstract class AbstractActionBar extends ViewGroup {

  /**
   * May be null; both onConfigurationChanged and isOverflowMenuShowing check for that before using
   * it.
   */
  protected OverflowPresenter overflowPresenter;
  protected ActionMenuView actionMenuView;
  /**
   * Changed only through setContentHeight, which also requests a new layout; after a configuration
   * change it is the style's height, or 0 when the style sets none.
   */
  protected int contentHeight;
  /**
   * Set by VisibilityListener.setCurrentAnimation and cleared only when an animation ends without
   * being canceled; while it is non-null, getAnimatedVisibility reports the target visibility.
   */
  protected ViewPropertyAnimatorCompat currentAnimator;
  protected final VisibilityListener visibilityListener = new VisibilityListener();
  /**
   * Either a popup-themed wrapper or the context passed in; it is separate from getContext(),
   * which keeps the view's own theme.
   */
  protected final Context context;

  /**
   * True once a gesture's ACTION_DOWN went unhandled by View, so the rest of that gesture skips
   * View's handling.
   */
  private boolean touchHandled;
  private boolean hoverHandled;

  AbstractActionBar(Context context) {
    this(context, null);
  }

  AbstractActionBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  protected AbstractActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Use the popup theme for the context, if the theme defines one
    TypedValue outValue = new TypedValue();
    // The attribute can resolve without a real resource, so the wrapper is made only for a nonzero
    // theme id.
    if (context.getTheme().resolveAttribute(R.attr.actionBarPopupTheme, outValue, true) &&
        outValue.resourceId != 0) {
      this.context = new ContextThemeWrapper(context, outValue.resourceId);
    } else {
      this.context = context;
    }
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // No attribute set is passed, so the values come only from the theme's actionBarStyle as it
    // resolves under the new configuration.
    TypedArray a = getContext().obtainStyledAttributes(null,
        R.styleable.ActionBar, R.attr.actionBarStyle, 0);

    // If the style has no height, 0 is used.
    setContentHeight(a.getLayoutDimension(R.styleable.ActionBar_height, 0));
    a.recycle();

    if (overflowPresenter != null) {
      overflowPresenter.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Returns true for every event, so touches never fall through to views behind the bar. For
   * example, if View does not handle ACTION_DOWN, the flag is set, MOVE and UP skip View, and UP
   * clears the flag for the next gesture.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    final int action = ev.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      touchHandled = false;
    }

    if (!touchHandled) {
      final boolean handled = super.onTouchEvent(ev);
      if ((action == MotionEvent.ACTION_DOWN) && !handled) {
        touchHandled = true;
      }
    }

    // The reset on UP or CANCEL lets the next gesture start clean even if its ACTION_DOWN never
    // arrives.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      touchHandled = false;
    }

    return true;
  }

  /**
   * Mirrors onTouchEvent for hover: an unhandled HOVER_ENTER suppresses View's handling until
   * HOVER_EXIT or CANCEL, and every event is consumed.
   */
  @Override
  public boolean onHoverEvent(MotionEvent ev) {
    final int action = ev.getActionMasked();

    if (action == MotionEvent.ACTION_HOVER_ENTER) {
      hoverHandled = false;
    }

    if (!hoverHandled) {
      boolean handled = super.onHoverEvent(ev);
      if ((action == MotionEvent.ACTION_HOVER_ENTER) && !handled) {
        hoverHandled = true;
      }
    }

    if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_CANCEL) {
      hoverHandled = false;
    }

    return true;
  }

  public void setContentHeight(int height) {
    contentHeight = height;
    requestLayout();
  }

  public int getContentHeight() {
    return contentHeight;
  }

  public int getAnimatedVisibility() {
    return currentAnimator != null ? visibilityListener.visibility : getVisibility();
  }

  /**
   * Cancels any running fade and then starts a new alpha fade toward 1 or 0. The shared listener
   * makes the bar VISIBLE when the fade starts and applies the requested visibility when it ends.
   * The animator is returned so the caller can adjust it.
   */
  public ViewPropertyAnimatorCompat animateToVisibility(int visibility, long duration) {
    if (currentAnimator != null) {
      currentAnimator.cancel();
    }

    if (visibility == VISIBLE) {
      if (getVisibility() != VISIBLE) {
        // A hidden bar can still have alpha 1 from an earlier fade; setting it to 0 makes the
        // fade-in start from transparent instead of showing the bar at once.
        setAlpha(0f);
      }

      final ViewPropertyAnimatorCompat anim = ViewCompat.animate(this).alpha(1f);
      anim.setDuration(duration);
      anim.setListener(visibilityListener.setCurrentAnimation(anim, visibility));
      return anim;

    } else {

      // The bar keeps its current visibility while fading out; GONE or INVISIBLE is applied only
      // in onAnimationEnd.
      final ViewPropertyAnimatorCompat anim = ViewCompat.animate(this).alpha(0f);
      anim.setDuration(duration);
      anim.setListener(visibilityListener.setCurrentAnimation(anim, visibility));
      return anim;

    }
  }

  /**
   * Setting the current value does nothing. Otherwise the fade is canceled first, so its
   * onAnimationEnd returns early and does not replace the value set here.
   */
  @Override
  public void setVisibility(int visibility) {
    if (visibility != getVisibility()) {
      if (currentAnimator != null) {
        currentAnimator.cancel();
      }
      super.setVisibility(visibility);
    }
  }

  public boolean isOverflowMenuShowing() {
    return overflowPresenter != null && overflowPresenter.isOverflowMenuShowing();
  }

  /**
   * Measures the child with at most availableWidth and the given height spec, then returns the
   * width left after the child and the spacing, never below 0. Example: 300 available, child 120
   * wide, spacing 8 gives 172; a child 298 wide gives -6, which becomes 0.
   */
  protected int measureChildView(View child, int availableWidth, int childSpecHeight,
                                 int spacing) {
    child.measure(
        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), childSpecHeight);
    
    availableWidth -= child.getMeasuredWidth();
    availableWidth -= spacing;
    
    return Math.max(0, availableWidth);
  }

  /**
   * Centers the child vertically in the band that starts at startY. Example: height 56 and child
   * height 40 give a top of startY + 8, and an odd difference rounds down. With reverse, startX is
   * the child's right edge. The return value is the signed advance.
   */
  protected int layoutChildView(View child, int startX, int startY, int height,
                                boolean reverse) {
    final int childWidth = child.getMeasuredWidth();
    final int childHeight = child.getMeasuredHeight();
    final int childTop = startY + (height - childHeight) / 2;

    if (reverse) {
      child.layout(startX - childWidth, childTop, startX, childTop + childHeight);
    } else {
      child.layout(startX, childTop, startX + childWidth, childTop + childHeight);
    }

    return reverse ? -childWidth : childWidth;
  }

  /**
   * Pairs with layoutChildView's signed result: position moves left when reverse is set and right
   * otherwise.
   */
  protected static int offsetPosition(int position, int offset, boolean reverse) {
    return reverse ? position - offset : position + offset;
  }

  /**
   * A single instance serves every fade, and it writes the outer bar's currentAnimator directly.
   */
  public class VisibilityListener implements ViewPropertyAnimatorListener {

    int visibility;
    /**
     * Set when a fade is canceled and cleared when the next one starts, so a canceled fade's end
     * callback changes nothing.
     */
    private boolean canceled = false;

    protected VisibilityListener() {}

    public VisibilityListener setCurrentAnimation(ViewPropertyAnimatorCompat anim, int visibility) {
      currentAnimator = anim;
      this.visibility = visibility;

      return this;
    }

    @Override
    public void onAnimationStart(View view) {
      // Calls ViewGroup's setVisibility directly, because the overridden one would cancel the
      // animation that is just starting.
      AbstractActionBar.super.setVisibility(VISIBLE);
      canceled = false;
    }

    @Override
    public void onAnimationEnd(View view) {
      if (canceled) {
        return;
      }

      currentAnimator = null;
      AbstractActionBar.super.setVisibility(visibility);
    }

    @Override
    public void onAnimationCancel(View view) {
      canceled = true;
    }
  }
}
