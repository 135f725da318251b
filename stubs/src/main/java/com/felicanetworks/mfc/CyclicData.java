// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** The data of a block of a cyclic service. */
public class CyclicData extends Data {
    public CyclicData(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getType() {
        return 2;
    }
}
