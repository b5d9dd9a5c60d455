package com.raldaro.adk;

import com.raldaro.adk.util.FileFinder;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Since implementation plugins aren't
 * associated with a specific ClassLoader
 * but are loaded by the ADK agent - a
 * specific ClassLoader is required.
 */
public class ServiceClassLoader extends URLClassLoader {

	private static final Log log = new Log(ServiceClassLoader.class.getName());
	/**
	 * Each loader takes this array at construction, so URLs added later reach only loaders created
	 * afterwards. Additions replace the array under LOCK instead of changing it in place.
	 */
	private static URL[] addedURLs = new URL[0];
	private static final List<String> libPaths = new ArrayList<>();
	private static final Object LOCK = new Object();
  protected String pluginClass;

	// setup the class and library paths from the environment
	static {
    // Each property is read in its own try block. When one is unset the tokenizer throws, and only
    // that source is skipped.
    try {
      String sysLib = System.getProperty("java.library.path");
      if (sysLib != null && sysLib.trim().length() > 0) {  // any java.library.path?
				StringTokenizer tok = new StringTokenizer(sysLib, File.pathSeparator);
				while (tok.hasMoreTokens()) {
            addPluginLibrarySearchPath(tok.nextToken());
        }
      }
    } catch (Exception ignore) {
			// ignore missing property
		}

    try {
      String cp = System.getProperty("java.class.path");
      StringTokenizer tok = new StringTokenizer(cp, File.pathSeparator);
      while (tok.hasMoreTokens()) {
        addPluginClassPath(tok.nextToken());
			}
		} catch (Exception ignore) {
			// ignore missing property
		}

		try {
      String cp = System.getProperty("java.ext.dirs");
      StringTokenizer tok = new StringTokenizer(cp, File.pathSeparator);
      while (tok.hasMoreTokens()) {
        addPluginClassPath(tok.nextToken());
      }
    } catch (Exception ignore) {
      // ignore missing property
    }
	}

	public static void addPluginClassPathURL(URL path) {

	  synchronized(LOCK) {
      URL[] newList = new URL[addedURLs.length + 1];
      System.arraycopy(addedURLs, 0, newList, 0, addedURLs.length);
      newList[newList.length - 1] = path;
      addedURLs = newList;
    }
  }

	public static void addPluginClassPathDirectory(File dir) {
	  
		// listFiles() returns null when dir is not a readable directory; nothing is added then.
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}

		synchronized(LOCK) {
			for (int i = 0; i < list.length; i++) {
				// Only files ending in .jar, in any letter case, are added. Subdirectories are not
				// searched.
				if (list[i].getName().toLowerCase().endsWith(".jar") && !list[i].isDirectory()) {
					try {
						addPluginClassPathURL(list[i].toURL());
					} catch (MalformedURLException ignore) {}
				}
			}
		}
	}

	public static void addPluginClassPath(String path) {
		File dir = new File(path);

		try {
			if (dir.exists()) {
				// get the files in the directory and add them
				if (dir.isDirectory()) {
					// A directory adds its jars and then the directory itself. A file path adds
					// only itself.
					addPluginClassPathDirectory(dir);
				}
				addPluginClassPathURL(dir.toURL());
			}
		} catch (MalformedURLException ex) {}
	}

	public static void addPluginLibrarySearchPath(String dir) {
		synchronized(LOCK) {
			libPaths.add(dir);
		}
	}

	public ServiceClassLoader(ClassLoader parent, String pluginCls) {
		super(addedURLs, parent);
    pluginClass = pluginCls;

		if (log.isDebug()) {
			log.debug("Created new PluginClassLoader");
		}
	}

	@Override
	protected String findLibrary(String pLibName) {
		// Maps to the platform file name, e.g. "foo" becomes "libfoo.so" on Linux or "foo.dll" on
		// Windows. The first search path that contains it wins, in the order added.
		String libName = System.mapLibraryName(pLibName);
		File f;

		synchronized(LOCK) {
			Iterator<String> it = libPaths.iterator();
			while (it.hasNext()) {
				f = new File(it.next(), libName);
				if (f.exists()) {
					return f.getAbsolutePath();
				}
			}
    }

		// Returning null lets the JVM search its own library path instead.
		return null;
	}

	@Override
	public URL findResource(String name) {
		// First check this class loader's own URLs
		URL u = super.findResource(name);

		if (u != null) {
			return u;
		}

		// When this loader's URLs lack the resource, the FileFinder lookup is used and its result
		// is returned as a file URL.
		String filePath = FileFinder.findFile(name);

    try {
      if (filePath == null) {
        return null;
      } else {
        return (new File(filePath)).toURL();
      }
    } catch (MalformedURLException ex) {
      return null;
    }
  }


    @Override
	public Class<?> loadClass(String name) throws ClassNotFoundException{
		if (log.isDebug()){
			log.debug("loadClass(" + name + ")");
		}
	
		// Only the named plugin class is defined by this loader from its own URLs, at its first
		// request; a later request finds it already loaded here. Every other name goes
		// parent-first and is resolved.
		return ((pluginClass != null) && name.equals(pluginClass) && findLoadedClass(name) == null) ? findClass(name) : super.loadClass(name, true);	
	}
}
