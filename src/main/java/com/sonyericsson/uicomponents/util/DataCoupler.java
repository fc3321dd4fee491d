/*
 * Couples a fixed number of item slots to a range of data indices as a position moves. At
 * position p the slots show the data indices floor(p) + 1 through floor(p) + nbrItems, and data
 * index d always lands in slot d modulo nbrItems. A slot whose data index lies outside the input
 * range gets NO_DATA and is inactive. moveTo reports the slots that changed; setInputDataRange
 * reports every slot again.
 */
package com.sonyericsson.uicomponents.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps item slots onto data indices for a moving position.
 */
public class DataCoupler {
    /** The data index of a slot that shows no data. */
    public static final int NO_DATA = -Integer.MAX_VALUE;

    /**
     * Receives slot changes.
     */
    public interface Listener {
        void onItemDataUpdated(int itemIndex, int previousDataIndex, int dataIndex);

        void onItemInactive(int itemIndex);

        void onItemActive(int itemIndex);
    }

    private final int mNbrItems;
    private final int[] mItemData;
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private int mStart;
    private int mEnd;
    private float mPosition;
    private int mDirection;

    public DataCoupler(int nbrItems) {
        mNbrItems = nbrItems;
        mItemData = new int[nbrItems];
        Arrays.fill(mItemData, NO_DATA);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * @param start The first data index.
     * @param end One past the last data index.
     */
    public void setInputDataRange(int start, int end) {
        mStart = start;
        mEnd = end;
        update(true);
    }

    public void moveTo(float position) {
        if (position != mPosition) {
            mDirection = position > mPosition ? 1 : -1;
        }
        mPosition = position;
        update(false);
    }

    /**
     * @return The slot showing the given data index.
     */
    public int getItemIndex(int dataIndex) {
        return ((dataIndex % mNbrItems) + mNbrItems) % mNbrItems;
    }

    /**
     * @return 1 if the last move went forward, -1 if backward, 0 before any move.
     */
    public int getCurrentDirection() {
        return mDirection;
    }

    private void update(boolean all) {
        int first = (int) Math.floor(mPosition) + 1;
        for (int dataIndex = first; dataIndex < first + mNbrItems; dataIndex++) {
            int item = getItemIndex(dataIndex);
            int data = dataIndex >= mStart && dataIndex < mEnd ? dataIndex : NO_DATA;
            int previous = mItemData[item];
            if (all || data != previous) {
                mItemData[item] = data;
                for (Listener listener : mListeners) {
                    listener.onItemDataUpdated(item, previous, data);
                    if (data == NO_DATA) {
                        listener.onItemInactive(item);
                    } else {
                        listener.onItemActive(item);
                    }
                }
            }
        }
    }
}
