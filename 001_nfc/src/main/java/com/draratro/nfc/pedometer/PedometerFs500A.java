package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the FS-500A pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerFs500A extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x01};

    protected PedometerFs500A(NfcDynamicTag tag) {
        // Created only after the detector matched IDM_MATCH; it keeps the dynamic tag's state and
        // adds no fields.
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerFs500A> CREATOR =
            new Parcelable.Creator<PedometerFs500A>() {
                public PedometerFs500A createFromParcel(Parcel in) {
                    return new PedometerFs500A(in);
                }

                public PedometerFs500A[] newArray(int size) {
                    return new PedometerFs500A[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerFs500A(Parcel in) {
        // Reads nothing of its own: the class adds no fields, so the superclass's Parcel order is
        // all that must match.
        super(in);
    }
}
