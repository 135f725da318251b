package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UW-201NFC pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerUw201Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x0A};

    /**
     * Made from a dynamic tag whose IDm matched IDM_MATCH; the tag's own state is taken from it.
     */
    protected PedometerUw201Nfc(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerUw201Nfc> CREATOR =
            new Parcelable.Creator<PedometerUw201Nfc>() {
                public PedometerUw201Nfc createFromParcel(Parcel in) {
                    return new PedometerUw201Nfc(in);
                }

                public PedometerUw201Nfc[] newArray(int size) {
                    return new PedometerUw201Nfc[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerUw201Nfc(Parcel in) {
        // This class adds no fields, so the parent reads everything back and the order matches
        // what it wrote.
        super(in);
    }
}
