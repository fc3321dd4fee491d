/*
 * Drives both RandomAccessCursorJoiner classes, the one in this package and the one in the
 * provider package, over small MatrixCursors. It checks the merged row order and the cursor calls
 * that a cursor coming from a resolver needs.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import com.sonyericsson.advancedwidget.photo.provider.RandomAccessCursorJoiner.SortedCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two cursor joiners on cursors of (_id, date) rows, ordered by date. */
@RunWith(RobolectricTestRunner.class)
public class CursorJoinerTest {
    private static MatrixCursor rows(long... dates) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "date"});
        for (long date : dates) {
            // The _id is the date times ten, so each row's id follows from its date alone.
            cursor.addRow(new Object[] {date * 10, date});
        }
        return cursor;
    }

    /**
     * Both sides order by column 1, the date; providerSide builds the provider joiner's
     * SortedCursor and photoSide builds this package's.
     */
    private static SortedCursor providerSide(Cursor cursor) {
        return new SortedCursor(cursor) {
            public long getOrder() {
                return mCursor.getLong(1);
            }
        };
    }

    private static RandomAccessCursorJoiner.SortedCursor photoSide(Cursor cursor) {
        return new RandomAccessCursorJoiner.SortedCursor(cursor) {
            public long getOrder() {
                return mCursor.getLong(1);
            }
        };
    }

    private static String walk(Cursor joined) {
        StringBuilder dates = new StringBuilder();
        // Starting from position -1 makes the first moveToNext land on row 0, and the loop must
        // end with the cursor after the last row.
        joined.moveToPosition(-1);
        while (joined.moveToNext()) {
            dates.append(joined.getLong(1)).append(' ');
        }
        assertTrue(joined.isAfterLast());
        return dates.toString().trim();
    }

    @Test
    public void aMoveToNextLoopEndsAfterTheLastRow() {
        // Dates 1, 3 and 2, 5 interleave, so the joined walk must switch sides to give 1 2 3 5.
        assertEquals("1 2 3 5", walk(new RandomAccessCursorJoiner(
                photoSide(rows(1, 3)), photoSide(rows(2, 5)))));
        assertEquals("1 2 3 5", walk(
                new com.sonyericsson.advancedwidget.photo.provider.RandomAccessCursorJoiner(
                        providerSide(rows(1, 3)), providerSide(rows(2, 5)))));
    }

    @Test
    public void providerJoinerReadsColumnsBeforeTheFirstRowAndTypesOfWrappedCursors() {
        // A resolver's cursor is a wrapper that inherits getType.
        Cursor wrapped = new CursorWrapper(rows(4)) {
        };
        com.sonyericsson.advancedwidget.photo.provider.RandomAccessCursorJoiner joined =
                new com.sonyericsson.advancedwidget.photo.provider.RandomAccessCursorJoiner(
                        providerSide(wrapped), providerSide(rows(7)));
        // The column lookup comes before any move, while the joiner has no current row.
        assertEquals(1, joined.getColumnIndexOrThrow("date"));
        // moveToFirst lands on date 4, the smaller order, so getType is asked of the wrapped
        // cursor's row.
        joined.moveToFirst();
        assertEquals(Cursor.FIELD_TYPE_INTEGER, joined.getType(1));
    }
}
