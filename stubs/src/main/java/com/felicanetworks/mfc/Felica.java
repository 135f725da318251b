// Stand-in for the phone's FeliCa MFC service (not the real one): see README.
// It speaks to the StandInCard put in the field with setCard instead of a FeliCa chip.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The FeliCa service of the phone, bound by the application. */
public class Felica extends Service {
    private static final int TIMEOUT = 7;
    private static final int NOT_ACTIVATED = 1;
    private static final int NOT_OPENED = 2;
    private static final int PERMISSION = 4;

    private static volatile String sMfcVersion = "4.0";
    private static volatile StandInCard sCard;

    private boolean mActivated;
    private boolean mOpened;
    private StandInCard mSelected;

    /** The binder handed to a client of the service. */
    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** Sets the version that getMFCVersion answers. */
    public static void setMFCVersion(String version) {
        sMfcVersion = version;
    }

    /** Holds a card to the phone, or takes it away with null. */
    public static void setCard(StandInCard card) {
        sCard = card;
    }

    public static String getMFCVersion(Context context) throws FelicaException {
        return sMfcVersion;
    }

    public synchronized void activateFelica(String[] permits, FelicaEventListener listener)
            throws FelicaException {
        if (permits == null || permits.length == 0) {
            listener.errorOccurred(PERMISSION, null, null);
            return;
        }
        mActivated = true;
        listener.finished();
    }

    public synchronized void inactivateFelica() throws FelicaException {
        mActivated = false;
        mOpened = false;
        mSelected = null;
    }

    public synchronized void open() throws FelicaException {
        if (!mActivated) {
            throw new FelicaException(NOT_ACTIVATED, NOT_ACTIVATED);
        }
        mOpened = true;
    }

    public synchronized void close() throws FelicaException {
        mOpened = false;
        mSelected = null;
    }

    /** @return whether another reader's field is on; the stand-in has none */
    public boolean getRFSState() throws FelicaException {
        return false;
    }

    public void setSelectTimeout(int timeout) throws FelicaException {
    }

    public void setRetryCount(int count) throws FelicaException {
    }

    public void setTimeout(int timeout) throws FelicaException {
    }

    /** Selects the card in the field by system code; none there, or one that lacks the code, times out. */
    public synchronized void select(int timeSlot, int systemCode) throws FelicaException {
        checkOpened();
        StandInCard card = sCard;
        mSelected = null;
        if (card == null || !card.answers(systemCode)) {
            throw new FelicaException(TIMEOUT, TIMEOUT);
        }
        mSelected = card;
    }

    public synchronized byte[] getIDm() throws FelicaException {
        return selected().getIdm();
    }

    /** Reads the blocks: the card hands out the next blocks of its answers. */
    public synchronized Data[] read(BlockList blockList) throws FelicaException {
        StandInCard card = selected();
        Data[] data = new Data[blockList.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] bytes = card.nextReadBlock();
            if (bytes == null) {
                throw new FelicaException(TIMEOUT, TIMEOUT);
            }
            data[i] = blockList.get(i).getType() == 2 ? new CyclicData(bytes) : new RandomData(bytes);
        }
        return data;
    }

    public synchronized void write(BlockDataList blockDataList) throws FelicaException {
        StandInCard card = selected();
        for (BlockData blockData : blockDataList) {
            card.written(blockData.getData().getBytes());
        }
    }

    private void checkOpened() throws FelicaException {
        if (!mOpened) {
            throw new FelicaException(NOT_OPENED, NOT_OPENED);
        }
    }

    private StandInCard selected() throws FelicaException {
        checkOpened();
        if (mSelected == null || mSelected != sCard) {
            throw new FelicaException(TIMEOUT, TIMEOUT);
        }
        return mSelected;
    }
}
