package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UW-101NFC pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerUw101Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x09};

    protected PedometerUw101Nfc(NfcDynamicTag tag) {
        // Created only after the detector matched IDM_MATCH; it keeps the dynamic tag's state and
        // adds no fields.
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerUw101Nfc> CREATOR =
            new Parcelable.Creator<PedometerUw101Nfc>() {
                public PedometerUw101Nfc createFromParcel(Parcel in) {
                    return new PedometerUw101Nfc(in);
                }

                public PedometerUw101Nfc[] newArray(int size) {
                    return new PedometerUw101Nfc[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerUw101Nfc(Parcel in) {
        // Reads nothing of its own: the class adds no fields, so the superclass's Parcel order is
        // all that must match.
        super(in);
    }
}
