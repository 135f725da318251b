// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** The 16 bytes of a block. */
public abstract class Data {
    private final byte[] mBytes;

    protected Data(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public byte[] getBytes() {
        return mBytes.clone();
    }

    /** @return 1 random, 2 cyclic */
    public abstract int getType();
}
