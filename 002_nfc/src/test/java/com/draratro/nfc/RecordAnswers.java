package com.draratro.nfc;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.felicanetworks.mfc.StandInCard;

import java.util.Arrays;
import java.util.Calendar;

/** Card answers of the 002 devices: packets of records, the device's clock at 2026-12-10 09:30. */
public class RecordAnswers {
    /** A card with the IDm match, answering the dynamic tag system code, handing out the answers. */
    public static StandInCard card(byte[] idmMatch, byte[]... answers) {
        // Answers are queued in order, so the first read gets the first answer.
        StandInCard card = new StandInCard(StandInHost.idm(idmMatch), 0xFEE1);
        for (byte[] answer : answers) {
            card.addReadAnswer(answer);
        }
        return card;
    }

    /** A packet of 12 blocks answering the command, with its records. */
    public static byte[] packet(int command, boolean more, byte[]... records) {
        // The packet is 12 blocks of 16 bytes. Bytes 0-2 are the command, record count and more
        // flag, bytes 3-7 the device clock, and records start at byte 8. More than 184 record
        // bytes make arraycopy throw.
        byte[] a = new byte[192];
        a[0] = (byte) command;
        a[1] = (byte) records.length;
        a[2] = (byte) (more ? 1 : 0);
        System.arraycopy(date(2026, 12, 10, 9, 30), 0, a, 3, 5);
        int p = 8;
        for (byte[] record : records) {
            System.arraycopy(record, 0, a, p, record.length);
            p += record.length;
        }
        return StandInHost.withSum(a);
    }

    /** Bytes from ints and byte arrays, in order. */
    public static byte[] bytes(Object... parts) {
        byte[] b = new byte[0];
        for (Object part : parts) {
            // Ints are cut to a byte: 135 becomes 0x87 and 300 becomes 44. A part that is neither
            // an Integer nor a byte[] throws ClassCastException.
            byte[] add = part instanceof byte[] ? (byte[]) part : new byte[] {(byte) (int) (Integer) part};
            b = Arrays.copyOf(b, b.length + add.length);
            System.arraycopy(add, 0, b, b.length - add.length, add.length);
        }
        return b;
    }

    /** A date as the devices send it: year - 2000, month, day, hour, minute. */
    public static byte[] date(int year, int month, int day, int hour, int minute) {
        return new byte[] {(byte) (year - 2000), (byte) month, (byte) day, (byte) hour, (byte) minute};
    }

    public static Calendar calendar(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds so dates match to the minute. The month is
        // given 1-based and stored 0-based.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c;
    }

    /** The read command as the card receives it. */
    public static byte[] command(Object... parts) {
        // The command is padded with zeros to one 16-byte block before the sum is added.
        return StandInHost.withSum(Arrays.copyOf(bytes(parts), 16));
    }

    public static void assertDate(int year, int month, int day, int hour, int minute, Calendar date) {
        // getTime compares the instant only, so other Calendar settings do not matter.
        assertEquals(calendar(year, month, day, hour, minute).getTime(), date.getTime());
    }

    /** Writes the tag to a Parcel and reads it back with the creator. */
    public static <T extends Parcelable> T parcel(T tag, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        // Without rewinding, the creator would read from the end of the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
