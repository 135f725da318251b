package com.draratro.nfc.util;

import android.os.Parcel;

import java.util.Calendar;

/**
 * A date in a Parcel, as the device tags write their clock: a leading 1 or 0 marks whether the six
 * fields (year, month, day, hour, minute, second) follow, so a null date survives the round trip.
 */
public class NfcParcel {
    /**
     * Prohibits instantiation.
     */
    private NfcParcel() {
    }

    /** Writes the date, which may be null. */
    public static void writeDate(Parcel out, Calendar date) {
        if (date != null) {
            out.writeInt(1);
            out.writeInt(date.get(Calendar.YEAR));
            // Calendar months count from zero, and readDate passes them back the same way, so no
            // offset is added on either side.
            out.writeInt(date.get(Calendar.MONTH));
            out.writeInt(date.get(Calendar.DAY_OF_MONTH));
            out.writeInt(date.get(Calendar.HOUR_OF_DAY));
            out.writeInt(date.get(Calendar.MINUTE));
            out.writeInt(date.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Reads a date that writeDate wrote; milliseconds and time zone come from the receiving side.
     * @return the date, or null
     */
    public static Calendar readDate(Parcel in) {
        // The flag must come first. Zero means null and nothing follows; any other value means the
        // six fields follow.
        if (in.readInt() == 0) {
            return null;
        }
        int year = in.readInt();
        int month = in.readInt();
        int day = in.readInt();
        int hour = in.readInt();
        int minute = in.readInt();
        int second = in.readInt();
        Calendar date = Calendar.getInstance();
        // Clearing first drops the current time's milliseconds, which set() would otherwise leave
        // in place.
        date.clear();
        date.set(year, month, day, hour, minute, second);
        return date;
    }
}
