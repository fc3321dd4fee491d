/*
 * Merges the rows of two cursors into one Cursor ordered by each row's long order, without copying
 * any rows. The joined position is never stored. It is derived as the first cursor's position plus
 * the second's plus one: the current cursor sits on the current row, and the other cursor sits on
 * its last row that comes earlier. Single steps move both cursors and compare their orders, while
 * jumps use a halving search in moveToPosition. Row reads go to the current cursor, lifecycle
 * calls go to both cursors, and data-set observers are told on requery, close and deactivate.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class implements a join between two Cursors AND random access
 * (sort of). The first Cursor should always order its rows in a way that
 * is ascending and that is well implemented in the underlying database
 * so that its implementation of moveToPosition() is fast. The second
 * Cursor should have the same property, but the order needs only to be
 * such that when comparing the rows from the two Cursors, you can easily
 * decide which row comes first. Each Cursor must provide the order of
 * the row it is on in terms of a long (this is why the Cursors passed
 * into the constructor must be wrapped in SortedCursors). The universal
 * order of a row is simply the long value of that row subtracted from
 * the long value of another row ([this row] - [other row]). If the
 * universal order comes out as a negative value in valid circumstances
 * it means that the left Cursor should go before the right Cursor.
 * The order values of each Cursor must be monotonically increasing. The
 * following are all examples of monotonically increasing orders:
 *
 * 1, 2, 2, 4
 *
 * 1, 2, 3, 4, 5, 6
 *
 * The following would not be monotonically increasing:
 *
 * 1, 1, 0, 3, 4, 5, 6
 *
 * 1, 2, 1, 4
 */
public class RandomAccessCursorJoiner implements Cursor, Ordered {
    /**
     * Pairs a cursor with getOrder, which reports the order of the row mCursor is on, so the
     * joiner can compare rows from the two sources while navigating mCursor directly.
     */
    public static abstract class SortedCursor implements Ordered {
        protected Cursor mCursor;

        public SortedCursor(Cursor cursor) {
            mCursor = cursor;
        }

        public abstract long getOrder();
    }

    /**
     * A negative result means o1's row comes before o2's row, and zero is a tie. Both objects must
     * be on a row when called.
     */
    private static long compare(Ordered o1, Ordered o2) {
        final long order1 = o1.getOrder();
        final long order2 = o2.getOrder();
        return order1 - order2;
    }

    private final ArrayList<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();
    private final Cursor mCursor1;
    private final Cursor mCursor2;
    private final SortedCursor mSortedCursor1;
    private final SortedCursor mSortedCursor2;
    /**
     * Null before the first row and after the last; otherwise it is whichever of mCursor1 and
     * mCursor2 holds the joined current row.
     */
    private Cursor mCurrentCursor;

    /**
     * The first cursor is required, but the second may be null, and the joiner then just walks the
     * first cursor. A wrapper whose mCursor is null fails right away rather than on first use.
     */
    public RandomAccessCursorJoiner(SortedCursor orderedCursor1, SortedCursor orderedCursor2) {
        if (orderedCursor1 == null || orderedCursor1.mCursor == null) {
            throw new NullPointerException();
        }
        if (orderedCursor2 != null && orderedCursor2.mCursor == null) {
            throw new NullPointerException();
        }
        mCursor1 = orderedCursor1.mCursor;
        mCursor2 = orderedCursor2 != null ? orderedCursor2.mCursor : null;
        mSortedCursor1 = orderedCursor1;
        mSortedCursor2 = orderedCursor2;
        // Puts the joiner before its first row so that position -1 agrees with both cursors.
        moveToPosition(-1);
    }

    private void dataSetObserversOnChanged() {
        final int dataSetObserverCount = mDataSetObservers.size();
        for (int i = 0; i < dataSetObserverCount; i++) {
            mDataSetObservers.get(i).onChanged();
        }
    }

    private void dataSetObserversOnInvalidated() {
        final int dataSetObserverCount = mDataSetObservers.size();
        for (int i = 0; i < dataSetObserverCount; i++) {
            mDataSetObservers.get(i).onInvalidated();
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
     * Returns 0 when the first cursor supplies the current row, 1 for the second, and -1 when the
     * joiner is not on a row.
     */
    public int getCurrentCursorIndex() {
        final Cursor currentCursor = getCurrentCursor();
        return currentCursor == null ? -1 : currentCursor == mCursor1 ? 0 : 1;
    }

    @Override
    public long getOrder() {
        if (mCurrentCursor == null) {
            throw new NullPointerException();
        }
        // Throws when not on a row, because neither wrapper then has a meaningful order to report.
        return mCurrentCursor == mCursor1 ? mSortedCursor1.getOrder() : mSortedCursor2.getOrder();
    }

    @Override
    public void close() {
        if (mCursor2 != null) {
            mCursor2.close();
        }
        mCursor1.close();
        // Observers learn of closing only after both cursors are closed.
        dataSetObserversOnInvalidated();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        // Row reads go to the current cursor, so they fail with a NullPointerException before the
        // first or after the last row; column names and indexes then come from the first cursor.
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
     * The update-related methods report no update support by returning false and touching neither
     * cursor.
     */
    public void abortUpdates() {
    }

    public boolean commitUpdates() {
        return false;
    }

    public boolean commitUpdates(Map<? extends Long, ? extends Map<String, Object>> values) {
        return false;
    }

    public boolean deleteRow() {
        return false;
    }

    public boolean hasUpdates() {
        return false;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return mCurrentCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return getColumnCursor().getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return getColumnCursor().getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return getColumnCursor().getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return getColumnCursor().getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return getColumnCursor().getColumnNames();
    }

    @Override
    public int getCount() {
        // The count is the total of both cursors; a missing second cursor adds nothing.
        return mCursor1.getCount() + (mCursor2 != null ? mCursor2.getCount() : 0);
    }

    @Override
    public double getDouble(int columnIndex) {
        return mCurrentCursor.getDouble(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        return mCurrentCursor.getType(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mCurrentCursor.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return mCurrentCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mCurrentCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mCurrentCursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        // Adds one because two before-first cursors (-1 and -1) must give -1. For example, with
        // the first cursor on row 2 and the second on row 4, the joined position is 7, since three
        // rows come from the first cursor and five from the second.
        return mCursor1.getPosition() + (mCursor2 != null ? mCursor2.getPosition() : -1) + 1;
    }

    @Override
    public short getShort(int columnIndex) {
        return mCurrentCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mCurrentCursor.getString(columnIndex);
    }

    public boolean supportsUpdates() {
        return false;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // Relies on moveToPosition(count) leaving the cursors at count and count minus one, which
        // sums to count.
        return getPosition() == getCount();
    }

    @Override
    public boolean isBeforeFirst() {
        // Before-first only when every present cursor is at -1, matching a joined position of -1.
        return mCursor1.isBeforeFirst() && (mCursor2 == null || mCursor2.isBeforeFirst());
    }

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
    public boolean isNull(int columnIndex) {
        return mCurrentCursor.isNull(columnIndex);
    }

    @Override
    public boolean move(int offset) {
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
     * Advances both cursors one row and keeps only the earlier of the two new rows, stepping the
     * other back so it again sits on its last earlier row.
     */
    @Override
    public boolean moveToNext() {
        // A cursor can step only when it is on a row that has a successor, or before its first row
        // when it holds rows.
        final boolean validPosition1 = !mCursor1.isAfterLast() && !mCursor1.isLast();
        final boolean validPosition2 =
                mCursor2 != null && !mCursor2.isAfterLast() && !mCursor2.isLast();
        if (validPosition1 && !mCursor1.moveToNext()) {
            return false;
        }
        // If the second cursor fails to advance, the first is stepped back so the joined position
        // does not change on a false return.
        if (validPosition2 && !mCursor2.moveToNext()) {
            if (validPosition1) {
                mCursor1.moveToPrevious();
            }
            return false;
        }
        // Neither cursor had a row left, so the joiner was already on the final row or past it,
        // and it goes to the after-last position as a cursor does.
        if (!validPosition1 && !validPosition2) {
            moveToPosition(getCount());
            return false;
        }
        if (validPosition1 && !validPosition2) {
            mCurrentCursor = mCursor1;
        } else if (!validPosition1 && validPosition2) {
            mCurrentCursor = mCursor2;
        } else {
            // On equal orders the first cursor's row is taken first, and moveToPrevious mirrors
            // this by choosing the second cursor.
            if (compare(mSortedCursor1, mSortedCursor2) <= 0) {
                mCursor2.moveToPrevious();
                mCurrentCursor = mCursor1;
            } else {
                mCursor1.moveToPrevious();
                mCurrentCursor = mCursor2;
            }
        }
        return true;
    }

    /**
     * This is more or less a binary search.
     */
    @Override
    public boolean moveToPosition(int position) {
        // Neighbouring positions are delegated to moveToNext and moveToPrevious. Otherwise, after
        // the range and single-cursor cases, both cursors are set to a guessed split whose
        // positions always sum to position minus one, and the split is shifted until one cursor's
        // row provably belongs at position.
        final int currentPosition = getPosition();
        if (position == currentPosition) {
            return true;
        }
        final int cursorCount1 = mCursor1.getCount();
        final int cursorCount2 = mCursor2 != null ? mCursor2.getCount() : 0;
        final int count = cursorCount1 + cursorCount2;
        if (position >= 0 && position < count) {
            // Moving to the next/previous position is a quick special case.
            if (position == currentPosition + 1) {
                return moveToNext();
            }
            if (position == currentPosition - 1) {
                return moveToPrevious();
            }
        }
        // Positions -1 and count are the only valid targets outside the rows themselves.
        if (position < -1 || position > count) {
            return false;
        }
        if (position == -1) {
            mCurrentCursor = null;
            mCursor1.moveToPosition(-1);
            if (mCursor2 != null) {
                mCursor2.moveToPosition(-1);
            }
            return true;
        }
        // The first cursor ends after its last row and the second on its last row, so getPosition
        // yields count.
        if (position == count) {
            mCurrentCursor = null;
            mCursor1.moveToPosition(cursorCount1);
            if (mCursor2 != null) {
                mCursor2.moveToPosition(cursorCount2 - 1);
            }
            return true;
        }
        // With no rows in the second cursor, the joined position is simply a position in the
        // first.
        if (cursorCount2 == 0) {
            // Only the first cursor has rows.
            if (mCursor2 != null) {
                mCursor2.moveToPosition(-1);
            }
            mCurrentCursor = mCursor1;
            return mCurrentCursor.moveToPosition(position);
        }
        // Only the second cursor has rows.
        if (cursorCount1 == 0) {
            mCursor1.moveToPosition(-1);
            mCurrentCursor = mCursor2;
            return mCurrentCursor.moveToPosition(position);
        }
        // The first guess splits position in proportion to the cursors' sizes. For example, with
        // counts 4 and 6 and position 5, cursorPos1 is 5*4/10 = 2 and cursorPos2 is 5-2-1 = 2.
        int cursorPos1 = position * cursorCount1 / count;
        int cursorPos2 = position - cursorPos1 - 1;
        mCursor1.moveToPosition(cursorPos1);
        mCursor2.moveToPosition(cursorPos2);
        // move1 moves the first cursor forward and the second back, capped so the first stays on
        // its last row or earlier and the second does not go below -1. In the example it is min(1,
        // 3) = 1, while move2 is -min(3, 3) = -3 in the other direction.
        int move1 = Math.max(1, Math.min(cursorCount1 - cursorPos1 - 1, cursorPos2 + 1));
        int move2 = -Math.max(1, Math.min(cursorPos1 + 1, cursorCount2 - cursorPos2 - 1));
        int move = 0;

        mCurrentCursor = null;
        int loopCount = 0;
        while (mCurrentCursor == null) {
            if (cursorPos1 >= 0 && cursorPos1 < cursorCount1) {
                // The first cursor's row is the answer when the second's row precedes it, or the
                // second is before its first row, and the second's next row does not precede it.
                // If that next row also precedes it, the first cursor is too far ahead and move2
                // is chosen.
                if (cursorPos2 < 0 || compare(mSortedCursor1, mSortedCursor2) > 0) {
                    final boolean validPosition2 =
                            !mCursor2.isAfterLast() && !mCursor2.isLast();
                    if (validPosition2) {
                        mCursor2.moveToNext();
                    }
                    if (!validPosition2 || compare(mSortedCursor1, mSortedCursor2) <= 0) {
                        mCurrentCursor = mCursor1;
                    } else {
                        move = move2;
                    }
                    if (validPosition2) {
                        // Stepping back restores the second cursor so the split still sums to
                        // position minus one.
                        mCursor2.moveToPrevious();
                    }
                } else {
                    move = move1;
                }
            }
            if (cursorPos2 >= 0 && cursorPos2 < cursorCount2) {
                // Mirror test for the second cursor. Its row is the answer when the first cursor's
                // row does not come after it and the first's next row comes after it, which keeps
                // ties going to the first cursor.
                if (cursorPos1 < 0 || compare(mSortedCursor1, mSortedCursor2) <= 0) {
                    final boolean validPosition1 =
                            !mCursor1.isAfterLast() && !mCursor1.isLast();
                    if (validPosition1) {
                        mCursor1.moveToNext();
                    }
                    if (!validPosition1 || compare(mSortedCursor1, mSortedCursor2) > 0) {
                        mCurrentCursor = mCursor2;
                    } else {
                        move = move1;
                    }
                    if (validPosition1) {
                        mCursor1.moveToPrevious();
                    }
                } else {
                    move = move2;
                }
            }
            // Shifts both cursors by the same amount in opposite directions, so the position sum
            // is kept, and then halves both step sizes.
            if (mCurrentCursor == null) {
                mCursor1.move(move);
                mCursor2.move(-move);
                cursorPos1 += move;
                cursorPos2 -= move;
                // Halving rounds away from zero, so a step never shrinks below one row; with -3,
                // (-3 - 1) / 2 gives -2.
                move1 = (move1 + 1) / 2;
                move2 = (move2 - 1) / 2;
                final int newMove1 = Math.max(1, Math.min(cursorCount1 - cursorPos1 - 1,
                        cursorPos2 + 1));
                final int newMove2 = -Math.max(1, Math.min(cursorPos1 + 1,
                        cursorCount2 - cursorPos2 - 1));
                // Step sizes are also clamped to the new bounds, so a shift cannot move either
                // cursor out of range.
                if (move1 > newMove1) {
                    move1 = newMove1;
                }
                if (move2 < newMove2) {
                    move2 = newMove2;
                }
                // Gives up with a RuntimeException after more than count rounds or when no step
                // was chosen, which keeps orders that break the monotonic rule from looping
                // forever.
                if (loopCount > count || move == 0) {
                    throw new RuntimeException();
                }
                loopCount++;
            }
        }
        return true;
    }

    @Override
    public boolean moveToPrevious() {
        // After the last row the current cursor is null, and starting from the first cursor works
        // because it sits past its end and can step to its last row.
        Cursor cursor0 = mCurrentCursor;
        if (mCurrentCursor == null) {
            cursor0 = mCursor1;
        }
        final Cursor cursor1 = cursor0 == mCursor1 ? mCursor2 : mCursor1;
        final boolean validPosition0 =
                !cursor0.isBeforeFirst() && !cursor0.isFirst();
        if (validPosition0) {
            cursor0.moveToPrevious();
        }
        // Fails only when neither cursor has an earlier row, such as from position 0 or -1.
        if (!validPosition0 && (cursor1 == null || cursor1.isBeforeFirst())) {
            return false;
        }
        // The current cursor had no earlier row, so it is reset to -1 and the other cursor,
        // already on its last earlier row, becomes current.
        if (!validPosition0) {
            cursor0.moveToPosition(-1);
            mCurrentCursor = cursor1;
        } else if (cursor1 == null || cursor1.getCount() == 0 || cursor1.isBeforeFirst()) {
            mCurrentCursor = cursor0;
        } else if (compare(mSortedCursor1, mSortedCursor2) <= 0) {
            mCurrentCursor = mCursor2;
        } else {
            mCurrentCursor = mCursor1;
        }

        return true;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Content observers are registered on each underlying cursor, so a change in either source
        // reaches them.
        mCursor1.registerContentObserver(observer);
        if (mCursor2 != null) {
            mCursor2.registerContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Data-set observers are kept here, because the joiner itself fires them from requery,
        // close and deactivate.
        mDataSetObservers.add(observer);
    }

    /**
     * The second cursor is requeried only if the first succeeds. The joined position is restored
     * afterwards, clamped to the new last row, and observers hear of the change only on success.
     */
    @Override
    public boolean requery() {
        final int position = getPosition();
        final boolean success =
                mCursor1.requery() && (mCursor2 == null || mCursor2.requery());
        if (success) {
            // Both cursors are reset first, so the move below starts from a consistent -1 position
            // instead of stale positions left by the requery. No row is current until that move
            // finds one, so an emptied joiner reads from neither cursor.
            mCurrentCursor = null;
            mCursor1.moveToPosition(-1);
            if (mCursor2 != null) {
                mCursor2.moveToPosition(-1);
            }
            moveToPosition(Math.min(position, getCount() - 1));
            dataSetObserversOnChanged();
        }
        return success;
    }

    @Override
    public Bundle respond(Bundle extras) {
        // Goes to the current cursor only, so the call fails when the joiner is not on a row.
        return mCurrentCursor.respond(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mCurrentCursor.setNotificationUri(cr, uri);
    }

    @Override
    public Uri getNotificationUri() {
        return mCurrentCursor.getNotificationUri();
    }

    @Override
    public void setExtras(Bundle extras) {
        mCurrentCursor.setExtras(extras);
    }

    public boolean updateBlob(int columnIndex, byte[] values) {
        return false;
    }

    public boolean updateDouble(int columnIndex, double value) {
        return false;
    }

    public boolean updateFloat(int columnIndex, float value) {
        return false;
    }

    public boolean updateInt(int columnIndex, int value) {
        return false;
    }

    public boolean updateLong(int columnIndex, long value) {
        return false;
    }

    public boolean updateShort(int columnIndex, short value) {
        return false;
    }

    public boolean updateString(int columnIndex, String value) {
        return false;
    }

    public boolean updateToNull(int columnIndex) {
        return false;
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mCursor1.unregisterContentObserver(observer);
        if (mCursor2 != null) {
            mCursor2.unregisterContentObserver(observer);
        }
    }

    /**
     * Removes one registration of the observer, if present.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservers.remove(observer);
    }
}
