package com.draratro.nfc.pedometer;

import static com.draratro.nfc.StandInHost.bcd;
import static com.draratro.nfc.StandInHost.idm;
import static com.draratro.nfc.StandInHost.withSum;
import static org.junit.Assert.assertEquals;

import com.felicanetworks.mfc.StandInCard;

import java.util.Arrays;
import java.util.Calendar;

/** Card answers in the layouts that the pedometer-type devices read; clock 2026-12-10 09:30. */
public class PedometerAnswers {
    /** A card with the IDm match, answering the dynamic tag system code. */
    public static StandInCard card(byte[] idmMatch) {
        return new StandInCard(idm(idmMatch), 0xFEE1);
    }

    /**
     * The 12-block answer of readStepData, without checksum: ID 0102030405, weight BCD 0600 and
     * height or stride BCD 0150 (FS-720 reads 60000 and 1500, JP700 600000 and 1500), clock at 9,
     * day i with 1000 + i steps, 500 + i active steps, 120 + i calorie, ex 3.
     */
    public static byte[] step() {
        // Twelve 16-byte blocks. The 15 day records of 11 bytes start at byte 16 and end at byte
        // 180. FS-720 puts its version and battery flag at 188 to 190.
        byte[] a = new byte[192];
        id(a);
        bcd(a, 5, 2, 600);
        bcd(a, 7, 2, 150);
        clock(a, 9);
        for (int i = 0; i < 15; i++) {
            bcd(a, 16 + 11 * i, 3, 1000 + i);
            bcd(a, 16 + 11 * i + 3, 3, 500 + i);
            bcd(a, 16 + 11 * i + 6, 3, 120 + i);
            bcd(a, 16 + 11 * i + 9, 2, 3);
        }
        return a;
    }

    /**
     * The answer of readLongDailyData in packets of 12 blocks, with checksum: sex 1, age 35,
     * weight BCD 0600, height BCD 0150, clock at 23, battery 1, version 102; record i i days back,
     * 2000 + i steps, 100 + i second steps, total calorie 1500 + i, calorie 200 + i, last field 4.
     */
    public static byte[] longDaily(int ndays, int packets) {
        // Records are 16 bytes each, starting at byte 32. 10 days end at byte 191 of the first
        // packet (32 + 16 * 10 = 192).
        byte[] a = header(packets);
        for (int i = 0; i < ndays; i++) {
            int p = 32 + 16 * i;
            bcd(a, p, 2, i);
            bcd(a, p + 2, 3, 2000 + i);
            bcd(a, p + 5, 3, 100 + i);
            bcd(a, p + 8, 3, 1500 + i);
            bcd(a, p + 11, 3, 200 + i);
            bcd(a, p + 14, 2, 4);
        }
        return withSum(a);
    }

    /** The 12-block answer of clearMemory: status 0, the area 0x71 echoed, and its checksum in byte 15. */
    public static byte[] cleared() {
        // Only the first block carries the status; the copy pads the other 11 blocks with zeros.
        return Arrays.copyOf(command(0, 0x71), 192);
    }

    /** The 32-byte header of the long reads, in packets of 12 blocks, without checksum. */
    public static byte[] header(int packets) {
        byte[] a = new byte[192 * packets];
        id(a);
        a[16] = 1;
        bcd(a, 17, 2, 35);
        bcd(a, 19, 2, 600);
        bcd(a, 21, 2, 150);
        clock(a, 23);
        a[29] = 1;
        bcd(a, 30, 2, 102);
        return a;
    }

    /**
     * Stored as 05 04 03 02 01, yet the tags report "0102030405", so the ID is read from the last
     * byte to the first.
     */
    private static void id(byte[] a) {
        for (int i = 0; i < 5; i++) {
            a[i] = (byte) (5 - i);
        }
    }

    /**
     * Minute, hour, day, month and two-digit year, one BCD byte each: 30 09 10 12 26 is 2026-12-10
     * 09:30.
     */
    private static void clock(byte[] a, int offset) {
        bcd(a, offset, 1, 30);
        bcd(a, offset + 1, 1, 9);
        bcd(a, offset + 2, 1, 10);
        bcd(a, offset + 3, 1, 12);
        bcd(a, offset + 4, 1, 26);
    }

    /** Checks a date against year, month (1-12), day, hour and minute. */
    public static void assertDate(Calendar date, int year, int month, int day, int hour, int minute) {
        // Comparing formatted strings shows the whole date on a failure. Calendar.MONTH counts
        // from 0, hence the + 1.
        assertEquals(String.format("%d-%d-%d %d:%d", year, month, day, hour, minute),
                String.format("%d-%d-%d %d:%d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                        date.get(Calendar.DATE), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)));
    }

    /** A 15-byte command with its checksum, as the card receives it. */
    public static byte[] command(int... bytes) {
        // Bytes not given stay 0, and more than 16 values throw an index exception. The cast lets
        // ints such as 0xB0 be passed.
        byte[] c = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            c[i] = (byte) bytes[i];
        }
        return withSum(c);
    }
}
