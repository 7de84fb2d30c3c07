/*
 * Receives a picked date or time with the key the picker was opened for.
 */
package unnamed;

import java.util.Date;

public interface DateTimeListener {
  void onDateSet(String key, Date date);
  void onTimeSet(String key, Date date);
}
