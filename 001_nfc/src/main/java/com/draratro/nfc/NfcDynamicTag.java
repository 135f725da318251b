package com.draratro.nfc;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.util.NfcLog;

/**
 * An interface for performing service specific operations such as writing and
 * reading against an NFC Dynamic Tag.
 */
public class NfcDynamicTag extends Type3Tag implements Parcelable {
    private static final String TAG = "NfcDynamicTag";

    /** System Code. */
    protected static final int SYSTEM_CODE = 0xFEE1;

    /** Service Code for writing. */
    protected static final int WRITE_SERVICE_CODE = 0x0009;

    /** Service Code for reading. */
    protected static final int READ_SERVICE_CODE = 0x000B;

    /**
     * Constructs an instance of the NfcDynamicTag from a Type3Tag.
     * @param tag A Type3Tag nested within the constructed NfcDynamicTag
     */
    protected NfcDynamicTag(final Type3Tag tag) {
        super(tag);
    }

    /**
     * Writes to an NFC Dynamic Tag.
     * @param blockNumList A list of block numbers for writing
     * @param blockData Byte set to write into the block number specified
     * @throws NfcTagException 
     */
    public void write(final int[] blockNumList, final byte[] blockData) throws NfcTagException {
        NfcLog.d(TAG, "write");

        // A Dynamic Tag request carries at most 12 block numbers, below the generic Type 3 limits
        // of 15 reads and 13 writes; a longer list is rejected before any command is built.
        if (blockNumList.length > 12) {
            throw new NfcTagInvalidParamException();
        }

        // Writes always go to the write service code, and reads go to the separate read service
        // code.
        update(WRITE_SERVICE_CODE, blockNumList, blockData);
    }

    /**
     * Writes to an NFC Dynamic Tag.
     * @param blockData Byte set to write into the block number specified
     * @throws NfcTagException 
     */
    public void write(final byte[] blockData) throws NfcTagException {
        // Integer division drops a partial trailing block, so 40 bytes gives 2 blocks (0 and 1);
        // update then rejects the call because 40 is not 2 * 16.
        write(getBlockNumList(blockData.length / Type3Tag.BLOCK_LEN), blockData);
    }

    /**
     * Read from an NFC Dynamic Tag.
     * @param blockNumList A list of block numbers for reading
     * @return Set of read bytes
     * @throws NfcTagException 
     */
    public byte[] read(final int[] blockNumList) throws NfcTagException {
        NfcLog.d(TAG, "read");

        if (blockNumList.length > 12) {
            throw new NfcTagInvalidParamException();
        }

        return check(READ_SERVICE_CODE, blockNumList);
    }

    /**
     * Read from an NFC Dynamic Tag.
     * @param numOfBlocks Designate "0, 1, 2, 3 ... n-1" to designate blocks as
     *            "No.1, No.2, No.3 ... No.n"
     * @return Set of read bytes
     * @throws NfcTagException 
     */
    public byte[] read(final int numOfBlocks) throws NfcTagException {
        // numOfBlocks 3 reads blocks 0, 1 and 2; 0 yields an empty list, which check rejects as an
        // invalid parameter.
        return read(getBlockNumList(numOfBlocks));
    }

    /** get the block number list. */
    private static int[] getBlockNumList(final int numOfBlocks) {
        // A negative count makes this array allocation throw NegativeArraySizeException instead of
        // an NfcTag exception.
        int[] blockNumList = new int[numOfBlocks];
        for (int i = 0; i < numOfBlocks; i++) {
            blockNumList[i] = i;
        }
        return blockNumList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // This class adds no fields, so the parcel layout is exactly that of Type3Tag.
        super.writeToParcel(out, flags);
    }

    /** The CREATOR used for creating from a Parcel. */
    public static final Parcelable.Creator<NfcDynamicTag> CREATOR = new Parcelable.Creator<NfcDynamicTag>() {
        @Override
        public NfcDynamicTag createFromParcel(final Parcel in) {
            return new NfcDynamicTag(in);
        }

        @Override
        public NfcDynamicTag[] newArray(final int size) {
            return new NfcDynamicTag[size];
        }
    };

    /** The constructor used for creating from a Parcel. */
    protected NfcDynamicTag(final Parcel in) {
        // Must read the same fields in the same order as Type3Tag writes them.
        super(in);
    }
}
