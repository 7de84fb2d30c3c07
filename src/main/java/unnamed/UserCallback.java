/*
 * Delivers a loaded user, or a failure code and message.
 */
package unnamed;

import com.braranix.android.mobile_keyboard.model.User;

public interface UserCallback {
  void onUserLoaded(User user);
  void onFailure(String code, String msg);
}
