/*
 * Serializable record of one panel event filled from a push payload, with static helpers that
 * classify type codes: 1 and 14 count as red, 2 as yellow.
 */
package com.braranix.android.mobile_keyboard.model;

import java.io.Serializable;

public class Event implements Serializable {

    public String pannel;
    public int group;
    public int zone;
    public String msgType;
    public String message;
    public String date;
    public int type;
    public int idx;

    public static boolean isRed(int type) {
        return type == 1 || type == 14;
    }

    public static boolean isYellow(int type) {
        return type == 2;
    }
}
