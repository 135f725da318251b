package com.draratro.nfc.pedometer;

import static com.draratro.nfc.RecordAnswers.assertDate;
import static com.draratro.nfc.RecordAnswers.bytes;
import static com.draratro.nfc.RecordAnswers.calendar;
import static com.draratro.nfc.RecordAnswers.card;
import static com.draratro.nfc.RecordAnswers.command;
import static com.draratro.nfc.RecordAnswers.date;
import static com.draratro.nfc.RecordAnswers.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.draratro.nfc.RecordAnswers;
import com.draratro.nfc.StandInHost;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedometerMtKt02Test {
    /** 2026-12-09 00:00, 12345 steps, active calorie 210, 35 minutes, total calorie 1900, distance 8000. */
    private static final byte[] RECORD = bytes(date(2026, 12, 9, 0, 0), 0, 0x30, 0x39, 0, 210, 0, 35, 0x07, 0x6C,
            0x1F, 0x40);

    /**
     * Uses the pedometer's IDM_MATCH so its detector claims the card.
     */
    private static StandInCard card(byte[]... answers) {
        return RecordAnswers.card(PedometerMtKt02.IDM_MATCH, answers);
    }

    private static PedometerMtKt02 detect(StandInCard card, PedometerMtKt02Detector detector) throws Exception {
        return new StandInHost().detectOnce(card, detector).only(PedometerMtKt02.class);
    }

    @Test
    public void readsTheStepData() throws Exception {
        StandInCard card = card(packet(0xE3, false, RECORD));
        PedometerMtKt02Data data = (PedometerMtKt02Data) detect(card, new PedometerMtKt02Detector()).getStepData()[0];

        assertDate(2026, 12, 9, 0, 0, data.getDate());
        assertEquals(12345, data.getStep());
        assertEquals(210, data.getCalorie());
        assertEquals(35, data.getModintMin());
        assertEquals(1900, data.getTotalCalorie());
        assertEquals(8000, data.getDistance());
        // Mode 0, then 0 in the place where the hourly read puts its day count.
        assertArrayEquals(command(0xE3, 0, 0), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheHourlyDataOfTheDaysGiven() throws Exception {
        StandInCard card = card(packet(0xE3, false, RECORD));
        detect(card, new PedometerMtKt02Detector(PedometerMtKt02Detector.READ_HOURLY_DATA, 3));

        // READ_HOURLY_DATA with 3 days becomes mode 1 followed by the count 3.
        assertArrayEquals(command(0xE3, 1, 3), card.getWrittenBlocks().get(0));
    }

    @Test
    public void refusesBadArgumentsAnswersAndAnEmptyRecordSet() throws Exception {
        byte[] badSum = packet(0xE3, false, RECORD);
        // Raising byte 9 spoils an otherwise valid answer.
        badSum[9]++;
        // Only two answers for three reads: the call refused for its argument sends nothing, so it
        // uses up no answer.
        StandInCard card = card(badSum, packet(0xE3, false));
        new StandInHost(t -> {
            PedometerMtKt02 pedometer = (PedometerMtKt02) t;
            // 256 is one past what the single day-count byte of the command can hold, and it is
            // refused before any command goes out.
            assertThrows(NfcTagInvalidParamException.class, () -> pedometer.readStepData(256, false));
            assertThrows(NfcTagInvalidDataException.class, () -> pedometer.readStepData(0, false));
            assertThrows(NfcTagNotExistException.class, () -> pedometer.readStepData(0, true));
        }).detectOnce(card, new PedometerMtKt02Detector(PedometerMtKt02Detector.READ_NONE, 0));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        PedometerMtKt02 tag = detect(card(packet(0xE3, false, RECORD)), new PedometerMtKt02Detector());
        // The copy rebuilt through CREATOR must keep the steps, distance and date.
        PedometerMtKt02Data copy = (PedometerMtKt02Data) RecordAnswers.parcel(tag, PedometerMtKt02.CREATOR)
                .getStepData()[0];

        assertEquals(12345, copy.getStep());
        assertEquals(8000, copy.getDistance());
        assertDate(2026, 12, 9, 0, 0, copy.getDate());
    }
}
