package com.raldaro.adk.util.support;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.Environment;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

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
 */

public interface SupportBundle
{
	/**
	 * Value of the agent directory. Recommended use is:
	 * <code>support.setCurrentDir(SupportBundle.ZIP_AGENT_DIR)</code>
	 */
	public static final String ZIP_AGENT_DIR = "agent";

	/**
	 * Value of the host directory. Recommended use is:
	 * <code>support.setCurrentDir(SupportBundle.ZIP_HOST_DIR)</code>
	 */
	public static final String ZIP_HOST_DIR = "agent host";

	/**
	 * Value of the installation directory. Recommended use is:
	 * <code>support.setCurrentDir(SupportBundle.ZIP_INSTALLATION_DIR)</code>
	 */
	public static final String ZIP_INSTALLATION_DIR = ZIP_AGENT_DIR + File.separator + "installation";

	/**
	 * Value of the runtime directory. Recommended use is:
	 * <code>support.setCurrentDir(SupportBundle.ZIP_RUNTIME_DIR)</code>
	 */
	public static final String ZIP_RUNTIME_DIR = ZIP_AGENT_DIR + File.separator + "running agent";

	/**
	 * Entry directory for JVM details, below the running agent directory. It is joined with
	 * File.separator, so it is "agent/running agent/jvm" on Unix and "agent\running agent\jvm" on
	 * Windows. SupportBundleImpl.setCurrentDir treats either slash as an existing ending and
	 * otherwise appends File.separator. Entry names are then built from this value as it stands.
	 */
	public static final String ZIP_JVM_DIR = ZIP_RUNTIME_DIR + File.separator + "jvm";

	/**
	 * Entry directory for log files, below the installation directory, e.g.
	 * "agent/installation/logs" on Unix. Like the other directory constants it has no trailing
	 * separator; setCurrentDir adds one.
	 */
	public static final String ZIP_LOGS_DIR = ZIP_INSTALLATION_DIR + File.separator + "logs";

	/**
	 * Entry directory for version information below the installation directory, e.g.
	 * "agent/installation/versions" on Unix.
	 */
	public static final String ZIP_VERSIONS_DIR = ZIP_INSTALLATION_DIR + File.separator + "versions";

	/**
	 * Entry directory for data files below the installation directory, e.g.
	 * "agent/installation/data" on Unix. It lacks the ZIP_ prefix of its neighbours but is passed
	 * to setCurrentDir the same way.
	 */
	public static final String DATA_DIR = ZIP_INSTALLATION_DIR + File.separator + "data";

	/**
	 * Adds the stack trace of an exception to the support bundle
	 * 
	 * @param path
	 *            the path the stack trace is associated with; ".err" is appended
	 * @param exception
	 *            Exception to add to the support bundle
	 * @return false if the exception hasn't added to zip bundle
	 * @exception Exception
	 */
	public abstract boolean addException(String path, Exception exception) throws Exception;

	/**
	 * Adds a file to the support bundle. If <code>fileName</code> is
	 * <code>null</code> or the file's contents cannot be added then
	 * <code>false</code> is returned. If the file does not exist a text entry
	 * saying so is added instead.
	 * 
	 * @param fileName
	 *            name of the file to be added to the support bundle
	 * @return false if the input parameter <code>fileName</code> is
	 *         <code>null</code>or the the file can't be added to the bundle
	 *         for some reason
	 * @exception Exception
	 */
	public abstract boolean addFile(String fileName) throws Exception;

	/**
	 * Adds the contents of the directory to the support bundle
	 * 
	 * @param file
	 *            the directory to be added to the support bundle
	 * @param includeSub
	 *            whether to add sub-directories of the directory
	 * @return false if the input parameter <code>file</code> is
	 *         <code>null</code> or not everything could be added
	 * @exception Exception
	 */
	public abstract boolean addDir(File file, boolean includeSub) throws Exception;

	/**
	 * Adds the contents of the directory to the support bundle
	 * 
	 * @param dirName
	 *            the path of the directory to be added to the support bundle
	 * @param includeSub
	 *            whether to add sub-directories of the directory
	 * @return false if the input parameter <code>dirName</code> is
	 *         <code>null</code> or not everything could be added
	 * @exception Exception
	 */
	public abstract boolean addDir(String dirName, boolean includeSub) throws Exception;

	/**
	 * Adds the contents of the directory to the support bundle
	 * 
	 * @param dirName
	 *            the path of the directory to be added to the support bundle
	 * @param includeSub
	 *            whether to add sub-directories of the directory being added to
	 *            support bundle
	 * @param excludedDirNames
	 *            names of the directory to be excluded from the support bundle
	 * @return false if the input parameter <code>dirName</code> is
	 *         <code>null</code> or not everything could be added
	 * @exception Exception
	 */
	public abstract boolean addDir(String dirName, boolean includeSub, String... excludedDirNames) throws Exception;

	/**
	 * Adds a file to the support bundle. If <code>aFile</code> is
	 * <code>null</code> or the file's contents cannot be added then
	 * <code>false</code> is returned. If the file does not exist a text entry
	 * saying so is added instead.
	 * 
	 * @param aFile
	 *            file to be added to the support bundle
	 * @return false if aFile == null or the file can't be added to the bundle
	 * @exception Exception
	 */
	public abstract boolean addFile(File aFile) throws Exception;

	/**
	 * Adds a map to the support bundle and associates it with the specified
	 * <code>path</code> name. If the <code>path</code> is <code>null</code>
	 * or the map is <code>null</code> then the bundle is unchanged and
	 * <code>false</code> is returned.
	 * 
	 * @param path
	 *            path of the map to be added to the support bundle
	 * @param map
	 *            the map to be added to the support bundle
	 * @return return boolean value indicating whether the map was added
	 * @exception Exception
	 */
	public abstract boolean addMap(String path, Map<?, ?> map) throws Exception;

	/**
	 * Adds a XML element to the support bundle and associates it with the
	 * specified <code>path</code>. If the <code>path</code> or
	 * <code>element</code> is <code>null</code> then the bundle
	 * is unchanged and <code>false</code> is returned.
	 * 
	 * @param path
	 *            path to add the XML element to the support bundle
	 * @param aXMLElement
	 *            XML element to be added
	 * @throws Exception
	 * @exception Exception
	 */
	public abstract boolean addElement(String path, Element aXMLElement) throws Exception;

	/**
	 * Adds a properties to the support bundle and associates it with the
	 * specified <code>path</code> name. If the properties is
	 * <code>null</code> then the bundle is unchanged and <code>false</code>
	 * is returned.
	 * 
	 * @param aPath
	 *            path to be associated with the <code>aProperty</code> in the
	 *            support bundle
	 * @param aProperty
	 *            property to be added to the support bundle
	 * @exception Exception
	 */
	public abstract boolean addProperties(String aPath, Properties aProperty) throws Exception;

	/**
	 * Adds a stream to the support bundle and associates it with the specified
	 * <code>path</code> and <code>time</code> instance. If the input
	 * parameter <code>aPath</code> is <code>null</code> or the stream is
	 * <code>null</code> then the bundle is unchanged and <code>false</code>
	 * is returned.
	 * 
	 * @param aPath
	 *            path to be associated with the stream in the support bundle
	 * @param time
	 *            time the entry was last modified, in milliseconds
	 * @param aStream
	 *            stream whose content will be added to the support bundle
	 * @return true if the stream content was added to the support bundle
	 * @exception Exception
	 */
	public abstract boolean addStream(String aPath, long time, InputStream aStream) throws Exception;

	/**
	 * Adds text to the support bundle and associates it with the specified
	 * <code>path</code> instance. If the <code>path</code> is
	 * <code>null</code> or the text is <code>null</code> then the bundle
	 * is unchanged and <code>false</code> is returned.
	 * 
	 * @param aPath
	 *            path to be associated with the text in the support bundle
	 * @param text
	 *            text to be added to the support bundle
	 * @return true if the text was added to the support bundle
	 * @exception Exception
	 */
	public abstract boolean addText(String aPath, String text) throws Exception;

	/**
	 * Sets the path which will be prepended to all new paths added to the zip
	 * file.
	 * 
	 * @param aPath
	 *            the path name to be prepended to all new path names
	 */
	public abstract void setCurrentDir(String aPath);

	/**
	 * This method returns the path to the current support bundle
	 * 
	 * @return A string which is the relative path in this support bundle
	 */
	public abstract String getCurrentDir();

	/**
	 * This returns a handle to the environment for use in accessing
	 * environmentally specific items. This may return <CODE>null</CODE> if an
	 * <CODE>Environment</CODE> was not specified or if no Environment is
	 * available.
	 * 
	 * @return A handle to the environment
	 * 
	 */
	public abstract Environment getEnvironment();

	/**
	 * Closes the support bundle.
	 */
	public abstract void close() throws ADKException;
}
