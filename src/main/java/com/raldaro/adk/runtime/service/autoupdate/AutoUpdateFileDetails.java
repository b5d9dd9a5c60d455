/*
 * Parses one line of the checksums file into a canonical installed path and the checksum recorded
 * for it, then compares that checksum against the file on disk.
 */
package com.raldaro.adk.runtime.service.autoupdate;

import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * One line of the checksums file, "relative path | checksum": a file as installed and the MD5
 * checksum it was installed with. Auto update only replaces files the user has not changed.
 */
public class AutoUpdateFileDetails
{
    /** The canonical path of the installed file. */
    private final String name;

    /** The checksum the file was installed with, or null if the line has none. */
    private final String checksum;

    /**
     * @param agentDir the directory the relative paths start from
     * @param line a line of the checksums file
     * @throws IOException if the path cannot be resolved
     */
    public AutoUpdateFileDetails(File agentDir, String line) throws IOException
    {
        // The split is on the bar and any spaces around it, so " lib/a.jar | 0f3c " gives
        // "lib/a.jar" and "0f3c". A line without a bar gives one part.
        final String[] parts = line.trim().split("\\s*\\|\\s*");
        // Both slash kinds become the platform separator, so lines written on any system resolve.
        // The canonical form removes "." and ".." parts.
        name = new File(agentDir, parts[0].replace('\\', File.separatorChar).replace('/', File.separatorChar)).getCanonicalPath();
        checksum = parts.length > 1 ? parts[1] : null;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return true if the file is missing or still has the checksum it was installed with
     */
    public boolean isUpdateable()
    {
        if (!new File(name).exists())
        {
            return true;
        }
        try
        {
            // equalsIgnoreCase(null) is false, so a line without a checksum never lets an existing
            // file be replaced. A file whose checksum cannot be computed is also kept.
            return FileUtils.computeChecksum(name).equalsIgnoreCase(checksum);
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "AutoUpdateFileDetails(" + name + ", " + checksum + ")";
    }
}
