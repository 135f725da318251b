package com.draratro.nfc.glucosemeter;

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
import com.draratro.nfc.err.NfcTagNotExistException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlucoseMeterMsFr201Test {
    /** Sequence 7, glucose 120 in unit 1 with FLAG_CONTROL, 2026-12-09 07:05. */
    private static final byte[] RECORD = bytes(0, 7, 0x24, 120, date(2026, 12, 9, 7, 5));

    /**
     * Built on the meter's IDM_MATCH so the glucose detector claims the card; the answers meet the
     * reads in the order given, one per read.
     */
    private static StandInCard card(byte[]... answers) {
        return RecordAnswers.card(GlucoseMeterMsFr201.IDM_MATCH, answers);
    }

    /**
     * Returns the meter tag from one detection run, with its records already read by the detector.
     */
    private static GlucoseMeterMsFr201 detect(StandInCard card, GlucoseMeterMsFr201Detector detector) throws Exception {
        return new StandInHost().detectOnce(card, detector).only(GlucoseMeterMsFr201.class);
    }

    @Test
    public void readsAllRecords() throws Exception {
        // One answer holding RECORD twice, so a single read yields two records.
        StandInCard card = card(packet(0xE2, false, RECORD, RECORD));
        GlucoseMeterMsFr201Data[] data = detect(card, new GlucoseMeterMsFr201Detector()).getGlucoseData();

        assertEquals(2, data.length);
        assertEquals(7, data[0].getSequenceNum());
        assertEquals(120, data[0].getBloodGlucose());
        assertEquals(1, data[0].getUnit());
        assertEquals(GlucoseMeterMsFr201Data.FLAG_CONTROL, data[0].getFlags());
        assertDate(2026, 12, 9, 7, 5, data[0].getDate());
        // Reading every record is mode 0 with nothing after it.
        assertArrayEquals(command(0xE2, 0), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheNewestRecord() throws Exception {
        StandInCard card = card(packet(0xE2, false, RECORD));
        detect(card, new GlucoseMeterMsFr201Detector(GlucoseMeterMsFr201Detector.READ_NEWEST_DATA));

        assertArrayEquals(command(0xE2, 1), card.getWrittenBlocks().get(0));
    }

    @Test
    public void readsTheRecordsAfterAGivenOne() throws Exception {
        StandInCard card = card(packet(0xE2, false, RECORD));
        detect(card, new GlucoseMeterMsFr201Detector(6, 300, calendar(2026, 12, 8, 21, 0)));

        // Mode 2 carries the reference record: sequence 6 as 0, 6, glucose 300 = 0x012C as 1, 44,
        // then its date.
        assertArrayEquals(command(0xE2, 2, 0, 6, 1, 44, date(2026, 12, 8, 21, 0)), card.getWrittenBlocks().get(0));
    }

    @Test
    public void refusesBadArgumentsAnswersAndAnEmptyRecordSet() throws Exception {
        // 0x10000 is one past what the two sequence bytes of the mode 2 command can hold; glucose
        // 1024 and a null date are refused on the next lines.
        assertThrows(IllegalArgumentException.class, () -> new GlucoseMeterMsFr201Detector(0x10000, 0, calendar(2026, 1, 1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new GlucoseMeterMsFr201Detector(0, 1024, calendar(2026, 1, 1, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new GlucoseMeterMsFr201Detector(0, 0, null));

        byte[] badSum = packet(0xE2, false, RECORD);
        // Raising byte 9 spoils an otherwise valid answer, so the first read throws
        // NfcTagInvalidDataException.
        badSum[9]++;
        // Three answers for the three reads below, in turn: the spoiled one, one packed with 0xE3
        // instead of the meter's 0xE2, which is also invalid data, and an empty record set, which
        // gives NfcTagNotExistException.
        StandInCard card = card(badSum, packet(0xE3, false, RECORD), packet(0xE2, false));
        new StandInHost(t -> {
            GlucoseMeterMsFr201 meter = (GlucoseMeterMsFr201) t;
            assertThrows(NfcTagInvalidDataException.class, meter::readGlucoseData);
            assertThrows(NfcTagInvalidDataException.class, meter::readGlucoseData);
            assertThrows(NfcTagNotExistException.class, meter::readGlucoseData);
        }).detectOnce(card, new GlucoseMeterMsFr201Detector(GlucoseMeterMsFr201Detector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        GlucoseMeterMsFr201 tag = detect(card(packet(0xE2, false, RECORD)), new GlucoseMeterMsFr201Detector());
        // The tag rebuilt through its CREATOR must still hold the decoded record, date and flags
        // included.
        GlucoseMeterMsFr201Data copy = RecordAnswers.parcel(tag, GlucoseMeterMsFr201.CREATOR).getGlucoseData()[0];

        assertEquals(7, copy.getSequenceNum());
        assertEquals(120, copy.getBloodGlucose());
        assertEquals(GlucoseMeterMsFr201Data.FLAG_CONTROL, copy.getFlags());
        assertDate(2026, 12, 9, 7, 5, copy.getDate());
    }
}
