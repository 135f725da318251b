package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagNotExistException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * How the devices of bpmonitor, glucosemeter, pulseoximeter, thermometer, wscale and
 * PedometerMtKt02 hand out their records.
 * <p>
 * A read command is 15 bytes, written to the device in one block with its 8-bit sum. The answer
 * comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the number of records in the
 * packet, byte 2 is 1 when another packet follows (the command is sent again for it), bytes 3 to 7
 * are the device's clock, the records follow from byte 8, and byte 191 is the 8-bit sum of the
 * bytes before it. A date (the clock too) is 5 binary bytes: year - 2000, month, day, hour, minute.
 */
public final class RecordPackets {
    /**
     * Prohibits instantiation.
     */
    private RecordPackets() {
    }

    /**
     * Sends the read command and collects the records of its packets.
     * @param tag the device
     * @param command the 15-byte read command
     * @param recordLength the bytes of one record
     * @param deviceClock set to the device's clock, unless null
     * @return the records, in the order the device sends them
     * @throws NfcTagException if any errors occurred while accessing the tag;
     *             NfcTagInvalidDataException for a broken packet, NfcTagNotExistException if there
     *             is no record
     */
    public static List<byte[]> read(NfcDynamicTag tag, byte[] command, int recordLength, Calendar deviceClock)
            throws NfcTagException {
        // The copy pads to 16 bytes with a zero in byte 15, which then receives the 8-bit sum of
        // command bytes 0 to 14; the byte addition wraps, so only the low 8 bits remain. The
        // command needs at least 15 bytes, or the loop runs past its end.
        byte[] block = Arrays.copyOf(command, 16);
        for (int i = 0; i < 15; i++) {
            block[15] += command[i];
        }
        List<byte[]> records = new ArrayList<byte[]>();
        boolean more = true;
        while (more) {
            tag.write(block);
            // 12 blocks of 16 bytes give the 192 bytes this method indexes, up to the sum in byte
            // 191.
            byte[] response = tag.read(12);
            int n = response[1] & 0xFF;
            byte sum = 0;
            for (int i = 0; i < response.length - 1; i++) {
                sum += response[i];
            }
            // The records have to end before the sum byte. With 11-byte records, 16 fit (8 + 176 =
            // 184); 17 would reach byte 195, so the packet is rejected.
            if (response[0] != command[0] || 8 + n * recordLength > 191 || sum != response[191]) {
                throw new NfcTagInvalidDataException();
            }
            if (deviceClock != null) {
                // Each packet overwrites the clock, so it ends up holding the clock from the last
                // packet.
                deviceClock.setTimeInMillis(parseDate(response, 3).getTimeInMillis());
            }
            for (int i = 0; i < n; i++) {
                records.add(Arrays.copyOfRange(response, 8 + recordLength * i, 8 + recordLength * (i + 1)));
            }
            // The same command block is written again for the next packet.
            more = response[2] != 0;
        }
        // An empty read is an error, so callers never receive an empty list.
        if (records.isEmpty()) {
            throw new NfcTagNotExistException();
        }
        return records;
    }

    /** @return the two bytes at offset, high byte first */
    public static int word(byte[] bytes, int offset) {
        // Example: 0x01, 0x2C gives 300.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /** Writes the date in its 5 bytes. */
    public static void putDate(byte[] bytes, int offset, Calendar date) {
        // Calendar.MONTH counts from 0, and the device counts from 1. Only years 2000 to 2255 fit
        // in the byte.
        bytes[offset] = (byte) (date.get(Calendar.YEAR) - 2000);
        bytes[offset + 1] = (byte) (date.get(Calendar.MONTH) + 1);
        bytes[offset + 2] = (byte) date.get(Calendar.DATE);
        bytes[offset + 3] = (byte) date.get(Calendar.HOUR_OF_DAY);
        bytes[offset + 4] = (byte) date.get(Calendar.MINUTE);
    }

    /** Reads a date from its 5 bytes; the high nibble of the month is not part of it. */
    public static Calendar parseDate(byte[] bytes, int offset) {
        Calendar date = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds, so equal bytes give equal times.
        date.clear();
        // The 0x0F mask drops any flags in the month's high nibble. Calendar is lenient by
        // default, so out-of-range fields roll over instead of failing.
        date.set((bytes[offset] & 0xFF) + 2000, (bytes[offset + 1] & 0x0F) - 1, bytes[offset + 2] & 0xFF,
                bytes[offset + 3] & 0xFF, bytes[offset + 4] & 0xFF);
        return date;
    }
}
