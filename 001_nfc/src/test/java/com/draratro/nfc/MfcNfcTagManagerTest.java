package com.draratro.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Parcel;

import com.draratro.nfc.err.NfcTagAlreadyStartedException;
import com.draratro.nfc.err.NfcTagDisconnectedException;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagNotStartedException;
import com.draratro.nfc.err.NfcTagNotSupportedException;
import com.draratro.nfc.err.NfcTagPermissionException;
import com.draratro.nfc.pedometer.PedometerAnswers;
import com.draratro.nfc.pedometer.PedometerFs720;
import com.draratro.nfc.pedometer.PedometerFs720Detector;
import com.draratro.nfc.pedometer.PedometerFs720Test;
import com.draratro.nfc.pedometer.PedometerMi700;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.StandInCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MfcNfcTagManagerTest {
    @After
    public void tearDown() {
        // Felica.setMFCVersion is static and one test lowers it to 1.5, so it is restored after
        // each test; otherwise later managers would be refused as unsupported.
        Felica.setMFCVersion("4.0");
    }

    @Test
    public void detectOnceReadsTheFs720BehindTheNdefAndNamedOnlyDetectors() throws Exception {
        StandInCard card = PedometerFs720Test.card().addReadAnswer(PedometerFs720Test.stepAnswer());
        StandInHost host = new StandInHost().detectOnce(card, NfcTagDetectorUtil.getRegularDetectors());

        // One card yields two tagDetected events but a single dataRead, and stopped arrives with
        // no stopDetect call because detectOnce passes true to startDetect.
        assertEquals(Arrays.asList("started", "tagDetected", "tagDetected", "dataRead", "stopped"), host.events);
        PedometerFs720Test.assertStepData(host.only(PedometerFs720.class));
        List<byte[]> written = card.getWrittenBlocks();
        // One block was written: it starts with 0xA0, and its last byte is the 8-bit sum of the
        // others, since withSum recomputing it on a clone changes nothing.
        assertEquals(1, written.size());
        assertEquals((byte) 0xA0, written.get(0)[0]);
        assertArrayEquals(StandInHost.withSum(written.get(0).clone()), written.get(0));

        // StandInHost.idm puts two fixed bytes before this six-byte match; the parcelled copy must
        // keep that eight-byte id.
        byte[] mi700 = {0x00, 0x10, 0x01, 0x10, 0x01, 0x03};
        host = new StandInHost().detectOnce(PedometerAnswers.card(mi700), NfcTagDetectorUtil.getRegularDetectors());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(host.only(PedometerMi700.class), 0);
        parcel.setDataPosition(0);
        PedometerMi700 copy = parcel.readParcelable(getClass().getClassLoader(), PedometerMi700.class);
        assertArrayEquals(StandInHost.idm(mi700), copy.getId());
    }

    @Test
    public void pollsUntilStopDetect() throws Exception {
        // Two queued step answers let two polls each read one; the loop waits at most 500 × 10 ms,
        // about five seconds, for the second.
        StandInCard card = PedometerFs720Test.card().addReadAnswer(PedometerFs720Test.stepAnswer())
                .addReadAnswer(PedometerFs720Test.stepAnswer());
        Felica.setCard(card);
        MfcNfcTagManager manager = StandInHost.manager();
        manager.setPollingInterval(10);
        StandInHost host = new StandInHost();
        manager.startDetect(new NfcTagDetector[] {new PedometerFs720Detector()}, host);
        for (int i = 0; i < 500 && host.read.size() < 2; i++) {
            Thread.sleep(10);
        }
        // Detection started without the third argument keeps going after reads; this call ends it
        // and produces the last event, stopped.
        manager.stopDetect();

        assertTrue(host.read.size() >= 2);
        assertEquals("stopped", host.events.get(host.events.size() - 1));
    }

    @Test
    public void aFailedRebindIsRetriedUntilStopDetect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, Felica.class);
        Felica felica = new Felica() {
            @Override
            public synchronized void open() throws FelicaException {
                throw new FelicaException(1, 47);
            }
        };
        StandInHost.bind(felica);
        // Built directly because StandInHost.manager would bind a fresh Felica service over the
        // throwing one; ERROR_NOTIFICATION_MFC_DETAIL is passed as the error notification mode.
        MfcNfcTagManager manager = new MfcNfcTagManager(app,
                new MfcPermit[] {new MfcPermit(NfcTagDetector.class, new String[] {"permit"})},
                MfcNfcTagManager.ERROR_NOTIFICATION_MFC_DETAIL);
        manager.setPollingInterval(10);
        // The service is gone once the first disconnection is reported, so each rebind fails.
        StandInHost host = new StandInHost() {
            @Override
            public void errorOccurred(NfcTagException e) {
                super.errorOccurred(e);
                shadowOf(app).declareComponentUnbindable(service);
            }
        };
        manager.startDetect(new NfcTagDetector[] {new PedometerFs720Detector()}, host);
        // Waits about five seconds at most for four errors; the fourth being a disconnection shows
        // that failed rebinds keep being reported until stopDetect.
        for (int i = 0; i < 500 && host.errors.size() < 4; i++) {
            Thread.sleep(10);
        }
        manager.stopDetect();

        assertTrue(host.errors.size() >= 4);
        assertTrue(host.errors.get(3) instanceof NfcTagDisconnectedException);
        assertEquals("stopped", host.events.get(host.events.size() - 1));
    }

    @Test
    public void refusesWhatTheStateDoesNotAllow() throws Exception {
        MfcNfcTagManager manager = StandInHost.manager();
        assertThrows(NfcTagNotStartedException.class, manager::stopDetect);

        // With no card held, detection stays started without reading, so the second startDetect
        // meets the already-started state.
        Felica.setCard(null);
        manager.startDetect(new NfcTagDetector[] {new PedometerFs720Detector()}, new StandInHost());
        assertThrows(NfcTagAlreadyStartedException.class,
                () -> manager.startDetect(new NfcTagDetector[0], new StandInHost()));
        manager.stopDetect();

        Felica.setMFCVersion("1.5");
        // The version is checked when the manager is built, so StandInHost::manager itself throws.
        assertThrows(NfcTagNotSupportedException.class, StandInHost::manager);
    }

    @Test
    public void aDetectorWithoutPermitIsReportedAndNothingIsRead() throws Exception {
        // The only permit names NdefType3TagDetector, so the FS720 detector has none and the
        // manager reports a permission error without tagDetected or dataRead.
        MfcNfcTagManager manager = StandInHost.manager(
                new MfcPermit(NdefType3TagDetector.class, new String[] {"permit"}));
        StandInHost host = new StandInHost().detectOnce(manager,
                PedometerFs720Test.card().addReadAnswer(PedometerFs720Test.stepAnswer()),
                new PedometerFs720Detector());

        assertEquals(Arrays.asList("started", "errorOccurred", "stopped"), host.events);
        assertTrue(host.errors.get(0) instanceof NfcTagPermissionException);
    }

    @Test
    public void aCardAnsweringNoSystemCodeGivesNoDataRead() throws Exception {
        // The card has an IDm and no system code, so nothing is detected and only started and
        // stopped are reported.
        StandInHost host = new StandInHost().detectOnce(
                new StandInCard(StandInHost.idm(new byte[6])), NfcTagDetectorUtil.getRegularDetectors());

        assertEquals(Arrays.asList("started", "stopped"), host.events);
    }

    @Test
    public void appendKeepsTheOrder() {
        NfcTagDetector a = new NfcTagDetector();
        NfcTagDetector b = new NfcTagDetector();
        NfcTagDetector c = new NfcTagDetector();

        // append concatenates its arrays in argument order, and the empty middle array adds
        // nothing.
        assertArrayEquals(new NfcTagDetector[] {a, b, c},
                NfcTagDetectorUtil.append(new NfcTagDetector[] {a, b}, new NfcTagDetector[0],
                        new NfcTagDetector[] {c}));
    }
}
