package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Storage queue implementation
 * <p>
 * Wraps up a java object queue to provide the ability to write objects to file/disk
 * when the handler queue is no longer being drained. In order to only drain the queue 
 * using a single thread an atomic flag is used. Periodically this flag will be set to true
 * and the intention is to allow other threads to access the queue and buffer the data when
 * necessary. The final drain thread will ultimately take the flag back and drain the
 * queue hopefully until it is empty.
 */
public class StorableQueue<Type extends Storable>
{
	/**
	 * microsoft sql errorcode number for data being truncated 
	 **/
	public static final int DATA_TRUNCATION_ERROR = 8152;
	/**
	 * Treated as non-retryable by isRetryable, just like DATA_TRUNCATION_ERROR.
	 */
	private static final int INVALID_OBJECT_ERROR = 208;
	private static final int DEFAULT_FILE_QUEUE_LIMIT = 500;
	private static final String FILE_NAME_FORMAT = "yyyyMMddHHmmssSSS.'dat'";
	/**
	 * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int. The message below prints
	 * it as 500MB.
	 */
	private static final long MIN_FREE_DISK_SIZE = 500 * 1024 * 1024;
	private static final String NOT_ENOUGH_DISK_SPACE_MESSAGE = "Data was being written to disk because the database connection is not available. However " +
		"writing to disk has now been stopped because there is less than " + MIN_FREE_DISK_SIZE / 1024 / 1024 +  "MB of free disk space and data is being discarded.";
	/**
	 * Message issued when the disk queue becomes full.
	 */
	public static final String DISK_QUEUE_FULL_MESSAGE = "Data was being written to disk because the database connection is not available. However " +
		"writing to disk has now been stopped to prevent filling the disk and data is being discarded.";
	private static final Log log = new Log(StorableQueue.class);
	private File dir;
	private final int memoryQueueLimit;
	private final int fileQueueLimit;
	private final Queue<Type> memoryQueue;
	private final Queue<File> fileQueue;
	private final ReadWriteLock queueLock = new ReentrantReadWriteLock();
	private final AtomicBoolean interrupted = new AtomicBoolean(false);
	private final AtomicBoolean processing = new AtomicBoolean(false);
	private final StorableFactory<Type> factory;
	/*
	 * The following fields are cached to optimise the writing to file functionality
	 */
	private final DateFormat fileNameFormatter =  new SimpleDateFormat(FILE_NAME_FORMAT);
	/**
	 * The formatter and this Date are shared and not thread-safe. They are only used from
	 * writeQueueToFile, whose callers hold the write lock.
	 */
	private final Date formatDate = new Date();
	/*
	 * Statistics
	 */
	private final AtomicLong statMaxMemoryQueueSize = new AtomicLong();
	private final AtomicLong statMaxFileQueueSize = new AtomicLong();
	private final AtomicLong statMissedStorablesCount = new AtomicLong();
	private final AtomicLong statTotalFilesReadCount = new AtomicLong();
	private final AtomicLong statTotalFilesWrittenCount = new AtomicLong();
	private final AtomicLong statTotalFilesDeletedCount = new AtomicLong();
	/**
	 * Constructs a storable queue
	 * @param directory the directory where the storable queue is persisted, 
	 * 		must be relative to the storage directory
	 * @param factory Type-specific object factory
	 * @param queueLimit size of the in-memory queue
	 */
	public StorableQueue(String directory, StorableFactory<Type> factory, int queueLimit)
	{
		this(directory, factory, queueLimit, DEFAULT_FILE_QUEUE_LIMIT);
	}
	/**
	 * Creates an instance of a storable queue
	 * @param directory the directory where the storable queue is persisted, 
	 * 		must be relative to the storage directory
	 * @param factory Type-specific object factory
	 * @param memoryQueueLimit size of the in-memory queue
	 * @param fileQueueLimit size of the disk/memory queue
	 */
	public StorableQueue(String directory, StorableFactory<Type> factory, int memoryQueueLimit, int fileQueueLimit)
	{
		assert memoryQueueLimit > 0 : "Invalid memory queue limit: " + memoryQueueLimit;
		assert fileQueueLimit > 0 : "Invalid file queue limit: " + fileQueueLimit;
		dir = new File(AgentProperties.getStorageDirectory(), directory);
		this.fileQueueLimit = fileQueueLimit;
		// Both queues are bounded. offer() returns false at the limit instead of blocking.
		fileQueue = new LinkedBlockingQueue<File>(fileQueueLimit);
		this.memoryQueueLimit = memoryQueueLimit;
		memoryQueue = new LinkedBlockingQueue<Type>(memoryQueueLimit);  
		this.factory = factory;
		// Files left on disk from an earlier run are queued here, so process() drains them before
		// the memory queue.
		scanForFiles(dir);
		if (log.isDebug())
			log.debug(this + ".scanForFiles(%dir%) found %files% files".replaceAll("%dir%", dir.getAbsolutePath()).replaceAll("%files%", Integer.toString(fileQueue.size())));
		statMaxFileQueueSize.set(fileQueue.size());
	}
	/**
	 * Recursively add each of the files in the given directory to this disk queue.
	 * @param dir directory to scan
	 */
	private void scanForFiles(File dir)
	{
		if (log.isTrace())
			log.trace(this + ".scanForFiles(" + dir + ")");
		if (!dir.isDirectory())
			return;
		for (File file : dir.listFiles())
		{
			// Subdirectories are scanned depth first. Once the file queue is full the scan stops,
			// and any remaining files stay on disk without being queued.
			if (file.isDirectory())
				scanForFiles(file);
			else if (!fileQueue.offer(file))
				return; // queue is full - have to assume the rest are valid files
		}
	}
	/**
	 * Add storable to queue
	 * @param storable the object to be added
	 * @return true if this object was added to the queue, false if it was rejected because the queue is full
	 * @throws IOException Queue full and could not write storable to disk 
	 */
	public boolean add(Type storable) throws IOException
	{
		if (log.isTrace())
			log.trace(this + ".add(" + storable + ")");
		// A null is logged with the caller's stack and reported as accepted, so callers never see
		// it rejected.
		if (storable == null)
		{
			log.warn("Added null to StorableQueue", new Exception("Caller Trace"));
			return true;
		}
		// Producers offer concurrently under the shared read lock. Only spilling to disk takes the
		// exclusive write lock.
		queueLock.readLock().lock();
		boolean hasReadLock = true;
		try
		{
			// A read lock cannot be upgraded, so it is released before the write lock is taken.
			// hasReadLock stops the finally block from releasing it a second time.
			if (!memoryQueue.offer(storable))
			{ 
				// queue is full
				queueLock.readLock().unlock();
				hasReadLock = false;
				queueLock.writeLock().lock();
				try
				{
					// Another producer may have spilled the queue between the unlock and the write
					// lock, so the offer is retried first.
					if (!memoryQueue.offer(storable))
					{ // still full - need to write queue to file
						// An IOException here, such as low disk space, reaches the caller with the
						// memory queue untouched and this storable not added.
						if (!writeQueueToFile())
						{ // file queue full (rare) 
							statMissedStorablesCount.incrementAndGet();
							return false;
						}
						// Cleared only after the file was fully written, so no queued storable is
						// lost between the two steps.
						memoryQueue.clear();
						boolean added = memoryQueue.offer(storable);
						assert added : "Unable to write to memory queue";
					}	
				}
				finally
				{
					queueLock.writeLock().unlock();
				}
			}
			// This is a best-effort high-water mark, because the check and the set are not atomic
			// together.
			if (memoryQueue.size() > statMaxMemoryQueueSize.get())
			{
				statMaxMemoryQueueSize.set(memoryQueue.size());
			}
		}
		finally
		{
			if (hasReadLock)
				queueLock.readLock().unlock();
		}
		return true;
	}
	/**
	 * Write the contents of the memory queue to the disk queue
	 */
	public void dumpMemoryQueueToFile()
	{
		if (log.isDebug())
			log.debug(this + ".writeQueueToFile()");
		queueLock.writeLock().lock();
		try
		{
			if (!memoryQueue.isEmpty())
				writeQueueToFile();
		}
		catch (IOException ioe)
		{
			if (log.isWarn())
				log.debug(this + ".writeQueueToFile()", ioe);
		}
		finally
		{
			// This runs even when the write failed or the file queue was full. In that case the
			// memory contents are discarded.
			memoryQueue.clear();
			queueLock.writeLock().unlock();
		}
	}
	/**
	 * Write the contents of the memory queue to the disk queue
	 * @return true - file queue not full
	 * @throws IOException 
	 */
	private boolean writeQueueToFile() throws IOException
	{
		if (log.isDebug())
			log.debug(this + ".writeQueueToFile()");
		// Reaching the file limit is reported by returning false, unlike low disk space, which
		// throws.
		if (fileQueue.size() >= fileQueueLimit)
			return false;
		dir.mkdirs();
		if (!FileUtils.enoughAvailableSpace(dir, MIN_FREE_DISK_SIZE))
		{ // not enough space on file system to write queue to file
			throw new IOException(NOT_ENOUGH_DISK_SPACE_MESSAGE);
		}
		// Create a file that does not already exist
		File file;
		// Names are the millisecond time formatted as yyyyMMddHHmmssSSS.dat. If that file exists,
		// the time is advanced one millisecond until a free name is found.
		for (long time = System.currentTimeMillis(); (file = createFile(time)).exists(); ++time)
			;
		try
		{
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			try
			{
				DataOutputter dataOutputter = new DataOutputter(bos);
				// Storables are appended back to back in queue order. processFile reads them back
				// through the factory until it returns null.
				for (Storable storable : memoryQueue)
				{
					if (storable == null)
					{
						if (log.isDebug())
							log.debug("Null storable");
					}
					else
					{
						storable.store(dataOutputter);
					}
				}
				statTotalFilesWrittenCount.incrementAndGet();
			}
			finally
			{
				bos.close();
			}
		}
		catch (IOException ioe)
		{
			// A partly written file is removed so that it is never queued.
			file.delete();
			throw ioe;
		}
		// Files are only added here, under the write lock, so the size check above still holds.
		boolean added = fileQueue.offer(file);
		assert added : "Unable to write to file queue";
		if (fileQueue.size() > statMaxFileQueueSize.get())
		{
			statMaxFileQueueSize.set(fileQueue.size());
		}
		return true;
	}
	/**
	 * Create a file using the given time value as the file name.
	 * @param time used as the file name
	 * @return the new file
	 */
	private File createFile(long time)
	{
		formatDate.setTime(time);
		String fileName = fileNameFormatter.format(formatDate);
		return new File(dir, fileName);
	}
	/**
	 * Drains the StorableQueue. This method is single-threaded.
	 * The first thread that requests to drain the queue will succeed while subsequent threads will get a 0 back from this method.
	 *  
	 * @param handler the handler that calls StorableHandler.handle()
	 * @return the number of storables handled
	 * @throws ADKException - processor not connected
	 * @throws SQLException - problem with database
	 * @throws IOException - problem processing data from disk
	 * @throws Exception anything else
	 */
	public int process(StorableHandler<Type> handler) throws Exception
	{
		if (log.isDebug())
			log.debug(this + ".process(" + handler+")");
		// Only one thread drains at a time. A concurrent caller gets 0 at once, and the flag is
		// reset in the finally block.
		if (processing.getAndSet(true))
		{
			return 0; // only use a single thread to process at any one time - return 0 indicates no txn's were handled
		}
		// Cleared on entry so that an interrupt() issued before this run does not stop it.
		interrupted.set(false);
		int txnCount = 0, uncommitedTxnCount = 0;
		try
		{
			while (!interrupted.get())
			{
				/*
				 * Process any/all files in the fileQueue
				 */
				File file = fileQueue.peek();
				// All queued files are drained before any memory storable, one file per iteration
				// via continue.
				if (file != null)
				{
					try
					{
						// ADKException and SQLException leave the file at the head of the queue
						// and on disk, so it is read again from the start on the next call. Any
						// other failure skips the file, which is then deleted.
						txnCount += processFile(file, handler);
					}
					catch (ADKException adke)
					{
						throw adke;
					}
					catch (SQLException sqle)
					{
						throw sqle;
					}
					catch (Exception e)
					{
						if (log.isWarn())
							log.warn("File failed to be processed. Skipping: " + file.getAbsolutePath(), e);
					}
					try
					{
						// The queue may already have been emptied by clear() on another thread.
						fileQueue.remove(); // remove file from queue
					}
					catch (NoSuchElementException ignored)
					{
					}
					file.delete(); // delete file from disk
					statTotalFilesDeletedCount.incrementAndGet();
					continue;
				}
				/*
				 * Process each of the storables in the memory queue
				 */
				Type storable;
				queueLock.readLock().lock();
				try
				{
					storable = memoryQueue.poll();
				}
				finally
				{
					queueLock.readLock().unlock();
				}
				if (storable == null)
					break; // no more storables
				try
				{
					handler.handle(storable);
					txnCount++;
				}
				catch (SQLException sqlException)
				{
					// A non-retryable SQL error drops the storable here and the loop goes on. The
					// storable is not counted in txnCount.
					if (isRetryable(storable, sqlException))
						handleException(storable, sqlException); 
				}
				catch (Exception exception)
				{
					// handleException requeues the storable at the tail and rethrows. That ends
					// this run without committing the current batch.
					handleException(storable, exception);
				}
				if (++uncommitedTxnCount >= 100) // commit in batches of 100
				{
					handler.commit();
					uncommitedTxnCount = 0;
				} 
			} // while
			if (uncommitedTxnCount > 0) // commit the remainder, even after an interrupt
				handler.commit();
			return txnCount;
		}
		finally
		{
			processing.set(false); 
		}
	}
	/**
	 * Checks if an Storable that's failed due to an SQLException should be retry-able
	 * @param storable the Storable in question
	 * @param sqlException the SQLException
	 * @return true if the Storable should be retried, false if it shouldn't
	 */
	private boolean isRetryable(Storable storable, SQLException sqlException)
	{
		// Both error codes are treated as permanent, so the storable is logged and dropped rather
		// than retried.
		if (sqlException.getErrorCode() == DATA_TRUNCATION_ERROR || sqlException.getErrorCode() == INVALID_OBJECT_ERROR)
		{ // Data truncation error - if we try to insert again, we'll get the same result for an infinite time
			log.error(this + " - data truncation error : " + storable, sqlException);
			return false;
		}
		return true;
	}
	/**
	 * If something goes wrong processing a storable, put it back into storable queue to retry later
	 * @param storable storable that failed to be handled 
	 * @param exception the exception that occurred
	 * @throws Exception the exception that occurred
	 */
	private void handleException(Type storable, Exception exception) throws Exception
	{
		if (log.isDebug())
			log.debug("Unable to handle storable: " + storable, exception);
		try
		{
			// If both queues are full, add() returns false and counts the storable as missed, and
			// the storable is lost.
			add(storable); // Put storable back - we'll try again later
		}
		catch (IOException ioe)
		{
			if (log.isWarn())
				log.warn("Failed to put storable back into the queue: " + storable, ioe);
		}
		throw exception;
	}
	/**
	 * Process the contents of the given file
	 * @param file the file to process
	 * @param handler the txn handler
	 * @return the number of txns handled
	 * @throws IOException - problem reading from file
	 * @throws ADKException - handler not connected
	 * @throws SQLException - problem with database connection
	 */
	private int processFile(File file, StorableHandler<Type> handler) throws IOException, ADKException, SQLException
	{
		if (log.isDebug())
			log.debug(this + ".processFile(" + file + ", " + handler + ")");
		int txnCount = 0;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try
		{
			DataInputter dataInputter = new DataInputter(bis);
			Type storable;
			while ((storable = factory.readStorable(dataInputter)) != null)
			{
				try
				{
					handler.handle(storable);
				}
				catch (SQLException sqlException)
				{
					// A non-retryable failure skips only that storable. It is still counted, and
					// the rest of the file continues.
					if (isRetryable(storable, sqlException))
						throw sqlException; // error that we can continue to retry later 
				}
				txnCount++;
			}
			statTotalFilesReadCount.incrementAndGet();
			// There is one commit per file, made after every storable in it was handled.
			handler.commit();
		}
		finally
		{
			bis.close();
		}
		return txnCount;
	}
	/**
	 * Interrupt the queue processing. 
	 * <br> This will stop as soon as possible.
	 */
	public void interrupt()
	{
		if (log.isDebug())
			log.debug(this + ".interrupt()");
		interrupted.set(true);
	}
	/**
	 * Removes all storables from the queue(s)
	 */
	public void clear()
	{
		if (log.isDebug())
			log.debug(this + ".clear()");
		queueLock.writeLock().lock();
		try
		{
			memoryQueue.clear();
		}
		finally
		{
			queueLock.writeLock().unlock();
		}
		fileQueue.clear();
		FileUtils.deleteContents(dir);
	}
	/**
	 * Add runtime statistics
	 * @param pPrefix the prefix
	 * @param stats the runtime stats 
	 */
	public void addRuntimeStatistics(String pPrefix, Map<String, Object> stats)
	{
		// Keys join the prefix, class name and statistic name with a bullet separator.
		String prefix = pPrefix + "\u2022" + getClass().getSimpleName() + "\u2022";
		stats.put(prefix + "Directory", dir.getAbsolutePath());
		stats.put(prefix + "File queue limit", Integer.toString(fileQueueLimit));
		stats.put(prefix + "File queue max size", statMaxFileQueueSize.toString());
		stats.put(prefix + "File queue size", Integer.toString(fileQueue.size()));
		stats.put(prefix + "Memory queue limit", Integer.toString(memoryQueueLimit));
		stats.put(prefix + "Memory queue max size", statMaxMemoryQueueSize.toString());
		stats.put(prefix + "Memory queue size", Integer.toString(memoryQueue.size()));
		stats.put(prefix + "Missed storables", statMissedStorablesCount.toString());
		stats.put(prefix + "Total files deleted", statTotalFilesDeletedCount.toString());
		stats.put(prefix + "Total files read", statTotalFilesReadCount.toString());
		stats.put(prefix + "Total files written", statTotalFilesWrittenCount.toString());
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + dir.getName() + "]";
	}
	/*---------------------------------------------
	 * For JUnitTesting 
	 */
	public StorableQueue<Type>.TestAccessor getTestAccessor()
	{
		return new TestAccessor();
	}
	/**
	 * Provides accessor methods that are intended 
	 * to support <b>JUnit Testing only</b>
	 * @see StorableQueue
	 */
	public class TestAccessor
	{
		public StorableFactory<Type> getStorableFactory()
		{
			return factory;
		}
		public File getStorableDirectory()
		{
			return dir;
		}
		public int getMemoryQueueLimit()
		{
			return memoryQueueLimit;
		}
		public int getFileQueueLimit()
		{
			return fileQueueLimit;
		}
		public int getMemoryQueueSize()
		{
			return memoryQueue.size();
		}
		public Type peekQueue()
		{
			return memoryQueue.peek();
		}
		public int getFileQueueSize()
		{
			return fileQueue.size();
		}
		public File peekFileQueue()
		{
			return fileQueue.peek();
		}
		public String getFileNameFormat()
		{
			return FILE_NAME_FORMAT;
		}
		public long getMissedStorables()
		{
			return statMissedStorablesCount.get();
		}
		public String getNotEnoughDiskSpaceErrorMessage()
		{
			return NOT_ENOUGH_DISK_SPACE_MESSAGE;
		}
		public long getMinFreeDiskSize()
		{
			return MIN_FREE_DISK_SIZE;
		}
		public void setStorableDirectoryDir(File dir)
		{
			StorableQueue.this.dir = dir;
		}
	}
}
