package com.draratro.nfc.pulseoximeter;

import static com.draratro.nfc.RecordAnswers.assertDate;
import static com.draratro.nfc.RecordAnswers.bytes;
import static com.draratro.nfc.RecordAnswers.calendar;
import static com.draratro.nfc.RecordAnswers.command;
import static com.draratro.nfc.RecordAnswers.date;
import static com.draratro.nfc.RecordAnswers.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.draratro.nfc.RecordAnswers;
import com.draratro.nfc.StandInHost;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PulseOximeterZsNs05Test {
    /** Sequence 9, SpO2 97.5%, pulse 66, PI 12, the marking given, 2026-12-09 07:05. */
    private static byte[] record(int marking) {
        // Sequence 0, 9, then SpO2 0x03CF = 975 tenths of a percent (97.5%), then pulse, PI and
        // marking one byte each, then the date.
        return bytes(0, 9, 0x03, 0xCF, 66, 12, marking, date(2026, 12, 9, 7, 5));
    }

    /**
     * Uses the oximeter's IDM_MATCH so its detector claims the card.
     */
    private static StandInCard card(byte[]... answers) {
        return RecordAnswers.card(PulseOximeterZsNs05.IDM_MATCH, answers);
    }

    private static PulseOximeterZsNs05 detect(StandInCard card, PulseOximeterZsNs05Detector detector) throws Exception {
        return new StandInHost().detectOnce(card, detector).only(PulseOximeterZsNs05.class);
    }

    @Test
    public void readsAllRecords() throws Exception {
        StandInCard card = card(packet(0xE4, false, record(PulseOximeterZsNs05Data.MARK_DATA_NOT_STABLE)));
        PulseOximeterZsNs05Data data = detect(card, new PulseOximeterZsNs05Detector()).getPulseOximeterData()[0];

        assertEquals(9, data.getSequenceNum());
        assertEquals(975, data.getSpO2());
        assertEquals(66, data.getPulseRate());
        assertEquals(12, data.getPi());
        assertEquals(PulseOximeterZsNs05Data.MARK_DATA_NOT_STABLE, data.getMarking());
        assertDate(2026, 12, 9, 7, 5, data.getDate());
        // Mode 0 alone reads every record.
        assertArrayEquals(command(0xE4, 0), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheNewestRecord() throws Exception {
        StandInCard card = card(packet(0xE4, false, record(0)));
        detect(card, new PulseOximeterZsNs05Detector(PulseOximeterZsNs05Detector.READ_NEWEST_DATA));

        assertArrayEquals(command(0xE4, 1), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheRecordsAfterAGivenOne() throws Exception {
        StandInCard card = card(packet(0xE4, false, record(0)));
        detect(card, new PulseOximeterZsNs05Detector(8, 980, 70, calendar(2026, 12, 8, 21, 0)));

        // Mode 2: sequence 8 as 0, 8, SpO2 980 = 0x03D4 as 3, 0xD4, pulse 70, two zero bytes, then
        // the date.
        assertArrayEquals(command(0xE4, 2, 0, 8, 3, 0xD4, 70, 0, 0, date(2026, 12, 8, 21, 0)),
                card.getWrittenBlocks().get(0));
    }

    @Test
    public void adjustsTheDatesMarkedClockNotAdjusted() throws Exception {
        // Both records store the same date; only the second is marked MARK_CLOCK_NOT_ADJUSTED.
        StandInCard card = card(packet(0xE4, false, record(0), record(PulseOximeterZsNs05Data.MARK_CLOCK_NOT_ADJUSTED)));
        new StandInHost(t -> {
            // The expected shift is now minus 2026-12-10 09:30.
            long offset = System.currentTimeMillis() - calendar(2026, 12, 10, 9, 30).getTimeInMillis();
            PulseOximeterZsNs05Data[] data = ((PulseOximeterZsNs05) t).readPulseOximeterData(8, 980, 70,
                    Calendar.getInstance(), true, false);
            // The unmarked record keeps its stored date.
            assertDate(2026, 12, 9, 7, 5, data[0].getDate());
            // Both records stored the same date, so the gap between the returned dates is exactly
            // the shift applied to the marked one.
            long moved = data[1].getDate().getTimeInMillis() - data[0].getDate().getTimeInMillis();
            // One minute of slack, because dates carry no seconds and the clock moves while the
            // test runs.
            assertEquals(offset, moved, 60000);
        }).detectOnce(card, new PulseOximeterZsNs05Detector(PulseOximeterZsNs05Detector.READ_NONE));
    }

    @Test
    public void refusesBadArgumentsAnswersAndAnEmptyRecordSet() throws Exception {
        Calendar date = calendar(2026, 1, 1, 0, 0);
        // Refused in turn: sequence 0x10000, SpO2 1001, pulse -1 and a null date.
        assertThrows(IllegalArgumentException.class, () -> new PulseOximeterZsNs05Detector(0x10000, 0, 0, date));
        assertThrows(IllegalArgumentException.class, () -> new PulseOximeterZsNs05Detector(0, 1001, 0, date));
        assertThrows(IllegalArgumentException.class, () -> new PulseOximeterZsNs05Detector(0, 0, -1, date));
        assertThrows(IllegalArgumentException.class, () -> new PulseOximeterZsNs05Detector(0, 0, 0, null));

        byte[] badSum = packet(0xE4, false, record(0));
        // Raising byte 9 spoils an otherwise valid answer, which the first read below refuses.
        badSum[9]++;
        // Two answers, met in turn by the two reads below.
        StandInCard card = card(badSum, packet(0xE4, false));
        new StandInHost(t -> {
            PulseOximeterZsNs05 oximeter = (PulseOximeterZsNs05) t;
            assertThrows(NfcTagInvalidDataException.class, oximeter::readPulseOximeterData);
            assertThrows(NfcTagNotExistException.class, oximeter::readPulseOximeterData);
        }).detectOnce(card, new PulseOximeterZsNs05Detector(PulseOximeterZsNs05Detector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        PulseOximeterZsNs05 tag = detect(card(packet(0xE4, false, record(0))), new PulseOximeterZsNs05Detector());
        // The copy rebuilt through CREATOR must keep SpO2, PI and date.
        PulseOximeterZsNs05Data copy = RecordAnswers.parcel(tag, PulseOximeterZsNs05.CREATOR).getPulseOximeterData()[0];

        assertEquals(975, copy.getSpO2());
        assertEquals(12, copy.getPi());
        assertDate(2026, 12, 9, 7, 5, copy.getDate());
    }
}
