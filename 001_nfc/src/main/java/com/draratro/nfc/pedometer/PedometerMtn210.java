package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the MTN-210 pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerMtn210 extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x07};

    protected PedometerMtn210(NfcDynamicTag tag) {
        // Created only after the detector matched IDM_MATCH; it keeps the dynamic tag's state and
        // adds no fields.
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerMtn210> CREATOR =
            new Parcelable.Creator<PedometerMtn210>() {
                public PedometerMtn210 createFromParcel(Parcel in) {
                    return new PedometerMtn210(in);
                }

                public PedometerMtn210[] newArray(int size) {
                    return new PedometerMtn210[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerMtn210(Parcel in) {
        // Reads nothing of its own: the class adds no fields, so the superclass's Parcel order is
        // all that must match.
        super(in);
    }
}
