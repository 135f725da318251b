// Stand-in for the phone's FeliCa MFC library (not the real one): see README.
package com.felicanetworks.mfc;

import java.util.ArrayList;

/** The blocks of one write. */
public class BlockDataList extends ArrayList<BlockData> {
}
