package com.draratro.nfc.thermometer;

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

@RunWith(RobolectricTestRunner.class)
public class ThermometerEtC215STest {
    /** Sequence 4, 36.85 degrees, 2026-12-09 07:05, the device's flags. */
    private static byte[] record(int flags) {
        // Sequence 0, 4, temperature 0x0E65 = 3685 hundredths of a degree, the date, then one
        // flags byte: 1 reads back as FLAG_JUST_AFTER_BATTERY_CHANGE and 2 as
        // FLAG_CLOCK_NOT_ADJUSTED.
        return bytes(0, 4, 0x0E, 0x65, date(2026, 12, 9, 7, 5), flags);
    }

    /**
     * Uses the thermometer's IDM_MATCH so its detector claims the card.
     */
    private static StandInCard card(byte[]... answers) {
        return RecordAnswers.card(ThermometerEtC215S.IDM_MATCH, answers);
    }

    private static ThermometerEtC215S detect(StandInCard card, ThermometerEtC215SDetector detector) throws Exception {
        return new StandInHost().detectOnce(card, detector).only(ThermometerEtC215S.class);
    }

    @Test
    public void readsAllRecords() throws Exception {
        StandInCard card = card(packet(0xE5, false, record(1)));
        ThermometerEtC215SData data = detect(card, new ThermometerEtC215SDetector()).getThermometerData()[0];

        assertEquals(4, data.getSequenceNum());
        assertEquals(3685, data.getTemperature());
        assertEquals(ThermometerEtC215SData.FLAG_JUST_AFTER_BATTERY_CHANGE, data.getFlags());
        assertDate(2026, 12, 9, 7, 5, data.getDate());
        // getRawBytes gives back the record's bytes as the card sent them, flags byte included.
        assertArrayEquals(record(1), data.getRawBytes());
        assertArrayEquals(command(0xE5, ThermometerEtC215SData.RAW_BYTES_READ_ALL), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheNewestRecord() throws Exception {
        StandInCard card = card(packet(0xE5, false, record(0)));
        detect(card, new ThermometerEtC215SDetector(ThermometerEtC215SDetector.READ_NEWEST_DATA));

        assertArrayEquals(command(0xE5, ThermometerEtC215SData.RAW_BYTES_READ_NEWEST), card.getWrittenBlocks().get(0));
    }

    @Test
    public void adjustsTheDatesTakenWithTheClockNotAdjusted() throws Exception {
        // Two records alike except the flags byte: 0 for the first, 2 for the second.
        StandInCard card = card(packet(0xE5, false, record(0), record(2)));
        new StandInHost(t -> {
            long offset = System.currentTimeMillis() - calendar(2026, 12, 10, 9, 30).getTimeInMillis();
            // Explicit read with sequence 3, temperature 3650 and 2026-12-08 21:00, with its first
            // flag true.
            ThermometerEtC215SData[] data = ((ThermometerEtC215S) t).readThermometerData(3, 3650,
                    calendar(2026, 12, 8, 21, 0), true, false);
            // The unflagged record keeps flags 0; the flagged one gains FLAG_TIME_ADJUSTED beside
            // FLAG_CLOCK_NOT_ADJUSTED.
            assertEquals(0, data[0].getFlags());
            assertEquals(ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED | ThermometerEtC215SData.FLAG_TIME_ADJUSTED,
                    data[1].getFlags());
            // The stored date stays reachable unchanged through getDateNotAdjusted.
            assertDate(2026, 12, 9, 7, 5, data[1].getDateNotAdjusted());
            // The gap between the adjusted and the stored date of the same record is the shift; it
            // allows a minute of slack.
            long moved = data[1].getDateAdjusted().getTimeInMillis() - data[1].getDateNotAdjusted().getTimeInMillis();
            assertEquals(offset, moved, 60000);
        }).detectOnce(card, new ThermometerEtC215SDetector(ThermometerEtC215SDetector.READ_NONE));

        // Checked once detection ends. READ_NONE sent nothing, so block 0 is the explicit read:
        // after 0xE5 come 0, 3, then 3650 = 0x0E42, the date and a trailing 0.
        assertArrayEquals(command(0xE5, 0, 3, 0x0E, 0x42, date(2026, 12, 8, 21, 0), 0), card.getWrittenBlocks().get(0));
    }

    @Test
    public void refusesBadAnswersAndAnEmptyRecordSet() throws Exception {
        byte[] badSum = packet(0xE5, false, record(0));
        // Raising byte 9 spoils an otherwise valid answer.
        badSum[9]++;
        StandInCard card = card(badSum, packet(0xE5, false));
        new StandInHost(t -> {
            ThermometerEtC215S thermometer = (ThermometerEtC215S) t;
            assertThrows(NfcTagInvalidDataException.class, thermometer::readThermometerData);
            assertThrows(NfcTagNotExistException.class, thermometer::readThermometerData);
        }).detectOnce(card, new ThermometerEtC215SDetector(ThermometerEtC215SDetector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        ThermometerEtC215S tag = detect(card(packet(0xE5, false, record(2))), new ThermometerEtC215SDetector());
        ThermometerEtC215SData copy = RecordAnswers.parcel(tag, ThermometerEtC215S.CREATOR).getThermometerData()[0];

        assertEquals(3685, copy.getTemperature());
        // Only FLAG_CLOCK_NOT_ADJUSTED: default detection adds no FLAG_TIME_ADJUSTED, and the
        // stored date is kept.
        assertEquals(ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED, copy.getFlags());
        assertDate(2026, 12, 9, 7, 5, copy.getDateNotAdjusted());
        assertArrayEquals(record(2), copy.getRawBytes());
    }
}
