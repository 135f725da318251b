package com.draratro.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An NFC Forum Type 3 Tag with NDEF, selected by system code 0x12FC.
 */
public class NdefType3Tag extends Type3Tag implements Parcelable {
    /** System Code of NDEF. */
    protected static final int SYSTEM_CODE = 0x12FC;

    /**
     * Constructs an NdefType3Tag from the selected Type3Tag.
     * @param tag the Type3Tag selected with the NDEF system code
     */
    protected NdefType3Tag(final Type3Tag tag) {
        // Keeps the state of the tag that was selected, and adds none of its own.
        super(tag);
    }

    /** The CREATOR used for creating from a Parcel. */
    public static final Parcelable.Creator<NdefType3Tag> CREATOR = new Parcelable.Creator<NdefType3Tag>() {
        @Override
        public NdefType3Tag createFromParcel(final Parcel in) {
            return new NdefType3Tag(in);
        }

        @Override
        public NdefType3Tag[] newArray(final int size) {
            return new NdefType3Tag[size];
        }
    };

    /** The constructor used for creating from a Parcel. */
    protected NdefType3Tag(final Parcel in) {
        // This class adds no parcelled fields, so reading exactly what the superclass wrote keeps
        // the Parcel order matched.
        super(in);
    }
}
