/*
 * Checks that PedometerJp700 takes each of its three IDm matches as type 0, 1 or 2, decodes the
 * step layout sent without a checksum, refuses a failed answer and survives a Parcel round trip.
 */
package com.draratro.nfc.pedometer;

import static com.draratro.nfc.pedometer.PedometerAnswers.assertDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.draratro.nfc.StandInHost;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedometerJp700Test {
    @Test
    public void readsTheStepsOfEachType() throws Exception {
        byte[][] matches = {PedometerJp700.IDM_MATCH_J, PedometerJp700.IDM_MATCH_E, PedometerJp700.IDM_MATCH_U};
        for (int type = 0; type < matches.length; type++) {
            // The JP700 answer goes in as is, with no withSum.
            StandInCard card = PedometerAnswers.card(matches[type]).addReadAnswer(PedometerAnswers.step());
            PedometerJp700 tag = new StandInHost().detectOnce(card, new PedometerJp700Detector())
                    .only(PedometerJp700.class);

            assertEquals(type, tag.getType());
            assertEquals("0102030405", tag.getDeviceId());
            // Weight BCD 0600 reads as 600000, ten times the FS-720 figure, and BCD 0150 reads as
            // stride 1500.
            assertEquals(600000, tag.getWeight());
            assertEquals(1500, tag.getStride());
            assertDate(tag.getClock(), 2026, 12, 10, 9, 30);
            PedometerData[] days = tag.getStepData();
            // Day 2 is two days before the clock, at midnight rather than the clock's 9:30;
            // calorie BCD 122 comes back as 12200.
            assertDate(days[2].getDate(), 2026, 12, 8, 0, 0);
            assertEquals(1002, days[2].getStep());
            assertEquals(502, days[2].getActiveStep());
            assertEquals(12200, days[2].getCalorie());
            // Each type's first written command carries 0x60 at byte 6.
            assertEquals((byte) 0x60, card.getWrittenBlocks().get(0)[6]);
        }
    }

    @Test
    public void refusesAFailedAnswerAndSurvivesAParcel() throws Exception {
        byte[] failed = PedometerAnswers.step();
        // With byte 15 set to 1, the first readStepData throws; the next, unchanged answer then
        // reads.
        failed[15] = 1;
        StandInCard card = PedometerAnswers.card(PedometerJp700.IDM_MATCH_J).addReadAnswer(failed)
                .addReadAnswer(PedometerAnswers.step());
        PedometerJp700 tag = new StandInHost(t -> {
            PedometerJp700 jp = (PedometerJp700) t;
            assertThrows(NfcTagInvalidDataException.class, jp::readStepData);
            jp.readStepData();
        }).detectOnce(card, new PedometerJp700Detector(PedometerJp700Detector.READ_NONE)).only(PedometerJp700.class);

        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PedometerJp700 copy = PedometerJp700.CREATOR.createFromParcel(parcel);
        assertEquals(PedometerJp700.TYPE_J, copy.getType());
        // The copy keeps the type and all 15 records read in the callback.
        assertEquals(1014, copy.getStepData()[14].getStep());
        assertDate(copy.getClock(), 2026, 12, 10, 9, 30);
    }
}
