package com.draratro.nfc.bpmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UA-772NFC blood pressure monitor, recognised by its IDm; nothing is read from it.
 */
public class BpMonitorUa772Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x20, 0x01, 0x10, 0x01, 0x01};

    protected BpMonitorUa772Nfc(NfcDynamicTag tag) {
        // Built by the detector once the IDm matched IDM_MATCH; it keeps the dynamic tag's state
        // and adds none.
        super(tag);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<BpMonitorUa772Nfc> CREATOR =
            new Parcelable.Creator<BpMonitorUa772Nfc>() {
                public BpMonitorUa772Nfc createFromParcel(Parcel in) {
                    return new BpMonitorUa772Nfc(in);
                }

                public BpMonitorUa772Nfc[] newArray(int size) {
                    return new BpMonitorUa772Nfc[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected BpMonitorUa772Nfc(Parcel in) {
        // Reads nothing itself, since the class has no fields beyond those its superclass parcels.
        super(in);
    }
}
