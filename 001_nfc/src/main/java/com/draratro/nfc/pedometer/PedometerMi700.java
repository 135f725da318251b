package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the MI-700 pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerMi700 extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x03};

    protected PedometerMi700(NfcDynamicTag tag) {
        // Built by the detector once the IDm matched IDM_MATCH; the tag keeps the dynamic tag's
        // state and adds none.
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerMi700> CREATOR =
            new Parcelable.Creator<PedometerMi700>() {
                public PedometerMi700 createFromParcel(Parcel in) {
                    return new PedometerMi700(in);
                }

                public PedometerMi700[] newArray(int size) {
                    return new PedometerMi700[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerMi700(Parcel in) {
        // Reads nothing itself, since the class has no fields beyond those the superclass parcels.
        super(in);
    }
}
