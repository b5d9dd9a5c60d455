/*
 * Holds the latest result of one procedure for one set of arguments and a ColumnHistory for each
 * column, and spills the clearable column data to a file under the agent storage directory to save
 * memory. setProcedureResult stores a copy, records the exit status and refresh time, feeds each
 * output column into its ColumnHistory, then writes the clearable histories to disk.
 * clearExpiredMemoryData later releases that in-memory data and sets clearedFromMemory, and
 * getProcedureResult and getColumnHistory reload the file when they find data cleared. The file
 * holds a count followed by name-and-data pairs, and reading it back requires each listed column
 * to still be in columnHistoryMap. The public methods that change the result or the map are
 * synchronized on this instance.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.ColumnHistoryOwner;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains information about the data collected for a given collection of Arguments 
 */
public class ProcedureHistory implements ColumnHistoryOwner, Serializable
{
	/**
	 * Setting the system property com.raldaro.adk.suppressColumnClearing to true turns off all
	 * spilling of column data to disk and all reloading from it.
	 */
	private static final boolean HISTORY_ENABLED = !Boolean.getBoolean("com.raldaro.adk.suppressColumnClearing");
	
    /**
     * Name of the subdirectory of the storage directory that holds every spilled result file.
     */
    private static final String DIR_SUFFIX = "memory";
	private static final Log log = new Log(ProcedureHistory.class);
    private static final File dir;
    
    /**
     * Deletes the whole spill directory when the class loads, so readColumnsFromDisk can never
     * pick up a file written before that.
     */
    static
    {
        dir = new File(AgentProperties.getStorageDirectory(),DIR_SUFFIX);
        deleteStorageDir();
    }
    
    public static void deleteStorageDir()
    {
        FileUtils.deleteDirectoryAndContents(dir);
    }
    
    /**
     * Removes the per-entity subfolder that getFilePathName places result files under.
     */
    public static void deleteStorageForMonitoredEntity(String monitoredEntityName)
    {
        File meDir = new File(dir,monitoredEntityName);
        FileUtils.deleteDirectoryAndContents(meDir); 
    }
    
    /** this is the procedureResult we most recently set - it may be cleared of data */
	private volatile ProcedureResult procedureResult;

	/**
	 * Case-insensitive, so "CPU" and "cpu" resolve to the same ColumnHistory, both here and when
	 * names are matched while reading the file.
	 */
	private final Map<String, ColumnHistory> columnHistoryMap = new CaseInsensitiveHashMap<>();

	private final String monitoredEntityName;
	private final String packageName;
	private final String procedureName;
	
	/**
	 * The column to use as the key. If null, the history is not keyed.
	 */
	private final String keyColumnName;

	/**
	 * Built lazily by getIdentifier.
	 */
	private volatile Identifier identifier;
	private final Arguments arguments;

	/**
	 * True if procedureResult has been cleared from memory
	 */
	private volatile boolean clearedFromMemory = false;

	/**
	 * Until this has been configured, assume we can be cleared from memory.
	 */
	private boolean canBeClearedFromMemory = true;

	/**
	 * Stays null until the first non-null result is set; clearing the result later does not reset
	 * it.
	 */
	private ExitStatus latestExitStatus = null;

	/**
	 * Epoch milliseconds taken from the latest result; the initial 0 makes
	 * isCollectedWithinMiniumRefreshInterval false until a result arrives.
	 */
	private long timeWhenRefreshAllowed = 0;

	public ProcedureHistory(String pMonitoredEntityName, String pPackageName, String pProcedureName, String pKeyColumnName, Arguments pArguments)
	{
		monitoredEntityName = pMonitoredEntityName;
		packageName = pPackageName;
		procedureName = pProcedureName;
		keyColumnName = pKeyColumnName;
		arguments = pArguments;
	}
	
	@Override
	public ColumnHistory getKeyColumnHistory() 
	{
		return getColumnHistory(keyColumnName);
	}
	
	@Override
	public boolean isKeyed()
	{
	    return keyColumnName != null;
	}
	
	@Override
	public String getKeyColumnName()
	{
	    return keyColumnName;
	}
	
	/**
	 * The asserts run only with assertions enabled; they check that the identifier belongs to this
	 * entity, package and procedure, and only its column name is then used.
	 */
	public ColumnHistory getColumnHistory(Identifier identifier)
	{
		assert identifier.getMonitoredEntityName().equals(monitoredEntityName) : "wrong MonitoredEntity name " + identifier.getMonitoredEntityName();
		assert identifier.getPackageName().equals(packageName) : "wrong package name " + identifier.getPackageName();
		assert identifier.getTableName().equals(procedureName) : "wrong procedure/table name " + identifier.getTableName();
		return getColumnHistory(identifier.getColumnName());
	}

	public synchronized ColumnHistory getColumnHistory(String columnName)
	{
		return getColumnHistory(columnName, false);
	}
	
	/**
	 * Returns the existing history unless its data has been spilled; in that case it reloads the
	 * whole file and looks again, and a column still missing, or never seen, gets a new history
	 * that is registered in the map. With forUpdate set, a spilled column that keeps no history is
	 * returned without a reload, since its old data is about to be overwritten anyway.
	 */
	private synchronized ColumnHistory getColumnHistory(String columnName, boolean forUpdate)
	{
		// Only bare column names are valid keys; a name containing a dot trips the assertion.
		assert !columnName.contains(".") : "invalid column name : " + columnName;
		ColumnHistory columnHistory = null;
		columnHistory = columnHistoryMap.get(columnName);
		if (columnHistory != null)
		{
			if (log.isDebug()) log.debug(this + ".getColumnHistory(" + columnName + ") - returned existing " + columnHistory);
			
			/*
			 * We can return the existing column history if we are not clearing
			 * the columns from memory or the column is one of the standard
			 * additions (which don't count as 'real' columns) or we are not
			 * interested in historic data.
			 */
			if (!HISTORY_ENABLED || !columnHistory.isClearedFromMemory() || AbstractColumn.isStandardColumn(columnName) || (forUpdate && !columnHistory.hasHistory()))
			{
			    return columnHistory;
			}

			// Restores the existing ColumnHistory objects in place, so the second lookup normally
			// returns the same instance, now holding data.
			readColumnsFromDisk();
			columnHistory = columnHistoryMap.get(columnName);
			if (columnHistory != null)
			{
				return columnHistory;
			}
		}

		FixedIdentifier columnID = new FixedIdentifier(monitoredEntityName, packageName, procedureName, columnName);
        columnHistory = new ColumnHistory(columnID, this);
		columnHistoryMap.put(columnHistory.getName(), columnHistory);
		if (log.isDebug()) log.debug(this + ".getColumnHistory(" + columnName + ") - returned new " + columnHistory);
		return columnHistory;
	}

	/**
	 * Synchronized so that concurrent callers share a single lazily created identifier.
	 */
	public synchronized Identifier getIdentifier()
	{
		if (identifier == null)
		{
			identifier = new FixedIdentifier(monitoredEntityName, packageName, procedureName);
		}
		return identifier;
	}

	public synchronized ExitStatus getLatestExitStatus()
	{
		return latestExitStatus;
	}

	public boolean isForSSR()
	{
		// A history without arguments is treated as not being for SSR, health check or mobile
		// monitoring.
		return ((arguments) == null ? false : arguments.hasSSR());
	}
	
	public boolean isForHealthCheck()
	{
		return ((arguments) == null ? false : arguments.hasHealthCheck());
	}
	
	public boolean isForMobileMonitoring()
	{
		return ((arguments) == null ? false : arguments.hasMobileMonitoring());
	}
	
	/**
	 * @param returnCopy if false may return the actual internal data object
	 * @return the most recent procedure result, or null if there is none
	 */
	private synchronized ProcedureResult getProcedureResult(boolean returnCopy)
	{
		if (clearedFromMemory)
		{
			readColumnsFromDisk();
		}
		if (procedureResult == null)
		{
			return null;
		}
		if (returnCopy)
		{
			ProcedureResult procedureResultCopy = new ProcedureResult(procedureResult);
			procedureResultCopy.setProcedureOutcome(null);
			return procedureResultCopy;
		}
		return procedureResult;
	}
	
	/**
	 * @return a copy of the most recent procedure result without its procedure outcome, or null if there is none
	 */
	public synchronized ProcedureResult getProcedureResult()
	{
	    return getProcedureResult(true);
	}

	public boolean isClearedFromMemory()
	{
		return clearedFromMemory;
	}

	/**
	 * @return true if the time when the latest result may be refreshed has not yet passed
	 */
	public synchronized boolean isCollectedWithinMiniumRefreshInterval()
	{
		return System.currentTimeMillis() <= timeWhenRefreshAllowed;
	}

	public synchronized void setProcedureResult(ProcedureResult pProcedureResult)
	{
	    setProcedureResult(pProcedureResult, true);
	}
	
	   /**
	    * A null result discards only the stored result and leaves the column histories, exit
	    * status and refresh time untouched.
	    */
	   private synchronized void setProcedureResult(ProcedureResult pProcedureResult, boolean useCopy)
	   {
		if (log.isDebug()) log.debug(this + ".setProcedureResult(" + procedureResult + ")");
		if (pProcedureResult == null)
		{
			procedureResult = null;
			return;
		}
		if (useCopy)
		{
		    procedureResult = new ProcedureResult(pProcedureResult);
		}
		else
		{
		    procedureResult = pProcedureResult;
		}
		latestExitStatus = procedureResult.getExitStatus();
		timeWhenRefreshAllowed = procedureResult.getTimeWhenRefreshAllowed();

		// Links the stored result back to this history as its outcome; getProcedureResult strips
		// this link from the copies it returns.
		procedureResult.setProcedureOutcome(this);

		for (Column column : procedureResult.getOutputColumns())
		{
			// forUpdate is true so that a spilled column without history is reused without reading
			// the whole file back first.
			ColumnHistory columnHistory = getColumnHistory(column.getName(), true);
			// The columns are filled from the caller's result object, not from the copy stored
			// above.
			columnHistory.populateFrom(pProcedureResult);
		}

		// Runs after every column is populated, so the file reflects the latest data before
		// clearExpiredMemoryData can release it.
		writeColumnsToDisk();
	}

	/**
	 * Set whether this procedure result can be cleared from memory.
	 * @param canBeClearedFromMemory
	 */
	public void setCanBeClearedFromMemory(boolean canBeClearedFromMemory)
	{
		this.canBeClearedFromMemory = canBeClearedFromMemory;
	}

	public boolean canBeClearedFromMemory()
	{
	    return canBeClearedFromMemory;
	}

	/**
	 * Clear data from memory once they have been copied to disk.
	 */
	public synchronized void clearExpiredMemoryData()
	{
		if (!HISTORY_ENABLED || !canBeClearedFromMemory)
		{
		    if (log.isDebug()) log.debug(this + ".clearMemoryData() - cannot be cleared");
		    return;
		}
		if (procedureResult != null && !procedureResult.isTimeToClear())
		{
			if (log.isDebug()) log.debug(this + ".clearMemoryData() - not time yet");
			return;
		}
		
		for (Iterator<ColumnHistory> iterator = columnHistoryMap.values().iterator(); iterator.hasNext();)
		{
			ColumnHistory columnHistory = iterator.next();
			
			// Only clearable columns are released, both from their history and from the stored
			// result; clearedFromMemory is set afterwards even if no column qualified.
			if (columnHistory.isClearable()) 
			{
				columnHistory.clearMemoryData(); // release the Column data
				if (procedureResult != null)
				{
					procedureResult.clearColumn(columnHistory.getName()); // release the column held by the result
				}
			}
		}
		
		clearedFromMemory = true;
		if (log.isDebug()) log.debug(this + ".clearMemoryData() - cleared");
	}

	/**
	 * Also deletes the spill file, so no later read can restore the discarded data; the exit
	 * status and refresh time stay as they were.
	 */
	public synchronized void clearData()
	{
		if (log.isDebug()) log.debug(this + ".clearData()");
		procedureResult = null;
		columnHistoryMap.clear();
		clearedFromMemory = false;
		if (HISTORY_ENABLED)
		{
		    deleteDiskFile();
		}
	}

	@Override
	public String toString()
	{
		return "ProcedureHistory(" + monitoredEntityName + ':' + packageName + '$' + procedureName + " " + arguments + ")";
	}

	/**
	 * Builds <storage>/memory/<safe entity name>/<procedure>_<safe arguments file name>.result; it
	 * requires non-null arguments, unlike the isFor methods.
	 */
	public String getFilePathName()
	{
		return dir.getPath() 
		        + File.separatorChar 
		        + FileUtils.convertToSafeFileName(monitoredEntityName,true) 
		        + File.separatorChar 
		        + procedureName + "_" 
		        + FileUtils.convertToSafeFileName(arguments.toFileName() + ".result", true);
	}

	public void deleteDiskFile()
	{
	    if (HISTORY_ENABLED)
	    {
    		File file = new File(getFilePathName());
    		try
    		{
    			// File.delete returns false rather than throwing when the file is absent, and that
    			// result is ignored, so deleting a file that was never written is harmless.
    			file.delete();
    		}
    		catch (RuntimeException e)
    		{
    			log.error("Failed to delete Procedure Outcome : " + this + " : ", e);
    		}
	    }
	}

	/**
	 * Store the clearable column histories on disk, or delete the disk file if there are none.
	 */
	protected void writeColumnsToDisk()
	{
	    if (!HISTORY_ENABLED || !canBeClearedFromMemory)
        {
            return;
        }

		if (log.isDebug()) log.debug(this + ".writeColumnsToDisk()");

		String fileName = getFilePathName();

		File f = new File(fileName);
		FileUtils.mkDir(f.getParent());

		// write data to disk
		DataOutputter output = null;
		try
		{
			List<ColumnHistory> columnTimeSeriesToWrite = new ArrayList<ColumnHistory>(columnHistoryMap.size());
			for (ColumnHistory columnHistory : columnHistoryMap.values())
			{
				if (columnHistory.isClearable())
				{
					columnTimeSeriesToWrite.add(columnHistory);
				}
			}

			// Deleting here rather than writing a zero count keeps readColumnsFromDisk on its
			// missing-file path, which resets clearedFromMemory.
			if (columnTimeSeriesToWrite.size() == 0)
			{
				deleteDiskFile();
				return;
			}
			// Uses a 64 KiB buffer; the count written first tells readColumnsFromDisk how many
			// name-and-data pairs follow.
			output = new DataOutputter(new BufferedOutputStream(new FileOutputStream(fileName), 65536));
			output.writeInt(columnTimeSeriesToWrite.size());

			for (ColumnHistory columnHistory : columnTimeSeriesToWrite)
			{
				output.writeString(columnHistory.getName());
				columnHistory.store(output);
			}
		}
		catch (FileNotFoundException e)
		{
			log.error("Failed to find Procedure Outcome : " + this + " : ", e);
		}
		catch (IOException e)
		{
			log.error("Failed to stream Procedure Outcome : " + this + " : ", e);
		}
		finally
		{
			if (output != null)
			{
				try
				{
					// Closing in finally also flushes the buffered output; data that was never
					// flushed is lost without an error reaching the caller.
					output.close();
				}
				catch (IOException e)
				{
					log.error("Failed to close Procedure Outcome : " + this + " : ", e);
				}
			}
		}
	}

	/**
	 * Restore the columns that were cleared earlier.
	 */
	@Override
	public synchronized void readColumnsFromDisk()
	{
		String fileName = getFilePathName();
		if (!HISTORY_ENABLED || !canBeClearedFromMemory || Strings.isNullOrEmpty(fileName))
		{
		    return;
		}
		File f = new File(fileName);
		if(!f.exists())
		{
			clearedFromMemory = false;
			return;
		}
		
		DataInputter in = null;
		try
		{
			in= new DataInputter(new BufferedInputStream(new FileInputStream(fileName), 65536));
			int noOfCTSOnDisk = in.readInt();

			for (int ci = 0; ci < noOfCTSOnDisk; ci++)
			{
				String columnName = in.readString();
				ColumnHistory columnHistory = columnHistoryMap.get(columnName);
				if (columnHistory == null)
				{
					throw new ADKException("ColumnHistory for " + columnName + " removed after written to disk");
				}
				columnHistory.read(in);
			}
			// Copies each history's last column back into the stored result, so getProcedureResult
			// returns populated columns after a reload.
			if (procedureResult != null)
			{
				for (ColumnHistory columnHistory : columnHistoryMap.values())
				{
					procedureResult.setColumn(columnHistory.getLastColumn());
				}
				procedureResult.setClearedFromMemory(false);
			}
			else if (log.isError())
			{
				log.error(this + ": Procedure result was unexpectedly null");
			}
			// Reached only when the whole file was read without an exception.
			clearedFromMemory = false;
		}
		catch (Exception ex)
		{
			log.error("Failed to read data from " + fileName, ex);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					log.error("Failed to close Procedure Outcome : " + this + " : ", e);
				}
			}
		}
	}
	
	/**
	 * Removes the column histories that only hold the current value, to reclaim memory.
	 */
	public synchronized void clearNonHistoricData()
	{
		for(Iterator<ColumnHistory> it = columnHistoryMap.values().iterator(); it.hasNext();)
		{
			ColumnHistory columnHistory = it.next();
			if(columnHistory.getHistoryPeriod() == 0 && columnHistory.getHistorySize() == 1)
			{
				// If we only have 1 value then we only have the current value so no need to keep history.
				it.remove();
			}
		}
	}

    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * Gives tests direct access to the map and the stored result without taking this instance's
     * lock.
     */
    public class TestAccessor
    {
        public boolean hasColumnHistory(String name)
        {
            return columnHistoryMap.containsKey(name);
        }
        
        public boolean isColumnCleared(String columnName)
        {
            ColumnHistory columnHistory = columnHistoryMap.get(columnName);
            if(columnHistory == null)
            {
                // A column with no history is reported as cleared.
                return true;
            }
            return columnHistory.isClearedFromMemory();
        }
        
        /**
         * Requires a stored result; sets the column on it directly and marks it as no longer
         * cleared.
         */
        public void setColumn(Column column)
        {
            procedureResult.setColumn(column);
            procedureResult.setClearedFromMemory(false);
        }
        
        /**
         * Stores the caller's object itself rather than a copy, so changes made later by the test
         * show through.
         */
        public void setProcedureResult(ProcedureResult procedureResult)
        {
            ProcedureHistory.this.setProcedureResult(procedureResult, false);
        }
        
        /**
         * Returns the internal result object itself, outcome link included, rather than a copy.
         */
        public ProcedureResult getProcedureResult()
        {
            return ProcedureHistory.this.getProcedureResult(false);
        }
    }

}
