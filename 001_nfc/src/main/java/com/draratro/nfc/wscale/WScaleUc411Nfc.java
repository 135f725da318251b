package com.draratro.nfc.wscale;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UC-411NFC weighing scale, recognised by its IDm; nothing is read from it.
 */
public class WScaleUc411Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x30, 0x01, 0x10, 0x01, 0x02};

    /**
     * Made from a dynamic tag whose IDm matched IDM_MATCH; the tag's own state is taken from it.
     */
    protected WScaleUc411Nfc(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<WScaleUc411Nfc> CREATOR =
            new Parcelable.Creator<WScaleUc411Nfc>() {
                public WScaleUc411Nfc createFromParcel(Parcel in) {
                    return new WScaleUc411Nfc(in);
                }

                public WScaleUc411Nfc[] newArray(int size) {
                    return new WScaleUc411Nfc[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected WScaleUc411Nfc(Parcel in) {
        // This class adds no fields, so the parent reads everything back and the order matches
        // what it wrote.
        super(in);
    }
}
