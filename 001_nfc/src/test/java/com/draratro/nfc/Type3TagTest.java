package com.draratro.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagInvalidResponseException;
import com.draratro.nfc.err.NfcTagNotConnectedException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Type3TagTest {
    private static final byte[] IDM = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * n 16-byte blocks of bytes counting up from first, wrapping through the byte cast: blocks(1,
     * 40) holds 40 to 55.
     */
    private static byte[] blocks(int n, int first) {
        byte[] data = new byte[16 * n];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (first + i);
        }
        return data;
    }

    @Test
    public void checkAndUpdateGoThroughTheCard() throws Exception {
        // One read answer of two blocks: check of blocks 0 and 300 returns its 32 bytes, and the
        // single update becomes the card's only written block.
        StandInCard card = new StandInCard(IDM, NdefType3Tag.SYSTEM_CODE).addReadAnswer(blocks(2, 0));
        StandInHost host = new StandInHost(tag -> {
            Type3Tag t3 = (Type3Tag) tag;
            assertArrayEquals(blocks(2, 0), t3.check(0x000B, new int[] {0, 300}));
            t3.update(0x0009, new int[] {1}, blocks(1, 40));
        }).detectOnce(card, new NdefType3TagDetector());

        assertArrayEquals(IDM, host.only(NdefType3Tag.class).getId());
        assertEquals(1, card.getWrittenBlocks().size());
        assertArrayEquals(blocks(1, 40), card.getWrittenBlocks().get(0));
    }

    @Test
    public void refusesParametersOutOfTheType3Limits() throws Exception {
        new StandInHost(tag -> {
            Type3Tag t3 = (Type3Tag) tag;
            // One broken rule per call: no blocks, 16 blocks to check, block 65536 which needs
            // more than 16 bits, 14 blocks to update, and 15 bytes of data for one block.
            assertThrows(NfcTagInvalidParamException.class, () -> t3.check(0x000B, new int[0]));
            assertThrows(NfcTagInvalidParamException.class, () -> t3.check(0x000B, new int[16]));
            assertThrows(NfcTagInvalidParamException.class, () -> t3.check(0x000B, new int[] {65536}));
            assertThrows(NfcTagInvalidParamException.class, () -> t3.update(0x0009, new int[14], blocks(14, 0)));
            assertThrows(NfcTagInvalidParamException.class, () -> t3.update(0x0009, new int[] {0}, new byte[15]));
        }).detectOnce(new StandInCard(IDM, NdefType3Tag.SYSTEM_CODE), new NdefType3TagDetector());
    }

    @Test
    public void refusesAWrongAnswerAndATagWithoutManager() throws Exception {
        NfcTagManager manager = new TestManager() {
            @Override
            protected byte[] transceiveType3(byte[] req) {
                // A 29-byte answer with its length first and the request's bytes 2 to 9 copied
                // back, then byte 2 flipped in its lowest bit so that copy no longer matches.
                byte[] response = new byte[13 + 16];
                response[0] = (byte) response.length;
                response[1] = 0x07;
                System.arraycopy(req, 2, response, 2, 8);
                response[2] ^= 1;
                response[12] = 1;
                return response;
            }
        };
        Type3Tag tag = new Type3Tag(new NfcTag(manager, IDM), null, null);
        assertThrows(NfcTagInvalidResponseException.class, () -> tag.check(0x000B, new int[] {0}));

        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy rebuilt from the Parcel keeps the IDm but has no manager, so check fails as not
        // connected.
        Type3Tag copy = Type3Tag.CREATOR.createFromParcel(parcel);
        assertArrayEquals(IDM, copy.getId());
        assertThrows(NfcTagNotConnectedException.class, () -> copy.check(0x000B, new int[] {0}));
    }

    /** A manager that only transceives. */
    private abstract static class TestManager extends NfcTagManager {
        /**
         * Detection and connection do nothing and selectType3 always throws, leaving
         * transceiveType3 to the subclass in the test.
         */
        @Override
        public void startDetect(NfcTagDetector[] detectors, NfcTagListener listener) {
        }

        @Override
        public void stopDetect() {
        }

        @Override
        protected void connectType3() {
        }

        @Override
        protected void disconnectType3() {
        }

        @Override
        protected Type3Tag selectType3(int systemCode, int requestCode, int timeSlot) throws NfcTagException {
            throw new NfcTagException();
        }
    }
}
