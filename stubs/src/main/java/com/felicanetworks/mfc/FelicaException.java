// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/**
 * An error of the FeliCa chip or of the MFC library.
 * Types seen by the caller: 7 timeout, 32 service not allowed, 47 disconnected,
 * 50 system code not allowed.
 */
public class FelicaException extends Exception {
    private final int mId;
    private final int mType;

    public FelicaException(int id, int type) {
        super("FeliCa error " + id + ":" + type);
        mId = id;
        mType = type;
    }

    public int getID() {
        return mId;
    }

    public int getType() {
        return mType;
    }
}
