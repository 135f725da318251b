package com.draratro.nfc;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagInvalidResponseException;
import com.draratro.nfc.err.NfcTagNotConnectedException;
import com.draratro.nfc.err.NfcTagStatusFlag1Exception;
import com.draratro.nfc.util.NfcLog;

/**
 * A class designed to perform a particular operation against a Type 3 Tag.
 */
public class Type3Tag extends NfcTag implements Parcelable {
    private static final String TAG = "Type3Tag";

    /** Maximum services per request for TypeTag 3. */
    protected static final int MAX_READ_SERVICES = 16;

    /** Maximum services per request for TypeTag 3. */
    protected static final int MAX_WRITE_SERVICES = 16;

    /** Maximum blocks per request for TypeTag 3. */
    protected static final int MAX_READ_BLOCKS = 15;

    /** Maximum blocks per request for TypeTag 3. */
    protected static final int MAX_WRITE_BLOCKS = 13;

    /** Block length for TypeTag 3. */
    protected static final int BLOCK_LEN = 16;

    /** PMm defined in the Type 3 Tag standard. */
    private byte[] mPmm;

    /** Optional information defined in the Type 3 Tag standard. */
    private byte[] mOption;

    /**
     * Stores NfcTag tag information, PMm, and Option information to
     * set up the Type3Tag constructor.
     * @param tag NfcTag tag information
     * @param pmm Structure data acquired by the tag manager
     * @param option Structure data acquired by the tag manager
     */
    protected Type3Tag(final NfcTag tag, final byte[] pmm, final byte[] option) {
        super(tag);
        mPmm = pmm;
        mOption = option;
    }

    /**
     * Creates an instance of Type3Tag from the specified Type3Tag.
     * @param tag NfcTag tag information
     */
    protected Type3Tag(final Type3Tag tag) {
        // The new tag shares the PMm and option arrays of the source tag.
        this(tag, tag.mPmm, tag.mOption);
    }

    @Override
    public void disconnect() {
        NfcLog.d(TAG, "disconnect");

        NfcTagManager manager = getManager();
        if (manager != null) {
            try {
                // Errors on the Type 3 disconnect are ignored so that the base disconnect always
                // runs.
                manager.disconnectType3();
            } catch (NfcTagException e) {
                // Isn't reported to caller
            }
        }

        super.disconnect();
    }

    /**
     * Gets PMm defined in the Type 3 Tag standard.
     * @return PMm defined in the Type 3 Tag standard
     */
    public byte[] getPmm() {
        return mPmm;
    }

    /**
     * Gets optional information defined in the Type 3 Tag standard.
     * @return Optional information defined in the Type 3 Tag standard
     */
    public byte[] getOption() {
        return mOption;
    }

    /**
     * Specifies a Type3Tag.
     * When attempting to access a tag that has not been specified, exceptions
     * equivalent to NfcTagNotConnectedException will occur.
     * @param systemCode The System Code for access Type 3 Tag
     * @return Newly specified Type3Tag
     * @throws NfcTagException 
     */
    public Type3Tag select(final int systemCode) throws NfcTagException {
        return select(systemCode, 0, 0);
    }

    /**
     * Specifies a Type 3 Tag.
     * When attempting to access a tag that has not been specified, exceptions
     * equivalent to NfcTagNotConnectedException will occur.
     * @param systemCode System Code for access (Type 3 Tag); Code with "0x"
     *            omitted as 2-byte hexadecimal string is specified.
     * @param requestCode Definition of communication protocol will be made
     *            extensible; "0x00FF" can be specified until the definition is
     *            made.
     * @param timeSlot Time Slot Number; Range: 0 to 15.
     * @return Newly specified Type3Tag
     * @throws NfcTagException 
     */
    public Type3Tag select(final int systemCode, final int requestCode, final int timeSlot)
            throws NfcTagException {
        NfcLog.d(TAG, "select");

        NfcTagManager manager = getManager();
        if (manager == null) {
            throw new NfcTagNotConnectedException();
        }

        // The manager returns a new Type3Tag; the current tag is left unchanged.
        return manager.selectType3(systemCode, requestCode, timeSlot);
    }

    /**
     * Reads the specified block number from the specified service identified
     * with the specified service code.
     * @param serviceCodeList Array of service codes from which to read blocks
     *            specified
     * @param numOfBlocks Number of blocks to be read from each service
     * @param blockList A list of block numbers for reading
     * @return Set of read bytes
     * @throws NfcTagException 
     */
    public byte[] check(final int[] serviceCodeList, final int numOfBlocks, final byte[] blockList)
            throws NfcTagException {
        NfcLog.d(TAG, "check");

        NfcTagManager manager = getManager();
        if (manager == null) {
            throw new NfcTagNotConnectedException();
        }

        // parameter check
        if (serviceCodeList.length < 1 || serviceCodeList.length > MAX_READ_SERVICES
                || numOfBlocks < 1 || numOfBlocks > MAX_READ_BLOCKS
                || (11 + serviceCodeList.length * 2 + 1 + blockList.length) > 255
        ) {
            throw new NfcTagInvalidParamException();
        }

        // generates a command
        byte[] command = new byte[11 + serviceCodeList.length * 2 + 1 + blockList.length];
        int pos = 0;
        command[pos++] = (byte) command.length;
        command[pos++] = (byte) 0x06;
        // The first 8 bytes of getId() are used as the IDm; a shorter id throws.
        System.arraycopy(getId(), 0, command, pos, 8);
        pos += 8;

        command[pos++] = (byte) serviceCodeList.length;
        for (int i = 0; i < serviceCodeList.length; i++) {
            // Service codes are sent low byte first, so 0x000B is sent as 0B 00.
            command[pos++] = (byte) ((serviceCodeList[i] >> 0) & 0xff);
            command[pos++] = (byte) ((serviceCodeList[i] >> 8) & 0xff);
        }

        command[pos++] = (byte) numOfBlocks;
        System.arraycopy(blockList, 0, command, pos, blockList.length);
        pos += blockList.length;

        // transmit and receive
        byte[] response = manager.transceiveType3(command);

        // structure check
        if (response.length < 12 || (response[0] & 0xff) != response.length
                || (response[1] & 0xff) != 0x07 || !isSameIdm(command, response)) {
            // doesn't communicate correctly
            throw new NfcTagInvalidResponseException();
        }

        // status flag 1
        byte statusFlag1 = response[10];
        // Byte 10 is status flag 1; any nonzero value is an error reported by the tag.
        if ((statusFlag1 & 0xff) != 0) {
            // error message from the tag
            throw new NfcTagStatusFlag1Exception();
        }

        // parsing
        if (response.length != (12 + 1 + BLOCK_LEN * numOfBlocks) || (response[12] & 0xff) != numOfBlocks) {
            throw new NfcTagInvalidResponseException();
        }

        byte[] blockData = new byte[BLOCK_LEN * numOfBlocks];
        System.arraycopy(response, 13, blockData, 0, blockData.length);

        return blockData;
    }

    /**
     * Reads from an NFC Tag (Type 3 Tag specification).
     * @param serviceCode Service Code to be read
     * @param blockNumList A block list for reading
     * @return Set of read bytes
     * @throws NfcTagException 
     */
    public byte[] check(final int serviceCode, final int[] blockNumList) throws NfcTagException {
        // numOfBlocks is the number of block list elements, not the number of bytes in the encoded
        // list.
        return check(new int[] {serviceCode}, blockNumList.length, convertToBlockList(blockNumList));
    }

    /**
     * Write to an NFC Tag device (Type 3 Tag specification).
     * @param serviceCodeList Service Code to be written
     * @param numOfBlocks Number of blocks to be written
     * @param blockList A set of block numbers for writing
     * @param blockData Byte set to write into the block number specified
     * @throws NfcTagException 
     */
    public void update(
            final int[] serviceCodeList,
            final int numOfBlocks,
            final byte[] blockList,
            final byte[] blockData)
            throws NfcTagException {
        NfcLog.d(TAG, "update");

        NfcTagManager manager = getManager();
        if (manager == null) {
            throw new NfcTagNotConnectedException();
        }

        // parameter check
        if (serviceCodeList.length < 1
                || serviceCodeList.length > MAX_WRITE_SERVICES // NbServ
                || numOfBlocks < 1
                || numOfBlocks > MAX_WRITE_BLOCKS // NbBlock
                || ((11 + serviceCodeList.length * 2 + 1 + blockList.length + BLOCK_LEN * numOfBlocks) > 255 // command_length
                        || blockData.length != BLOCK_LEN * numOfBlocks)) {
            throw new NfcTagInvalidParamException();
        }

        // command structure
        byte[] command = new byte[11 + serviceCodeList.length * 2 + 1 + blockList.length
                + blockData.length];
        int pos = 0;
        command[pos++] = (byte) command.length;
        // Block data follows the block list directly, after the same header layout used for a
        // read.
        command[pos++] = (byte) 0x08; // command code
        System.arraycopy(getId(), 0, command, pos, 8);
        pos += 8;

        command[pos++] = (byte) serviceCodeList.length; // NbServ
        for (int i = 0; i < serviceCodeList.length; i++) {
            command[pos++] = (byte) ((serviceCodeList[i] >> 0) & 0xff); // Service
                                                                        // Code
                                                                        // List(LSB
                                                                        // First)
            command[pos++] = (byte) ((serviceCodeList[i] >> 8) & 0xff);
        }

        command[pos++] = (byte) numOfBlocks; // NbBlock
        System.arraycopy(blockList, 0, command, pos, blockList.length);
        pos += blockList.length;

        System.arraycopy(blockData, 0, command, pos, blockData.length);
        pos += blockData.length;

        // send and receive
        byte[] response = manager.transceiveType3(command);

        // structure check
        if ((response.length != 12) || ((response[0] & 0xff) != response.length)
                || ((response[1] & 0xff) != 0x09) || !isSameIdm(command, response)) {
            // invalid response
            throw new NfcTagInvalidResponseException();
        }

        byte statusFlag1 = response[10];
        if ((statusFlag1 & 0xff) != 0) {
            // error message from the tag
            throw new NfcTagStatusFlag1Exception();
        }
    }

    /**
     * Write to an NFC Tag device (Type 3 Tag specification).
     * @param serviceCode Service Code to be written
     * @param blockNumList A set of block numbers for writing
     * @param blockData Byte set to write into the block number specified
     * @throws NfcTagException 
     */
    public void update(final int serviceCode, final int[] blockNumList,
            final byte[] blockData) throws NfcTagException {
        update(new int[] {serviceCode}, blockNumList.length,
                convertToBlockList(blockNumList), blockData);
    }

    /**
     * Gets the maximum number of blocks that can be read at one time via the
     * tag manager.
     * @return Maximum number of blocks
     * @throws NfcTagException 
     */
    protected int getMaxReadBlocks() throws NfcTagException {
        NfcTagManager manager = getManager();
        if (manager == null) {
            throw new NfcTagNotConnectedException();
        }

        return manager.getType3MaxReadBlocks();
    }

    /**
     * Gets the maximum number of blocks that can be written at one time via the
     * tag manager.
     * @return Maximum number of blocks
     * @throws NfcTagException 
     */
    protected int getMaxWriteBlocks() throws NfcTagException {
        NfcTagManager manager = getManager();
        if (manager == null) {
            throw new NfcTagNotConnectedException();
        }

        return manager.getType3MaxWriteBlocks();
    }

    /** Determines whether or not the specified IDm values are the same. */
    protected static boolean isSameIdm(final byte[] command, final byte[] response) {
        // Compares the IDm at bytes 2 to 9 of both messages; both arrays must be at least 10 bytes
        // long.
        for (int i = 0; i < 8; i++) {
            if (command[2 + i] != response[2 + i]) {
                return false;
            }
        }
        return true;
    }

    /** Converts a block list in int format to a byte format. */
    private static byte[] convertToBlockList(final int[] blockNumList) throws NfcTagException {
        byte[] tmp = new byte[3 * blockNumList.length];
        int pos = 0;
        for (int i = 0; i < blockNumList.length; i++) {
            // Block numbers must fit in 16 bits.
            if (blockNumList[i] < 0 || blockNumList[i] > 65535) {
                throw new NfcTagInvalidParamException();
            }
            // Numbers below 256 use the 2-byte element, 0x80 followed by the number; larger
            // numbers use the 3-byte element, 0x00 followed by the number low byte first, so 300
            // is encoded as 00 2C 01.
            if (blockNumList[i] < 256) {
                tmp[pos++] = (byte) 0x80; // 2 byte block list element without
                // Access Mode

                tmp[pos++] = (byte) blockNumList[i];
            } else {
                tmp[pos++] = (byte) 0x00; // 3 byte block list element without
                // Access Mode
                tmp[pos++] = (byte) ((blockNumList[i] >> 0));
                tmp[pos++] = (byte) ((blockNumList[i] >> 8));
            }
        }

        // The list is sized for the worst case of 3 bytes each, then trimmed to the bytes actually
        // used.
        byte[] blockList = new byte[pos];
        System.arraycopy(tmp, 0, blockList, 0, pos);

        return blockList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        super.writeToParcel(out, flags);
        // The field order here must match the Parcel constructor, which reads PMm and then the
        // option bytes.
        out.writeByteArray(mPmm);
        out.writeByteArray(mOption);
    }

    /** The CREATOR used for creating from a Parcel. */
    public static final Parcelable.Creator<Type3Tag> CREATOR = new Parcelable.Creator<Type3Tag>() {
        @Override
        public Type3Tag createFromParcel(final Parcel in) {
            return new Type3Tag(in);
        }

        @Override
        public Type3Tag[] newArray(final int size) {
            return new Type3Tag[size];
        }
    };

    /** The constructor used for creating from a Parcel. */
    protected Type3Tag(final Parcel in) {
        super(in);
        mPmm = in.createByteArray();
        mOption = in.createByteArray();
    }
}
