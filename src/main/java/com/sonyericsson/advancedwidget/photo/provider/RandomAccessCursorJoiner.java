/*
 * Presents two separately sorted cursors as one merged cursor whose rows interleave by getOrder
 * value, lower first, with ties taking the first cursor's row. Each wrapped cursor stays parked on
 * the last row it has contributed, so the joined position is the sum of both wrapped positions
 * plus one. mCurrentCursor records which of them holds the current row, and every column read is
 * forwarded to it. Sequential moves peek at the neighbouring rows of both cursors, while random
 * jumps search for the split of the position between the two cursors with halving steps. Update
 * methods report no support, and data set observers are kept here and notified on close,
 * deactivate and requery.
 */
package com.sonyericsson.advancedwidget.photo.provider;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link Cursor} implementation that supports combining two {@link Cursor}s. It uses {@link Ordered} to figure out
 * which {@link Cursor} should be used. The update methods are not supported.
 */
public class RandomAccessCursorJoiner implements Cursor, Ordered {
    /**
     * Pairs a wrapped cursor with an order for its current row. The joiner moves mCursor itself
     * before calling getOrder, so implementations are expected to report the order of whichever
     * row mCursor is on.
     */
    public static abstract class SortedCursor implements Ordered {
        protected Cursor mCursor; // Accessed directly by RandomAccessCursorJoiner.

        public SortedCursor(final Cursor cursor) {
            mCursor = cursor;
        }

        @Override
        public abstract long getOrder();
    }

    /**
     * Taken from the SortedCursors at construction. mCursor2 is null when only one source is
     * joined, and every method that touches it checks for that.
     */
    private final Cursor mCursor1;

    private final Cursor mCursor2;

    private final SortedCursor mSortedCursor1;

    private final SortedCursor mSortedCursor2;

    /**
     * Always mCursor1, mCursor2 or null. It is null before the first row and after the last, and
     * the forwarded row getters then throw a NullPointerException, while the column metadata
     * comes from mCursor1.
     */
    private Cursor mCurrentCursor;

    /**
     * Observers registered on the joiner itself. They are not passed on to the wrapped cursors and
     * are notified only by close, deactivate and requery.
     */
    private final ArrayList<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();

    /**
     * Zero or negative means the first cursor's current row comes first in the join, and positive
     * means the second's does; callers use only the sign. For example, orders 5 and 7 give -2, so
     * the first cursor's row comes first.
     */
    private static long compare(final Ordered c1, final Ordered c2) {
        return c1.getOrder() - c2.getOrder();
    }

    private void dataSetObserversOnChanged() {
        for (int observerIndex = 0, observerCount = mDataSetObservers.size(); observerIndex < observerCount;
                observerIndex++) {
            mDataSetObservers.get(observerIndex).onChanged();
        }
    }

    private void dataSetObserversOnInvalidated() {
        for (int observerIndex = 0, observerCount = mDataSetObservers.size(); observerIndex < observerCount;
                observerIndex++) {
            mDataSetObservers.get(observerIndex).onInvalidated();
        }
    }

    public Cursor getCurrentCursor() {
        return mCurrentCursor;
    }

    /**
     * The cursor that column names and indexes are read from: the current one, or the first
     * before the first row and after the last.
     */
    private Cursor getColumnCursor() {
        return mCurrentCursor != null ? mCurrentCursor : mCursor1;
    }

    /**
     * Returns 0 when the current row comes from the first cursor, 1 when it comes from the second,
     * and -1 before the first or after the last row.
     */
    public int getCurrentCursorIndex() {
        int index = -1;
        Cursor currentCursor = getCurrentCursor();
        if (currentCursor != null) {
            index = currentCursor == mCursor1 ? 0 : 1;
        }
        return index;
    }

    /**
     * The order comes from the SortedCursor that owns the current row. Without a current row there
     * is no order, hence the exception.
     */
    @Override
    public long getOrder() {
        if (mCurrentCursor == null) {
            throw new NullPointerException();
        }
        return mCurrentCursor == mCursor1 ? mSortedCursor1.getOrder() : mSortedCursor2.getOrder();
    }

    /**
     * Joins two {@link SortedCursor}s into one {@link Cursor}. The second one may be <code>null</code>, in which
     * case only the first {@link SortedCursor} is used. Rows are interleaved according to {@link Ordered}.
     *
     * @param cursor1
     *            The first {@link SortedCursor}.
     * @param cursor2
     *            The second {@link SortedCursor} which may be null.
     */
    public RandomAccessCursorJoiner(final SortedCursor cursor1, final SortedCursor cursor2) {
        if (cursor1 == null || cursor1.mCursor == null) {
            throw new NullPointerException();
        }
        if (cursor2 != null && cursor2.mCursor == null) {
            throw new NullPointerException();
        }

        mCursor1 = cursor1.mCursor;
        mCursor2 = cursor2 != null ? cursor2.mCursor : null;
        mSortedCursor1 = cursor1;
        mSortedCursor2 = cursor2;
        // Puts both wrapped cursors before their first row so the position sum holds from the
        // start. If both already report -1, the joined position is already -1, so moveToPosition
        // returns at once and mCurrentCursor keeps its initial null.
        moveToPosition(-1);
    }

    /**
     * Closes both wrapped cursors, then tells the joiner's own observers that the data is invalid.
     */
    @Override
    public void close() {
        if (mCursor2 != null) {
            mCursor2.close();
        }
        mCursor1.close();
        dataSetObserversOnInvalidated();
    }

    @Override
    public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
        // Like every getter below that uses mCurrentCursor, this reads from the cursor holding the
        // current row. Column indexes therefore carry over between the two sources only when their
        // column layouts match.
        mCurrentCursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public void deactivate() {
        if (mCursor2 != null) {
            mCursor2.deactivate();
        }
        mCursor1.deactivate();
        dataSetObserversOnInvalidated();
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean deleteRow() {
        // Not supported.
        return false;
    }

    @Override
    public byte[] getBlob(final int columnIndex) {
        return mCurrentCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return getColumnCursor().getColumnCount();
    }

    @Override
    public int getColumnIndex(final String columnName) {
        return getColumnCursor().getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(final String columnName) throws IllegalArgumentException {
        return getColumnCursor().getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return getColumnCursor().getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return getColumnCursor().getColumnNames();
    }

    /**
     * Every row of both cursors appears in the join, so the count is the plain sum.
     */
    @Override
    public int getCount() {
        int count = mCursor1.getCount();
        count += mCursor2 != null ? mCursor2.getCount() : 0;
        return count;
    }

    @Override
    public double getDouble(final int columnIndex) {
        return mCurrentCursor.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mCurrentCursor.getExtras();
    }

    @Override
    public float getFloat(final int columnIndex) {
        return mCurrentCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(final int columnIndex) {
        return mCurrentCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(final int columnIndex) {
        return mCurrentCursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        // Each wrapped cursor sits on the last row it has contributed, so the joined index is pos1
        // + pos2 + 1. For example, with the first at 2 and the second at 1, they have contributed
        // 3 + 2 rows, so the current index is 4. Without a second cursor the -1 cancels the +1,
        // and the result is the first cursor's own position.
        int position = mCursor1.getPosition();
        position += mCursor2 != null ? mCursor2.getPosition() : -1;
        return position + 1;
    }

    @Override
    public short getShort(final int columnIndex) {
        return mCurrentCursor.getShort(columnIndex);
    }

    @Override
    public String getString(final int columnIndex) {
        return mCurrentCursor.getString(columnIndex);
    }

    /**
     * Reflectively calls the current cursor's public getType(int), declared or inherited. A cursor
     * whose getType is missing or not accessible yields 0, the value of Cursor.FIELD_TYPE_NULL.
     */
    @Override
    public int getType(final int columnIndex) {
        int type = 0;
        try {
            @SuppressWarnings("rawtypes")
            Class classType = mCurrentCursor.getClass();
            Method cmMethod = classType.getMethod("getType", int.class);
            type = (Integer)cmMethod.invoke(mCurrentCursor, columnIndex);
        } catch (NoSuchMethodException e) {
            type = 0;
        } catch (IllegalArgumentException e) {
            type = 0;
        } catch (IllegalAccessException e) {
            type = 0;
        } catch (InvocationTargetException e) {
            type = 0;
        }
        return type;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        // Not supported.
        return false;
    }

    public boolean hasUpdates() {
        // Not supported.
        return false;
    }

    /**
     * Position equals count only in the state that moveToPosition(getCount()) sets up: the first
     * cursor past its last row and the second on its last row.
     */
    @Override
    public boolean isAfterLast() {
        return getPosition() == getCount();
    }

    /**
     * Both wrapped cursors before their first row is exactly the joined position -1.
     */
    @Override
    public boolean isBeforeFirst() {
        return mCursor1.isBeforeFirst() && (mCursor2 == null || mCursor2.isBeforeFirst());
    }

    /**
     * Reports closed as soon as either wrapped cursor is closed.
     */
    @Override
    public boolean isClosed() {
        return mCursor1.isClosed() || mCursor2 != null && mCursor2.isClosed();
    }

    @Override
    public boolean isFirst() {
        return getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        return getPosition() == getCount() - 1;
    }

    @Override
    public boolean isNull(final int columnIndex) {
        return mCurrentCursor.isNull(columnIndex);
    }

    /**
     * Relative moves go through moveToPosition. Offsets of +1 and -1 reuse moveToNext and
     * moveToPrevious, and larger offsets run the search.
     */
    @Override
    public boolean move(final int offset) {
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    /**
     * Advances every cursor that still has a row, compares their new rows and steps the losing
     * cursor back. Only the chosen cursor keeps its advance, so the joined position grows by
     * exactly one.
     */
    @Override
    public boolean moveToNext() {
        final boolean cursor1Move;
        {
            // A cursor can advance only if it is neither past its last row nor on it. Both checks
            // run before any move, because the moves change the answers.
            cursor1Move = !mCursor1.isAfterLast() && !mCursor1.isLast();
        }

        final boolean cursor2Move;
        {
            if (mCursor2 != null) {
                cursor2Move = !mCursor2.isAfterLast() && !mCursor2.isLast();
            } else {
                cursor2Move = false;
            }
        }

        // If the second advance fails, the first cursor is stepped back, so a failed call leaves
        // the joined position unchanged.
        if (cursor1Move && !mCursor1.moveToNext()) {
            return false;
        }
        if (cursor2Move && !mCursor2.moveToNext()) {
            if (cursor1Move) {
                mCursor1.moveToPrevious();
            }
            return false;
        }

        // When only one cursor has rows left, its next row is the next joined row and no
        // comparison is needed. With none left the joiner goes to the after-last position.
        if (!cursor1Move && !cursor2Move) {
            moveToPosition(getCount());
            return false;
        } else if (cursor1Move && !cursor2Move) {
            mCurrentCursor = mCursor1;
            return true;
        } else if (!cursor1Move && cursor2Move) {
            mCurrentCursor = mCursor2;
            return true;
        } else { // Both can be moved. Pick the appropriate one.
            // Ties go to the first cursor, which matches the search and moveToPrevious. For
            // example, orders 5 and 5 give 0, so the first cursor's row is taken and the second
            // cursor is moved back.
            if (compare(mSortedCursor1, mSortedCursor2) <= 0) {
                // Move the second one back as the first one is the next row.
                mCursor2.moveToPrevious();
                mCurrentCursor = mCursor1;
            } else {
                // Move the first one back as the second one is the next row.
                mCursor1.moveToPrevious();
                mCurrentCursor = mCursor2;
            }
            return true;
        }
    }

    /**
     * Jumps to any joined index from -1 through getCount() and returns false for anything outside
     * that range. Neighbouring indexes and the cases with an empty cursor are handled directly;
     * otherwise the split between the two cursors is searched for.
     */
    @Override
    public boolean moveToPosition(final int position) {
        final int firstCursor1Pos;
        int currentPosition = getPosition();
        if (position == currentPosition) {
            return true;
        }

        int rows2 = 0;
        int rows1 = mCursor1.getCount();
        if (mCursor2 != null) {
            rows2 = mCursor2.getCount();
        }
        int rows = rows1 + rows2;

        // Short-circuit when position is valid...
        if (position >= 0 && position < rows) {
            // One-row moves reuse the sequential logic, which only needs to look at the two
            // cursors' adjacent rows.
            if (position == currentPosition + 1) {
                return moveToNext();
            } else if (position == currentPosition - 1) {
                return moveToPrevious();
            }
        }

        if (position < -1 || position > rows) {
            return false;
        } else if (position == -1) {
            // Both cursors before their first row give -1 + -1 + 1 = -1.
            mCurrentCursor = null;
            mCursor1.moveToPosition(-1);
            if (mCursor2 != null) {
                mCursor2.moveToPosition(-1);
            }
            return true;
        } else if (position == rows) {
            // The first cursor goes past its last row while the second stays on its last row, so
            // getPosition still adds up. With 3 and 2 rows, 3 + 1 + 1 = 5, which is the count.
            mCurrentCursor = null;
            mCursor1.moveToPosition(rows1);
            if (mCursor2 != null) {
                mCursor2.moveToPosition(rows2 - 1);
            }
            return true;
        } else if (rows2 == 0) {
            // With the second cursor empty, the joined index is the first cursor's index, and
            // parking the second cursor at -1 keeps the sum correct.
            if (mCursor2 != null) {
                mCursor2.moveToPosition(-1);
            }
            mCurrentCursor = mCursor1;
            return mCurrentCursor.moveToPosition(position);
        } else if (rows1 == 0) {
            // Likewise, with the first cursor empty, parking it at -1 makes the joined index equal
            // the second cursor's index.
            mCursor1.moveToPosition(-1);
            mCurrentCursor = mCursor2;
            return mCurrentCursor.moveToPosition(position);
        } else {
            // We can't know exactly how the position splits between the cursors,
            // so guess proportionally and narrow it down with halving steps.
            firstCursor1Pos = (position * rows1) / rows;
        }

        // The split always keeps cursor1Pos + cursor2Pos + 1 == position, because every step gives
        // to one side what it takes from the other. For example, position 5 with 6 and 4 rows
        // guesses 30 / 10 = 3 for the first cursor and 5 - 3 - 1 = 1 for the second.
        int cursor1Pos = firstCursor1Pos; // Position in the first cursor.
        int cursor2Pos = position - cursor1Pos - 1; // Position in the second cursor.
        mCursor1.moveToPosition(cursor1Pos);
        mCursor2.moveToPosition(cursor2Pos);

        // Step sizes: positive moves rows from the second cursor to the first, negative the other way.
        int inc1 = Math.max(1, Math.min(rows1 - cursor1Pos - 1, cursor2Pos + 1));
        // inc1 is capped so the first cursor stays within its last row and the second does not go
        // below -1. inc2 is capped so the first does not go below -1 and the second stays within
        // its last row. Each step is at least one row. In the example, inc1 = min(6-3-1, 1+1) = 2
        // and inc2 = -min(3+1, 4-1-1) = -2.
        int inc2 = -Math.max(1, Math.min(cursor1Pos + 1, rows2 - cursor2Pos - 1));
        int step = 0;
        mCurrentCursor = null;

        // Each pass tests whether the row under either cursor is the one at the target index.
        // mCurrentCursor doubles as the loop's found flag.
        for (int i = 0, limit = rows; mCurrentCursor == null; i++) {
            if (cursor1Pos >= 0 && cursor1Pos < rows1) {
                // The first cursor's row is a candidate only if the second cursor has taken no row
                // yet or its current row orders before it. Otherwise the second cursor has taken
                // too many rows, and inc1 shifts rows to the first.
                if (cursor2Pos < 0 || compare(mSortedCursor1, mSortedCursor2) > 0) {

                    final boolean cursor2Move;
                    {
                        // Peeks at the second cursor's next row. The candidate is confirmed when
                        // no such row orders strictly before it; otherwise the first cursor has
                        // taken too many rows and inc2 is chosen. The peek is undone afterwards so
                        // the split stays intact.
                        cursor2Move = !mCursor2.isAfterLast() && !mCursor2.isLast();
                    }
                    if (cursor2Move) {
                        mCursor2.moveToNext();
                    }

                    // No following row of the second cursor orders before the first cursor's row.
                    if (!cursor2Move || compare(mSortedCursor1, mSortedCursor2) <= 0) {
                        mCurrentCursor = mCursor1;
                    } else {
                        step = inc2;
                    }

                    if (cursor2Move) {
                        mCursor2.moveToPrevious();
                    }
                } else {
                    step = inc1;
                }
            }

            if (cursor2Pos >= 0 && cursor2Pos < rows2) {
                // Mirrors the test for the second cursor's row. The first cursor's current row
                // must order at or before it, and the first cursor's next row must order strictly
                // after it. Ties keep the first cursor's row ahead, as in moveToNext.
                if (cursor1Pos < 0 || compare(mSortedCursor1, mSortedCursor2) <= 0) {

                    final boolean cursor1Move;
                    {
                        cursor1Move = !mCursor1.isAfterLast() && !mCursor1.isLast();
                    }
                    if (cursor1Move) {
                        mCursor1.moveToNext();
                    }
                    // No following row of the first cursor orders before the second cursor's row.
                    if (!cursor1Move || compare(mSortedCursor1, mSortedCursor2) > 0) {
                        mCurrentCursor = mCursor2;
                    } else {
                        step = inc1;
                    }
                    if (cursor1Move) {
                        mCursor1.moveToPrevious();
                    }
                } else {
                    step = inc2;
                }
            }

            // Neither row matched, so both cursors move by the chosen step in opposite directions,
            // which leaves the position sum unchanged.
            if (mCurrentCursor == null) {
                mCursor1.move(step);
                mCursor2.move(-step);
                cursor1Pos += step;
                cursor2Pos -= step;

                // Halve the steps, rounding away from zero.
                inc1 = (inc1 + 1) / 2;
                // For example, inc1 of 5 becomes 3 and inc2 of -5 becomes -3, while 1 and -1 stay
                // as they are, so the search can always still move one row.
                inc2 = (inc2 - 1) / 2;

                // The halved steps are clamped again to the new split's bounds, so a later step
                // never moves a cursor past its last row or below -1.
                int maxInc1 = Math.max(1, Math.min(rows1 - cursor1Pos - 1, cursor2Pos + 1));
                int maxInc2 = -Math.max(1, Math.min(cursor1Pos + 1, rows2 - cursor2Pos - 1));
                if (inc1 > maxInc1) {
                    inc1 = maxInc1;
                }
                if (inc2 < maxInc2) {
                    inc2 = maxInc2;
                }
                // Ends the loop with an exception once the pass counter exceeds the row count or
                // no step was chosen, rather than spinning forever.
                if (i > limit || step == 0) {
                    throw new RuntimeException();
                }
            }
        }
        return true;
    }

    /**
     * The cursor holding the current row gives that row up. The previous joined row is whichever
     * of the two cursors' remaining rows orders later.
     */
    @Override
    public boolean moveToPrevious() {
        // With no current row (before the first or after the last), the first cursor is treated as
        // current. In the after-last state it sits past its last row and steps back onto it.
        Cursor currentCursor = mCurrentCursor != null ? mCurrentCursor : mCursor1;
        Cursor otherCursor;
        boolean currentCursorCanMove;
        {
            if (currentCursor == mCursor1) {
                otherCursor = mCursor2;
            } else {
                otherCursor = mCursor1;
            }
            // A cursor on its first row cannot step back and stay on a valid row, so that case is
            // handled separately below.
            currentCursorCanMove = !currentCursor.isBeforeFirst() && !currentCursor.isFirst();
        }

        if (currentCursorCanMove) {
            currentCursor.moveToPrevious();
        }

        // Neither cursor has an earlier row, so the joiner is already at index 0 or -1, and
        // nothing moves.
        if (!currentCursorCanMove && (otherCursor == null || otherCursor.isBeforeFirst())) {
            return false;
        }

        // The current cursor gives up its only row by being parked at -1, and the other cursor's
        // row, already in place, becomes current. The return expression always yields true.
        if (!currentCursorCanMove) {
            currentCursor.moveToPosition(-1);
            return (mCurrentCursor = otherCursor) == otherCursor;
        } else if (otherCursor == null || otherCursor.getCount() == 0 || otherCursor.isBeforeFirst()) {
            // The other cursor has contributed nothing, so the current cursor's new row is the
            // previous joined row.
            return (mCurrentCursor = currentCursor) == currentCursor;
        } else {
            // Both cursors have rows, and the later-ordered one is the previous joined row. Ties
            // go to the second cursor because moveToNext puts the first cursor's row ahead on
            // ties. For example, orders 4 and 6 give -2, so the second cursor's row is chosen.
            if (compare(mSortedCursor1, mSortedCursor2) <= 0) {
                return (mCurrentCursor = mCursor2) == mCursor2;
            } else {
                return (mCurrentCursor = mCursor1) == mCursor1;
            }
        }
    }

    @Override
    public void registerContentObserver(final ContentObserver observer) {
        // Content observers are registered on both wrapped cursors, so a change in either source
        // reaches the observer.
        mCursor1.registerContentObserver(observer);
        if (mCursor2 != null) {
            mCursor2.registerContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        mDataSetObservers.add(observer);
    }

    @Override
    public boolean requery() {
        // The joined index is saved before requerying so that it can be restored afterwards.
        final int currentPos = getPosition();
        boolean returnValue = mCursor1.requery() && (mCursor2 == null || mCursor2.requery());
        if (returnValue) {
            // The saved index is clamped to the new last row. For example, index 7 with a new
            // count of 5 becomes 4.
            final int newCurrentPos = Math.min(currentPos, getCount() - 1);
            // Both cursors are reset to -1 first, so moveToPosition starts from a consistent split
            // rather than from wherever requery left them. No row is current until that move
            // finds one, so an emptied joiner reads from neither cursor.
            mCurrentCursor = null;
            mCursor1.moveToPosition(-1);
            if (mCursor2 != null) {
                mCursor2.moveToPosition(-1);
            }
            moveToPosition(newCurrentPos);
            // Observers are told of the change only after the position has been restored.
            dataSetObserversOnChanged();
        }
        return returnValue;
    }

    @Override
    public Bundle respond(final Bundle extras) {
        return mCurrentCursor.respond(extras);
    }

    @Override
    public void setNotificationUri(final ContentResolver cr, final Uri uri) {
        // Only the cursor holding the current row receives the URI, so which source gets it
        // depends on the position at the time of the call.
        mCurrentCursor.setNotificationUri(cr, uri);
    }

    @Override
    public Uri getNotificationUri() {
        return mCurrentCursor.getNotificationUri();
    }

    @Override
    public void setExtras(final Bundle extras) {
        mCurrentCursor.setExtras(extras);
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean supportsUpdates() {
        // Not supported.
        return false;
    }

    @Override
    public void unregisterContentObserver(final ContentObserver observer) {
        mCursor1.unregisterContentObserver(observer);
        if (mCursor2 != null) {
            mCursor2.unregisterContentObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        mDataSetObservers.remove(observer);
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateBlob(final int column, final byte[] values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateDouble(final int column, final double values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateFloat(final int column, final float values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateInt(final int column, final int values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateLong(final int column, final long values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateShort(final int column, final short values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateString(final int column, final String values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean updateToNull(final int column) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean commitUpdates() {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public boolean commitUpdates(final Map<? extends Long, ? extends Map<String, Object>> values) {
        // Not supported.
        return false;
    }

    /**
     * This method is not supported on this {@link RandomAccessCursorJoiner} object.
     */
    public void abortUpdates() {
        // Not supported.
    }
}
