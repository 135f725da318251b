// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** Told how an activation of the FeliCa chip ended. */
public interface FelicaEventListener {
    void finished();

    void errorOccurred(int id, String packageName, AppInfo otherAppInfo);
}
