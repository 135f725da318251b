// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

/** The application that holds the FeliCa chip when an activation fails; the stand-in has none. */
public class AppInfo {
}
