/*
 * Mutable holder for one alarm: its type, id, message, countdown timer, hour and minute.
 */
package unnamed;

import android.os.CountDownTimer;

import com.braranix.android.mobile_keyboard.model.UserSession;

public class AlarmInfo {
  public UserSession.ALARM_TYPE type;
  public Integer alarmId;
  public String message;
  public CountDownTimer timer;
  public int hour;
  public int minute;
}
