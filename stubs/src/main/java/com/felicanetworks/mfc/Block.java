// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** One block of a service; the stand-in card hands out its blocks in order, so the number is not kept. */
public class Block {
    private final int mServiceCode;

    public Block(int serviceCode, int blockNumber) {
        mServiceCode = serviceCode;
    }

    /**
     * The kind of the service, from the attribute bits of its code.
     * @return 1 random, 2 cyclic, 3 purse
     */
    public int getType() {
        int attribute = mServiceCode & 0x3F;
        if (attribute >= 0x08 && attribute <= 0x0B) {
            return 1;
        }
        if (attribute >= 0x0C && attribute <= 0x0F) {
            return 2;
        }
        return 3;
    }
}
