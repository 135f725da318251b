// Stand-in for a FeliCa card in the field (not a real device): see README.
package com.felicanetworks.mfc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * A card held to the phone: its IDm, the system codes it answers, the block data handed out
 * by successive reads, and the blocks written to it. {@link Felica#setCard} puts it in the field.
 */
public class StandInCard {
    private final byte[] mIdm;
    private final int[] mSystemCodes;
    private final Deque<byte[]> mReadBlocks = new ArrayDeque<>();
    private final List<byte[]> mWrittenBlocks = new ArrayList<>();

    public StandInCard(byte[] idm, int... systemCodes) {
        mIdm = idm.clone();
        mSystemCodes = systemCodes.clone();
    }

    /** Adds an answer for the reads to come, cut into 16-byte blocks; a short last block is padded with zeros. */
    public synchronized StandInCard addReadAnswer(byte[] answer) {
        for (int i = 0; i < answer.length; i += 16) {
            mReadBlocks.add(Arrays.copyOfRange(answer, i, i + 16));
        }
        return this;
    }

    /** @return each block written to the card, in order */
    public synchronized List<byte[]> getWrittenBlocks() {
        return new ArrayList<>(mWrittenBlocks);
    }

    byte[] getIdm() {
        return mIdm.clone();
    }

    boolean answers(int systemCode) {
        for (int code : mSystemCodes) {
            if (code == systemCode) {
                return true;
            }
        }
        return false;
    }

    /** @return the next block of the answers, or null when the card has nothing more to say */
    synchronized byte[] nextReadBlock() {
        return mReadBlocks.poll();
    }

    synchronized void written(byte[] block) {
        mWrittenBlocks.add(block);
    }
}
