package com.draratro.nfc.pedometer;

import static com.draratro.nfc.StandInHost.bcd;
import static com.draratro.nfc.StandInHost.withSum;
import static com.draratro.nfc.pedometer.PedometerAnswers.assertDate;
import static com.draratro.nfc.pedometer.PedometerAnswers.command;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.draratro.nfc.StandInHost;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PedometerAm500NTest {
    private static StandInCard card() {
        return PedometerAnswers.card(PedometerAm500N.IDM_MATCH);
    }

    /**
     * Sets byte 181 to 1 and bytes 182 and 183 to BCD 102, low pair first (02 then 01), before the
     * checksum; they read back as low-battery flag 1 and software version 102.
     */
    private static byte[] stepAnswer() {
        byte[] a = PedometerAnswers.step();
        a[181] = 1;
        bcd(a, 182, 2, 102);
        return withSum(a);
    }

    /** The answer of readDailyData: day i of 2026-12-(10 - i) with 3000 + i steps. */
    private static byte[] daily(boolean terminated) {
        // A 32-byte header of space-padded device id and name, fifteen 32-byte records from byte
        // 32, a terminator flag at byte 560 and the checksum in the last byte.
        byte[] a = new byte[576];
        byte[] id = "AM500N-0001     AM500N          ".getBytes();
        System.arraycopy(id, 0, a, 0, 32);
        for (int i = 0; i < 15; i++) {
            int p = 32 + 32 * i;
            // Steps sit at bytes 9 and 10 as 0x0B, 0xB8 + i, which is 3000 + i with no carry since
            // i ≤ 14; for i = 4 the test expects the date 2026-12-06, 3004 steps, 204 active
            // steps, Ex 500, total calorie 0x0708 × 100, calorie 25000 and burning 12.
            byte[] record = {0, 20, 26, 12, (byte) (10 - i), 0, 0, 0, 0, 0x0B, (byte) (0xB8 + i), 0, 0, (byte) (200 + i),
                0, 5, 0, 0, 0, 0, 0x07, 0x08, 0, 0, (byte) 250, 0, 12};
            System.arraycopy(record, 0, a, p, record.length);
        }
        // daily(false) leaves 0 instead of 0x7F here, and readDailyData refuses that answer.
        a[560] = (byte) (terminated ? 0x7F : 0);
        return withSum(a);
    }

    /** A packet of the specified reads: n records of values, little endian of size bytes each. */
    private static byte[] specified(int n, int packet, int size, int... values) {
        // Byte 2 holds the record count and byte 5 the packet number; values start at byte 12, so
        // 4000 at size 3 is A0 0F 00. Byte 11 gets the 8-bit sum of bytes 0 through the last value
        // byte, leaving itself out.
        byte[] a = new byte[192];
        a[2] = (byte) n;
        a[5] = (byte) packet;
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < size; b++) {
                a[12 + size * i + b] = (byte) (values[i] >> (8 * b));
            }
        }
        byte sum = 0;
        for (int i = 0; i < 12 + size * values.length; i++) {
            sum += i == 11 ? 0 : a[i];
        }
        a[11] = sum;
        return a;
    }

    /**
     * Today's midnight moved by days and then hours; milliseconds are left as they are, which
     * assertDay ignores.
     */
    private static Calendar today(int days, int hours) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.add(Calendar.DATE, days);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /**
     * Calendar months count from 0 while assertDate takes them from 1, as the 12 used for December
     * shows, so one is added; minutes must be 0.
     */
    private static void assertDay(Calendar expected, Calendar actual) {
        assertDate(actual, expected.get(Calendar.YEAR), expected.get(Calendar.MONTH) + 1,
                expected.get(Calendar.DATE), expected.get(Calendar.HOUR_OF_DAY), 0);
    }

    @Test
    public void readsTheStepsOnDetection() throws Exception {
        // The default detector reads the steps while detecting, so the tag already holds them when
        // detectOnce returns.
        PedometerAm500N tag = new StandInHost().detectOnce(card().addReadAnswer(stepAnswer()),
                new PedometerAm500NDetector()).only(PedometerAm500N.class);

        assertEquals("0102030405", tag.getDeviceId());
        assertEquals(1, tag.getLowBatteryFlag());
        assertEquals(102, tag.getSoftwareVersion());
        assertEquals(15000 / 10, tag.getHeight());
        PedometerData[] days = tag.getStepData();
        // Record 7 is dated seven days before the 2026-12-10 clock checked in the parcel test.
        assertEquals(1007, days[7].getStep());
        assertDate(days[7].getDate(), 2026, 12, 3, 9, 30);
    }

    @Test
    public void readsTheDailyLongDailyAndHourlyData() throws Exception {
        // After the 32-byte header come 24 records of 16 bytes, hour in BCD at offset 1 and steps
        // at offsets 2 to 4, so record 13 holds hour 13 and 23 steps.
        byte[] hourly = PedometerAnswers.header(3);
        for (int i = 0; i < 24; i++) {
            bcd(hourly, 32 + 16 * i + 1, 1, i);
            bcd(hourly, 32 + 16 * i + 2, 3, 10 + i);
        }
        // Consumed in call order by readDailyData, readLongDailyData and readHourlyData; READ_NONE
        // keeps detection from reading.
        StandInCard card = card().addReadAnswer(daily(true)).addReadAnswer(PedometerAnswers.longDaily(10, 2))
                .addReadAnswer(withSum(hourly));
        new StandInHost(t -> {
            PedometerAm500N am = (PedometerAm500N) t;
            PedometerAm500NData[] days = am.readDailyData();
            assertEquals("AM500N-0001", am.getDeviceId());
            assertEquals("AM500N", am.getDeviceName());
            assertDate(days[4].getDate(), 2026, 12, 6, 0, 0);
            assertEquals(3004, days[4].getStep());
            assertEquals(204, days[4].getActiveStep());
            assertEquals(500, days[4].getEx());
            assertEquals(0x0708 * 100, days[4].getTotalCalorie());
            assertEquals(25000, days[4].getCalorie());
            assertEquals(12, days[4].getBurning());

            days = am.readLongDailyData(10);
            // The long daily read replaces the device id that the daily read had set to
            // AM500N-0001.
            assertEquals("0102030405", am.getDeviceId());
            assertEquals(35, am.getAge());
            assertDate(days[3].getDate(), 2026, 12, 7, 9, 30);
            assertEquals(150300, days[3].getTotalCalorie());

            days = am.readHourlyData(1);
            assertEquals(24, days.length);
            assertDate(days[13].getDate(), 2026, 12, 10, 13, 0);
            assertEquals(23, days[13].getStep());
        }).detectOnce(card, new PedometerAm500NDetector(PedometerAm500NDetector.READ_NONE));
        // Indexes run over all blocks written by the three reads; index 0 is the first block of
        // the daily read.
        byte[] daily = card.getWrittenBlocks().get(0);
        assertArrayEquals(new byte[] {0, 0, -1, -1, 0x17, 0x70, 0, (byte) 0xAA}, Arrays.copyOf(daily, 8));
        assertArrayEquals(command(0xB0, 0x09), card.getWrittenBlocks().get(3));
        assertArrayEquals(command(0xB1, 0x00), card.getWrittenBlocks().get(5));
    }

    @Test
    public void readsTheSpecifiedDataAndTheMetsHistogram() throws Exception {
        // A (steps, total calorie) pair per hour: hour 5 has 15 steps, and its value 3 is expected
        // back as 600.
        int[] hourly = new int[48];
        for (int i = 0; i < 24; i++) {
            hourly[2 * i] = 10 + i;
            hourly[2 * i + 1] = 3;
        }
        int[] mets = new int[19];
        for (int j = 0; j < 19; j++) {
            mets[j] = j + 1;
        }
        // Three-byte steps, then Ex, per day: 4000 and 7, then 4001 and 8, the second read back as
        // yesterday with 4001 steps and Ex 800.
        StandInCard card = card().addReadAnswer(specified(2, 0, 3, 4000, 7, 4001, 8))
                .addReadAnswer(specified(24, 0, 2, hourly)).addReadAnswer(specified(1, 0, 2, mets));
        new StandInHost(t -> {
            PedometerAm500N am = (PedometerAm500N) t;
            PedometerAm500NData[] days = am.readLongDailySpecifiedData(2,
                    PedometerAm500N.ITEM_STEP | PedometerAm500N.ITEM_EX);
            assertDay(today(-1, 0), days[1].getDate());
            assertEquals(4001, days[1].getStep());
            assertEquals(800, days[1].getEx());
            // Items not requested come back as -1.
            assertEquals(-1, days[1].getCalorie());

            PedometerAm500NData[] hours = am.readLongHourlySpecifiedData(1,
                    PedometerAm500N.ITEM_STEP | PedometerAm500N.ITEM_TOTAL_CALORIE);
            assertDay(today(0, 5), hours[5].getDate());
            assertEquals(15, hours[5].getStep());
            assertEquals(600, hours[5].getTotalCalorie());

            PedometerAm500NData[] histogram = am.readMetsHistogram(1);
            assertArrayEquals(mets, histogram[0].getMetsHistogram());
            assertEquals(-1, histogram[0].getStep());
        }).detectOnce(card, new PedometerAm500NDetector(PedometerAm500NDetector.READ_NONE));
        // One command block per read, in call order, its third byte varying with the requested
        // items.
        assertArrayEquals(command(0xC1, 2, 0x11), card.getWrittenBlocks().get(0));
        assertArrayEquals(command(0xC2, 1, 0x21), card.getWrittenBlocks().get(1));
        assertArrayEquals(command(0xC3, 1), card.getWrittenBlocks().get(2));
    }

    @Test
    public void setsTheModeDisplayOrderSettingModeAndCommunication() throws Exception {
        byte[] order = command(0xD4, 2, 0, 0, 2, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        byte[] setting = command(0xD4, 1, 0, 1);
        byte[] timer = command(0xD5, 1, 0, 20);
        // The first answer is all zeros and the others echo their command padded to 192 bytes; the
        // four written blocks must equal the commands the test built.
        StandInCard card = card().addReadAnswer(new byte[192]).addReadAnswer(Arrays.copyOf(order, 192))
                .addReadAnswer(Arrays.copyOf(setting, 192)).addReadAnswer(Arrays.copyOf(timer, 192));
        new StandInHost(t -> {
            PedometerAm500N am = (PedometerAm500N) t;
            am.setMode(50);
            am.setDisplayOrder(new int[] {PedometerAm500N.VIEW_TOTAL_CALORIE, PedometerAm500N.VIEW_STEP});
            am.setSettingMode(PedometerAm500N.SETTING_MODE_WEIGHT_AND_HEIGHT);
            am.setCommunicationParameter(20);
        }).detectOnce(card, new PedometerAm500NDetector(PedometerAm500NDetector.READ_NONE));

        assertArrayEquals(command(0xCD, 0, 0, 50), card.getWrittenBlocks().get(0));
        assertArrayEquals(order, card.getWrittenBlocks().get(1));
        assertArrayEquals(setting, card.getWrittenBlocks().get(2));
        assertArrayEquals(timer, card.getWrittenBlocks().get(3));
    }

    @Test
    public void refusesBadAnswersAndArguments() throws Exception {
        byte[] badSum = stepAnswer();
        badSum[30]++;
        byte[] refused = daily(true);
        refused[0] = (byte) 0x80;
        // Five bad answers for the first five calls in order: broken checksum, 0x80 in the first
        // byte, no 0x7F terminator, packet number 1, and setting mode 2 answered to a request for
        // 1.
        StandInCard card = card().addReadAnswer(badSum).addReadAnswer(refused).addReadAnswer(daily(false))
                .addReadAnswer(specified(1, 1, 3, 4000)).addReadAnswer(Arrays.copyOf(command(0xD4, 1, 0, 2), 192));
        new StandInHost(t -> {
            PedometerAm500N am = (PedometerAm500N) t;
            assertThrows(NfcTagInvalidDataException.class, am::readStepData);
            assertThrows(NfcTagInvalidDataException.class, am::readDailyData);
            assertThrows(NfcTagInvalidDataException.class, am::readDailyData);
            assertThrows(NfcTagInvalidDataException.class,
                    () -> am.readLongDailySpecifiedData(1, PedometerAm500N.ITEM_STEP));
            assertThrows(NfcTagInvalidDataException.class, () -> am.setSettingMode(1));

            // These are refused for their arguments, with no answers left on the card.
            assertThrows(NfcTagInvalidParamException.class, () -> am.readLongDailyData(92));
            assertThrows(NfcTagInvalidParamException.class, () -> am.readHourlyData(9));
            assertThrows(NfcTagInvalidParamException.class, () -> am.readLongDailySpecifiedData(1, 0));
            assertThrows(NfcTagInvalidParamException.class, () -> am.readLongDailySpecifiedData(1, 0x3F));
            assertThrows(NfcTagInvalidParamException.class, () -> am.readLongDailySpecifiedData(1, 0x101));
            assertThrows(NfcTagInvalidParamException.class,
                    () -> am.readLongHourlySpecifiedData(32, PedometerAm500N.ITEM_STEP));
            assertThrows(NfcTagInvalidParamException.class, () -> am.readMetsHistogram(0));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setMode(201));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setDisplayOrder(null));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setDisplayOrder(new int[] {1, 1}));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setDisplayOrder(new int[] {7}));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setDisplayOrder(new int[8]));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setSettingMode(3));
            assertThrows(NfcTagInvalidParamException.class, () -> am.setCommunicationParameter(7));
        }).detectOnce(card, new PedometerAm500NDetector(PedometerAm500NDetector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        PedometerAm500N tag = new StandInHost().detectOnce(card().addReadAnswer(stepAnswer()),
                new PedometerAm500NDetector()).only(PedometerAm500N.class);
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        PedometerAm500N copy = PedometerAm500N.CREATOR.createFromParcel(parcel);
        assertEquals("0102030405", copy.getDeviceId());
        assertDate(copy.getClock(), 2026, 12, 10, 9, 30);
        assertEquals(1007, copy.getStepData()[7].getStep());
        // A step record read on detection holds -1 as total calorie, and the copy keeps that along
        // with the clock.
        assertEquals(-1, ((PedometerAm500NData) copy.getStepData()[7]).getTotalCalorie());
    }
}
