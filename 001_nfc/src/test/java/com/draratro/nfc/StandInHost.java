package com.draratro.nfc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.draratro.nfc.err.NfcTagException;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.StandInCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Android host of the tests: binds the stand-in Felica service and records what a listener gets. */
public class StandInHost implements NfcTagListener {
    /**
     * Copy-on-write lists let the test thread read while listener calls add from the manager's
     * side.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<NfcTag> read = new CopyOnWriteArrayList<>();
    public final List<NfcTagException> errors = new CopyOnWriteArrayList<>();
    /**
     * stopped counts this down once, and detectOnce waits on it.
     */
    private final CountDownLatch mStopped = new CountDownLatch(1);
    /**
     * Anything thrown in dataRead is kept here and rethrown by detectOnce on the test thread, so a
     * failed assertion fails the test.
     */
    private final List<Throwable> mFailures = new CopyOnWriteArrayList<>();
    private final OnRead mOnDataRead;

    /** What a test does with a tag in dataRead, while the tag is connected. */
    public interface OnRead {
        void run(NfcTag tag) throws Exception;
    }

    public StandInHost() {
        this(tag -> { });
    }

    public StandInHost(OnRead onDataRead) {
        mOnDataRead = onDataRead;
    }

    /** Binds the stand-in service into the application and makes the manager with a permit for every detector. */
    public static MfcNfcTagManager manager() throws NfcTagException {
        return manager(new MfcPermit(NfcTagDetector.class, new String[] {"permit"}));
    }

    public static MfcNfcTagManager manager(MfcPermit... permits) throws NfcTagException {
        bind(Robolectric.setupService(Felica.class));
        return new MfcNfcTagManager(RuntimeEnvironment.getApplication(), permits);
    }

    /** Makes the application's bindService hand out the given Felica service. */
    public static void bind(Felica felica) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Felica.class), felica.onBind(null));
        // bindService then calls onServiceConnected at once, so the service is connected when the
        // call returns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    /** An IDm of eight bytes whose bytes 2 to 7 are the device's IDm match. */
    public static byte[] idm(byte[] match) {
        byte[] idm = new byte[8];
        idm[0] = 0x01;
        idm[1] = 0x2E;
        // Exactly six bytes are copied; a shorter match throws ArrayIndexOutOfBoundsException.
        System.arraycopy(match, 0, idm, 2, 6);
        return idm;
    }

    /** Sets the last byte of the packet to the 8-bit sum of the others. */
    public static byte[] withSum(byte[] packet) {
        byte sum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            // Byte addition wraps, so the sum is taken modulo 256.
            sum += packet[i];
        }
        packet[packet.length - 1] = sum;
        return packet;
    }

    /** Writes value as BCD pairs, low pair first: 123456 in 3 bytes gives 56 34 12. */
    public static void bcd(byte[] buf, int offset, int bytes, int value) {
        for (int i = 0; i < bytes; i++) {
            // Each byte holds two decimal digits: pair 56 gives 0x56. Digits beyond the given
            // bytes are dropped.
            int pair = value % 100;
            buf[offset + i] = (byte) ((pair / 10) * 16 + pair % 10);
            value /= 100;
        }
    }

    /** Holds the card to the phone, detects once with the detectors and waits for stopped. */
    public StandInHost detectOnce(StandInCard card, NfcTagDetector... detectors) throws Exception {
        return detectOnce(manager(), card, detectors);
    }

    public StandInHost detectOnce(MfcNfcTagManager manager, StandInCard card, NfcTagDetector... detectors)
            throws Exception {
        Felica.setCard(card);
        // With true, the manager stops by itself after detecting, and the wait below relies on
        // stopped arriving.
        manager.startDetect(detectors, this, true);
        // Ten seconds bound the wait, so a detection that never stops fails instead of hanging.
        assertTrue("stopped", mStopped.await(10, TimeUnit.SECONDS));
        if (!mFailures.isEmpty()) {
            throw new AssertionError("in dataRead", mFailures.get(0));
        }
        return this;
    }

    /** @return the only tag read, of the given class */
    public <T> T only(Class<T> tagClass) {
        // The events go into the message to show what happened when the check fails.
        assertTrue("one tag read: " + events, read.size() == 1 && tagClass.isInstance(read.get(0)));
        return tagClass.cast(read.get(0));
    }

    @Override
    public void started() {
        events.add("started");
    }

    @Override
    public void stopped() {
        events.add("stopped");
        mStopped.countDown();
    }

    @Override
    public void errorOccurred(NfcTagException e) {
        events.add("errorOccurred");
        errors.add(e);
    }

    @Override
    public void tagDetected(NfcTag tag) {
        events.add("tagDetected");
    }

    @Override
    public void dataRead(NfcTag tag) {
        events.add("dataRead");
        read.add(tag);
        try {
            mOnDataRead.run(tag);
        } catch (Throwable t) {
            mFailures.add(t);
        }
    }
}
