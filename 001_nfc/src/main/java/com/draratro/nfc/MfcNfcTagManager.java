/*
 * Polls for FeliCa tags through the MFC library. startDetect binds the Felica service and starts a
 * worker thread. The worker waits for the binding, then runs the detectors in repeated passes,
 * hands each detected tag to the listener, and sleeps for the polling interval until it is
 * stopped. Before each detector runs, startMfcAccess activates FeliCa with the permits matched to
 * that detector's class and opens it. Type 3 select, read and write requests are then turned into
 * MFC calls, and their results are rebuilt into raw response frames. One volatile state field
 * steps through init, started, connecting, connected, activating, activated and opened; service
 * and activation callbacks advance it under mSync while the worker waits, and a session counter
 * makes stale activation callbacks ignored.
 */
package com.draratro.nfc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockData;
import com.felicanetworks.mfc.BlockDataList;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.RandomData;
import com.draratro.nfc.err.NfcTagAlreadyStartedException;
import com.draratro.nfc.err.NfcTagBusyException;
import com.draratro.nfc.err.NfcTagDisconnectedException;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagIllegalModeException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagIoException;
import com.draratro.nfc.err.NfcTagNoResourcesException;
import com.draratro.nfc.err.NfcTagNotAvailableException;
import com.draratro.nfc.err.NfcTagNotInitializedException;
import com.draratro.nfc.err.NfcTagNotStartedException;
import com.draratro.nfc.err.NfcTagNotSupportedException;
import com.draratro.nfc.err.NfcTagPermissionException;
import com.draratro.nfc.err.NfcTagRfBusyException;
import com.draratro.nfc.err.NfcTagTimeoutException;
import com.draratro.nfc.err.NfcTagUnknownException;
import com.draratro.nfc.err.NfcTagUnknownTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Class to manage tags using MFC API.
 */
public class MfcNfcTagManager extends NfcTagManager {
    private static final String TAG = "MfcNfcTagManager";

    /**
     * Fixed switches: ENABLE_ASSERT makes myAssert throw on a broken state expectation, and
     * CHECK_THREAD makes detect and disconnectType3 refuse any caller that is not the worker
     * thread.
     */
    private static final boolean ENABLE_ASSERT = true;
    private static final boolean CHECK_THREAD = true;

    private Context mContext;
    /**
     * Permit table searched in order by getPermits; the first entry whose detector class matches a
     * detector supplies the permits FeliCa is activated with for that detector.
     */
    private MfcPermit[] mPermits;

    /**
     * Set by startDetect and cleared by stopDetect, or by the worker itself at the end of a
     * detect-once run.
     */
    private NfcTagDetector[] mDetectors;
    /**
     * Set by stopDetect just before it interrupts the worker; checkInterrupted consumes it after
     * listener callbacks and raises the interrupt again on the current thread.
     */
    private boolean mInterrupted;

    /**
     * Set by the version check when the reported MFC version starts with "1."; the public
     * three-argument constructor then refuses, and selectType3 skips setSelectTimeout.
     */
    private boolean mIsOldMfc; // true implies MFC 1.x
    /**
     * When true, selectType3 retries a timed-out select up to mType3SelectRetryCount extra times;
     * otherwise it makes a single attempt.
     */
    private boolean mEnableSelectRetry = false;

    /**
     * Worker running mWorker; detect and disconnectType3 compare the current thread against it,
     * and stopDetect joins it.
     */
    private Thread mThread;

    /**
     * The code relies on the numeric order of these values, e.g. mState < STATE_STARTED means not
     * started and mState <= STATE_CONNECTED after activation means failure. changeState is the
     * only writer; the field is volatile because the worker reads it while callbacks and
     * startDetect or stopDetect callers change it.
     */
    private volatile int mState = STATE_INIT;
    private static int STATE_INIT = 0;
    private static int STATE_STARTED = 1;
    private static int STATE_CONNECTING = 2;
    private static int STATE_CONNECTED = 3;
    private static int STATE_ACTIVATING = 4;
    private static int STATE_ACTIVATED = 5;
    private static int STATE_OPENED = 6;

    /**
     * Monitor the worker waits on while the state is STATE_CONNECTING or STATE_ACTIVATING;
     * onServiceConnected and the FeliCa event listener change the state and call notifyAll under
     * it.
     */
    private final Object mSync = new Object();

    /**
     * When true, the worker makes one detection pass and then tears down on its own; stopDetect is
     * rejected in this mode.
     */
    private boolean mDetectOnce = false;

    /**
     * Instance taken from the service binder in onServiceConnected and replaced on each new
     * binding.
     */
    private Felica mFelica;

    /**
     * Set when an MFC call reports error type 47 at the detailed notification level. The worker
     * then skips detection and rebinds the service, retrying on later cycles until the rebind
     * succeeds.
     */
    private boolean mReconnect;

    /**
     * Permits FeliCa is currently activated with; null while inactive, so the next startMfcAccess
     * always reactivates.
     */
    private String[] mCurrentPermits;
    /**
     * Incremented each time the worker loop ends; every MyFelicaEventListener records the value at
     * activation and ignores its callbacks once the two differ.
     */
    private volatile int mCurrentSessionId = 0;

    /**
     * Compared with >= against the levels below, so each level also enables every lower one: MFC
     * forwards activation errors, MFC_RFBUSY adds the RF-state check before opening, and
     * MFC_DETAIL adds reconnect handling and finer open errors.
     */
    private int mErrorNotificationLevel = ERROR_NOTIFICATION_NORMAL;

    /** Default error notification level */
    public static final int ERROR_NOTIFICATION_NORMAL = 0;
    /** Error notification level for some MFC error or exceptions */
    public static final int ERROR_NOTIFICATION_MFC = 1;
    /** Error notification level for RF Busy */
    public static final int ERROR_NOTIFICATION_MFC_RFBUSY = 2;
    /** Error notification level for detail. Detailed MFC exceptions are notified as well */
    public static final int ERROR_NOTIFICATION_MFC_DETAIL = 3;

    /**
     * Private, so every instance has to be created with a context and permits.
     */
    private MfcNfcTagManager() {
        // not available
    }

    /**
     * Creates an instance of MfcNfcTagManager.
     *
     * @param context use the specified Context for Felica instance creation
     * @param permits array of MfcPermit instances to use FeliCa
     * @throws NfcTagException
     */
    public MfcNfcTagManager(Context context, MfcPermit[] permits) throws NfcTagException {
        // Uses the default notification level and, through the chained constructor, always checks
        // the MFC version.
        this(context, permits, ERROR_NOTIFICATION_NORMAL);
    }

    /**
     * Creates an instance of MfcNfcTagManager.
     *
     * @param context use the specified Context for Felica instance creation
     * @param permits array of MfcPermit instances to use FeliCa
     * @param errorNotificationLevel level of errors notified to NfcTagListener
     * @throws NfcTagException
     */
    public MfcNfcTagManager(Context context, MfcPermit[] permits,
                            int errorNotificationLevel) throws NfcTagException {
        // The chained constructor only marks MFC 1.x; rejecting it is done here, so only the
        // protected constructors can create a manager for 1.x.
        this(context, permits, errorNotificationLevel, true);
        if (mIsOldMfc) {
            throw new NfcTagNotSupportedException();
        }
    }

    /**
     * Lets subclasses skip the version check; with checkMfcVersion false, mIsOldMfc stays false
     * and 1.x is not rejected.
     */
    protected MfcNfcTagManager(Context context, MfcPermit[] permits,
                               boolean checkMfcVersion) throws NfcTagException {
        this(context, permits, ERROR_NOTIFICATION_NORMAL, checkMfcVersion);
    }

    /**
     * Shared constructor: validates the arguments, optionally reads the MFC version, then stores
     * the settings; nothing is bound or started here.
     */
    protected MfcNfcTagManager(Context context, MfcPermit[] permits,
                               int errorNotificationLevel, boolean checkMfcVersion) throws NfcTagException {
        NfcLog.d(TAG, "MfcNfcTagManager");
        if (context == null || permits == null) {
            throw new NullPointerException();
        }
        // A null version and a FelicaException from the query are both reported as
        // NfcTagNotSupportedException; a version such as "1.2" only sets mIsOldMfc.
        if (checkMfcVersion) {
            try {
                String version = getMFCVersion(context);
                if (version == null) {
                    throw new NfcTagNotSupportedException();
                }
                if (version.startsWith("1.")) {
                    mIsOldMfc = true;
                }
            }
            catch (FelicaException e) {
                throw new NfcTagNotSupportedException();
            }
        }

        mContext = context;
        mPermits = permits;
        mErrorNotificationLevel = errorNotificationLevel;
    }

    /** Starts polling thread
     * @param detectors array of NfcTagDetector instances to detect
     * @param listener
     * @throws NfcTagException
     */
    @Override
    public void startDetect(NfcTagDetector[] detectors,
                            NfcTagListener listener) throws NfcTagException {
        // Continuous polling: detectOnce is false, so the loop runs until stopDetect.
        startDetect(detectors, listener, false);
    }

    /** Stops polling thread
     * @throws NfcTagException
     */
    @Override
    public void stopDetect() throws NfcTagException {
        NfcLog.d(TAG, "stopDetect");
        // Rejected before start, and in detect-once mode, where the worker stops and cleans up by
        // itself.
        if (mState < STATE_STARTED || mDetectOnce) {
            // already stopped or stopping
            NfcLog.d(TAG, "ERROR: Not Started");
            throw new NfcTagNotStartedException();
        }

        // mInterrupted is set before the interrupt so that checkInterrupted raises it again after
        // the worker's next listener callback. join returns only after the worker has exited and
        // called listener.stopped().
        if (mThread != null) {
            mInterrupted = true;
            mThread.interrupt();
            try {
                mThread.join();
            }
            catch (InterruptedException e) {
                NfcLog.d(TAG, "ERROR:" + e);
            }
            mThread = null;
        }
        // The worker has ended at this point and no longer reads these fields; unbinding releases
        // the Felica service.
        mDetectors = null;
        mListener = null;
        mMfcConnection.disconnect();
        changeState(STATE_INIT);
    }

    /**
     * Starts polling thread and sets if detection loop is executed once.
     *
     * @param detectors  The specified NfcTagDetectors are executed in each polling cycle.
     * The sequence of execution means a priority.
     * @param listener  The NfcTagListener is called back when  the result of detectors is ready
     * or any error occurs. The callback method dataRead() is called in not main UI
     * thread. Handler (including AsyncTask and CountDownTimer  and others) function can
     * be used, but the UI (View) update directly in the method is not allowed.
     * @param detectOnce  if true, the polling is executed once.
     * @throws NfcTagException
     */
    public void startDetect(NfcTagDetector[] detectors, NfcTagListener listener,
                            boolean detectOnce) throws NfcTagException {
        NfcLog.d(TAG, "startDetect");
        // Any state from STATE_STARTED upward means a session is running or being set up.
        if (mState >= STATE_STARTED) {
            throw new NfcTagAlreadyStartedException();
        }

        // The state must be STATE_STARTED before connect(), which asserts it and then moves it to
        // STATE_CONNECTING.
        changeState(STATE_STARTED);
        mDetectors = detectors;
        mListener = listener;
        mDetectOnce = detectOnce;
        mInterrupted = false;
        // A new session starts with no pending reconnect and no pending stop request.
        mReconnect = false;

        // If bindService fails, connect sets STATE_INIT, so startDetect can be called again.
        // Otherwise the binding completes asynchronously and the worker waits for it.
        mMfcConnection.connect();
        if (mState == STATE_INIT) {
            // Connection failure
            throw new NfcTagNoResourcesException();
        }

        // The worker starts in STATE_CONNECTING or STATE_CONNECTED and blocks on mSync until
        // onServiceConnected has run.
        mThread = new Thread(mWorker);
        mThread.start();
    }

    /**
     * Takes effect from the next selectType3 call.
     */
    public void enableSelectRetry(boolean enable) {
        mEnableSelectRetry = enable;
    }

    /** detect tag
     * @return detected tag or null
     */
    @Override
    protected NfcTag detect(NfcTag tag, NfcTagDetector[] detectors) {
        NfcLog.d(TAG, "detect");
        // Cleared for this pass; if it gets set while the detectors run and none of them returns a
        // final tag, the tag is reported as unknown at the end.
        mTagDetectedCalled = false;
        // Detection opens FeliCa and uses state owned by the worker, so any other thread gets
        // null.
        if (CHECK_THREAD) {
            if (!Thread.currentThread().equals(mThread)) {
                NfcLog.e(TAG, "ERROR:not worker thread:" + Thread.currentThread().getId() + ":" + mThread.getId());
                return null;
            }
        }

        // Marks later detectors that an earlier detector's failure has ruled out for this pass.
        boolean[] undetectable = new boolean[detectors.length];

        // Detectors run in array order, which is their priority. A detector is eligible only if
        // its tag class is the current tag's class or a subclass of it. Starting from the
        // placeholder Type3Tag, a detector for a Type3Tag subclass may return an intermediate tag,
        // which later detectors then narrow further.
        for (int i = 0; i < detectors.length; i++) {
            if (detectors[i] == null || !tag.getClass().isAssignableFrom(detectors[i].getTagClass())) {
                continue;
            }
            if (undetectable[i]) {
                continue;
            }

            // FeliCa must be activated with this detector's permits and opened before the detector
            // touches the tag; any access failure ends the whole pass.
            try {
                if (!startMfcAccess(detectors[i])) {
                    NfcLog.e(TAG, "ERROR:startMfcAccess");
                    return null;
                }
            }
            catch (NfcTagException e) {
                // Access errors go to the listener, for example NfcTagPermissionException when no
                // permit entry matches the detector, or NfcTagRfBusyException.
                NfcLog.d(TAG, "Exception:startMfcAccess:" + e);
                NfcTagListener listener = mListener;
                if (listener != null) {
                    listener.errorOccurred(e);
                    checkInterrupted();
                }
                return null;
            }

            myAssert(mState == STATE_OPENED);
            NfcTag newTag = detectors[i].detect(tag);
            if (newTag != null) {
                NfcLog.d(TAG, "Detect:" + newTag.getClass());
                tag = newTag;
                // A tag of exactly the detector's tag class is final and ends the pass. A tag of
                // another class replaces the current tag, and the remaining detectors continue
                // from it.
                if (tag.getClass().equals(detectors[i].getTagClass())) {
                    return tag;
                }
            }
            else {
                // detectableAfterFailed()
                for (int j = i + 1; j < detectors.length; j++) {
                    // After detector i fails, every later detector that reports it cannot follow
                    // this failure is skipped for the rest of the pass.
                    if (!detectors[j].isDetectableAfterFailed(tag, detectors[i])) {
                        undetectable[j] = true;
                    }
                }
            }
        }

        if (mTagDetectedCalled) {
            NfcLog.d(TAG, "unknown tag");
            mListener.errorOccurred(new NfcTagUnknownTagException());
            checkInterrupted();
        }
        return null;
    }

    @Override
    protected void connectType3() throws NfcTagException {
        // FeliCa has already been opened by startMfcAccess before any detector runs, so nothing is
        // needed here.
        NfcLog.d(TAG, "connectType3");
        // nothing
    }

    @Override
    protected void disconnectType3() throws NfcTagException {
        NfcLog.d(TAG, "disconnectType3");
        // Must run on the worker, which owns the FeliCa session state.
        if (CHECK_THREAD) {
            if (!Thread.currentThread().equals(mThread)) {
                NfcLog.e(TAG, "ERROR:not worker thread");
                throw new NfcTagIllegalModeException();
            }
        }

        // Closes and inactivates FeliCa and leaves STATE_CONNECTED, so the next access activates
        // again.
        myAssert(mState >= STATE_ACTIVATED);
        inactivateFelica();
    }

    @Override
    protected Type3Tag selectType3(int systemCode, int requestCode, int timeSlot) throws NfcTagException {
        NfcLog.d(TAG, "selectType3");

        // Requires FeliCa to be opened, which only startMfcAccess does during detection.
        if (mState != STATE_OPENED) {
            throw new NfcTagIllegalModeException();
        }

        try {
            // Select
            if (!mIsOldMfc) {
                // MFC 1.x gets no select timeout call; newer versions receive mType3SelectTimeout.
                mFelica.setSelectTimeout(mType3SelectTimeout);
            }

            // maxCount counts extra attempts: 0 gives one select. With retry enabled and
            // mType3SelectRetryCount 2, i runs 0, 1, 2, so up to three selects are made.
            int maxCount = 0;
            if (mEnableSelectRetry) {
                maxCount = mType3SelectRetryCount;
            }

            for (int i = 0; i <= maxCount; i++) {
                // Only a timeout (type 7) with attempts left is retried; other errors, and the
                // last timeout, go to the outer handler.
                try {
                    mFelica.select(1, systemCode);
                    break;
                }
                catch (FelicaException fe) {
                    // type 7: timeout
                    if (fe.getType() == 7 && i < maxCount) {
                        NfcLog.d(TAG, "ERROR:select:timeout->retry");
                    }
                    else {
                        throw fe;
                    }
                }
            }

            // The value from getIDm becomes the new tag's id; the other two Type3Tag arguments are
            // left null.
            byte[] idm = mFelica.getIDm();

            return new Type3Tag(new NfcTag(this, idm),
                    null, null);
        }
        catch (FelicaException e) {
            // Error types map as follows: 7 to timeout, 50 to permission, 47 at MFC_DETAIL level
            // to disconnect with a pending reconnect, anything else to an I/O error.
            NfcLog.d(TAG, "ERROR:select:" + e.getID() + ":" + e.getType());
            if (e.getType() == 7) {
                throw new NfcTagTimeoutException();
            }
            if (e.getType() == 50) {
                // Unauthorized system code
                throw new NfcTagPermissionException();
            }
            if (mErrorNotificationLevel >= MfcNfcTagManager.ERROR_NOTIFICATION_MFC_DETAIL
                    && e.getType() == 47) {
                mReconnect = true;
                throw new NfcTagDisconnectedException();
            }
            throw new NfcTagIoException();
        }
    }

    @Override
    protected byte[] transceiveType3(byte[] command) throws NfcTagException {
        NfcLog.d(TAG, "transceiveType3");
        if (mState != STATE_OPENED) {
            throw new NfcTagIllegalModeException();
        }

        // Byte 0 of a frame holds its length and must match the array, so an 18-byte frame must
        // start with 18; byte 1 is the command code.
        if (command.length < 2 || (command[0] & 0xff) != command.length) {
            throw new NfcTagInvalidParamException();
        }

        // Only the two commands named below are mapped to MFC calls; any other command code is
        // unsupported.
        if ((command[1] & 0xff) == 0x06) {
            // Read Without Encryption
            return readType3(command);
        }
        else if ((command[1] & 0xff) == 0x08) {
            // Write Without Encryption
            return writeType3(command);
        }
        else {
            throw new NfcTagNotSupportedException();
        }
    }

    /**
     * Parses a read frame into an MFC BlockList, reads the blocks, and builds a response frame in
     * the same layout as the command.
     */
    private byte[] readType3(byte[] command) throws NfcTagException {
        NfcLog.d(TAG, "readType3");
        // The service count is at byte 10, so at least 11 bytes are needed before it can be read.
        if (command.length < 11) {
            // command code + NBR
            throw new NfcTagInvalidParamException();
        }

        // Between 1 and 14 two-byte service codes start at byte 11, followed by the block count.
        // With 1 service, its code is at bytes 11-12 and the block count is at byte 13.
        int numOfService = command[10] & 0xff;
        if (numOfService < 1 || numOfService > 14 || command.length < 11 + 2 * numOfService + 1) {
            throw new NfcTagInvalidParamException();
        }

        // Service List and Block List
        int[] serviceList = parseServiceList(command, 11, numOfService);

        // At most 14 blocks are accepted for a read; zero is not rejected here.
        int numOfBlock = command[11 + 2 * numOfService] & 0xff;
        if (numOfBlock > 14) {
            throw new NfcTagInvalidParamException();
        }

        // Block list elements follow the block count, and their size depends on each element's
        // format, so the length check comes after measuring them. For example, 1 service and two
        // 2-byte elements need 11 + 2 + 1 + 4 = 18 bytes.
        int blockListLen = calcBlockListLength(command, 12 + 2 * numOfService, numOfBlock);
        if (command.length < 11 + 2 * numOfService + 1 + blockListLen) {
            throw new NfcTagInvalidParamException();
        }

        BlockList blockList = parseBlockList(command, 12 + 2 * numOfService, serviceList, numOfBlock);

        // Read Command
        try {
            // Retry count and timeout are set before every read because the same Felica instance
            // also serves writes.
            mFelica.setRetryCount(mType3RetryCount);
            mFelica.setTimeout(mType3Timeout);

            // One Data entry comes back per block, in block list order, which is the order copied
            // into the response.
            Data[] blockDataArray = mFelica.read(blockList);

            // Response
            byte[] resp = new byte[13 + 16 * numOfBlock];
            // App data
            resp[0] = (byte) resp.length;
            // Layout: length, response code 0x07 (command code plus one), eight echoed bytes, two
            // status flags, the block count, then 16 bytes per block. Two blocks give 13 + 32 = 45
            // bytes; the maximum of 14 gives 237, which still fits as an unsigned length byte.
            resp[1] = 0x07;
            // Command bytes 2-9 are echoed unchanged at the same position; the status flags that
            // follow stay zero because card errors come back as FelicaException.
            System.arraycopy(command, 2, resp, 2, 8);
            // StatusFlag1 / 2
            resp[10] = 0x00;
            resp[11] = 0x00;
            // NOB
            resp[12] = (byte) numOfBlock;
            // Block Data
            for (int i = 0; i < numOfBlock; i++) {
                // Type 1 data is read as RandomData and type 2 as CyclicData, each 16 bytes placed
                // at 13 + 16 * i; any other type fails the whole read.
                if (blockDataArray[i].getType() == 1) {
                    RandomData data = (RandomData) blockDataArray[i];
                    System.arraycopy(data.getBytes(), 0, resp, 13 + 16 * i, 16);
                } else if (blockDataArray[i].getType() == 2) {
                    CyclicData data = (CyclicData) blockDataArray[i];
                    System.arraycopy(data.getBytes(), 0, resp, 13 + 16 * i, 16);
                } else {
                    // unsupported block
                    throw new NfcTagIoException();
                }
            }
            return resp;
        }
        catch (FelicaException e) {
            // Same mapping as select, except that type 32 is reported as a permission error.
            NfcLog.d(TAG, "ERROR:read:" + e.getID() + ":" + e.getType());
            if (e.getType() == 7) {
                throw new NfcTagTimeoutException();
            }
            if (e.getType() == 32) {
                // Unauthorized service code
                throw new NfcTagPermissionException();
            }
            if (mErrorNotificationLevel >= MfcNfcTagManager.ERROR_NOTIFICATION_MFC_DETAIL
                    && e.getType() == 47) {
                mReconnect = true;
                throw new NfcTagDisconnectedException();
            }
            throw new NfcTagIoException();
        }
    }

    /**
     * Parses a write frame into an MFC BlockDataList, writes it, and returns a 12-byte success
     * frame.
     */
    private byte[] writeType3(byte[] command) throws NfcTagException {
        NfcLog.d(TAG, "writeType3");
        if (command.length < 11) {
            // command code + NBR
            throw new NfcTagInvalidParamException();
        }

        int numOfService = command[10] & 0xff;
        // Writes accept 1 to 10 services and, below, at most 10 blocks.
        if (numOfService < 1 || numOfService > 10 || command.length < 11 + 2 * numOfService + 1) {
            throw new NfcTagInvalidParamException();
        }

        // Service List and Block List
        int[] serviceList = parseServiceList(command, 11, numOfService);

        int numOfBlock = command[11 + 2 * numOfService] & 0xff;
        if (numOfBlock > 10) {
            throw new NfcTagInvalidParamException();
        }

        // The frame must also carry 16 data bytes per block after the block list. For example, 1
        // service and one 2-byte element need 11 + 2 + 1 + 2 + 16 = 32 bytes.
        int blockListLen = calcBlockListLength(command, 12 + 2 * numOfService, numOfBlock);
        if (command.length < 11 + 2 * numOfService + 1 + blockListLen + 16 * numOfBlock) {
            throw new NfcTagInvalidParamException();
        }

        BlockList blockList = parseBlockList(command, 12 + 2 * numOfService, serviceList, numOfBlock);
        // Block data starts right after the block list and is paired with the blocks in list
        // order.
        BlockDataList blockDataList = parseBlockData(command, 12 + 2 * numOfService + blockListLen, blockList);

        // Write Command
        try {
            mFelica.setRetryCount(mType3RetryCount);
            mFelica.setTimeout(mType3Timeout);

            mFelica.write(blockDataList);

            // Response
            byte[] resp = new byte [12];
            // App data
            resp[0] = (byte) resp.length;
            // Response: length 12, response code 0x09, command bytes 2-9 echoed, then two zero
            // status flags.
            resp[1] = 0x09;
            System.arraycopy(command, 2, resp, 2, 8);
            // StatusFlag1 / 2
            resp[10] = 0x00;
            resp[11] = 0x00;
            return resp;
        }
        catch (FelicaException e) {
            // Same error mapping as readType3.
            NfcLog.d(TAG, "ERROR:write:" + e.getID() + ":" + e.getType());
            if (e.getType() == 7) {
                throw new NfcTagTimeoutException();
            }
            if (e.getType() == 32) {
                // Unauthorized service code
                throw new NfcTagPermissionException();
            }
            if (mErrorNotificationLevel >= MfcNfcTagManager.ERROR_NOTIFICATION_MFC_DETAIL
                    && e.getType() == 47) {
                mReconnect = true;
                throw new NfcTagDisconnectedException();
            }
            throw new NfcTagIoException();
        }
    }

    /**
     * Each service code is two bytes, low byte first: 0x0B 0x00 gives 0x000B.
     */
    private static int[] parseServiceList(byte[] bytes, int offset, int num) {
        int[] serviceList = new int[num];
        for (int i = 0; i < num; i++) {
            int v1 = bytes[offset + i * 2 + 0] & 0xff;
            int v2 = bytes[offset + i * 2 + 1] & 0xff;
            serviceList[i] = v1 | (v2 << 8);
        }
        return serviceList;
    }

    /**
     * Measures a block list without parsing it. An element whose first byte has bit 7 set takes 2
     * bytes, otherwise 3; for example, 0x80 0x05 followed by 0x00 0x05 0x01 gives 5. Any element
     * that would run past the array is rejected.
     */
    private static int calcBlockListLength(byte[] bytes, int offset, int num) throws NfcTagException {
        int pos = offset;
        for (int i = 0; i < num; i++) {
            if (pos + 2 > bytes.length) {
                throw new NfcTagInvalidParamException();
            }
            byte v = bytes[pos];
            if ((v & 0x80) == 0) {
                // 16 bit block number
                if (pos + 3 > bytes.length) {
                    throw new NfcTagInvalidParamException();
                }
                pos += 3;
            }
            else {
                // 8 bit block number
                pos += 2;
            }
        }
        return pos - offset;
    }

    private static BlockList parseBlockList(byte[] bytes, int offset, int[] serviceList, int num) throws NfcTagException {
        BlockList blockList = new BlockList();
        int pos = offset;
        for (int i = 0; i < num; i++) {
            // The low nibble of the first byte indexes the service list parsed earlier; an index
            // at or past its size is rejected.
            int v = bytes[pos++];
            int serviceNumber = v & 0x0f;

            if (serviceNumber >= serviceList.length) {
                throw new NfcTagInvalidParamException();
            }

            int blockNumber = bytes[pos++] & 0xff;
            // High nibble 0x00 means a 16-bit block number, low byte first, so 0x00 0x05 0x01
            // gives block 0x0105 = 261. 0x80 means an 8-bit number. Any other nibble, such as
            // 0x90, which calcBlockListLength counted as 2 bytes, is rejected here.
            if ((v & 0xf0) == 0x00) {
                // 16 bit block number
                blockNumber |= (bytes[pos++] & 0xff) << 8;
            }
            else if ((v & 0xf0) != 0x80) {
                throw new NfcTagInvalidParamException();
            }

            // The block takes the service code looked up from the list, not the index.
            blockList.add(new Block(serviceList[serviceNumber], blockNumber));
        }
        return blockList;
    }

    /**
     * Takes 16 bytes per block starting at offset; the caller has already checked that the frame
     * is long enough.
     */
    private static BlockDataList parseBlockData(byte[] bytes, int offset, BlockList blockList) throws NfcTagException {
        BlockDataList blockDataList = new BlockDataList();
        for (int i = 0; i < blockList.size(); i++) {
            byte[] data = new byte[16];
            System.arraycopy(bytes, offset + i * 16, data, 0, data.length);
            Block block = blockList.get(i);
            // The block's type decides whether its data is wrapped as RandomData (1) or CyclicData
            // (2); any other type is rejected before anything is written.
            if (block.getType() == 1) {
                blockDataList.add(new BlockData(block, new RandomData(data)));
            } else if (block.getType() == 2) {
                blockDataList.add(new BlockData(block, new CyclicData(data)));
            } else {
                throw new NfcTagInvalidParamException();
            }
        }
        return blockDataList;
    }

    // ******* Detection Thread ***********

    private final Runnable mWorker = new Runnable() {
        @Override
        public void run() {
            NfcLog.d(TAG, "run");
            // The listener is read once, so started, the errors below and stopped all reach the
            // same listener even after stopDetect clears mListener.
            NfcTagListener listener = mListener;

            // wait for the service connection
            synchronized (mSync) {
                // Waits for onServiceConnected to reach STATE_CONNECTED; an interrupt here ends
                // the thread without calling started or stopped.
                while (mState == STATE_CONNECTING) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        NfcLog.d(TAG, "Connection:interrupted");
                        return;
                    }
                }

                // STATE_INIT here means the session was torn down while this thread waited.
                if (mState == STATE_INIT) {
                    return;
                }

                // started runs while mSync is held, so service and activation callbacks that need
                // the lock wait until it returns.
                if (listener != null) {
                    listener.started();
                    checkInterrupted();
                }
            }
            NfcLog.d(TAG, "connected");

            myAssert(mState == STATE_CONNECTED);

            boolean sleep = false;
            // The loop ends when the thread is interrupted, either directly by stopDetect or again
            // by checkInterrupted after a listener callback.
            for (; !Thread.currentThread().isInterrupted(); ) {
                // No sleep before the first pass; later passes are mPollingInterval apart, and an
                // interrupt during the sleep ends the loop.
                if (sleep) {
                    try {
                        Thread.sleep(mPollingInterval);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // No detection is attempted while a reconnect is pending.
                if (!mReconnect) {
                    doDetect(mDetectors);
                }
                if (mDetectOnce) {
                    break;
                }
                sleep = true;

                // check reconnect
                if (mReconnect) {
                    // Reports the loss, unbinds and binds again; connect requires STATE_STARTED,
                    // hence the state change before it.
                    NfcLog.d(TAG, "**** reconnecting");
                    if (listener != null) {
                        listener.errorOccurred(new NfcTagDisconnectedException());
                        checkInterrupted();
                    }
                    mReconnect = false;
                    mMfcConnection.disconnect();
                    changeState(STATE_STARTED);
                    mMfcConnection.connect();
                    if (mState == STATE_INIT) {
                        // next time: no detection until the service is bound again, and still
                        // started, so that stopDetect can end the loop
                        changeState(STATE_STARTED);
                        mReconnect = true;
                        continue;
                    }
                    // Waits for the new binding the same way as the first wait; once it succeeds,
                    // detection resumes on the next pass.
                    synchronized (mSync) {
                        while (mState == STATE_CONNECTING) {
                            try {
                                mSync.wait();
                            } catch (InterruptedException e) {
                                NfcLog.d(TAG, "Connection:interrupted");
                                return;
                            }
                        }
                        if (mState == STATE_INIT) {
                            return;
                        }
                    }
                    NfcLog.d(TAG, "reconnected");
                }
            }

            // Makes any FelicaEventListener from this session stale, so late activation callbacks
            // cannot change the state.
            mCurrentSessionId++;
            // In detect-once mode stopDetect is rejected, so the worker clears its own references,
            // unbinds and returns to STATE_INIT, which lets startDetect be called again.
            if (mDetectOnce) {
                mThread = null;
                mDetectors = null;
                mListener = null;
                mMfcConnection.disconnect();
                changeState(STATE_INIT);
            }

            // stopped is reported last, after the loop and any detect-once cleanup.
            if (listener != null) {
                listener.stopped();
            }
        }
    };

    /**
     * Runs one detection pass, starting from a placeholder Type3Tag with a null id.
     */
    private void doDetect(NfcTagDetector[] detectors) {
        NfcTag dummyTag = new Type3Tag(new NfcTag(this, null), null, null);
        NfcTag nfctag = detect(dummyTag, detectors);
        // Null, or the unchanged placeholder, means nothing was detected. FeliCa is then closed
        // and inactivated so the next pass starts from STATE_CONNECTED; a failure in doing so is
        // only logged.
        if (nfctag == null || nfctag.equals(dummyTag)){
            try {
                inactivateFelica();
            }
            catch (NfcTagException e) {
                NfcLog.d(TAG, "ERROR:inactivateFelica:" + e);
            }
            return;
        }
        NfcTagListener listener = mListener;
        if (listener != null) {
            // The listener receives the tag while FeliCa is still open; the tag is disconnected
            // only afterwards.
            listener.dataRead(nfctag);
            checkInterrupted();
        }
        nfctag.disconnect();
    }

    // ******* Connection of FeliCa Lib ******

    private final FelicaServiceConnection mMfcConnection = new FelicaServiceConnection();

    /**
     * Binds the Felica service and turns the binding result into the state changes the worker
     * waits for.
     */
    private class FelicaServiceConnection implements ServiceConnection {
        public void connect() {
            NfcLog.d(TAG, "connect");
            myAssert(mState == STATE_STARTED);

            Intent intent = new Intent();
            intent.setClass(mContext, Felica.class);
            // STATE_CONNECTING is set before binding because onServiceConnected only advances from
            // that state. If binding fails, the state falls back to STATE_INIT, which callers
            // check.
            changeState(STATE_CONNECTING);
            if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE) == false) {
                NfcLog.e(TAG, "ERROR:bindService()");
                changeState(STATE_INIT);
                return;
            }
        }

        public void disconnect() {
            NfcLog.d(TAG, "disconnect");
            mContext.unbindService(this);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NfcLog.d(TAG, "onServiceConnected");
            // The instance is stored before the state change, so the worker finds it set once it
            // wakes.
            Felica.LocalBinder binder = (Felica.LocalBinder) service;
            mFelica = binder.getInstance();
            synchronized (mSync) {
                // A connection that arrives in any other state only updates mFelica.
                if (mState == STATE_CONNECTING) {
                    changeState(STATE_CONNECTED);
                    mSync.notifyAll();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // No state change happens here; the worker rebinds only when an MFC call sets
            // mReconnect.
            NfcLog.d(TAG, "onServiceDisconnected");
        }
    }

    /**
     * Brings FeliCa to STATE_OPENED with this detector's permits. Returns false if activation
     * failed or was interrupted, and throws NfcTagException for permit, RF, version or open
     * errors.
     */
    private boolean startMfcAccess(NfcTagDetector detector) throws NfcTagException {
        NfcLog.d(TAG, "startMfcAccess");
        assert(mState == STATE_CONNECTED || mState == STATE_ACTIVATED || mState == STATE_OPENED);

        // A detector with no matching permit entry cannot be used and is reported as a permission
        // error.
        String[] permits = getPermits(detector);
        if (permits == null) {
            throw new NfcTagPermissionException();
        }

        // FeliCa is activated again when the permits differ from the current ones or when it is
        // not activated yet. With the same permits, the current activation is kept, or the open
        // channel if it is already opened.
        if (!isSamePermits(permits, mCurrentPermits) || mState == STATE_CONNECTED) {
            inactivateFelica();

            // Activation completes asynchronously: the event listener moves STATE_ACTIVATING to
            // STATE_ACTIVATED on finished, or back to STATE_CONNECTED on error.
            startActivateFelica(permits);
            synchronized (mSync) {
                while (mState == STATE_ACTIVATING) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        // An interrupt abandons the activation, resets the state to
                        // STATE_CONNECTED and restores the interrupt flag so the polling loop
                        // ends.
                        NfcLog.e(TAG, "interrupted");
                        changeState(STATE_CONNECTED);
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                // STATE_CONNECTED after waking means errorOccurred ended the activation.
                if (mState <= STATE_CONNECTED) {
                    // failure
                    return false;
                }
            }

            mCurrentPermits = permits;

            myAssert(mState == STATE_ACTIVATED);
        }

        // STATE_ACTIVATED means activated but not yet opened, either just now or left in that
        // state earlier.
        if (mState == STATE_ACTIVATED) {
            try {
                String version = getMFCVersion(mContext);
                if (version == null) {
                    throw new NfcTagNotSupportedException();
                }
                // The RF check runs only for versions starting with "1." or "2." and only at
                // MFC_RFBUSY level or above; if RF is reported on, FeliCa is inactivated and
                // RfBusy is thrown without opening.
                if (version.startsWith("1.") || version.startsWith("2.")) {
                    if (version.startsWith("1.")) {
                        NfcLog.d(TAG, "MFC Ver 1.");
                    } else if (version.startsWith("2.")) {
                        NfcLog.d(TAG, "MFC Ver 2.");
                    }
                    try {
                        if (mErrorNotificationLevel >= MfcNfcTagManager.ERROR_NOTIFICATION_MFC_RFBUSY) {
                            if (mFelica.getRFSState()) {
                                NfcLog.d(TAG, "getRFSState:****RF_ON****");
                                inactivateFelica();
                                throw new NfcTagRfBusyException();
                            }
                        }
                    }
                    catch (FelicaException e) {
                        NfcLog.e(TAG, "ERROR:getRFSState:" + e.getID() + ":" + e.getType());
                        inactivateFelica();
                        throw new NfcTagIoException();
                    }
                }
            }
            catch (FelicaException e) {
                // A failing version query is reported as unsupported.
                throw new NfcTagNotSupportedException();
            }

            try {
                // If open fails, FeliCa is inactivated first. At MFC_DETAIL level, type 47 also
                // schedules a reconnect, and types 31 and 55 get their own exceptions; otherwise
                // an I/O error is thrown.
                mFelica.open();
            }
            catch (FelicaException e) {
                NfcLog.e(TAG, "ERROR:open:" + e.getID() + ":" + e.getType());
                inactivateFelica();
                if (mErrorNotificationLevel >= MfcNfcTagManager.ERROR_NOTIFICATION_MFC_DETAIL) {
                    if (e.getType() == 47) {
                        mReconnect = true;
                        throw new NfcTagDisconnectedException();
                    }
                    if (e.getType() == 31) {
                        throw new NfcTagNotInitializedException();
                    }
                    if (e.getType() == 55) {
                        throw new NfcTagNotAvailableException();
                    }
                }
                throw new NfcTagIoException();
            }
            changeState(STATE_OPENED);
            NfcLog.d(TAG, "opened");
        }

        myAssert(mState == STATE_OPENED);
        return true;
    }

    /**
     * Requests activation with the given permits; the result arrives later through a
     * MyFelicaEventListener tagged with the current session id.
     */
    private void startActivateFelica(final String[] permits) throws NfcTagException {
        NfcLog.d(TAG, "startActivateFelica");

        myAssert(mState == STATE_CONNECTED);
        changeState(STATE_ACTIVATING);

        try {
            NfcLog.d(TAG, "activateFelica");
            mFelica.activateFelica(permits, new MyFelicaEventListener(mCurrentSessionId));
        }
        catch (FelicaException e) {
            NfcLog.e(TAG, "ERROR:activateFelica:" + e.getType() + ":" + e);
            // A synchronous failure returns to STATE_CONNECTED, so the caller's wait on
            // STATE_ACTIVATING ends at once and reports failure.
            changeState(STATE_CONNECTED);
            if (mErrorNotificationLevel >= MfcNfcTagManager.ERROR_NOTIFICATION_MFC_DETAIL
                    && e.getType() == 47) {
                mReconnect = true;
                throw new NfcTagDisconnectedException();
            }
            throw new NfcTagIoException();
        }
    }

    /**
     * Steps the state down one level at a time: close takes STATE_OPENED to STATE_ACTIVATED, then
     * inactivateFelica takes STATE_ACTIVATED to STATE_CONNECTED and clears mCurrentPermits. From
     * STATE_CONNECTED nothing is called. A failing MFC call throws before its state change, so the
     * state stays where it was.
     */
    private void inactivateFelica() throws NfcTagException {
        NfcLog.d(TAG, "inactivateFelica");

        if (mState == STATE_OPENED) {
            try {
                mFelica.close();
            }
            catch (FelicaException e) {
                NfcLog.e(TAG, "ERROR:close:" + e);
                throw new NfcTagIoException();
            }
            changeState(STATE_ACTIVATED);
        }
        if (mState == STATE_ACTIVATED) {
            try {
                mFelica.inactivateFelica();
            }
            catch (FelicaException e) {
                NfcLog.e(TAG, "ERROR:inactivateFelica:" + e);
                throw new NfcTagIoException();
            }
            mCurrentPermits = null;
            changeState(STATE_CONNECTED);
        }

        // Any other starting state, such as STATE_ACTIVATING or STATE_STARTED, fails this
        // assertion.
        myAssert(mState == STATE_CONNECTED);
    }

    /**
     * Receives the asynchronous activation result for the session it was created in.
     */
    private class MyFelicaEventListener implements FelicaEventListener {
        private final int mSessionId;

        public MyFelicaEventListener(int sessionId) {
           mSessionId = sessionId;
        }

        @Override
        public void errorOccurred(int id, String packageName, AppInfo otherAppInfo) {
            NfcLog.e(TAG, "ERROR:errorOccurred:id=" + id);
            synchronized (mSync) {
                // Only an activation still pending in the same session is ended; stale callbacks
                // leave the state alone.
                if (mState == STATE_ACTIVATING && mCurrentSessionId == mSessionId) {
                    changeState(STATE_CONNECTED);
                    mSync.notifyAll();
                }
            }

            // From MFC level upward the error id is passed to the listener: 4 as permission, 3 as
            // no resources, 7 as busy, any other as unknown.
            if (mErrorNotificationLevel >= ERROR_NOTIFICATION_MFC) {
                NfcTagException e = null;
                if (id == 4) {
                    e = new NfcTagPermissionException();
                }
                else if (id == 3) {
                    e = new NfcTagNoResourcesException();
                }
                else if (id == 7) {
                    e = new NfcTagBusyException();
                }
                else {
                    e = new NfcTagUnknownException();
                }
                NfcTagListener listener = mListener;
                if (listener != null && e != null) {
                    listener.errorOccurred(e);
                    checkInterrupted();
                }
            }
        }

        @Override
        public void finished() {
            NfcLog.d(TAG, "finished");
            synchronized (mSync) {
                // Wakes startMfcAccess, which then goes on to open FeliCa.
                if (mState == STATE_ACTIVATING && mCurrentSessionId == mSessionId) {
                    changeState(STATE_ACTIVATED);
                    mSync.notifyAll();
                }
            }
        }
    }

    // ******* utility **********

    private static boolean isSamePermits(String[] permits0, String[] permits1) {
        // Null on either side counts as different, so the first activation, made while
        // mCurrentPermits is null, always happens. The comparison is element by element and
        // depends on order.
        if (permits0 == null || permits1 == null) {
            return false;
        }
        if (permits0.length != permits1.length) {
            return false;
        }
        for (int i = 0; i < permits0.length; i++) {
            if (!permits0[i].equals(permits1[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the permits of the first entry whose detector class is the detector's class or a
     * superclass of it, so a general entry placed before a specific one wins; returns null when no
     * entry matches.
     */
    private String[] getPermits(NfcTagDetector detector) {
        for (int i = 0; i < mPermits.length; i++) {
            Class<?> clazz = mPermits[i].getDetectorClass();
            if (clazz.isAssignableFrom(detector.getClass())) {
                return mPermits[i].getPermits();
            }
        }
        return null;
    }

    /**
     * Checks whenever ENABLE_ASSERT is true. AssertionError is an Error, so the NfcTagException
     * handlers do not catch it.
     */
    private void myAssert(boolean b) {
        if (ENABLE_ASSERT) {
            if (!b) {
                throw new AssertionError();
            }
        }
    }

    /**
     * State change for debug.
     * @param state new interface state.
     */
    private void changeState(int state) {
        // The only place mState is written, so every transition is logged.
        NfcLog.d(TAG, "**** state:" + state);
        mState = state;
    }

    /**
     * Subclasses can override it to give a different version to the constructor check and to
     * startMfcAccess.
     */
    protected String getMFCVersion(Context context) throws FelicaException {
        return Felica.getMFCVersion(context);
    }

    /**
     * Consumes a pending stop request only once, raising the interrupt on the current thread so
     * the worker loop, or its next wait or sleep, sees it; without a pending request it does
     * nothing.
     */
    private void checkInterrupted() {
        if (mInterrupted) {
            NfcLog.d(TAG, "**** interrupted");
            mInterrupted = false;
            Thread.currentThread().interrupt();
        }
    }
}
