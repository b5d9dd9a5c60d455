package com.raldaro.adk.data.column;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.collection.BoundedListIterator;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Contains a collection of columns defined by size or time period.
 */
public class ColumnHistory implements Serializable {

    /**
     * Logger for this class
     */
    private static final Log log = new Log(ColumnHistory.class.getName());

    /**
     * Default history size which is one. This indicates that the table history will not be
     * extended, and will therefore only hold the most recent value for a column.
     */
    public static final int HISTORY_SIZE_DEFAULT = 1;

    /**
     * History period that is none. I.e. only columns up to history size will be maintained.
     */
    public static final long HISTORY_PERIOD_NONE = 0;

    /**
     * List of Column objects for the entire history.
     * <p>
     * The objects in this list should be unmodifiable.
     */
    private List<Column> columns = new ArrayList<>();

    /**
     * The number of columns to keep in the table history.
     */
    private int historySize = HISTORY_SIZE_DEFAULT;

    /**
     * The period of time to keep in the table history.
     */
    private long historyPeriod = HISTORY_PERIOD_NONE;

    /**
     * Holds the minimum time stamp held in this history.
     */
    private long minTime = -1;

    /**
     * Holds the maximum time stamp held in this history.
     */
    private long maxTime = -1;

    /**
     * The column ID for which this history is holding data.
     */
    private final FixedIdentifier columnID;

    /**
     * Reference to the time series that owns this column. Used to access the key column, eg: RUNID
     * if set
     */
    private final ColumnHistoryOwner columnHistoryOwner;

    /**
     * True if this column has been cleared from memory but data is available.
     */
    private transient boolean clearedFromMemory = false;

    /**
     * Construct a ColumnHistory for the given column id.
     * 
     * @param pColumnID The column to store data for
     */
    public ColumnHistory(final Identifier pColumnID) {
        // Without an owner there is no reload from disk and no key column to keep in step.
        this(pColumnID, null);
    }

    /**
     * Construct a ColumnHistory for the given column id and given history owner.
     * 
     * @param pColumnID The column to store data for
     * @param pColumnTimeHistoryOwner The object containing the history for the column (optional)
     */
    public ColumnHistory(final Identifier pColumnID, final ColumnHistoryOwner pColumnTimeHistoryOwner) {
        if (log.isDebug()) {
            log.debug("construct ColumnHistory(" + pColumnID + ", " + pColumnTimeHistoryOwner + ")");
        }
        columnID = pColumnID.toFixedIdentifier();
        columnHistoryOwner = pColumnTimeHistoryOwner;
    }

    /**
     * @return monitored entity name of this columns
     */
    public String getMonitoredEntityName() {
        return columnID.getMonitoredEntityName();
    }

    /**
     * get the primaryKey
     * 
     * @return primary key (procedure name)
     */
    public String getPackageName() {
        return columnID.getPackageName();
    }

    /**
     * get the name of this column.
     * 
     * @return the name of this column
     */
    public String getName() {
        return columnID.getColumnName();
    }

    /**
     * Get the table name for the table where this column is stored.
     * 
     * @return table name for this column
     */
    public String getTableName() {
        return columnID.getTableName();
    }

    /**
     * @return the id of this column.
     */
    public Identifier getID() {
        return columnID;
    }

    /**
     * Determine if this column is one of the standard columns.
     * 
     * @return TRUE if this column is standard column, otherwise FALSE
     */
    public boolean isStandardColumn() {
        return AbstractColumn.isStandardColumn(getName());
    }

    /**
     * Set the history size. If the history size is increased then the new columns will be added to
     * the list of columns (and the previous columns be moved back). If the history size is
     * decreased, then columns that are no longer required, will be removed from the column history.
     * <p>
     * If the new history size is equal to the current, then this method will do nothing.
     * 
     * @param size The new history size in columns
     */
    private synchronized void setHistorySize(final int size) {
        reloadIfCleared();
        // Sizes below one are raised to one, so there is always room for the newest column. Only a
        // smaller size trims the list, because a larger one keeps what is already held.
        final int newSize = Math.max(HISTORY_SIZE_DEFAULT, size);
        if (newSize == historySize) {
            return; // Do nothing if historySize value hasn't changed
        }

        // we need to save history in case it was set to default
        final boolean truncateHistory = newSize < historySize;
        this.historySize = newSize;
        if (truncateHistory) {
            this.truncateHistory();
        }
        if (log.isDebug()) {
            log.debug(this + ".setHistorySize(" + size + ")");
        }

        // check if the table has a key column then you need to make sure this table has history
        if (columnHistoryOwner != null && columnHistoryOwner.isKeyed() && !isKeyColumn()) {
            // On a keyed table, the key column gets the same size so its history spans the rows of
            // this column. The key column is excluded so that it does not call back into itself.
            final ColumnHistory keyColumnHistory = columnHistoryOwner.getKeyColumnHistory();
            assert keyColumnHistory != null : "key column time series not found for " + this;
            keyColumnHistory.setHistorySize(newSize);
        }
    }

    /**
     * Set the history period. If the history period is increased then the new columns will be added
     * to the list of columns (and the previous columns be moved back). If the history period is
     * decreased, then columns that are no longer required, will be removed from the column history.
     * <p>
     * If the new history period is equal to the current, then this method will do nothing.
     * 
     * @param period The new history period in milliseconds.
     */
    private synchronized void setHistoryPeriod(final long period) {
        reloadIfCleared();
        // Negative periods count as none. As with the size, only a shorter period trims the list
        // straight away.
        final long newPeriod = Math.max(HISTORY_PERIOD_NONE, period);
        if (newPeriod == historyPeriod) {
            return; // Do nothing if period value hasn't changed
        }

        // we need to save history in case it was set to default
        final boolean truncateHistory = newPeriod < historyPeriod;
        this.historyPeriod = newPeriod;
        if (truncateHistory) {
            this.truncateHistory();
        }
        if (log.isDebug()) {
            log.debug(this + ".setHistoryPeriod(" + period + ")");
        }

        // check if the table has a key column then you need to make sure this table has history
        if (columnHistoryOwner != null && columnHistoryOwner.isKeyed() && !isKeyColumn()) {
            final ColumnHistory keyColumnHistory = columnHistoryOwner.getKeyColumnHistory();
            assert keyColumnHistory != null : "key column time series not found for " + this;
            keyColumnHistory.setHistoryPeriod(newPeriod);
        }
    }

    /**
     * Determine whether this column is the key column as specified by the owner of this column
     * history.
     * 
     * @return TRUE if this column is the key column, otherwise FALSE
     */
    public synchronized boolean isKeyColumn() {
        // Without an owner or a key column name, no column counts as the key.
        if (columnHistoryOwner == null || columnHistoryOwner.getKeyColumnName() == null) {
            return false;
        }
        return ObjectUtil.equal(getName(), columnHistoryOwner.getKeyColumnName());
    }

    /**
     * Get the size of the history in number of columns.
     * 
     * @return the history size
     */
    public synchronized int getHistorySize() {
        return historySize;
    }

    /**
     * Get the period of the history.
     * 
     * @return the history period
     */
    public synchronized long getHistoryPeriod() {
        return historyPeriod;
    }

    /**
     * Determine whether this history has had the history size or history period set previously.
     * 
     * @return TRUE if, and only if, either the history size or history period has been changed from
     *         the default, otherwise FALSE
     */
    public synchronized boolean hasHistory() {
        // True once either limit has been raised, which also happens when findPreviousColumn,
        // getNColumns or getColumnsInRange widen it.
        return historySize != HISTORY_SIZE_DEFAULT || historyPeriod != HISTORY_PERIOD_NONE;
    }

    /**
     * Add a new column to this table history. The column must contain a time stamp.
     * 
     * @param column The column to add
     * @throws DuplicateTimestampException
     */
    public synchronized void addColumn(final Column column) throws DuplicateTimestampException {
        // Older columns are only reloaded when more than one value is kept. With the default size
        // and period, a cleared history restarts from this column, because the flag is reset below
        // either way.
        if (hasHistory()) {
            reloadIfCleared();
        }
        this.clearedFromMemory = false;
        if (column.getTimeStamp() < 0) {
            // block adding column w/o a timestamp as it doesn't fit with the other code
            throw new IllegalArgumentException("Column does not define a timestamp");
        }
        // Columns stay sorted by ascending timestamp with no two equal, and minTime and maxTime
        // are -1 while the list is empty. Since timestamps below zero are rejected, the first
        // column always lands in this branch.
        if (column.getTimeStamp() > maxTime) {
            columns.add(column);
            // Newer than all held columns so add at the end of the list
            if (log.isDebug()) {
                log.debug(this + ".addColumn(" + column + ") - added at end");
            }
        } else if (column.getTimeStamp() == maxTime) {
            // we have two columns with the same time stamp - just replace them
            columns.set(columns.size() - 1, column);
            if (log.isDebug()) {
                log.debug(this + ".addColumn(" + column + ") - replaced " + columns.get(columns.size() - 1));
            }
        } else {
            // we need to either replace or add. Search for index.
            final int oldColIndex = this.getColumnByTimestamp(column.getTimeStamp());
            // A timestamp older than maxTime that is already held is rejected. Only a repeat of
            // the newest timestamp replaces the existing column.
            if (oldColIndex >= 0) {
                // we have a duplicate timestamp
                throw new DuplicateTimestampException("Duplicate time stamp for series " + this.getID() + " : "
                        + new Date(column.getTimeStamp()));
            } else {
                // Find the index of the column with time just before the new column
                final int iStart = 0;
                final int iEnd = columns.size() - 1;
                final int iIndex = findNearestColumn(column.getTimeStamp(), iStart, iEnd);
                // findNearestColumn returns the last column before this time, or -1 when none is.
                // Inserting one past it keeps the order, and -1 inserts at the front.
                columns.add(iIndex + 1, column);
                if (log.isDebug()) {
                    log.debug(this + ".addColumn(" + column + ") - added at index " + (iIndex + 1));
                }
            }
        }
        // Update the maximum time if this column is newer
        if (column.getTimeStamp() > maxTime) {
            maxTime = column.getTimeStamp();
        }
        // Reset the minimum only if previously unset, or this column time is smaller.
        if (minTime < 0 || column.getTimeStamp() < minTime) {
            minTime = column.getTimeStamp();
        }

        // Truncation runs after maxTime is updated, so an out-of-order column older than the
        // period may be dropped straight away.
        truncateHistory();

    }

    /**
     * Reduce the number of columns to fit in with the history size and period.
     */
    private synchronized void truncateHistory() {
        final int initSize = columns.size();
        try {
            // Oldest time stamp to keep within the history period
            final long histMinTime = maxTime - historyPeriod;
            // A column is dropped only while more than historySize are held and the oldest is
            // older than maxTime - historyPeriod. Size and period therefore each keep columns, and
            // whichever keeps more wins. For example, with size 2, period 1000 and timestamps
            // [3000, 3500, 4200, 5000], the limit is 4000 and the list becomes [4200, 5000]. With
            // period 0 the limit is maxTime, so exactly historySize columns are kept.
            while (columns.size() > this.historySize) {
                if (columns.get(0).getTimeStamp() < histMinTime) {
                    if (log.isDebug()) {
                        log.debug(this + ".truncateHistory() - removed " + columns.get(0));
                    }
                    // Remove the oldest column from the list
                    columns.remove(0);
                } else {
                    break;
                }
            }
            if (columns.size() > 0) {
                // Set the minimum time if there is at least one column
                minTime = columns.get(0).getTimeStamp();
                if (log.isDebug()) {
                    log.debug(this + ".truncateHistory() - minimum time = " + new Date(minTime));
                }
            } else {
                minTime = -1;
                maxTime = -1;
                if (log.isDebug()) {
                    log.debug(this + ".truncateHistory() - removed all");
                }
            }
        } finally {
            // historySize is never below one, so this loop by itself never empties a non-empty
            // list. The warning logs a stack trace whenever that end state is seen.
            final int finalSize = columns.size();
            if (finalSize == 0 && initSize != 0) {
                log.warn(this + ".truncateHistory() truncated from [" + initSize + "] to empty", new Exception());
            } else if (log.isTrace()) {
                log.trace(this + ".truncateHistory() truncated from [" + initSize + "] to [" + finalSize + "]");
            }
        }
    }

    /**
     * Size of this table history.
     * 
     * @return Number of columns in the history
     */
    public synchronized int size() {
        reloadIfCleared();
        return columns.size();
    }

    /**
     * Return the list of columns in the table. The returned list is unmodifiable.
     * 
     * @return an iterable list of columns in this version of the table, up to the restricted
     *         history size
     */
    public synchronized Iterable<Column> getColumns() {
        reloadIfCleared();
        // The view wraps a copy taken under the lock, so columns added or trimmed later do not show
        // through it.
        return Collections.unmodifiableList(new ArrayList<Column>(columns));
    }

    /**
     * Return the last column in the table.
     * 
     * @return last column in this version of the table, if any, otherwise null
     */
    public synchronized Column getLastColumn() {
        reloadIfCleared();
        if (columns.isEmpty()) {
            return null;
        } else {
            return columns.get(columns.size() - 1);
        }
    }

    /**
     * Return the first column in the table.
     * 
     * @return first column in this version of the table, if any, otherwise null
     */
    public synchronized Column getFirstColumn() {
        reloadIfCleared();
        if (columns.isEmpty()) {
            return null;
        } else {
            return columns.get(0);
        }
    }

    /**
     * Find the nearest column to the given timestamp.
     * 
     * @param timestamp to find column near to
     * @return the column whose timestamp matches best, or null if none is found.
     */
    public synchronized Column findNearestColumn(final long timestamp) {
        reloadIfCleared();
        if (columns.isEmpty()) {
            if (log.isDebug()) {
                log.debug(this + ".findNearestColumn(" + new Date(timestamp) + " no columns");
            }
            return null;
        }
        final int iIndex = this.findNearestColumn(timestamp, 0, columns.size() - 1);
        if (iIndex < 0) {
            if (log.isDebug()) {
                log.debug(this + ".findNearestColumn(" + new Date(timestamp) + " found nothing");
            }
            return null;
        } else {
            if (log.isDebug()) {
                log.debug(this + ".findNearestColumn(" + new Date(timestamp) + " found " + columns.get(iIndex) + ")");
            }
            return columns.get(iIndex);
        }
    }

    /**
     * Find the index of the columns with timestamp closest to the given timestamp in the given
     * range. If the exact time stamp does not exist in the table, the index of the column with
     * timestamp immediately less than the given timestamp is returned. If there is no column with a
     * timestamp immediately less than the given timestamp, then -1 is returned, and the caller will
     * need to interpret this as before the first index.
     * 
     * @param timestamp to find column near to
     * @param start first index to search
     * @param end last index to search
     * @return the index of the column whose timestamp matches best, or -1.
     */
    private synchronized int findNearestColumn(final long timestamp, final int start, final int end) {

        // Binary search for the last index in [start, end] whose timestamp is at or before the
        // given time, or start - 1 when every column in the range is later. It relies on the
        // columns being sorted by ascending, unique timestamp, which addColumn keeps. For example,
        // with timestamps [10, 20, 30] and target 25, the middle index 1 (20) is not later, so the
        // search moves to [2, 2]; 30 is later, so it returns 1.
        if (columns.isEmpty()) {
            return -1;
        }

        // Find the index of the middle column in the given range
        final int index = (end + start) / 2;

        // Check if there are an even number of columns
        if ((end + start + 1) / 2 != index) {
            // Even number of columns so only check the last entry, others are checked by recursion
            final Column tCol = columns.get(end);
            if (tCol.getTimeStamp() <= timestamp) {
                return end;
            }
            // An even-sized range checks only its last entry and then drops it, which leaves an
            // odd-sized range for the middle test. With start 0 and end 3, index is 1 while (0 + 3
            // + 1) / 2 is 2, so this branch is taken.
            return findNearestColumn(timestamp, start, end - 1);
        } else {
            // Odd number of columns to check. Test the middle, then recurse on top or bottom half.
            final Column tCol = columns.get(index);
            if (tCol.getTimeStamp() == timestamp) {
                return index;
            } else if (tCol.getTimeStamp() <= timestamp) {
                // Here index equals start only when one element is left, so that element is the
                // nearest column at or before the target.
                if (index == start) {
                    return index;
                }
                return findNearestColumn(timestamp, index + 1, end);
            } else {
                // Only a single remaining element can be both the middle and the end. When it is
                // later than the target, this returns start - 1, which is -1 only when start is 0.
                // Callers that search from a later start must compare the result with their own
                // start, not with -1.
                if (index == end) {
                    return index - 1;
                }
                // The middle stays in the lower half. For an odd range of three or more, index is
                // below end, so the range still shrinks and the recursion ends.
                return findNearestColumn(timestamp, start, index);
            }
        }
    }

    /**
     * Find the column that immediately precedes the given column. This forces the history size to
     * be extended if it is the default.
     */
    public synchronized Column findPreviousColumn(final Column col) {
        reloadIfCleared();

        // Requires column history so force history size to 2 if default.
        if (historySize == ColumnHistory.HISTORY_SIZE_DEFAULT) {
            // A previous column needs at least two kept, so the default size is widened to two.
            setHistorySize(2);
        }

        // Deal with only one column (should be the one adjusted)
        if (columns.size() <= 1) {
            if (log.isDebug()) {
                log.debug(this + ".findPreviousColumn(" + col + ") less than 2 columns");
            }
            return null;
        }

        // Otherwise check range
        final int iStart = 0;
        final int iEnd = columns.size() - 1;
        final int iIndex = findNearestColumn(col.getTimeStamp(), iStart, iEnd);
        // An index of -1 or 0 means the given timestamp is at or before the first column, so
        // nothing precedes it.
        if (iIndex < 1) {
            if (log.isDebug()) {
                log.debug(this + ".findPreviousColumn(" + col + ") found nothing");
            }
            return null;
        } else {
            if (log.isDebug()) {
                log.debug(this + ".findPreviousColumn(" + col + ") found " + columns.get(iIndex - 1));
            }
            return columns.get(iIndex - 1);
        }
    }

    /**
     * Get all the columns of the table within the given range.
     * 
     * @param minimumTime the minimum time stamp of objects to return
     * @param maximumTime the maximum time stamp of objects to return
     * @return The list of columns on between the minimum and maximum time, or an empty list.
     */
    public synchronized List<Column> getColumnsInRange(final long minimumTime, final long maximumTime) {
        reloadIfCleared();

        // The range is half-open: minimumTime is included and maximumTime is excluded, so an empty
        // or reversed range is rejected.
        if (maximumTime <= minimumTime) {
            throw new IllegalArgumentException("Maximum time prior to minimum time: " + maximumTime + "<=" + minimumTime);
        }

        final long period = maximumTime - minimumTime;
        // Widening the kept period makes later additions keep this range. It never shortens the
        // period.
        if (historyPeriod < period) {
            // Requires column history so force period to range defined given time interval
            this.setHistoryPeriod(period);
        }

        if (columns.isEmpty()) {
            if (log.isDebug()) {
                log.debug(this + ".getColumnsInRange(" + new Date(minimumTime) + ", " + new Date(maximumTime)
                        + ") no columns in series");
            }
            return createEmptyColumnList();
        }

        Column first = null;
        Column last = null;

        // Check against the minimum first
        int iStart = 0;
        int iEnd = columns.size() - 1;
        int iIndex = findNearestColumn(minimumTime, iStart, iEnd);
        if (iIndex == -1) {
            // special case index at beginning of list
            iIndex = 0;
        }

        // Check for no columns in range
        if (iIndex == iEnd && columns.get(iIndex).getTimeStamp() < minimumTime) {
            // Every held column is before minimumTime, so nothing can fall inside the range.
            if (log.isDebug()) {
                log.debug(this + ".getColumnsInRange(" + new Date(minimumTime) + ", " + new Date(maximumTime)
                        + ") no columns in range");
            }
            return createEmptyColumnList();
        }

        // If the column at the minimum time exists use it, otherwise add one to be inclusive
        if (columns.get(iIndex).getTimeStamp() < minimumTime) {
            // No column exists exactly at minimumTime, so the next later column becomes the first
            // included one. For example, with timestamps [10, 20, 30, 40] and the range [15, 40),
            // the first column becomes 20 and the last becomes 30.
            iIndex += 1;
        }
        first = columns.get(iIndex);

        // Then check the maximum
        iStart = iIndex;
        iEnd = columns.size() - 1;
        iIndex = findNearestColumn(maximumTime, iStart, iEnd);
        // Searching from iStart, a result below it means even the first candidate is after
        // maximumTime.
        if (iIndex < iStart) {
            if (log.isDebug()) {
                log.debug(this + ".getColumnsInRange(" + new Date(minimumTime) + ", " + new Date(maximumTime)
                        + ") no columns in range");
            }
            return createEmptyColumnList();
        }

        // If the column at the maximum time exists, remove one to make it exclusive
        if (columns.get(iIndex).getTimeStamp() == maximumTime) {
            // A column exactly at maximumTime is excluded. This may step below iStart, which is
            // checked next.
            iIndex -= 1;
        }

        // check that iIndex is within the start index
        if (iIndex < iStart) {
            if (log.isDebug()) {
                log.debug(this + ".getColumnsInRange(" + new Date(minimumTime) + ", " + new Date(maximumTime)
                        + ") no columns in range");
            }
            return createEmptyColumnList();
        }

        last = columns.get(iIndex);

        // Create a bounded iterator and populate a new list
        if (first != null && last != null) {
            // first and last come from the live list. The copy made here does not change when
            // columns are added later.
            final Iterator<Column> iterator = new BoundedListIterator<Column>(columns.iterator(), first, last);
            final List<Column> list = new ArrayList<Column>();
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
            if (log.isDebug()) {
                log.debug(this + ".getColumnsInRange(" + new Date(minimumTime) + ", " + new Date(maximumTime)
                        + ") - found " + list);
            }
            return list;
        }

        if (log.isDebug()) {
            log.debug(this + ".getColumnsInRange(" + new Date(minimumTime) + ", " + new Date(maximumTime)
                    + ") no columns in range");
        }
        return createEmptyColumnList();
    }

    /**
     * Get a number of columns from this reference data. If the number of columns held is less than
     * the amount requested, then a reduced collection is returned.
     * 
     * @param maximumTime the maximum time stamp of objects to return
     * @param numberOfSamples the number of most recent samples to return
     * @return a list of the requested number of columns ending at the specified sample timestamp.
     *         If fewer than the requested number are held then a reduced list is returned.
     */
    public synchronized List<Column> getNColumns(final long maximumTime, final int numberOfSamples) {
        // The history size is set to exactly numberOfSamples (at least one). A request smaller
        // than the current size therefore trims the held columns too.
        reloadIfCleared();

        // Set history size up to the number of samples requested
        setHistorySize(numberOfSamples);

        // Find the latest sample that precedes, or is equal to, the given timestamp
        int lastIndex = findNearestColumn(maximumTime, 0, columns.size() - 1);

        // Make the latest sample exclusive if the latest timestamp equals the given timestamp
        if (lastIndex >= 0 && columns.get(lastIndex).getTimeStamp() == maximumTime) {
            // As in getColumnsInRange, a column exactly at maximumTime is excluded. With [10, 20,
            // 30, 40], maximumTime 40 and 2 samples, lastIndex goes from 3 to 2 and the result is
            // [20, 30].
            --lastIndex;
        }

        // Compute the earliest sample to include
        int firstIndex = lastIndex - numberOfSamples + 1;

        // Don't go lower than index 0 and make the first sample inclusive
        if (firstIndex < 0) {
            firstIndex = 0;
        }

        // Create the list of samples
        final List<Column> list = new ArrayList<Column>(numberOfSamples);
        // When nothing precedes maximumTime, lastIndex is -1 and the list is empty.
        for (int index = firstIndex; index <= lastIndex; ++index) {
            list.add(columns.get(index));
        }

        // Return the list
        return list;
    }

    /**
     * Create a new empty column list.
     */
    private List<Column> createEmptyColumnList() {
        return new ArrayList<Column>();
    }

    /**
     * Attempt to get column by given index, which is zero relative (0 is first column).
     * 
     * @param index Index to column in list of columns
     * @return the column at the given index, or null if no column
     */
    public synchronized Column getColumnByIndex(final int index) {
        reloadIfCleared();
        if (index < 0 || index > columns.size() - 1) {
            if (log.isDebug()) {
                log.debug(this + ".getColumnByIndex(" + index + ") found nothing");
            }
            return null;
        } else {
            if (log.isDebug()) {
                log.debug(this + ".getColumnByIndex(" + index + ") found " + columns.get(index));
            }
            return columns.get(index);
        }
    }

    /**
     * Get the array index of the column with the given time stamp.
     * 
     * @param timestamp for the column to find
     * @return the index of the column with the given timestamp, or -1 if does not exist
     */
    private synchronized int getColumnByTimestamp(final long timestamp) {
        reloadIfCleared();
        for (int ci = 0; ci < columns.size(); ci++) {
            final Column column = columns.get(ci);
            if (column.getTimeStamp() == timestamp) {
                if (log.isDebug()) {
                    log.debug(this + ".getColumnByTimestamp(" + new Date(timestamp) + ") found " + column);
                }
                return ci;
            }

            // Columns are sorted in ascending order, exit if this one STARTS after the given time
            if (column.getTimeStamp() > timestamp) {
                // The list is ascending, so once a later timestamp is seen the value cannot appear
                // further on.
                break;
            }
        }
        if (log.isDebug()) {
            log.debug(this + ".getColumnByTimestamp(" + new Date(timestamp) + ") found nothing");
        }
        return -1;
    }

    /**
     * Get the set of columns for this column history that are keyed by a key column.
     * 
     * @return the set of column history columns if there is a key, otherwise null
     */
    public synchronized ColumnHistory getKeyColumnHistory() {
        if (columnHistoryOwner != null && columnHistoryOwner.getKeyColumnName() != null) {
            // The key column has no separate key history of its own.
            if (ObjectUtil.equal(getName(), columnHistoryOwner.getKeyColumnName())) {
                return null;
            } else {
                return columnHistoryOwner.getKeyColumnHistory();
            }
        } else {
            return null;
        }
    }

    /**
     * Return the minimum timestamp held in this column history.
     * 
     * @return The minimum timestamp, or -1
     */
    public synchronized long getMinimumTimeStamp() {
        return this.minTime;
    }

    /**
     * Return the maximum timestamp held in this column history.
     * 
     * @return The maximum timestamp, or -1
     */
    public synchronized long getMaximumTimeStamp() {
        return this.maxTime;
    }

    /**
     * clear the time series history.
     */
    public synchronized void clear() {
        this.columns.clear();
        minTime = -1;
        maxTime = -1;
    }

    /**
     * @return the sum of all the raw data column sizes
     */
    public synchronized long getRawDataSize() {
        // No reload is done here, so a cleared history reports zero.
        long size = 0;
        for (final Column col : columns) {
            size += col.getRawDataSize();
        }
        return size;
    }

    /**
     * @param clearedFromMemory the clearedFromMemory to set
     */
    public void setClearedFromMemory(boolean clearedFromMemory) {
        this.clearedFromMemory = clearedFromMemory;
    }

    /**
     * @return the clearedFromMemory
     */
    public boolean isClearedFromMemory() {
        return clearedFromMemory;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("ColumnHistory[").append(columnID).append(", ");
        sb.append("size=").append(columns.size()).append(", ");
        if (columnHistoryOwner != null && columnHistoryOwner.isKeyed()) {
            sb.append("keyColumn=").append(columnHistoryOwner.getKeyColumnName());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Populate this table history with the columns from the given procedure result.
     * 
     * @param procedureResult The results of a procedure execution
     */
    public synchronized void populateFrom(final ProcedureResult procedureResult) {
        if (hasHistory()) {
            reloadIfCleared();
        }
        if (log.isDebug()) {
            log.debug(this + ".populateFrom(" + procedureResult + ")");
        }
        final Column column = procedureResult.getProcedureOutputColumn(columnID.getColumnName());
        // When the result has no output for this column, the history is left unchanged.
        if (column != null) {
            try {
                addColumn(column);
            } catch (final DuplicateTimestampException exception) {
                // A duplicate older timestamp is logged and skipped instead of failing the whole
                // population.
                log.error("Duplicate column", exception);
            }
        }
    }

    /**
     * Clear data from memory. This is done to prevent data from continuously building up and
     * consuming large chunks of heap space.
     */
    public void clearMemoryData() {
        // clear also resets minTime and maxTime to -1, so the next addColumn appends rather than
        // inserting.
        clearedFromMemory = true;
        clear();
    }

    /**
     * True if you can clear data from memory, false if its a built-in column, has no data, or holds
     * small numeric data.
     */
    public boolean isClearable() {
        // Only the first column is inspected. A history qualifies when its values are non-numeric
        // or the first column holds more than 1000 entries, and never for a standard column.
        return !this.isStandardColumn() && columns != null && columns.size() > 0
                && (!columns.get(0).getDataType().isNumeric() || columns.get(0).size() > 1000);
    }

    /**
     * Throw exception if cleared.
     */
    private void throwExceptionIfCleared() throws ADKRuntimeException {
        // The flag is only reset by addColumn, read or setClearedFromMemory.
        if (clearedFromMemory) {
            throw new ADKRuntimeException("Data has been cleared for " + columnID + " and can't be reloaded");
        }
    }

    /**
     * Perform reload if cleared.
     */
    private void reloadIfCleared() {

        // The owner is expected to reload the data and reset the flag. If the flag is still set
        // afterwards, or there is no owner, the access fails below.
        if (clearedFromMemory && columnHistoryOwner != null) {
            columnHistoryOwner.readColumnsFromDisk();
        }

        throwExceptionIfCleared();
    }

    /****************************************************************************************
     * Serialization methods.
     ***************************************************************************************/

    /**
     * Store this object as bytes in the given {@link DataOutputter}.
     * 
     * @param dataOutputStream The stream to write to
     */
    public void store(final DataOutputter dataOutputStream) throws IOException {
        // The format is a count followed by each column in ascending time order. read expects the
        // same layout.
        dataOutputStream.writeInt(columns.size());
        for (final Column column : columns) {
            column.store(dataOutputStream);
        }
    }

    /**
     * Do not call this method when using the table history in a live analyzer or result viewer. It
     * is intended only to support testing.
     * 
     * @param dataInputStream The stream to read from
     * @throws IOException if error occurs
     */
    public void read(final DataInputter dataInputStream) throws IOException {
        final int size = dataInputStream.readInt();
        // Existing columns are replaced, not merged with the stream's contents.
        clear();
        for (int ci = 0; ci < size; ci++) {
            columns.add(AbstractColumn.readColumn(dataInputStream));
        }
        if (!columns.isEmpty()) {
            minTime = columns.get(0).getTimeStamp();
            maxTime = columns.get(columns.size() - 1).getTimeStamp();
        }
        this.clearedFromMemory = false;
    }

    /**
     * @return TestAccessor which provides access to private methods
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /**
     * Provides access to private methods for tests. Do not use with live implementations.
     */
    public class TestAccessor {

        /**
         * Add a new column to this table history. The column must contain a time stamp.
         * 
         * @param column The column to add
         * @throws DuplicateTimestampException
         */
        public void addColumn(final Column column) throws DuplicateTimestampException {
            ColumnHistory.this.addColumn(column);
        }

        /**
         * Set the history size. If the history size is increased then the new columns will be added
         * to the list of columns (and the previous columns be moved back). If the history size is
         * decreased, then columns that are no longer required, will be removed from the column
         * history.
         * <p>
         * If the new history size is equal to the current, then this method will do nothing.
         * 
         * @param size The new history size in columns
         */
        public void setHistorySize(final int size) {
            ColumnHistory.this.setHistorySize(size);
        }

        /**
         * Set the history period. If the history period is increased then the new columns will be
         * added to the list of columns (and the previous columns be moved back). If the history
         * period is decreased, then columns that are no longer required, will be removed from the
         * column history.
         * <p>
         * If the new history period is equal to the current, then this method will do nothing.
         * 
         * @param period The new history period in milliseconds.
         */
        public void setHistoryPeriod(final long period) {
            ColumnHistory.this.setHistoryPeriod(period);
        }

        /**
         * Does nothing; the key column is determined by the history owner.
         * 
         * @param pKeyColumnName The key column name
         */
        public void setKeyColumnName(final String pKeyColumnName) {
        }

        /**
         * Find the column with the given time stamp. If it doesn't exist, return null.
         * 
         * @param timeStamp for the column to find
         * @return the column at the given timestamp, or null if it does not exist
         */
        public Column getColumnByTimestamp(final long timeStamp) {
            final int index = ColumnHistory.this.getColumnByTimestamp(timeStamp);
            if (index < 0) {
                return null;
            } else {
                return columns.get(index);
            }
        }

        /**
         * @return the columns
         */
        public List<Column> getColumns() {
            // This returns the backing list itself. Changes made through it bypass the ordering
            // and trimming that addColumn keeps.
            return ColumnHistory.this.columns;
        }

    }
}
