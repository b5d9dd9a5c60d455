/*
 * Lists the .NET Framework versions installed on Windows by reading version-named folders under
 * Microsoft.NET\Framework and Framework64 in the Windows directory. It answers whether either
 * bitness has a version at or above a requested major.minor. The constructor scans once,
 * satisfies32bit and satisfies64bit check the stored lists, and TestAccessor can replace those
 * lists.
 */
package com.raldaro.adk.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstalledDotNETVersions {

    private static final String[] none = new String[0];
    /**
     * Matches folder names such as "v4.0.30319" or "v2.0": group 1 is the major, group 2 the
     * minor, and the optional build part is ignored.
     */
    private static final Pattern verRegex = Pattern.compile("^v(\\d+)\\.(\\d+)(\\.\\d+)?$");
    private static final FilenameFilter verDirsOnly = new FilenameFilter() {
        @Override
        public boolean accept(File f, String s) {
            return f.isDirectory() && verRegex.matcher(s).matches();
        }
    };

    private List<String> versions32;
    private List<String> versions64;

    public InstalledDotNETVersions() {
        versions32 = new LinkedList<String>();
        versions64 = new LinkedList<String>();
        String winDir = System.getenv("WINDIR");
        // Without WINDIR the default Windows location is assumed; if Microsoft.NET is absent, both
        // lists stay empty and every satisfies check returns false.
        if (winDir == null) {
            winDir = "C:\\WINDOWS";
        }
        File dotNetDir = new File(winDir + File.separator + "Microsoft.NET");
        if (!dotNetDir.exists()) {
            return;
        }

        File framework32 = new File(dotNetDir.getAbsolutePath() + File.separator + "Framework");
        File framework64 = new File(dotNetDir.getAbsoluteFile() + File.separator + "Framework64");

        // list returns null when the folder is missing or unreadable, which leaves that list
        // empty.
        String[] dirs = framework32.list(verDirsOnly);
        if (dirs != null) {
            for (String ver : dirs) {
                versions32.add(ver);
            }
        }

        dirs = framework64.list(verDirsOnly);
        if (dirs != null) {
            for (String ver : dirs) {
                versions64.add(ver);
            }
        }
    }

    /**
     * @param major .NET major version to test
     * @param minor .NET minor version to test
     * @return true if .NET 32bit is installed which satisfies the major and minor version requirements
     */
    public boolean satisfies32bit(int major, int minor) {
        return satisfies(versions32, major, minor);
    }

    /**
     * @param major .NET major version to test
     * @param minor .NET minor version to test
     * @return true if .NET 64bit is installed which satisfies the major and minor version requirements
     */
    public boolean satisfies64bit(int major, int minor) {
        return satisfies(versions64, major, minor);
    }

    /**
     * @return versions of .NET 32bit installed
     */
    public String[] get32bitVersions() {
        // With an empty list the shared zero-length array is returned; otherwise toArray allocates
        // a new array of the right size.
        return versions32.toArray(none);
    }

    /**
     * @return versions of .NET 64bit installed
     */
    public String[] get64bitVersions() {
        return versions64.toArray(none);
    }

    /**
     * Returns true on the first entry whose major is higher than requested, or equal with a minor
     * at or above the request. Example for 3.5: v4.0 passes on its major alone, v3.5 passes, and
     * v3.0 and v2.0 are skipped.
     */
    private boolean satisfies(List<String> versions, int major, int minor) {
        for (String ver : versions) {
            Matcher m = verRegex.matcher(ver);
            if (m.matches()) {
                // A number too large for an int makes parseInt throw; that entry is skipped and
                // the scan goes on.
                try {
                    int actualMajor = Integer.parseInt(m.group(1));
                    if (actualMajor > major) {
                        return true;
                    }
                    if (actualMajor != major) {
                        continue;
                    }

                    int actualMinor = Integer.parseInt(m.group(2));
                    if (actualMinor < minor) {
                        continue;
                    }

                    return true;
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
        }
        return false;
    }

    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    public class TestAccessor {
        public void set32bitVersions(String[] versions) {
            InstalledDotNETVersions.this.versions32.clear();
            for (String ver : versions) {
                InstalledDotNETVersions.this.versions32.add(ver);
            }
        }

        public void set64bitVersions(String[] versions) {
            InstalledDotNETVersions.this.versions64.clear();
            for (String ver : versions) {
                InstalledDotNETVersions.this.versions64.add(ver);
            }
        }
    }
}
