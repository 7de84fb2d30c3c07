/*
 * Receives a click on a view together with an int position.
 */
package unnamed;

import android.view.View;

public interface ViewClickListener {
  public void onItemClick(View view, int position);
}
