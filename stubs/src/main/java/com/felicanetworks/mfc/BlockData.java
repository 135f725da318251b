// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** A block with the data to write into it; the stand-in card keeps the data in the order written, so the block is not kept. */
public class BlockData {
    private final Data mData;

    public BlockData(Block block, Data data) {
        mData = data;
    }

    public Data getData() {
        return mData;
    }
}
