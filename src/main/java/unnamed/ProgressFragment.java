/*
 * Overlay with a theme-tinted spinner and a half-transparent or fully transparent backdrop. It
 * removes its own view from the container after 25 seconds. newInstance records each new fragment
 * in a static field that getInstance returns.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;

public class ProgressFragment extends Fragment {

  /**
   * The fragment most recently made by newInstance, or null before the first call.
   */
  private static ProgressFragment instance;

  private boolean visible = true;

  public static ProgressFragment newInstance(boolean visible) {
    instance = new ProgressFragment();
    instance.visible = visible;
    return instance;
  }

  public static ProgressFragment getInstance() { return instance; }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_progress, container, false);

    // With visible false, the layout is fully transparent but still in the view hierarchy.
    v.findViewById(R.id.progress_main_layout).setAlpha(visible ? 0.5f : 0f);
    ProgressBar loading = (ProgressBar) v.findViewById(R.id.progress_get_quick_cmd);
    loading.getIndeterminateDrawable().setColorFilter(Utils.getProgressColor(getContext()), PorterDuff.Mode.SRC_ATOP);

    // Remove the progress overlay on its own after 25 seconds
    CountDownTimer timer = new CountDownTimer(25 * 1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {}

      @Override
      public void onFinish() {
        container.removeView(v);
      }
    };
    timer.start();

    return v;
  }

}
