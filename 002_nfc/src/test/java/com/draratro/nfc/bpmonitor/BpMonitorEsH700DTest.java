package com.draratro.nfc.bpmonitor;

import static com.draratro.nfc.RecordAnswers.assertDate;
import static com.draratro.nfc.RecordAnswers.bytes;
import static com.draratro.nfc.RecordAnswers.calendar;
import static com.draratro.nfc.RecordAnswers.card;
import static com.draratro.nfc.RecordAnswers.command;
import static com.draratro.nfc.RecordAnswers.date;
import static com.draratro.nfc.RecordAnswers.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.draratro.nfc.RecordAnswers;
import com.draratro.nfc.StandInHost;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BpMonitorEsH700DTest {
    /** Sequence 258, 135/85 mmHg, pulse 70, 2026-12-09 07:05 with the flags in the month's high nibble. */
    private static byte[] record(int flags) {
        return bytes(1, 2, 0, 135, 85, 70, date(2026, 12 | flags << 4, 9, 7, 5));
    }

    /**
     * Runs one detection with the detector and returns the single detected tag of that class.
     */
    private static BpMonitorEsH700D detect(StandInCard card, BpMonitorEsH700DDetector detector) throws Exception {
        return new StandInHost().detectOnce(card, detector).only(BpMonitorEsH700D.class);
    }

    @Test
    public void readsAllRecords() throws Exception {
        // The first packet sets the more flag, so the read goes on to the second packet; two
        // written blocks are expected in all, the first being the read-all command.
        StandInCard card = card(BpMonitorEsH700D.IDM_MATCH, packet(0xE1, true, record(0)),
                packet(0xE1, false, record(BpMonitorEsH700DData.FLAG_IRREGULAR_PULSE_WAVE_DETECTED)));
        BpMonitorEsH700DData[] data = detect(card, new BpMonitorEsH700DDetector()).getBloodPressureData();

        assertEquals(2, data.length);
        assertEquals(258, data[0].getSequenceNum());
        assertEquals(135, data[0].getSystolicPressure());
        assertEquals(85, data[0].getDiastolicPressure());
        assertEquals(70, data[0].getPulseRate());
        // The record carries no mean arterial pressure, so the decoded value is -1.
        assertEquals(-1, data[0].getMeanArterialPressure());
        assertDate(2026, 12, 9, 7, 5, data[0].getDate());
        assertEquals(BpMonitorEsH700DData.FLAG_IRREGULAR_PULSE_WAVE_DETECTED, data[1].getFlags());
        assertArrayEquals(command(0xE1, BpMonitorEsH700DData.RAW_BYTES_READ_ALL), card.getWrittenBlocks().get(0));
        assertEquals(2, card.getWrittenBlocks().size());
    }

    @Test
    public void readsTheNewestRecord() throws Exception {
        StandInCard card = card(BpMonitorEsH700D.IDM_MATCH, packet(0xE1, false, record(0)));
        detect(card, new BpMonitorEsH700DDetector(BpMonitorEsH700DDetector.READ_NEWEST_DATA));

        assertArrayEquals(command(0xE1, BpMonitorEsH700DData.RAW_BYTES_READ_NEWEST), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheRecordsAfterAGivenOne() throws Exception {
        StandInCard card = card(BpMonitorEsH700D.IDM_MATCH, packet(0xE1, false, record(0)));
        BpMonitorEsH700DData newer = detect(card, new BpMonitorEsH700DDetector(257, 300, 85, 70,
                calendar(2026, 12, 8, 21, 0))).getBloodPressureData()[0];

        // The given record is sent in the record layout: 257 is 1,1, a systolic of 300 is 1,44
        // (256 + 44), then diastolic, pulse and the five date bytes.
        assertArrayEquals(command(0xE1, 1, 1, 1, 44, 85, 70, date(2026, 12, 8, 21, 0)), card.getWrittenBlocks().get(0));
        assertArrayEquals(record(0), newer.getRawBytes());
    }

    @Test
    public void adjustsTheDatesTakenWithTheClockNotAdjusted() throws Exception {
        StandInCard card = card(BpMonitorEsH700D.IDM_MATCH, packet(0xE1, false, record(0),
                record(BpMonitorEsH700DData.FLAG_CLOCK_NOT_ADJUSTED)));
        // The packet reports the device clock as 09:30 and the call passes 10:30, so the offset is
        // one hour: only the record flagged FLAG_CLOCK_NOT_ADJUSTED moves from 07:05 to 08:05 and
        // gains FLAG_TIME_ADJUSTED, while its unadjusted date stays 07:05.
        new StandInHost(tag -> {
            BpMonitorEsH700DData[] data = ((BpMonitorEsH700D) tag).readBloodPressureData(true, 0, 0, 0, 0, null,
                    true, false, calendar(2026, 12, 10, 10, 30));
            assertEquals(0, data[0].getFlags());
            assertDate(2026, 12, 9, 7, 5, data[0].getDateAdjusted());
            assertEquals(BpMonitorEsH700DData.FLAG_CLOCK_NOT_ADJUSTED | BpMonitorEsH700DData.FLAG_TIME_ADJUSTED,
                    data[1].getFlags());
            assertDate(2026, 12, 9, 8, 5, data[1].getDateAdjusted());
            assertDate(2026, 12, 9, 7, 5, data[1].getDateNotAdjusted());
        }).detectOnce(card, new BpMonitorEsH700DDetector(BpMonitorEsH700DDetector.READ_NONE));
    }

    @Test
    public void refusesBadArgumentsAnswersAndAnEmptyRecordSet() throws Exception {
        // Sequence and systolic values must fit two bytes (0x10000 fails), diastolic and pulse one
        // byte (256 fails), and the date must not be null.
        assertThrows(IllegalArgumentException.class, () -> new BpMonitorEsH700DDetector(0x10000, 0, 0, 0, calendar(2026, 1, 1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new BpMonitorEsH700DDetector(0, 0x10000, 0, 0, calendar(2026, 1, 1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new BpMonitorEsH700DDetector(0, 0, 256, 0, calendar(2026, 1, 1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new BpMonitorEsH700DDetector(0, 0, 0, 256, calendar(2026, 1, 1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new BpMonitorEsH700DDetector(0, 0, 0, 0, null));

        byte[] badSum = packet(0xE1, false, record(0));
        // Changing a record byte after the sum was computed makes the first answer fail its check;
        // the second answer is a packet with no records, which reads as NfcTagNotExistException.
        badSum[10]++;
        StandInCard card = card(BpMonitorEsH700D.IDM_MATCH, badSum, packet(0xE1, false));
        BpMonitorEsH700D tag = new StandInHost(t -> {
            BpMonitorEsH700D bp = (BpMonitorEsH700D) t;
            assertThrows(NfcTagInvalidDataException.class, () -> bp.readBloodPressureData(true, 0, 0, 0, 0, null, false, false, null));
            assertThrows(NfcTagNotExistException.class, () -> bp.readBloodPressureData(true, 0, 0, 0, 0, null, false, false, null));
        }).detectOnce(card, new BpMonitorEsH700DDetector(BpMonitorEsH700DDetector.READ_NONE)).only(BpMonitorEsH700D.class);
        // Both reads threw and the READ_NONE detector read nothing, so no records are kept.
        assertNull(tag.getBloodPressureData());
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        BpMonitorEsH700D tag = detect(card(BpMonitorEsH700D.IDM_MATCH, packet(0xE1, false, record(1))),
                new BpMonitorEsH700DDetector());
        // Writes the tag with its records to a Parcel and rebuilds it with the creator, so the
        // copy's fields, flags and raw bytes must all come back.
        BpMonitorEsH700DData copy = RecordAnswers.parcel(tag, BpMonitorEsH700D.CREATOR).getBloodPressureData()[0];

        assertEquals(135, copy.getSystolicPressure());
        assertEquals(BpMonitorEsH700DData.FLAG_JUST_AFTER_BATTERY_CHANGE, copy.getFlags());
        assertDate(2026, 12, 9, 7, 5, copy.getDate());
        assertArrayEquals(record(1), copy.getRawBytes());
    }
}
