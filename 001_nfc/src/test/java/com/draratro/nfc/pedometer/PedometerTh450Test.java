/*
 * Checks PedometerTh450 with answers in its own layouts, built here: log answers echo 0x11 and a
 * flag byte, and the device info answer echoes 0x10. The default detector reads log 0, then log 1,
 * then device info. READ_DEVICE_INFO reads device info only, and READ_NONE reads nothing, so the
 * callback drives every exchange.
 */
package com.draratro.nfc.pedometer;

import static com.draratro.nfc.StandInHost.withSum;
import static com.draratro.nfc.pedometer.PedometerAnswers.assertDate;
import static com.draratro.nfc.pedometer.PedometerAnswers.command;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
public class PedometerTh450Test {
    private static StandInCard card() {
        return PedometerAnswers.card(PedometerTh450.IDM_MATCH);
    }

    /** The answer of a log read: day i of the flag has 100 * flag + i steps, i 5-second units, status 2. */
    private static byte[] log(int flag, int days) {
        // Each record takes 6 bytes from offset 3: step low byte, step high byte 1, then 5-second
        // units at byte 3 and status at byte 5. Steps are therefore 256 + 100 * flag + i, and 31
        // records end at byte 188.
        byte[] a = new byte[192];
        a[0] = 0x11;
        a[2] = (byte) flag;
        for (int i = 0; i < days; i++) {
            a[3 + 6 * i] = (byte) (100 * flag + i);
            a[3 + 6 * i + 1] = 1;
            a[3 + 6 * i + 3] = (byte) i;
            a[3 + 6 * i + 5] = 2;
        }
        return withSum(a);
    }

    /** The answer of readDeviceInfo: ID 0102030405, clock 2026-12-10 09:30:15, version 0x1234. */
    private static byte[] deviceInfo() {
        // The device ID sits reversed at bytes 2 to 6, and the clock is BCD second, minute, hour,
        // day, month and year at bytes 7 to 12. Low battery is at 13 and version 0x1234 is at 14
        // and 15, low byte first. Then come 7 and 1, read as the E2PROM version and the possession
        // flag.
        byte[] a = {0x10, 0, 5, 4, 3, 2, 1, 0x15, 0x30, 0x09, 0x10, 0x12, 0x26, 1, 0x34, 0x12, 7, 1};
        return withSum(Arrays.copyOf(a, 32));
    }

    @Test
    public void readsTheStepsOnDetection() throws Exception {
        StandInCard card = card().addReadAnswer(log(0, 31)).addReadAnswer(log(1, 30)).addReadAnswer(deviceInfo());
        PedometerTh450 tag = new StandInHost().detectOnce(card, new PedometerTh450Detector())
                .only(PedometerTh450.class);

        PedometerData[] days = tag.getStepData();
        // 31 days from log 0 plus 30 from log 1.
        assertEquals(61, days.length);
        // Days count back from the device info clock at midnight, even though that answer is read
        // after both logs.
        assertDate(days[0].getDate(), 2026, 12, 10, 0, 0);
        assertEquals(256 + 3, days[3].getStep());
        // Record 3 holds 3 five-second units, read as 15 seconds.
        assertEquals(15, ((PedometerTh450Data) days[3]).getModintSec());
        assertEquals(2, ((PedometerTh450Data) days[3]).getStatus());
        // Index 32 is record 1 of log 1, 32 days before the clock; its step bytes 101 and 1 give
        // 357.
        assertDate(days[32].getDate(), 2026, 11, 8, 0, 0);
        assertEquals(256 + 101, days[32].getStep());
        assertArrayEquals(command(0x11, 0), card.getWrittenBlocks().get(0));
        assertArrayEquals(command(0x11, 1), card.getWrittenBlocks().get(1));
    }

    @Test
    public void readsTheDeviceInfoOnDetection() throws Exception {
        PedometerTh450 tag = new StandInHost().detectOnce(card().addReadAnswer(deviceInfo()),
                new PedometerTh450Detector(PedometerTh450Detector.READ_DEVICE_INFO)).only(PedometerTh450.class);

        // READ_DEVICE_INFO skips both logs, so the tag has no step data.
        assertNull(tag.getStepData());
        assertEquals("0102030405", tag.getDeviceId());
        assertEquals(15, tag.getClock().get(Calendar.SECOND));
        assertDate(tag.getClock(), 2026, 12, 10, 9, 30);
        assertEquals(1, tag.getLowBatteryFlag());
        assertEquals(0x1234, tag.getSoftwareVersion());
        assertEquals(7, tag.getE2promVersion());
        assertEquals(1, tag.getPossessionFlag());
    }

    @Test
    public void setsTheDeviceInfoAndResets() throws Exception {
        // The reset answer echoes 0x14 with a checksum over 16 bytes; the set answer echoes 0x10
        // over 32.
        byte[] reset = withSum(new byte[] {0x14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        StandInCard card = card().addReadAnswer(withSum(Arrays.copyOf(new byte[] {0x10}, 32))).addReadAnswer(reset);
        Calendar clock = Calendar.getInstance();
        clock.set(2026, Calendar.DECEMBER, 11, 8, 5, 7);
        new StandInHost(t -> {
            PedometerTh450 th = (PedometerTh450) t;
            th.setDeviceInfo(clock, 1);
            th.reset(true);
        }).detectOnce(card, new PedometerTh450Detector(PedometerTh450Detector.READ_NONE));

        // The clock goes out as BCD second 07, minute 05, hour 08, day 11, month 12 and year 26,
        // followed by the flag 1.
        assertArrayEquals(command(0x10, 3, 0, 0x07, 0x05, 0x08, 0x11, 0x12, 0x26, 1), card.getWrittenBlocks().get(0));
        assertArrayEquals(command(0x14, 1, 0x32), card.getWrittenBlocks().get(1));
    }

    @Test
    public void refusesBadAnswersAndArguments() throws Exception {
        byte[] badSum = log(0, 31);
        // Changed after withSum, so the log fails its checksum.
        badSum[10]++;
        byte[] wrongCommand = deviceInfo();
        // The checksum is recomputed below, so the refusal comes from the echoed 0x11 and not from
        // the sum.
        wrongCommand[0] = 0x11;
        StandInCard card = card().addReadAnswer(badSum).addReadAnswer(withSum(wrongCommand));
        new StandInHost(t -> {
            PedometerTh450 th = (PedometerTh450) t;
            assertThrows(NfcTagInvalidDataException.class, th::readStepData);
            assertThrows(NfcTagInvalidDataException.class, th::readDeviceInfo);
            // A null clock with flag 2 is refused as a bad argument.
            assertThrows(NfcTagInvalidParamException.class, () -> th.setDeviceInfo(null, 2));
        }).detectOnce(card, new PedometerTh450Detector(PedometerTh450Detector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        StandInCard card = card().addReadAnswer(log(0, 31)).addReadAnswer(log(1, 30)).addReadAnswer(deviceInfo());
        PedometerTh450 tag = new StandInHost().detectOnce(card, new PedometerTh450Detector())
                .only(PedometerTh450.class);
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        PedometerTh450 copy = PedometerTh450.CREATOR.createFromParcel(parcel);
        assertEquals("0102030405", copy.getDeviceId());
        assertEquals(0x1234, copy.getSoftwareVersion());
        assertEquals(256 + 3, copy.getStepData()[3].getStep());
        assertEquals(15, ((PedometerTh450Data) copy.getStepData()[3]).getModintSec());
        assertDate(copy.getClock(), 2026, 12, 10, 9, 30);

        // A tag detected with READ_NONE on a card with no queued answers has read nothing.
        PedometerTh450 unread = new StandInHost().detectOnce(card(),
                new PedometerTh450Detector(PedometerTh450Detector.READ_NONE)).only(PedometerTh450.class);
        parcel = Parcel.obtain();
        unread.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        copy = PedometerTh450.CREATOR.createFromParcel(parcel);
        // Values never read survive the round trip as a null clock and a possession flag of -1.
        assertNull(copy.getClock());
        assertEquals(-1, copy.getPossessionFlag());
    }
}
