/*
 * Finds files by searching three ordered sets of directories: text paths, Java paths and native
 * paths. Each set is a static LinkedHashSet of canonical directory names, filled by its load
 * method the first time a find method needs it. Since insertion order is kept, directories are
 * searched in the order they were added. addPath resolves each directory, falling back to the user
 * directory for relative names, and skips duplicates. findFile(name) tries the text, Java and
 * native sets in that order and returns the first canonical match.
 */
package com.raldaro.adk.util;

import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to help find files on the java and native library paths.  There are
 * separate paths for text files.
 *
 */
public class FileFinder {

	private static final Log log = new Log(FileFinder.class.getName());

	/**
	 * Null until first use or resetPaths; dump shows a set that was never loaded as null.
	 */
	private static Collection<String> javaPaths;
	private static Collection<String> nativePaths;
	private static Collection<String> textPaths;

	/**
	 * Returns null for a null or empty name, and otherwise the first hit from the text, Java and
	 * native sets, in that order.
	 */
	public static String findFile(final String name) {
		if ((name == null) || (name.length() == 0)) {
			return null;
		}
		String file = findTextFile(name);

		if (file == null) {
			file = findJavaFile(name);
		}

		if (file == null) {
			file = findNativeFile(name);
		}

		return file;
	}

	public static String findFile(final Collection<String> paths, final String name) {
		if ((paths == null) || (paths.size() == 0)) {
			return null;
		}
		if ((name == null) || (name.length() == 0)) {
			return null;
		}

		// Iteration is done under the collection's lock, the same lock that addPath holds while
		// adding.
		synchronized (paths) {
			final Iterator<String> i = paths.iterator();
			while (i.hasNext()) {
				final String tempPath = i.next();
				final File file = new File(tempPath, name);

				// An IOException from one directory skips only that directory, and the search goes
				// on to the next.
				try {
					if (file.exists()) {
						return file.getCanonicalPath();
					}

				} catch (final IOException ioe) {
					// ignore
				}
			}
		}

		// Only when no search directory holds the file is a name containing a separator checked as
		// given, relative to the working directory.
		if (name.indexOf(File.separatorChar) >= 0) {
			// we have a qualified name, let's use the existence check on that
			final File file = new File(name);
			try {
				if (file.exists()) {
					return file.getCanonicalPath();
				}
			} catch (final IOException ioe) {
				return null;
			}
		}

		return null;
	}

	public static String findFileWithRegExp(final Collection<String> paths, final String regExp) {
		if ((paths == null) || (paths.size() == 0)) {
			return null;
		}

		if ((regExp == null) || (regExp.length() == 0)) {
			return null;
		}

		final Pattern pattern = Pattern.compile(regExp);

		synchronized (paths) {
			final Iterator<String> i = paths.iterator();
			while (i.hasNext()) {
				final String tempPath = i.next();
				final File dir = new File(tempPath);
				// Only the files directly inside each directory are checked; subdirectories are
				// neither searched nor matched.
				if (dir.isDirectory() && dir.exists()) {
					try {
						final File[] files = dir.listFiles();
						if (files == null) {
							continue;
						}
						for (final File file : files) {
							if (file.isDirectory()) {
								continue;
							}
							final Matcher matcher = pattern.matcher(file.getName());
							// matches() needs the whole file name to fit the pattern, so
							// "lib.*\.so" matches "libx.so" but not "old-libx.so".
							if (matcher.matches()) {
								return file.getCanonicalPath();
							}
						}
					} catch (final IOException ioe) {
						// ignore
					}
				}
			}
		}

		return null;
	}

	public static String findJavaFile(final String name) {
		// Each find method loads its path set on first use.
		if (javaPaths == null) {
			loadJavaPaths();
		}
		return findFile(javaPaths, name);
	}

	public static String findNativeFile(final String name) {
		if (nativePaths == null) {
			loadNativePaths();
		}
		return findFile(nativePaths, name);
	}

	public static String findNativeFileWithRegExp(final String regExp) {
		if (nativePaths == null) {
			loadNativePaths();
		}
		return findFileWithRegExp(nativePaths, regExp);
	}

	public static String findTextFile(final String name) {
		if (textPaths == null) {
			loadTextPaths();
		}
		return findFile(textPaths, name);
	}

	/**
	 * Reset the various paths.
	 *
	 */
	public static void resetPaths() {
		// Clearing first makes each load method build a new set rather than add to the old one.
		javaPaths = null;
		nativePaths = null;
		textPaths = null;

		loadJavaPaths();
		loadNativePaths();
		loadTextPaths();
	}

	private static void loadJavaPaths() {
		if (javaPaths == null) {
			javaPaths = new LinkedHashSet<String>(19);
		}

		addPath(javaPaths, AgentProperties.USER_DIR_NAME);

		// add java classpath
		final String path = System.getProperty("java.class.path");
		if ((path != null) && (path.length() > 0)) {
			final StringTokenizer tokens = new StringTokenizer(path, File.pathSeparator);
			while (tokens.hasMoreElements()) {
				try {
					File dir = new File(tokens.nextToken());
					// A classpath entry that is not a directory, such as a jar, contributes its
					// parent directory; "lib/a.jar" adds the canonical "lib".
					if (!dir.isDirectory()) {
						dir = dir.getParentFile();
					}
					// A bare name such as "a.jar" has no parent and is skipped.
					if (dir != null) {
						final String canonicalPath = dir.getCanonicalPath();
						if (!javaPaths.contains(canonicalPath)) {
							synchronized (javaPaths) {
								javaPaths.add(canonicalPath);
							}
						}
					}

				} catch (final IOException ioe) {
					log.error(ioe);
				}

			}
		}

		// add the java extension path
		addPath(javaPaths, System.getProperty("java.ext.dirs"));
	}

	private static void loadNativePaths() {
		if (nativePaths == null) {
			nativePaths = new LinkedHashSet<String>(5);
		}

		// These four entries go in the order searched: user directory, library path, then "./ext"
		// and "./services".
		addPath(nativePaths, AgentProperties.USER_DIR_NAME);
		addPath(nativePaths, System.getProperty("java.library.path"));
		addPath(nativePaths, "./ext");
		addPath(nativePaths, "./services");
	}

	private static void loadTextPaths() {
		if (textPaths == null) {
			textPaths = new LinkedHashSet<String>(9);
		}

		// The configuration directory is added first, so it is searched before the user directory,
		// home directory and install bin.
		addPath(textPaths, AgentProperties.getConfDirectory());
		addPath(textPaths, AgentProperties.USER_DIR_NAME);
		addPath(textPaths, System.getProperty("user.home"));
		String binDir = System.getProperty("com.raldaro.adk.install.dir");
		if (binDir != null) {
			binDir = binDir + "/bin";
			addPath(textPaths, binDir);
		}
	}

	/**
	 * Add the canonical paths of the existing directories in a path list to a collection. A directory that
	 * does not exist as given is tried again relative to the user directory.
	 *
	 * @param collection
	 *            the collection to add to
	 * @param path
	 *            one or more paths separated by the path separator
	 * @return true if at least one directory was found, false otherwise
	 */
	public static boolean addPath(final Collection<String> collection, final String path) {
		// Returns false for a null collection or a null or empty path, leaving the collection
		// unchanged.
		if ((collection == null) || Strings.isNullOrEmpty(path)) {
			return false;
		}

		boolean result = false;

		// the path might contain multiple paths
		final StringTokenizer tokens = new StringTokenizer(path, File.pathSeparator);
		while (tokens.hasMoreTokens()) {

			try {
				final String nextToken = tokens.nextToken();
				File dir = new File(nextToken);
				// A token that names an existing directory is added as its canonical path;
				// otherwise it is tried again under the user directory.
				if (dir.isDirectory()) {
					final String canonicalPath = dir.getCanonicalPath();
					if (!collection.contains(canonicalPath)) {
						synchronized (collection) {
							collection.add(canonicalPath);
						}
					}
					// The result is true when the token resolved to a directory, even if that
					// directory was already in the set.
					result = true;
					continue;
				}
				// For example a missing "conf" is retried as "<user dir>/conf"; if that is also
				// missing the token is ignored.
				dir = new File(AgentProperties.USER_DIR_NAME + File.separator + nextToken);
				if (dir.isDirectory()) {
					final String canonicalPath = dir.getCanonicalPath();
					if (!collection.contains(canonicalPath)) {
						synchronized (collection) {
							collection.add(canonicalPath);
						}
					}
					result = true;
				}

			} catch (final IOException ioe) {
				// An error resolving one token is logged and the remaining tokens are still
				// processed.
				log.error(ioe);
			}
		}
		return result;
	}

	public static boolean addTextPath(final String path) {
		// The text set is loaded first so that the new directory is appended after the defaults
		// and searched last.
		if (textPaths == null) {
			loadTextPaths();
		}
		return addPath(textPaths, path);
	}

	public static String dump() {
		final StringBuilder sb = new StringBuilder(1024);
		sb.append("Java: ").append(javaPaths).append('\n');
		sb.append("Native: ").append(nativePaths).append('\n');
		sb.append("Text: ").append(textPaths).append('\n');

		return sb.toString();
	}

}
