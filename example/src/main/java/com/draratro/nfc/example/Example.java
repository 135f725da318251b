package com.draratro.nfc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.MfcNfcTagManager;
import com.draratro.nfc.MfcPermit;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcTagDetector;
import com.draratro.nfc.NfcTagDetectorUtil;
import com.draratro.nfc.NfcTagListener;
import com.draratro.nfc.bpmonitor.BpMonitorEsH700DDetector;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.glucosemeter.GlucoseMeterMsFr201Detector;
import com.draratro.nfc.pedometer.Pedometer;
import com.draratro.nfc.pedometer.PedometerMtKt02Detector;
import com.draratro.nfc.pulseoximeter.PulseOximeterZsNs05Detector;
import com.draratro.nfc.thermometer.ThermometerEtC215SDetector;
import com.draratro.nfc.thermometer.ThermometerW520Detector;
import com.draratro.nfc.util.NfcLog;
import com.draratro.nfc.wscale.WScaleWtB100DzDetector;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Detects the card of a card file once and prints what the listener gets. Robolectric plays the
 * Android host, the stand-in Felica service of stubs/ plays the phone's FeliCa. The build runs
 * {@link Host} on the card file given as -Dcard=FILE (see README).
 * <p>
 * A card file has a line "idm" with the 8-byte IDm in hex, a line "system" for each system code
 * that the card answers, and a line "read" for each answer that the card hands out, in hex.
 */
public class Example {
    /** Runs in Robolectric's sandbox, which gives it the Android host. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        /**
         * Blocks the test thread until the listener reports stopped, failing after 30 seconds.
         */
        @Test
        public void detectOnce() throws Exception {
            // The card is installed before detection starts, so detection finds it.
            Felica.setCard(readCard(System.getProperty("card")));
            Application app = RuntimeEnvironment.getApplication();
            Felica felica = Robolectric.setupService(Felica.class);
            // Binding to the Felica component returns this service's binder instead of going
            // through Android.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, Felica.class), felica.onBind(null));
            // Robolectric then calls onServiceConnected straight from bindService, instead of
            // waiting for the main looper.
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

            // One permit letting NfcTagDetector run under the name "example".
            MfcNfcTagManager manager = new MfcNfcTagManager(app,
                    new MfcPermit[] {new MfcPermit(NfcTagDetector.class, new String[] {"example"})});
            Printer printer = new Printer();
            // The scale detector is given the profile 170, 40, true, so BMI and the other
            // profile-based values print too.
            manager.startDetect(NfcTagDetectorUtil.append(NfcTagDetectorUtil.getRegularDetectors(),
                    new NfcTagDetector[] {
                            new BpMonitorEsH700DDetector(),
                            new GlucoseMeterMsFr201Detector(),
                            new PedometerMtKt02Detector(),
                            new PulseOximeterZsNs05Detector(),
                            new ThermometerEtC215SDetector(),
                            new ThermometerW520Detector(),
                            new WScaleWtB100DzDetector(WScaleWtB100DzDetector.READ_DATA, 170, 40, true),
                    }), printer, true);
            // stopped() counts the latch down; if it never comes, the run fails rather than hangs.
            if (!printer.mStopped.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("not stopped");
            }
        }
    }

    /**
     * Builds the card from the file: the last idm line wins and stays null if there is none,
     * system and read lines add in file order, and other keywords are ignored.
     */
    static StandInCard readCard(String file) throws Exception {
        byte[] idm = null;
        List<Integer> systemCodes = new ArrayList<>();
        List<byte[]> answers = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Splits at most once, so the hex after the keyword may itself contain spaces.
            String[] words = line.trim().split("\\s+", 2);
            // Skips blank lines, lines with a keyword and no value, and comment lines starting
            // with #.
            if (words.length < 2 || words[0].startsWith("#")) {
                continue;
            }
            byte[] value = hex(words[1]);
            if (words[0].equals("idm")) {
                idm = value;
            } else if (words[0].equals("system")) {
                // The first two bytes form a big-endian code, e.g. "12 34" gives 0x1234; any
                // further bytes are ignored.
                systemCodes.add(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
            } else if (words[0].equals("read")) {
                answers.add(value);
            }
        }
        // Answers are queued in file order, and the card hands them out in that order.
        StandInCard card = new StandInCard(idm, systemCodes.stream().mapToInt(Integer::intValue).toArray());
        for (byte[] answer : answers) {
            card.addReadAnswer(answer);
        }
        return card;
    }

    /**
     * Parses hex pairs after removing all whitespace: "0a ff" gives 0x0A, (byte) 0xFF; an odd
     * trailing digit is dropped by the halving, and non-hex digits throw NumberFormatException.
     */
    static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Prints what the listener gets. */
    static class Printer implements NfcTagListener {
        /**
         * Counted down once by stopped(); Host waits on it.
         */
        final CountDownLatch mStopped = new CountDownLatch(1);

        @Override
        public void started() {
            System.out.println("started");
        }

        @Override
        public void stopped() {
            System.out.println("stopped");
            mStopped.countDown();
        }

        @Override
        public void errorOccurred(NfcTagException e) {
            System.out.println("errorOccurred: " + e.getClass().getSimpleName());
        }

        @Override
        public void tagDetected(NfcTag tag) {
            System.out.println("tagDetected: " + tag.getClass().getSimpleName());
        }

        @Override
        public void dataRead(NfcTag tag) {
            // The IDm is printed in hex before any reflective access, so a failing getter still
            // leaves the tag named.
            System.out.println("dataRead: " + tag.getClass().getSimpleName()
                    + " IDm " + NfcLog.toHexString(tag.getId()));
            try {
                if (tag instanceof DeviceInfo) {
                    System.out.println("  device ID " + ((DeviceInfo) tag).getDeviceId()
                            + ", name " + ((DeviceInfo) tag).getDeviceName());
                }
                // Prints the tag's Clock only when it has a public getClock.
                print("  ", tag, "getClock");
                // Pedometer tags are asked through Pedometer.getStepData; every other tag goes
                // through recordsOf.
                Object records = tag instanceof Pedometer ? ((Pedometer) tag).getStepData() : recordsOf(tag);
                // A tag with no records getter prints "0 records".
                Object[] list = records == null ? new Object[0] : (Object[]) records;
                System.out.println("  " + list.length + " records");
                for (Object record : list) {
                    StringBuilder line = new StringBuilder("   ");
                    for (Method getter : getters(record)) {
                        // Each getter prints without its "get", e.g. getSpO2 as SpO2=975.
                        line.append(' ').append(getter.getName().substring(3)).append('=')
                                .append(text(getter.invoke(record)));
                    }
                    System.out.println(line);
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including an exception thrown inside a getter, end the
                // callback as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        /** The records of a device tag, from its one getter of them. */
        private static Object recordsOf(NfcTag tag) throws ReflectiveOperationException {
            // Only methods declared on the tag's own class are searched, and the first public
            // no-argument array getter found is used. getDeclaredMethods has no fixed order, so
            // this relies on the class declaring just one such getter.
            for (Method m : tag.getClass().getDeclaredMethods()) {
                if (m.getReturnType().isArray() && m.getParameterCount() == 0
                        && m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                    return m.invoke(tag);
                }
            }
            return null;
        }

        private static void print(String indent, Object o, String getter) throws ReflectiveOperationException {
            try {
                // getMethod finds public methods only, inherited ones included.
                System.out.println(indent + getter.substring(3) + " " + text(o.getClass().getMethod(getter).invoke(o)));
            } catch (NoSuchMethodException e) {
                // this tag has no such value
            }
        }

        private static List<Method> getters(Object record) {
            List<Method> getters = new ArrayList<>();
            // getMethods includes inherited public getters; those declared by Object (getClass) or
            // by an interface are left out.
            for (Method m : record.getClass().getMethods()) {
                if (m.getName().startsWith("get") && m.getParameterCount() == 0
                        && m.getDeclaringClass() != Object.class && !m.getDeclaringClass().isInterface()) {
                    getters.add(m);
                }
            }
            // Sorted by name so every record prints its fields in the same order.
            getters.sort((a, b) -> a.getName().compareTo(b.getName()));
            return getters;
        }

        private static String text(Object value) {
            if (value instanceof Calendar) {
                // Calendars print to the minute, matching the resolution of the card dates; int
                // arrays print their elements; anything else, null included, goes through
                // String.valueOf.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(((Calendar) value).getTime());
            }
            if (value instanceof int[]) {
                return Arrays.toString((int[]) value);
            }
            return String.valueOf(value);
        }
    }
}
