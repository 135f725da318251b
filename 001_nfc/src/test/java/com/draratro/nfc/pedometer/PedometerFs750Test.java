/*
 * Checks PedometerFs750 on a StandInCard fed PedometerAnswers layouts. The tests cover step data
 * read on detection, the long daily and two-minutes reads, setMode and clearMemory. They also
 * check that bad answers and arguments are refused and that the tag survives a Parcel round trip.
 * Queued answers are used in read order, and written blocks are compared by index.
 */
package com.draratro.nfc.pedometer;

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

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PedometerFs750Test {
    private static StandInCard card() {
        return PedometerAnswers.card(PedometerFs750.IDM_MATCH);
    }

    @Test
    public void readsTheStepsOnDetectionThenTheLongDailyData() throws Exception {
        // The first answer feeds the detection read, and the second feeds readLongDailyData in the
        // callback.
        StandInCard card = card().addReadAnswer(withSum(PedometerAnswers.step()))
                .addReadAnswer(PedometerAnswers.longDaily(10, 2));
        PedometerFs750 tag = new StandInHost(t -> {
            PedometerFs750 fs = (PedometerFs750) t;
            // The callback already sees step data, because the detector read it during detection.
            assertEquals(1001, fs.getStepData()[1].getStep());
            PedometerFs750Data[] days = fs.readLongDailyData(10);
            assertDate(days[3].getDate(), 2026, 12, 7, 9, 30);
            assertEquals(2003, days[3].getStep());
            assertEquals(103, days[3].getActiveStep());
            assertEquals(150300, days[3].getTotalCalorie());
            // The 200 + i field comes back times 100 through getCalorie, and 1500 + i through
            // getTotalCalorie.
            assertEquals(20300, days[3].getCalorie());
            assertEquals(400, days[3].getEx());
            assertEquals(35, fs.getAge());
        }).detectOnce(card, new PedometerFs750Detector()).only(PedometerFs750.class);

        assertEquals("0102030405", tag.getDeviceId());
        assertEquals(60000, tag.getWeight());
        // 10 records here, matching the readLongDailyData(10) call in the callback, while the
        // detection answer alone gives 15, as the Parcel test shows.
        assertEquals(10, tag.getStepData().length);
        // Block 0 is the detection's step command, starting with 0xA0; block 1 is the long daily
        // command.
        assertEquals((byte) 0xA0, card.getWrittenBlocks().get(0)[0]);
        assertArrayEquals(command(0xB0, 0x09), card.getWrittenBlocks().get(1));
    }

    @Test
    public void readsTheTwoMinutesDataSetsTheModeAndClearsTheMemory() throws Exception {
        byte[] slots = PedometerAnswers.header(4);
        // Slot 5 is the single byte at 37: (5 << 5) | 17 is 177, split into attitude 5 from the
        // top three bits and momentum 17 from the low five.
        slots[32 + 5] = (byte) ((5 << 5) | 17);
        StandInCard card = card().addReadAnswer(withSum(slots)).addReadAnswer(new byte[192])
                .addReadAnswer(PedometerAnswers.cleared());
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 9, 15, 45);
        new StandInHost(t -> {
            PedometerFs750 fs = (PedometerFs750) t;
            PedometerFs750Data[] data = fs.readTwoMinutesData(day);
            assertEquals(720, data.length);
            // One byte per 2-minute slot, so slot 5 is 0:10 on the requested day.
            assertDate(data[5].getDate(), 2026, 12, 9, 0, 10);
            assertEquals(5, data[5].getAttitude());
            assertEquals(17, data[5].getMomentum());
            fs.setMode(true, 50);
            fs.clearMemory();
        }).detectOnce(card, new PedometerFs750Detector(PedometerFs750Detector.READ_NONE));

        assertArrayEquals(command(0xB3, 0x09, 0x12, 0x26), card.getWrittenBlocks().get(0));
        // Blocks 0 to 3 are the 4 packets of the two-minutes read, so setMode is block 4, with
        // true sent as byte 1 and 50 after it.
        assertArrayEquals(command(0xCD, 0, 1, 50), card.getWrittenBlocks().get(4));
        assertArrayEquals(command(0xBA, 0x71), card.getWrittenBlocks().get(5));
    }

    @Test
    public void refusesBadAnswersAndArguments() throws Exception {
        byte[] badSum = withSum(PedometerAnswers.step());
        badSum[20]++;
        byte[] failed = PedometerAnswers.step();
        // Byte 15 set to 1 with the checksum recomputed, so this second readStepData fails on
        // content, not on the sum.
        failed[15] = 1;
        byte[] notCleared = new byte[192];
        // clearMemory refuses an answer whose first byte is 1 instead of the 0 status of
        // PedometerAnswers.cleared.
        notCleared[0] = 1;
        StandInCard card = card().addReadAnswer(badSum).addReadAnswer(withSum(failed)).addReadAnswer(notCleared);
        new StandInHost(t -> {
            PedometerFs750 fs = (PedometerFs750) t;
            assertThrows(NfcTagInvalidDataException.class, fs::readStepData);
            assertThrows(NfcTagInvalidDataException.class, fs::readStepData);
            assertThrows(NfcTagInvalidDataException.class, fs::clearMemory);
            assertThrows(NfcTagInvalidParamException.class, () -> fs.readLongDailyData(9));
            // Both 9 and 92 are refused by readLongDailyData, while 10 works in the first test.
            assertThrows(NfcTagInvalidParamException.class, () -> fs.readLongDailyData(92));
            assertThrows(NfcTagInvalidParamException.class, () -> fs.setMode(false, 9));
            assertThrows(NfcTagInvalidParamException.class, () -> fs.setMode(false, 201));
        }).detectOnce(card, new PedometerFs750Detector(PedometerFs750Detector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        PedometerFs750 tag = new StandInHost().detectOnce(card().addReadAnswer(withSum(PedometerAnswers.step())),
                new PedometerFs750Detector()).only(PedometerFs750.class);
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        // The copy keeps the device ID, the clock and all 15 records; record 14 has 1014 steps and
        // sits 14 days before the clock.
        PedometerFs750 copy = PedometerFs750.CREATOR.createFromParcel(parcel);
        assertEquals("0102030405", copy.getDeviceId());
        assertDate(copy.getClock(), 2026, 12, 10, 9, 30);
        assertEquals(1014, copy.getStepData()[14].getStep());
        assertDate(copy.getStepData()[14].getDate(), 2026, 11, 26, 9, 30);
    }
}
