/*
 * Writes support data into one zip stream, with one entry per item named by currentDir plus the
 * item's name. Files, directories, maps, properties, XML elements, text and streams are turned
 * into bytes, and text-like content goes through Encryptor.hideEncryption before it is written.
 * Most failures do not propagate: they become a ".err" entry holding the stack trace, and the add
 * method returns false. currentDir is shared state that addDir changes and then restores. close
 * must be called last, because the zip is only complete once it has been finished.
 */
package com.raldaro.adk.util.support;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashSet;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

/**
 * This class represents a set of related support files. It has methods which
 * will include support entries into a single zip file. This class is also used
 * as a parameter to other methods which require inclusion into this support
 * bundle.
 * </P>
 * 
 * The caller of this class must call the <code>close()</code> method at the end
 * in order to finish writing the bundle to its output stream.
 * </P>
 * 
 */

public class SupportBundleImpl implements SupportBundle
{
	private static final Log log = new Log(SupportBundleImpl.class.getName());

	/**
	 * Environment specific object
	 */
	private final Environment environment;

	/**
	 * The zipped support bundle.
	 */
	private ZipOutputStream zipOutputStream;

	/**
	 * The prepend path prefix.
	 */
	private String currentDir;

	/** UTF-8 encoder. */
	private static CharsetEncoder UTF_8_CHARSET_ENCODER = Charset.forName("UTF-8").newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

	/**
	 * Reused for every line in copyAndCleanStream. It grows when a line is longer than its
	 * capacity and never shrinks.
	 */
	private CharBuffer charBuffer = CharBuffer.allocate(200000);

	/**
	 * Glob patterns that isTextFile turns into regexes. Matching entry names are copied line by
	 * line with encrypted values hidden, and all other names are copied byte for byte. The
	 * trailing "*" lets rotated names such as "agent.log.1" match.
	 */
	private static final String[] HIDE_ENCRYPTION_FILE = new String[] { "*.xml*", "*.txt*", "*.log*", "*.properties*" };

	/**
	 * Constructor for the support bundle.
	 * 
	 * @param outputStream
	 *            the stream used for content.
	 * @param server
	 *            Environment specific object
	 */
	public SupportBundleImpl(final OutputStream outputStream, final Environment server)
	{
		// Because of the buffering, output reaches the caller's stream completely only after
		// close.
		this.zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
		// Entries written before any setCurrentDir call get names such as "/app.txt".
		this.currentDir = "/";
		this.environment = server;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Environment getEnvironment()
	{
		return this.environment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentDir(String aPath)
	{
		// A separator is appended only when the path ends with neither kind of slash. For example,
		// "agent" becomes "agent/" on Unix, while "logs\" is kept as is. A null path throws
		// NullPointerException.
		if (!(aPath.endsWith("/") || aPath.endsWith("\\")))
		{
			currentDir = aPath + File.separator;
		}
		else
		{
			currentDir = aPath;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCurrentDir()
	{
		return currentDir;
	}

	/**
	 * Finishes and closes the zip stream.
	 * 
	 * @throws ADKException
	 *             If there is an error.
	 */
	@Override
	public void close() throws ADKException
	{
		if (log.isDebug())
			log.debug("close()");
		try
		{
			// finish writes the zip's central directory, and without it the archive cannot be
			// read. close also closes the caller's underlying stream.
			zipOutputStream.finish();
			zipOutputStream.close();
		}
		catch (final Exception ex)
		{
			throw new ADKException("Error finishing or closing zipOutputStream: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Add a {@link ByteBuffer}.
	 * 
	 * @param name
	 *            Relative name for the file.
	 * @param lastModified
	 *            Date the file was last modified.
	 * @param bytes
	 *            The file contents.
	 */
	private boolean addByteBuffer(String name, long lastModified, ByteBuffer bytes) throws Exception
	{
		if (log.isDebug())
		{
			log.debug("addByteBuffer(" + name + ", bytes.length = " + bytes.limit() + ")");
		}
		// array() is used below, so buffers without an accessible backing array are skipped and
		// the method returns false.
		if (name != null && bytes != null && bytes.hasArray())
		{
			try
			{
				final ZipEntry zipEntry = new ZipEntry(currentDir + name);
				zipEntry.setTime(lastModified);
				zipOutputStream.putNextEntry(zipEntry);
				// Writes limit bytes starting at arrayOffset, so the buffer's position must be 0.
				// That holds for wrapped and freshly encoded buffers.
				zipOutputStream.write(bytes.array(), bytes.arrayOffset(), bytes.limit());
				zipOutputStream.closeEntry();
				return true;
			}
			catch (final Exception ex)
			{
				if (log.isDebug())
					log.debug("addByteBuffer(" + name + ")", ex);
				// Stops recursion. If writing the ".err" entry itself fails, addException is not
				// called again, so error reporting goes at most one level deep.
				if (!name.endsWith(".err"))
				{
					addException(name, ex);
				}
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addException(String aPath, Exception ex) throws Exception
	{
		try
		{
			// Convert stack trace to a byte buffer.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// An autoflushing PrintStream makes sure the whole trace is in baos before
			// toByteArray.
			ex.printStackTrace(new PrintStream(baos, true));

			ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());

			// The stack trace is stored next to the failed item, so "config.xml" yields
			// "config.xml.err", stamped with the current time.
			return addByteBuffer(aPath + ".err", System.currentTimeMillis(), bytes);
		}
		catch (Exception ex1)
		{
			log.error("Error adding exception to support bundle: " + ex1.getMessage() + ".  Original exception follows.", ex);
			// The original exception is attached as the cause of the rethrown one, so callers see
			// both.
			ex1.initCause(ex);
			throw ex1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addDir(File file, boolean includeSub) throws Exception
	{
		// The cast selects the varargs overload with no exclusions.
		return addDir(file, includeSub, (String[]) null);
	}

	/**
	 * Adds the contents of the directory to the support bundle, skipping
	 * sub-directories whose names are in <code>excludedDirNames</code>
	 * (case-insensitive).
	 */
	public boolean addDir(File file, boolean includeSub, String... excludedDirNames) throws Exception
	{
		if (file == null)
			return false;
		// Exclusions ignore case, so "Logs" also excludes "logs".
		Set<String> excludedDirNameSet = new CaseInsensitiveHashSet();
		if (excludedDirNames != null)
			excludedDirNameSet.addAll(Arrays.asList(excludedDirNames));
		try
		{
			if (file.exists() && file.isDirectory())
			{
				final String currBundleDir = currentDir;
				// Pushes the directory name so that entries nest: from "/", directory "conf" gives
				// "/conf/" and its files become "/conf/a.xml".
				setCurrentDir(currentDir + file.getName());
				try
				{
					boolean result = true;
					// list() can return null on an I/O error. The loop then throws
					// NullPointerException, which the outer catch turns into an ".err" entry.
					final String[] subFileNames = file.list();
					for (String subFileName : subFileNames)
					{
						final File subFile = new File(file, subFileName);
						if (subFile.isFile())
						{
							// addFile is evaluated before result so that every file is still tried
							// after a failure. The result stays false once any item fails.
							result = addFile(subFile) && result;
						}
						else if (subFile.isDirectory())
						{
							// Exclusions are checked only against the plain names of
							// subdirectories, never against the top directory passed in.
							if (includeSub && !excludedDirNameSet.contains(subFileName))
							{
								result = addDir(subFile, includeSub, excludedDirNames) && result;
							}
						}
					}

					return result;
				}
				finally
				{
					// Restored even when an exception is thrown, so later entries are not nested
					// under this directory.
					currentDir = currBundleDir;
				}
			}
			else
			{
				// For a missing directory such as "logs", addText writes "logs.txt" saying so, and
				// the method returns false.
				addText(file.getName(), "Directory does not exist");
			}
		}
		catch (Exception ex)
		{
			addException(file.getName(), ex);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addDir(String dirName, boolean includeSub) throws Exception
	{
		return addDir(dirName, includeSub, (String[]) null);
	}

	@Override
	public boolean addDir(String dirName, boolean includeSub, String... excludedDirNames) throws Exception
	{
		if (dirName == null)
			return false;
		try
		{
			// Only the last path segment becomes part of entry names, because the File overload
			// uses getName().
			return addDir(new File(dirName), includeSub, excludedDirNames);
		}
		catch (Exception ex)
		{
			addException(dirName, ex);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addFile(String aPath) throws Exception
	{
		if (aPath == null)
			return false;
		return addFile(new File(aPath));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addFile(File aFile) throws Exception
	{
		if (aFile == null)
			return false;
		try
		{
			// A missing file produces a text entry instead of an error entry.
			if (aFile.exists())
			{
				FileInputStream fileStream = null;
				BufferedReader utf8Reader = null;
				try
				{
					fileStream = new FileInputStream(aFile);
					// XML files get a second, UTF-8 reader opened on the same file, and
					// copyAndCleanStream reads from it instead of fileStream. Other files get null
					// here, so their text is decoded with the platform default charset.
					utf8Reader = getUTF8Reader(aFile);
					return addStream(aFile.getName(), aFile.lastModified(), fileStream, utf8Reader);
				}
				catch (Exception ex)
				{
					addException(aFile.getName(), ex);
				}
				finally
				{
					// Both handles are closed whether or not the copy succeeded. A failure while
					// closing reaches the outer catch.
					if (utf8Reader != null)
					{
						utf8Reader.close();
					}
					if (fileStream != null)
					{
						fileStream.close();
					}
				}
			}
			else
			{
				addText(aFile.getName(), "File does not exist");
			}
		}
		catch (Exception ex)
		{
			addException(aFile.getName(), ex);
		}
		return false;
	}

	/**
	 * Returns a UTF-8 reader for XML files, <code>null</code> for others.
	 * 
	 * @param aFile
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	private BufferedReader getUTF8Reader(File aFile) throws FileNotFoundException, UnsupportedEncodingException
	{
		BufferedReader utf8Reader = null;
		final String fileTypeName = aFile.getName();
		// Only a ".xml" suffix, in any case, gets UTF-8. "a.xml.bak" still matches "*.xml*" as
		// text but is read with the default charset.
		if (fileTypeName.toLowerCase().endsWith(".xml"))
		{
			utf8Reader = (BufferedReader) FileUtils.createUTF8Reader(aFile);
		}
		return utf8Reader;
	}

	protected void writeProperties(Properties props, PrintStream out)
	{
		// The set sorts names ignoring case, and names that differ only by case collapse, so only
		// one of "Port" and "port" is printed.
		Collection<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Enumeration<?> en = props.propertyNames();
		while (en.hasMoreElements())
		{
			names.add((String) en.nextElement());
		}
		for (String name : names)
		{
			// Each value is passed through hideEncryption before it is printed as "name = value".
			out.println(name + " = " + Encryptor.hideEncryption(props.getProperty(name)));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addMap(String aPath, Map<?, ?> map) throws Exception
	{
		// Only a null map is rejected here. A null path reaches addByteBuffer, which returns
		// false. Null values are printed as "null" without calling hideEncryption.
		if (map == null)
			return false;

		/* True if the add succeeded. */
		boolean result = false;

		ByteArrayOutputStream baos = null;
		PrintStream ps = null;
		try
		{
			baos = new ByteArrayOutputStream();
			ps = new PrintStream(baos, true);

			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				if (entry.getValue() == null)
				{
					ps.println(entry.getKey() + " = " + "null");
				}
				else
				{
					ps.println(entry.getKey() + " = " + Encryptor.hideEncryption(entry.getValue().toString()));
				}
			}

			ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());
			// No suffix is added to the entry name, unlike addProperties and addText.
			result = addByteBuffer(aPath, System.currentTimeMillis(), bytes);
		}
		catch (Exception e)
		{
			addException(aPath, e);
		}
		finally
		{
			try
			{
				if (baos != null)
					baos.close();
				if (ps != null)
					ps.close();
			}
			catch (Exception e)
			{
				log.error("Exception occured while attempting to close the output stream", e);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addElement(String aPath, Element aXMLElement) throws Exception
	{
		if (log.isDebug())
		{
			log.debug("addElement(" + aPath + ", ...)");
		}

		if (aXMLElement == null)
			return false;

		/* True if the add succeeded. */
		boolean result = false;
		try
		{
			// The strict encoder reports unmappable or malformed characters as an exception, which
			// ends up as an ".err" entry instead of an altered text.
			String elementAsString = Encryptor.hideEncryption(XMLHelper.toNiceString(aXMLElement));
			char[] elementChars;
			elementChars = new char[elementAsString.length()];
			elementAsString.getChars(0, elementChars.length, elementChars, 0);
			// The encoded buffer's array can be longer than its content, and addByteBuffer writes
			// only up to limit.
			ByteBuffer bytes = UTF_8_CHARSET_ENCODER.encode(CharBuffer.wrap(elementChars));
			result = addByteBuffer(aPath, System.currentTimeMillis(), bytes);
		}
		catch (Exception ex)
		{
			addException(aPath, ex);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addProperties(final String aPath, final Properties aProperty) throws Exception
	{
		if (aProperty == null)
			return false;
		/* True if the add succeeded. */
		boolean result = false;

		ByteArrayOutputStream baos = null;
		PrintStream ps = null;
		try
		{
			baos = new ByteArrayOutputStream();
			ps = new PrintStream(baos, true);

			writeProperties(aProperty, ps);

			ByteBuffer bytes = ByteBuffer.wrap(baos.toByteArray());
			// The entry gets a ".properties" suffix, so "system" becomes "system.properties",
			// while a failure is recorded as "system.err".
			result = addByteBuffer(aPath + ".properties", System.currentTimeMillis(), bytes);
		}
		catch (Exception e)
		{
			addException(aPath, e);
		}
		finally
		{
			try
			{
				if (baos != null)
					baos.close();
				if (ps != null)
					ps.close();
			}
			catch (Exception e)
			{
				log.error("Exception occurred while attempting to close the output stream", e);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addStream(String aPath, long lastModified, InputStream aStream) throws Exception
	{
		// A null reader makes text entries use the platform default charset.
		return addStream(aPath, lastModified, aStream, null);
	}

	/**
	 * Adds a stream; text files are read through <code>utf8Reader</code> if
	 * given and have encrypted values hidden.
	 */
	private boolean addStream(String aPath, long lastModified, InputStream aStream, final BufferedReader utf8Reader) throws Exception
	{
		try
		{
			if (aPath == null || aStream == null)
				return false;

			/* The new zip entry in the support bundle. */
			final ZipEntry zipEntry = new ZipEntry(currentDir + aPath);
			zipEntry.setTime(lastModified);
			zipOutputStream.putNextEntry(zipEntry);
			// The choice depends only on the entry name. For example, "agent.log.1" matches the
			// regex ".*\.log.*".
			if (isTextFile(aPath, HIDE_ENCRYPTION_FILE))
			{
				// Copying line by line turns every line ending into CRLF and ends the entry with
				// one even if the source had none.
				copyAndCleanStream(aStream, zipOutputStream, utf8Reader);
			}
			else
			{
				FileUtils.copyStream(aStream, zipOutputStream);
			}
			// If copying throws, the entry is left open, and the putNextEntry call made by
			// addException closes it before the error entry starts.
			zipOutputStream.closeEntry();
			return true;
		}
		catch (Exception ex)
		{
			addException(aPath, ex);
		}

		return false;
	}

	private boolean isTextFile(final String fileName, final String[] collectLogs)
	{
		// A null pattern list treats every name as text.
		if (collectLogs == null)
			return true;

		for (String patternStr : collectLogs)
		{
			// Dots are escaped before stars are expanded; in the reverse order the dot inside ".*"
			// would be escaped too. "*.log*" becomes ".*\.log.*". Other regex characters are not
			// escaped.
			patternStr = patternStr.replace(".", "\\.");
			patternStr = patternStr.replace("*", ".*");
			final Pattern pat = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
			// matches() requires the whole file name to match the pattern.
			if (pat.matcher(fileName).matches())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addText(String aPath, String text) throws Exception
	{
		if (aPath == null || text == null)
			return false;
		// ".txt" is appended only when the path contains no dot at all: "notes" becomes
		// "notes.txt", while "v1.2" stays as is. An encoding failure here propagates to the caller
		// instead of becoming an ".err" entry.
		return addByteBuffer(aPath + (aPath.indexOf(".") < 0 ? ".txt" : ""), System.currentTimeMillis(), UTF_8_CHARSET_ENCODER.encode(CharBuffer.wrap(Encryptor.hideEncryption(text))));
	}

	private void copyAndCleanStream(InputStream in, OutputStream out, final BufferedReader utf8Reader) throws IOException
	{
		BufferedReader bufferedReader = null;
		if (null == utf8Reader)
		{
			bufferedReader = new BufferedReader(new InputStreamReader(in));
		}
		else
		{
			bufferedReader = utf8Reader;
		}
		for (String currLine = bufferedReader.readLine(); currLine != null; currLine = bufferedReader.readLine())
		{
			final String lineWithoutPassword = Encryptor.hideEncryption(currLine);
			// A line of 250000 characters, for example, reallocates the buffer to 300000.
			if (lineWithoutPassword.length() > charBuffer.capacity())
			{
				final int allocSize = (int) (lineWithoutPassword.length() * 1.2); // add
																					// 20%
																					// buffer
				charBuffer = CharBuffer.allocate(allocSize);
			}
			// clear, append and flip leave position at 0 and limit at the line's length, so encode
			// sees only this line.
			charBuffer.clear();
			charBuffer.append(lineWithoutPassword);
			charBuffer.flip();
			final ByteBuffer byteBuffer = UTF_8_CHARSET_ENCODER.encode(charBuffer);
			out.write(byteBuffer.array(), 0, byteBuffer.limit());
			// Always CRLF, whatever the platform or the source file's endings.
			out.write('\r');
			out.write('\n');
		}
		// Flushes the data but leaves the entry open; addStream closes it.
		out.flush();
	}

	/**
	 * TestAccessor enables tests to inject 'friendly' behaviour.
	 */
	public TestAccessor getTestAccessor()
	{
		return new TestAccessor();
	}

	/**
	 * TestAccessor inner class which contains all methods specifically for test.
	 */
	public class TestAccessor
	{
		public void setZipOutputStream(final ZipOutputStream newZipOutputStream)
		{
			// Replaces the stream without finishing the old one, so later entries and close act on
			// the new stream.
			zipOutputStream = newZipOutputStream;
		}
	}
}
