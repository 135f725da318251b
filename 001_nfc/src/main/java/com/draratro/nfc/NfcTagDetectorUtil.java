/*
 * Builds the lists of tag detectors that are handed to NfcTagManager.startDetect, and joins such
 * lists into one. NfcTagManager.detect tries the detectors in array order, so the position of each
 * entry decides which conversion is attempted first. A detector whose result class equals its own
 * tag class ends the search there. One that returns null can make later detectors skip the tag
 * through isDetectableAfterFailed.
 */
package com.draratro.nfc;

import com.draratro.nfc.bpmonitor.BpMonitorUa772NfcDetector;
import com.draratro.nfc.pedometer.PedometerAm500NDetector;
import com.draratro.nfc.pedometer.PedometerEx950Detector;
import com.draratro.nfc.pedometer.PedometerFs500ADetector;
import com.draratro.nfc.pedometer.PedometerFs700Detector;
import com.draratro.nfc.pedometer.PedometerFs720Detector;
import com.draratro.nfc.pedometer.PedometerFs750Detector;
import com.draratro.nfc.pedometer.PedometerJp700Detector;
import com.draratro.nfc.pedometer.PedometerMi700Detector;
import com.draratro.nfc.pedometer.PedometerMtn200Detector;
import com.draratro.nfc.pedometer.PedometerMtn210Detector;
import com.draratro.nfc.pedometer.PedometerTh450Detector;
import com.draratro.nfc.pedometer.PedometerUw101NfcDetector;
import com.draratro.nfc.pedometer.PedometerUw201NfcDetector;
import com.draratro.nfc.pedometer.SleepMonitorFs760Detector;
import com.draratro.nfc.wscale.WScaleUc324NfcDetector;
import com.draratro.nfc.wscale.WScaleUc411NfcDetector;

/**
 * Contains utility methods related to NfcTagDetector.
 */
public class NfcTagDetectorUtil {
    private static final String TAG = "NfcTagDetectorUtil";

    /**
     * Prohibits instantiation.
     */
    private NfcTagDetectorUtil() {
    }

    /**
     * Gets the NfcTagDetector(s) for all NfcTags.
     * @return NfcTagDetector array
     */
    public static NfcTagDetector[] getRegularDetectors() {
        // Each call creates new detector instances. NdefType3TagDetector comes first, so it is
        // offered the tag before any device-specific detector.
        return new NfcTagDetector[] {
                new NdefType3TagDetector(),
                new BpMonitorUa772NfcDetector(),
                new PedometerAm500NDetector(),
                new PedometerFs500ADetector(),
                new PedometerFs700Detector(),
                new PedometerFs720Detector(),
                new PedometerFs750Detector(),
                new PedometerMi700Detector(),
                new PedometerMtn200Detector(),
                new PedometerMtn210Detector(),
                new PedometerEx950Detector(),
                new PedometerJp700Detector(),
                new PedometerTh450Detector(),
                new PedometerUw101NfcDetector(),
                new PedometerUw201NfcDetector(),
                new SleepMonitorFs760Detector(),
                new WScaleUc324NfcDetector(),
                new WScaleUc411NfcDetector(1, 0, 1750, 32, true),
        };
    }

    /**
     * Gets all NfcDynamicTag detectors.
     * @return An array with all NfcDynamicTag detectors.
     */
    public static NfcTagDetector[] getRegularNfcDynamicTagDetectors() {
        // This is the same sequence as getRegularDetectors without NdefType3TagDetector. The
        // remaining detectors keep the same order and the same WScaleUc411NfcDetector arguments.
        return new NfcTagDetector[] {
                new BpMonitorUa772NfcDetector(),
                new PedometerAm500NDetector(),
                new PedometerFs500ADetector(),
                new PedometerFs700Detector(),
                new PedometerFs720Detector(),
                new PedometerFs750Detector(),
                new PedometerMi700Detector(),
                new PedometerMtn200Detector(),
                new PedometerMtn210Detector(),
                new PedometerEx950Detector(),
                new PedometerJp700Detector(),
                new PedometerTh450Detector(),
                new PedometerUw101NfcDetector(),
                new PedometerUw201NfcDetector(),
                new SleepMonitorFs760Detector(),
                new WScaleUc324NfcDetector(),
                new WScaleUc411NfcDetector(1, 0, 1750, 32, true),
        };
    }

    /**
     * Appends the NfcTagDetector arrays.
     * @param lists An NfcTagDetector array to be appended
     * @return The new array to which the specified NfcTagDetector arrays have
     *         been appended
     */
    public static NfcTagDetector[] append(final NfcTagDetector[]... lists) {
        // The first pass sums the lengths so the result array is allocated once. For example,
        // arrays of length 1 and 17 give n = 18. No arguments give an empty array, and a null
        // inner array throws NullPointerException here.
        int n = 0;
        for (int i = 0; i < lists.length; i++) {
            n += lists[i].length;
        }

        // p is the write offset into newList. After copying a length-1 array, p becomes 1, so the
        // next array starts at index 1 and the original order is kept.
        int p = 0;
        NfcTagDetector[] newList = new NfcTagDetector[n];
        for (int i = 0; i < lists.length; i++) {
            System.arraycopy(lists[i], 0, newList, p, lists[i].length);
            p += lists[i].length;
        }

        // The inner arrays' elements are copied as references, so the result holds the same
        // detector objects as its inputs. Null entries are carried over, and NfcTagManager.detect
        // skips them.
        return newList;
    }
}
