/*
 * Holds one notification's message, time and read flag, with an empty label, and formats the time
 * as day.month.year hour:minute.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationItem {
    public String label;
    public String message;
    public Date date;
    public boolean read;

    public NotificationItem(String message, Date date, boolean read) {
        this.label = "";
        this.message = message;
        this.date = date;
        this.read = read;
    }

    public String formatDate() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; it
        // uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return sdf.format(date);
    }
}
