/*
 * Checks PedometerFs720 against a StandInCard whose queued answers, built with PedometerAnswers,
 * are used in the order the tag reads them. Each test runs the tag's calls inside a StandInHost
 * read callback. It then compares the decoded values and the command blocks the card recorded as
 * written. stepAnswer and assertStepData pair up: the first feeds a step read, and the second
 * checks what a tag holding that answer reports, including a copy rebuilt from a Parcel.
 */
package com.draratro.nfc.pedometer;

import static com.draratro.nfc.StandInHost.bcd;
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
import com.draratro.nfc.err.NfcTagNotExistException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PedometerFs720Test {
    /** The FS-720 card, answering the dynamic tag system code. */
    public static StandInCard card() {
        return PedometerAnswers.card(PedometerFs720.IDM_MATCH);
    }

    /** The answer of readStepData, with software version 102 and low battery flag 1. */
    public static byte[] stepAnswer() {
        // The base step layout carries no checksum, so the version and battery bytes go in first
        // and withSum runs last. Bytes changed after the sum make the read fail, as
        // refusesBadAnswersAndArguments shows.
        byte[] a = PedometerAnswers.step();
        bcd(a, 188, 2, 102);
        a[190] = 1;
        return withSum(a);
    }

    /** Checks the values of stepAnswer as read into the tag. */
    public static void assertStepData(PedometerFs720 tag) {
        assertEquals("0102030405", tag.getDeviceId());
        // The answer holds BCD 0600 and 0150, and this tag reports them as 60000 and 1500.
        assertEquals(60000, tag.getWeight());
        assertEquals(1500, tag.getHeight());
        assertEquals(102, tag.getSoftwareVersion());
        assertEquals(1, tag.getLowBatteryFlag());
        assertDate(tag.getClock(), 2026, 12, 10, 9, 30);
        PedometerData[] days = tag.getStepData();
        assertEquals(15, days.length);
        for (int i = 0; i < 15; i++) {
            assertEquals(1000 + i, days[i].getStep());
            assertEquals(500 + i, days[i].getActiveStep());
            // Calorie BCD 120 + i comes back times 100, so day 2 gives 12200; ex BCD 3 gives 300.
            assertEquals((120 + i) * 100, days[i].getCalorie());
            assertEquals(300, days[i].getEx());
        }
        // The last of the 15 days is 14 days before the clock's day and keeps the clock's 9:30
        // time.
        assertDate(days[14].getDate(), 2026, 11, 26, 9, 30);
    }

    private static StandInHost run(StandInCard card, StandInHost.OnRead onRead) throws Exception {
        // READ_NONE keeps detection from reading, so only the callback's own calls use up answers.
        return new StandInHost(onRead).detectOnce(card, new PedometerFs720Detector(PedometerFs720Detector.READ_NONE));
    }

    @Test
    public void readsTheLongDailyDataBothWays() throws Exception {
        // One identical answer for each of the two long reads below, each with 10 records in 2
        // packets of 12 blocks.
        StandInCard card = card().addReadAnswer(PedometerAnswers.longDaily(10, 2))
                .addReadAnswer(PedometerAnswers.longDaily(10, 2));
        run(card, tag -> {
            PedometerFs720 fs = (PedometerFs720) tag;
            PedometerFs720Data[] days = fs.readLongDailyData(10);
            assertEquals(10, days.length);
            // Record 3 is 3 days before the clock at 9:30. Its calorie fields 203 and 1503 come
            // back times 100 as 20300 and 150300, and its last field 4 as ex 400.
            assertDate(days[3].getDate(), 2026, 12, 7, 9, 30);
            assertEquals(2003, days[3].getStep());
            assertEquals(103, days[3].getActiveStep());
            assertEquals(20300, days[3].getActiveCalorie());
            assertEquals(150300, days[3].getTotalCalorie());
            assertEquals(400, days[3].getEx());
            assertEquals(1, fs.getSex());
            assertEquals(35, fs.getAge());
            assertEquals("0102030405", fs.getDeviceId());

            // The same layout read the second way: total calorie decodes as before, but ex reads
            // as -1 and the record has a modint of 40.
            days = fs.readLongDailyData2(10);
            assertEquals(40, days[3].getModintSec());
            assertEquals(-1, days[3].getEx());
            assertEquals(150300, days[3].getTotalCalorie());
        });
        // One written command per packet, so two reads of 2 packets leave 4 blocks.
        // readLongDailyData sends the 0xB0 command twice, and readLongDailyData2 starts with 0xC0.
        assertEquals(4, card.getWrittenBlocks().size());
        assertArrayEquals(command(0xB0, 0x09), card.getWrittenBlocks().get(0));
        assertArrayEquals(command(0xB0, 0x09), card.getWrittenBlocks().get(1));
        assertArrayEquals(command(0xC0, 0x09), card.getWrittenBlocks().get(2));
    }

    @Test
    public void readsTheTwoMinutesDataOfADay() throws Exception {
        byte[] a = PedometerAnswers.header(8);
        // Slot 5 takes bytes 42 and 43, two bytes per slot after the 32-byte header. The first
        // byte is the frequency; the second holds the activity amount shifted left by one, so 6
        // reads as 3.
        a[32 + 2 * 5] = 100;
        a[32 + 2 * 5 + 1] = 3 << 1;
        StandInCard card = card().addReadAnswer(withSum(a));
        Calendar day = Calendar.getInstance();
        // Only the day counts: slot 5 lands at 0:10, 5 slots of 2 minutes after midnight, out of
        // 720 slots for the day.
        day.set(2026, Calendar.DECEMBER, 9, 15, 45);
        run(card, tag -> {
            PedometerFs720Data[] slots = ((PedometerFs720) tag).readTwoMinutesData(day);
            assertEquals(720, slots.length);
            assertDate(slots[5].getDate(), 2026, 12, 9, 0, 10);
            assertEquals(3, slots[5].getActivityAmount());
            assertEquals(100, slots[5].getFrequency());
            assertEquals(0, slots[6].getFrequency());
        });
        // An 8-packet answer means 8 written commands; the first carries the requested day as BCD
        // 0x09, 0x12, 0x26 after 0xB3.
        assertEquals(8, card.getWrittenBlocks().size());
        assertArrayEquals(command(0xB3, 0x09, 0x12, 0x26), card.getWrittenBlocks().get(0));
    }

    @Test
    public void setsTheModeAndClearsTheMemory() throws Exception {
        byte[] cleared = new byte[192];
        cleared[3] = 0x42;
        // setMode uses up the all-zero first answer. clearMemory gets the second, whose 16-byte
        // head has byte 3 set to 0x42 and a matching checksum.
        StandInCard card = card().addReadAnswer(new byte[192]).addReadAnswer(Arrays.copyOf(withSum(Arrays.copyOf(cleared, 16)), 192));
        run(card, tag -> {
            PedometerFs720 fs = (PedometerFs720) tag;
            fs.setMode(50);
            fs.clearMemory();
        });
        assertArrayEquals(command(0xCD, 0, 0, 50), card.getWrittenBlocks().get(0));
        assertArrayEquals(command(0xBA, 0x71), card.getWrittenBlocks().get(1));
    }

    @Test
    public void refusesBadAnswersAndArguments() throws Exception {
        byte[] badSum = stepAnswer();
        // Changed after withSum, so the checksum no longer matches.
        badSum[20]++;
        byte[] noData = PedometerAnswers.header(8);
        // The first 16 bytes become a 0xB3 head with 0xFF filler, which readTwoMinutesData reports
        // as no data rather than bad data.
        System.arraycopy(new byte[] {(byte) 0xB3, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1}, 0, noData, 0, 16);
        StandInCard card = card().addReadAnswer(badSum).addReadAnswer(noData);
        run(card, tag -> {
            PedometerFs720 fs = (PedometerFs720) tag;
            assertThrows(NfcTagInvalidDataException.class, fs::readStepData);
            // A failed read leaves no step data behind.
            assertNull(fs.getStepData());
            assertThrows(NfcTagNotExistException.class, () -> fs.readTwoMinutesData(Calendar.getInstance()));
            // readLongDailyData refuses 9 while 10 works above, readLongDailyData2 refuses 92, and
            // setMode refuses 9 and 201 while 50 works.
            assertThrows(NfcTagInvalidParamException.class, () -> fs.readLongDailyData(9));
            assertThrows(NfcTagInvalidParamException.class, () -> fs.readLongDailyData2(92));
            assertThrows(NfcTagInvalidParamException.class, () -> fs.setMode(9));
            assertThrows(NfcTagInvalidParamException.class, () -> fs.setMode(201));
        });
        // One block for the failed step read and 8 for the two-minutes read; refused arguments
        // send nothing.
        assertEquals(1 + 8, card.getWrittenBlocks().size());
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        // The default detector reads step data on detection, which uses up stepAnswer.
        PedometerFs720 tag = new StandInHost().detectOnce(card().addReadAnswer(stepAnswer()),
                new PedometerFs720Detector()).only(PedometerFs720.class);
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        PedometerFs720 copy = PedometerFs720.CREATOR.createFromParcel(parcel);
        assertStepData(copy);
        assertArrayEquals(tag.getId(), copy.getId());
    }
}
