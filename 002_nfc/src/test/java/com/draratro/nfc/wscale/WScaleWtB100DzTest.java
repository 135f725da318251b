package com.draratro.nfc.wscale;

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
public class WScaleWtB100DzTest {
    /** Sequence 12, 65.43 kg, 2026-12-09 07:05, BMI 22.1, fat 18.5%, 1500 kcal, 480 ohm, muscle 50, water 55. */
    private static final byte[] RECORD = bytes(0, 12, 0x19, 0x8F, date(2026, 12, 9, 7, 5), 0, 221, 0, 185, 0x05,
            0xDC, 0x01, 0xE0, 0, 50, 0, 55);

    /**
     * Uses the scale's IDM_MATCH so its detector claims the card.
     */
    private static StandInCard card(byte[]... answers) {
        return RecordAnswers.card(WScaleWtB100Dz.IDM_MATCH, answers);
    }

    /**
     * Each call builds a fresh card holding one RECORD, so its written blocks start empty. It
     * hands back the card for the command check and puts the first record into read[0] for the
     * field checks.
     */
    private static StandInCard detect(WScaleWtB100DzDetector detector, WScaleWtB100DzData[] read) throws Exception {
        StandInCard card = card(packet(0xE7, false, RECORD));
        WScaleWtB100DzData[] data = new StandInHost().detectOnce(card, detector).only(WScaleWtB100Dz.class).getScaleData();
        System.arraycopy(data, 0, read, 0, 1);
        return card;
    }

    @Test
    public void readsTheNewestWithAProfile() throws Exception {
        WScaleWtB100DzData[] read = new WScaleWtB100DzData[1];
        StandInCard card = detect(new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_NEWEST_DATA, 170, 40, false), read);

        // Mode 1, nine zero bytes, then the profile 170, 40 and a last byte 2 for false; true
        // sends 1, as the next tests show.
        assertArrayEquals(command(0xE7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 170, 40, 2), card.getWrittenBlocks().get(0));
        assertEquals(12, read[0].getSequenceNum());
        assertEquals(6543, read[0].getWeight());
        assertDate(2026, 12, 9, 7, 5, read[0].getDate());
        assertEquals(221, read[0].getBmi());
        assertEquals(185, read[0].getBodyFatRate());
        assertEquals(1500, read[0].getBasalMetabolism());
        assertEquals(480, read[0].getImpedance());
        assertEquals(50, read[0].getMuscle());
        assertEquals(55, read[0].getWater());
    }

    @Test
    public void readsTheNewestWithoutAProfile() throws Exception {
        WScaleWtB100DzData[] read = new WScaleWtB100DzData[1];
        StandInCard card = detect(new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_NEWEST_DATA), read);

        // Without a profile the command is mode 1 alone.
        assertArrayEquals(command(0xE7, 1), card.getWrittenBlocks().get(0));
        assertEquals(6543, read[0].getWeight());
        assertEquals(480, read[0].getImpedance());
        // BMI and water come back as -1 although the record holds 221 and 55, while weight and
        // impedance still decode.
        assertEquals(-1, read[0].getBmi());
        assertEquals(-1, read[0].getWater());
    }

    @Test
    public void readsAllWithAndWithoutAProfile() throws Exception {
        WScaleWtB100DzData[] read = new WScaleWtB100DzData[1];
        StandInCard card = detect(new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_DATA, 90, 10, true), read);
        assertArrayEquals(command(0xE7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 10, 1), card.getWrittenBlocks().get(0));
        assertEquals(221, read[0].getBmi());

        // A second run on a new card overwrites read[0].
        card = detect(new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_DATA), read);
        assertArrayEquals(command(0xE7, 0), card.getWrittenBlocks().get(0));
        assertEquals(-1, read[0].getBmi());
    }

    @Test
    public void readsTheRecordsAfterAGivenOne() throws Exception {
        WScaleWtB100DzData[] read = new WScaleWtB100DzData[1];
        Calendar date = calendar(2026, 12, 8, 21, 0);
        StandInCard card = detect(new WScaleWtB100DzDetector(11, 6500, date), read);
        // Mode 2: sequence 11 as 0, 11, weight 6500 = 0x1964, then the date.
        assertArrayEquals(command(0xE7, 2, 0, 11, 0x19, 0x64, date(2026, 12, 8, 21, 0)), card.getWrittenBlocks().get(0));

        card = detect(new WScaleWtB100DzDetector(11, 6500, date, 220, 99, true), read);
        // The profile follows the date: 220, 99 and 1 for true.
        assertArrayEquals(command(0xE7, 2, 0, 11, 0x19, 0x64, date(2026, 12, 8, 21, 0), 220, 99, 1),
                card.getWrittenBlocks().get(0));
    }

    @Test
    public void adjustsTheDatesToTheClockGiven() throws Exception {
        // Two answers, one for each read below.
        StandInCard card = card(packet(0xE7, false, RECORD), packet(0xE7, false, RECORD));
        new StandInHost(t -> {
            WScaleWtB100Dz scale = (WScaleWtB100Dz) t;
            Calendar clock = calendar(2026, 12, 10, 10, 30);
            // With the ninth argument false, the stored 07:05 is kept.
            assertDate(2026, 12, 9, 7, 5, scale.readScaleData(0, 0, null, 0, 0, true, true, true, false, clock)[0].getDate());
            // With the ninth argument true and the clock at 2026-12-10 10:30, the same stored date
            // comes back one hour later, at 08:05.
            assertDate(2026, 12, 9, 8, 5, scale.readScaleData(0, 0, null, 0, 0, true, true, true, true, clock)[0].getDate());
        }).detectOnce(card, new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_NONE));
    }

    @Test
    public void refusesBadArgumentsAnswersAndAnEmptyRecordSet() throws Exception {
        Calendar date = calendar(2026, 1, 1, 0, 0);
        // Profile bounds: 89 is refused where 90 passes elsewhere, and 100 is refused where 99
        // passes.
        assertThrows(IllegalArgumentException.class, () -> new WScaleWtB100DzDetector(1, 89, 10, true));
        assertThrows(IllegalArgumentException.class, () -> new WScaleWtB100DzDetector(1, 170, 100, true));
        // Also refused: sequence 0, weight 65536 (one past 16 bits), a null date, and a profile
        // value of 221 where 220 passes.
        assertThrows(IllegalArgumentException.class, () -> new WScaleWtB100DzDetector(0, 0, date));
        assertThrows(IllegalArgumentException.class, () -> new WScaleWtB100DzDetector(1, 65536, date));
        assertThrows(IllegalArgumentException.class, () -> new WScaleWtB100DzDetector(1, 0, null));
        assertThrows(IllegalArgumentException.class, () -> new WScaleWtB100DzDetector(1, 0, date, 221, 10, true));

        byte[] badSum = packet(0xE7, false, RECORD);
        // Raising byte 9 spoils an otherwise valid answer.
        badSum[9]++;
        StandInCard card = card(badSum, packet(0xE7, false));
        new StandInHost(t -> {
            WScaleWtB100Dz scale = (WScaleWtB100Dz) t;
            assertThrows(NfcTagInvalidDataException.class, () -> scale.readScaleData(null));
            assertThrows(NfcTagNotExistException.class, () -> scale.readScaleData(null));
        }).detectOnce(card, new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_NONE));
    }

    @Test
    public void survivesAParcelWithItsRecords() throws Exception {
        // Read with a profile, so BMI is filled in before parcelling.
        WScaleWtB100Dz tag = new StandInHost().detectOnce(card(packet(0xE7, false, RECORD)),
                new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_DATA, 170, 40, true)).only(WScaleWtB100Dz.class);
        WScaleWtB100DzData copy = RecordAnswers.parcel(tag, WScaleWtB100Dz.CREATOR).getScaleData()[0];

        assertEquals(6543, copy.getWeight());
        assertEquals(480, copy.getImpedance());
        // BMI survives the parcel as well.
        assertEquals(221, copy.getBmi());
        assertDate(2026, 12, 9, 7, 5, copy.getDate());
    }
}
