// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** A block with the data to write into it. */
public class BlockData {
    private final Block mBlock;
    private final Data mData;

    public BlockData(Block block, Data data) {
        mBlock = block;
        mData = data;
    }


    public Data getData() {
        return mData;
    }
}
