// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** The data of a block of a random service. */
public class RandomData extends Data {
    public RandomData(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int getType() {
        return 1;
    }
}
