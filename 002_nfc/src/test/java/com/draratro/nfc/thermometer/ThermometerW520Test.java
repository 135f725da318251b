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
public class ThermometerW520Test {
    /** 36.85 degrees, 2026-12-09 07:05. */
    private static final byte[] RECORD = bytes(0x0E, 0x65, date(2026, 12, 9, 7, 5));

    /**
     * Uses the W520's IDM_MATCH so its detector claims the card.
     */
    private static StandInCard card(byte[]... answers) {
        return RecordAnswers.card(ThermometerW520.IDM_MATCH, answers);
    }

    private static ThermometerW520 detect(StandInCard card, ThermometerW520Detector detector) throws Exception {
        return new StandInHost().detectOnce(card, detector).only(ThermometerW520.class);
    }

    @Test
    public void readsAllRecords() throws Exception {
        StandInCard card = card(packet(0xE6, false, RECORD));
        ThermometerData data = detect(card, new ThermometerW520Detector()).getThermometerData()[0];

        assertEquals(3685, data.getTemperature());
        // The record has no flags byte, so the flags read as 0.
        assertEquals(0, data.getFlags());
        assertDate(2026, 12, 9, 7, 5, data.getDate());
        assertArrayEquals(command(0xE6, 0), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheNewestRecord() throws Exception {
        StandInCard card = card(packet(0xE6, false, RECORD));
        detect(card, new ThermometerW520Detector(ThermometerW520Detector.READ_NEWEST_DATA));

        assertArrayEquals(command(0xE6, 1), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheRecordsAfterADate() throws Exception {
        StandInCard card = card(packet(0xE6, false, RECORD));
        detect(card, new ThermometerW520Detector(calendar(2026, 12, 8, 21, 0)));

        // With no sequence number or temperature given, mode 2 carries just the date.
        assertArrayEquals(command(0xE6, 2, date(2026, 12, 8, 21, 0)), card.getWrittenBlocks().get(0));
    }

    @Test
    public void refusesBadAnswersAndAnEmptyRecordSet() throws Exception {
        byte[] badSum = packet(0xE6, false, RECORD);
        // Raising byte 9 spoils an otherwise valid answer.
        badSum[9]++;
        // Two answers, met in turn by the two reads below.
        StandInCard card = card(badSum, packet(0xE6, false));
        new StandInHost(t -> {
            ThermometerW520 thermometer = (ThermometerW520) t;
            assertThrows(NfcTagInvalidDataException.class, thermometer::readThermometerData);
            assertThrows(NfcTagNotExistException.class, thermometer::readThermometerData);
        }).detectOnce(card, new ThermometerW520Detector(ThermometerW520Detector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        ThermometerW520 tag = detect(card(packet(0xE6, false, RECORD)), new ThermometerW520Detector());
        // The copy rebuilt through CREATOR must keep temperature and date.
        ThermometerData copy = RecordAnswers.parcel(tag, ThermometerW520.CREATOR).getThermometerData()[0];

        assertEquals(3685, copy.getTemperature());
        assertDate(2026, 12, 9, 7, 5, copy.getDate());
    }
}
