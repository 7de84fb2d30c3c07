/*
 * Delivers the user that was selected, or a failure code and message.
 */
package unnamed;

import com.braranix.android.mobile_keyboard.model.User;

public interface UserSelectCallback {
  void onUserSelected(User user);
  void onFailure(String code, String msg);
}
