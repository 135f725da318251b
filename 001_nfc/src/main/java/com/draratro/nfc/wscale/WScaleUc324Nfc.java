package com.draratro.nfc.wscale;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UC-324NFC weighing scale, recognised by its IDm; nothing is read from it.
 */
public class WScaleUc324Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x30, 0x01, 0x10, 0x01, 0x01};

    /**
     * Made from a dynamic tag whose IDm matched IDM_MATCH; the tag's own state is taken from it.
     */
    protected WScaleUc324Nfc(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<WScaleUc324Nfc> CREATOR =
            new Parcelable.Creator<WScaleUc324Nfc>() {
                public WScaleUc324Nfc createFromParcel(Parcel in) {
                    return new WScaleUc324Nfc(in);
                }

                public WScaleUc324Nfc[] newArray(int size) {
                    return new WScaleUc324Nfc[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected WScaleUc324Nfc(Parcel in) {
        // This class adds no fields, so the parent reads everything back and the order matches
        // what it wrote.
        super(in);
    }
}
