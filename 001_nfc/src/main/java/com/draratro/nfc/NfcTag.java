package com.draratro.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag detected by an NfcTagManager: its ID and the manager through which it is reached.
 */
public class NfcTag implements Parcelable {
    /** The manager that detected the tag; null once disconnected or when made from a Parcel. */
    private NfcTagManager mManager;

    /** The ID of the tag (the IDm of a Type 3 Tag). */
    private final byte[] mId;

    /**
     * Creates a tag detected by a manager.
     * @param manager the manager that detected the tag
     * @param id the ID of the tag
     */
    protected NfcTag(final NfcTagManager manager, final byte[] id) {
        mManager = manager;
        mId = id;
    }

    /**
     * Creates a tag that shares the manager and ID of another.
     * @param tag the tag
     */
    protected NfcTag(final NfcTag tag) {
        // Both tags share the same ID array.
        this(tag.mManager, tag.mId);
    }

    /** @return the ID of the tag */
    public byte[] getId() {
        // The array itself is returned, so a caller who changes it changes the tag's ID.
        return mId;
    }

    /** @return the manager of the tag, or null if it is not connected */
    protected NfcTagManager getManager() {
        return mManager;
    }

    /** Disconnects the tag; its I/O then throws NfcTagNotConnectedException. */
    public void disconnect() {
        // Only the manager is dropped, so the ID stays readable and callTagDetected does nothing
        // from now on.
        mManager = null;
    }

    /** Hands the tag to its manager's callTagDetected. */
    protected void callTagDetected() {
        // A disconnected tag or one made from a Parcel has no manager, so nothing is reported.
        if (mManager != null) {
            mManager.callTagDetected(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Only the ID crosses the Parcel, so a tag rebuilt from it has no manager and starts out
        // disconnected.
        out.writeByteArray(mId);
    }

    /** The CREATOR used for creating from a Parcel. */
    public static final Parcelable.Creator<NfcTag> CREATOR = new Parcelable.Creator<NfcTag>() {
        @Override
        public NfcTag createFromParcel(final Parcel in) {
            return new NfcTag(in);
        }

        @Override
        public NfcTag[] newArray(final int size) {
            return new NfcTag[size];
        }
    };

    /** The constructor used for creating from a Parcel; the tag has no manager. */
    protected NfcTag(final Parcel in) {
        this(null, in.createByteArray());
    }
}
