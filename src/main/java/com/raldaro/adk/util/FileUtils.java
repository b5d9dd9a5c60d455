package com.raldaro.adk.util;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class FileUtils {
    protected static final Log log = new Log(FileUtils.class.getName());

    /**
     * These are characters that cannot appear in a DOS or Windows file name. convertToSafeFileName
     * escapes them.
     */
    public static final String INVALID_DOS_FILENAME_CHARACTERS = "*\"|?<>:";
    /**
     * This also covers both path separators, for when a whole path must become a single name.
     */
    public static final String INVALID_DOS_FILENAME_CHARS_WITH_PATH = INVALID_DOS_FILENAME_CHARACTERS + "/\\";
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    
    /**
     * Create a CharsetEncoder for UTF-8 encoding that reports all malformed or unmappable
     * characters instead of silently ignoring and/or replacing them. This is useful for
     * fail-fast encoding purposes where we want to ensure the output is valid.
     * @return
     */
    public static CharsetEncoder createUTF8Encoder() {
        // REPORT makes encode throw a CharacterCodingException instead of substituting or dropping
        // characters.
        return UTF8_CHARSET.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }
    
    /**
     * Create a CharsetDecoder for UTF-8 decoding that reports all malformed or unmappable
     * characters instead of silently ignoring and/or replacing them. This is useful for
     * fail-fast decoding purposes where we want to ensure the input is valid.
     * @return
     */
    public static CharsetDecoder createUTF8Decoder() {
        // REPORT makes decode throw a CharacterCodingException on invalid bytes instead of
        // inserting replacement characters.
        return UTF8_CHARSET.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }
    
    /**
     * Performs wildcard based filtering and deletion
     * 
     * @param parentDir
     *            parent directory under which file name is to be deleted.
     * @param regexPattern
     *            file name filter pattern matching files to be deleted.
     * 
     */
    public static void deleteFiles(String parentDir, String regexPattern) {
        // Only direct children are matched, and case is ignored. A missing directory makes
        // listFiles return null, so nothing is deleted.
        FileFilter filter = new RegexFileFilter(regexPattern, true);
        File[] files = new File(parentDir).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                // File.delete removes a matching directory only when it is empty. Failures are
                // ignored.
                file.delete();
            }
        }
    }

    /**
     * Copies files from one directory to another. Existing files in the target
     * directory with the same name are overwritten.
     * 
     * @param srcDir
     *            The directory from which the files are to be copied.
     * @param targetDir
     *            the target directory.
     * @param recursive
     *            if <code>true</code> then files are copied recursively from
     *            all sub-directories.
     *            
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static void copyFiles(File srcDir, File targetDir, boolean recursive) throws IOException, IllegalArgumentException {
        copyFiles(srcDir, targetDir, recursive, new AllFileFilter());
    }
    
    /**
     * Copies files from one directory to another. Existing files in the target
     * directory with the same name are overwritten.
     * 
     * @param srcDir
     *            The directory from which the files are to be copied.
     * @param targetDir
     *            the target directory.
     * @param recursive
     *            if <code>true</code> then files are copied recursively from
     *            all sub-directories.
     * @param extension
     *            All files with this extension will be copied.
     *            
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static void copyFiles(File srcDir, File targetDir, boolean recursive, String extension) throws IOException, IllegalArgumentException {
        copyFiles(srcDir, targetDir, recursive, new ExtensionFileFilter(extension));
    }
    
    /**
     * Copies files from one directory to another. Existing files in the target
     * directory with the same name are overwritten.
     * 
     * @param srcDir
     *            The directory from which the files are to be copied.
     * @param targetDir
     *            the target directory.
     * @param recursive
     *            if <code>true</code> then files are copied recursively from
     *            all sub-directories.
     * @param fileFilter
     *            Only files accepted by this filter will be copied. 
     *            
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static void copyFiles(File srcDir, File targetDir, boolean recursive, FileFilter fileFilter) throws IOException,IllegalArgumentException {
        
        if (!srcDir.exists()) {
            throw new IllegalArgumentException("Source directory doesn't exist: " + srcDir);
        }

        // The target is created before the equality check below. A call that passes the same
        // directory twice therefore fails only after this step.
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                throw new IllegalArgumentException("Unable to create target directory: " + targetDir);
            }
        }

        // File.equals compares abstract paths, so two different spellings of the same directory
        // pass this check.
        if (srcDir.equals(targetDir)) {
            throw new IllegalArgumentException("Unable to copy files into itself: " + srcDir);
        }

        File[] children = srcDir.listFiles();

        // The recursive call always passes true, so recursive only governs the top level's
        // decision to descend.
        for (int i = 0; i < children.length; i++) {
            if (children[i].isDirectory()) {
                // Skipping the child that is the target directory prevents copying a tree into its
                // own subfolder without end, when the target lies inside the source.
                if (recursive && !children[i].getAbsolutePath().equals(targetDir.getAbsolutePath())) {
                    //recursively copy files from folder to its clone
                    File newDir = new File(targetDir, children[i].getName());

                    // If the subfolder cannot be created, that subtree is skipped without an
                    // error.
                    if (newDir.exists() || newDir.mkdirs()) {
                        copyFiles(children[i], newDir, true, fileFilter);
                    }
                }
            } else if (fileFilter.accept(children[i])) {
                // copy the file from srcDir to targetDir.
                copyFile(children[i], new File(targetDir, children[i].getName()));
            }
        }
    }

    /**
     * Copies the contents of a source file into destination file. If the file
     * already exists, its contents are overwritten.
     * 
     * @param src
     *            the source file
     * @param dest
     *            the destination file
     * @throws IOException
     */
    public static void copyFile(File src, File dest) throws IOException {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dest)) {
            copyStream(fis, fos);
        }
    }

    /**
     * Copy the contents of the initial Stream to the final one. The target
     * Stream is flushed but neither stream is closed.
     * 
     * @param initialStream
     *            the source Stream
     * @param finalStream
     *            the destination Stream
     * @throws IOException
     */
    public static void copyStream(InputStream initialStream, OutputStream finalStream) throws IOException {
        byte[] buffer = new byte[65536];
        // With a non-empty buffer, InputStream.read blocks until at least one byte is read or
        // returns -1 at end of stream. The loop therefore ends only at end of input.
        int count = initialStream.read(buffer);

        while (count > 0) {
            finalStream.write(buffer, 0, count);
            count = initialStream.read(buffer);
        }
        // Neither stream is closed here. The caller owns both.
        finalStream.flush();
    }
    
    /**
     * Writes the specified text string into the named file under the specified directory.
     * If the file previously existed, it will be overwritten.
     * @param dir
     * @param filename
     * @param text
     * @throws FileNotFoundException
     */
    public static void writeFile(File dir, String filename, CharSequence text) throws FileNotFoundException {
        writeFile(new File(dir, filename), text);
    }
    
    /**
     * Writes the specified text string into the named file. If the file previously existed, it will be overwritten.
     * @param filepath
     * @param text
     * @throws FileNotFoundException
     */
    public static void writeFile(String filepath, CharSequence text) throws FileNotFoundException {
        writeFile(new File(filepath), text);
    }
    
    /**
     * Writes the specified text string into the <i>file</i>. If the file previously existed, it will be overwritten.
     * @param file
     * @param text
     * @throws FileNotFoundException
     */
    public static void writeFile(File file, CharSequence text) throws FileNotFoundException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();  //ensure parent directories exist
        }
        PrintWriter writer = null;
        try {
            // PrintWriter never throws IOException. Only the failure to open the file surfaces, as
            // FileNotFoundException, and later write errors are swallowed. Text is encoded with
            // the platform default charset.
            writer = new PrintWriter(new FileOutputStream(file));
            // println appends the platform line separator after the text.
            writer.println(text);
            // Closing again in finally is harmless, since PrintWriter.close has no effect on an
            // already closed writer.
            writer.close();
        }
        finally {
            if(writer!=null) {
                writer.close();
            }
        }
    }
    
    /**
     * Check if the available disk space is sufficient for storing new data or not. If the directory does not
     * exist, its nearest existing ancestor is used. Usable space of that filesystem partition is checked.
     * 
     * @param pDirectory
     *            A Java file handle pointing to a valid diskdrive location
     * 
     * @return true if the available disk size >= min disk size.
     */
    public static boolean enoughAvailableSpace(File pDirectory, long minFreeDiskSize) {
        File directory = pDirectory;
        // Walks up to the first existing ancestor so a not-yet-created path can still be checked
        // against its filesystem.
        while(!directory.exists()) {
            directory = directory.getParentFile();
        }
        return directory.getUsableSpace() >= minFreeDiskSize;
    }

    /**
     * Compares file contents and returns true if the contents are different.
     * The files are compared for equality in both cases.
     * 
     * @param file1 left side of the comparison.
     * @param file2 right side of the comparison.
     * @return <code>true</code> if the files are different. <code>false</code> otherwise
     */
    public static boolean areFilesDifferent(File file1, File file2) {
        try (BufferedInputStream bis1 = new BufferedInputStream(new FileInputStream(file1))) {
            try (BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(file2))) {
                final int BUFFER_SIZE = 16 * 1024;
                byte[] buffer1 = new byte[BUFFER_SIZE];
                byte[] buffer2 = new byte[BUFFER_SIZE];

                int bytesRead1 = bis1.read(buffer1);
                int bytesRead2 = bis2.read(buffer2);

                // Files are compared in chunks of equal size, so equal files give equal read
                // lengths at each step. A length mismatch counts as a difference. Two empty files
                // both return -1 at once and compare equal.
                while (bytesRead1 == bytesRead2 && bytesRead1 > 0) {
                    for (int i = 0; i < bytesRead1; i++) {
                        if (buffer1[i] != buffer2[i]) {
                            return true;
                        }
                    }
                    
                    //get the next buffer from both files
                    bytesRead1 = bis1.read(buffer1);
                    bytesRead2 = bis2.read(buffer2);
                }

                //reached the end of one file but not the other
                if (bytesRead1 != bytesRead2) {
                    return true;
                }
                
                //made it here means both files have the exact same contents
                return false;
            }
        }
        catch (Exception e) {
            // Any failure, including a missing or unreadable file, is reported as "different"
            // rather than thrown.
            return true; //just plain different
        }

    }

    /**
     * Compares two text files and returns true if the contents are different. The files are compared for equality in both cases.
     * The files are read line by line so they can be compared accounting for both UNIX and Windows line end characters.
     * 
     * @param file1 left side of the comparison.
     * @param file2 right side of the comparison.
     * @return <code>true</code> if the files are different. <code>false</code> otherwise
     */
    public static boolean areTextFilesDifferent(File file1, File file2) {
        // FileReader decodes with the platform default charset.
        try (BufferedReader br1 = new BufferedReader(new FileReader(file1))) {
            try (BufferedReader br2 = new BufferedReader(new FileReader(file2))) {
                String line1 = br1.readLine();
                String line2 = br2.readLine();

                // readLine strips "\n", "\r\n" and "\r". Files that differ only in line endings,
                // or only in a trailing line break, compare equal. For example "a\r\n" and "a" are
                // equal.
                while (line1 != null && line2 != null && line1.equals(line2)) {
                    //get the next line from both files
                    line1 = br1.readLine();
                    line2 = br2.readLine();
                }

                //reached the end of both files at the same time
                if (line1 == null && line2 == null) {
                    return false;
                }
                
                //made it here means both files have different lines
                return true;
            }
        }
        catch (Exception e) {
            return true; //just plain different
        }
    }

    /**
     * Convenience method which reads the contents of a text file and returns it as a String.
     * Please take caution when using this method as it will create a massive String in memory if the text file is large.
     * @param inFile
     * @return the file's contents as a String
     * @throws IOException if there is a problem reading the contents of the file.
     */
    public static String readFileContents(File inFile, boolean preserveNewLine) throws IOException {
        StringBuilder sb = new StringBuilder(1024);
        // FileReader decodes with the platform default charset. Use readUTF8FileContents for UTF-8
        // input.
        BufferedReader bIn = new BufferedReader(new FileReader(inFile));
        String sIn = bIn.readLine();
        while (sIn != null) {
            sb.append(sIn);
            sIn = bIn.readLine();
            // Lines are joined with "\n" only between lines, so a trailing line break is dropped.
            // For example "a\r\nb\n" yields "a\nb", or "ab" when preserveNewLine is false.
            if (preserveNewLine && (sIn != null)) {
                sb.append("\n");
            }
        }
        bIn.close();
        return sb.toString();
    }

    /**
     * Convenience method which reads the contents of a UTF-8 text file and returns it as a String.
     * Please take caution when using this method as it will create a massive String in memory if the text file is large.
     * 
     * @param inFile
     * @return the file's contents as a String
     * @throws IOException if there is a problem reading the contents of the file.
     */
    public static String readUTF8FileContents(File inFile, boolean preserveNewLine) throws IOException {
        StringBuilder sb = new StringBuilder(1024);
        // The encoding is chosen by createUTF8Reader.
        BufferedReader bIn = new BufferedReader(createUTF8Reader(inFile));
        String sIn = bIn.readLine();
        while (sIn != null) {
            sb.append(sIn);
            sIn = bIn.readLine();
            if (preserveNewLine && (sIn != null)) {
                sb.append("\n");
            }
        }
        bIn.close();
        return sb.toString();
    }

    /**
     * Convenience method which reads the contents of a text file and returns it as a String.
     * Please take caution when using this method as it will create a massive String in memory if the text file is large.
     * @param fileName
     * @return the file's contents as a String
     * @throws IOException if there is a problem reading the contents of the file.
     */
    public static String readFileContents(String fileName) throws IOException {
        return readFileContents(new File(fileName), true);
    }

    /**
     * Visit the same directory in different locations to obtain the regular File object handle.
     * 
     * @param subDirName
     *            relative path of a given directory name under dev tool working directory
     * @return File handle of the directory
     * 
     * @throws FileNotFoundException
     *             if can't find the directory name.
     */
    public static File findDevToolPath(String subDirName) throws FileNotFoundException {
        // The plain working-directory layout is tried first, then the build/devTool layout.
        String localDir = AgentProperties.USER_DIR_NAME + File.separator + subDirName;
        File file = new File(localDir);
        if (file.exists() && file.isDirectory()) {
            return file; // found it! normal case
        }

        //try the build/devTool layout
        localDir = AgentProperties.USER_DIR_NAME + File.separator + "build" + File.separator + "devTool" + File.separator + subDirName;
        file = new File(localDir);
        if (file.exists() && file.isDirectory()) {
            return file;
        }

        throw new FileNotFoundException("Unable to find " + subDirName + " directory");
    }

    /**
     * Read a XML type information well known directory
     * 
     * @return File handle of the directory
     * 
     * @throws FileNotFoundException
     *             if can't find the directory name.
     */
    public static File findXMLDir() throws FileNotFoundException {
        return findDevToolPath("xml");
    }

    /**
     * Read the packager well known directory
     * 
     * @return File handle of the directory
     * 
     * @throws FileNotFoundException
     *             if can't find the directory name.
     */
    public static File findPackagerDir() throws FileNotFoundException {
        return findDevToolPath("packager");
    }

    /**
     * Deletes f together with all sub folders and files underneath it.
     * 
     * @param f
     *            Directory handle to delete recursively all contents
     */
    public static void deleteDirectoryAndContents(File f) {
        // Children are removed first because File.delete fails on a non-empty directory. If
        // listing fails, listFiles returns null and the directory itself stays.
        if (f.isDirectory()) {
            File[] files = f.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteDirectoryAndContents(files[i]);
                }
            }
        }

        // The result is ignored, so a failed delete leaves the file or directory in place
        // silently.
        f.delete();
    }

    /**
     * Remove contents under f if f is a directory, but not f itself
     * 
     * @param f
     *            Directory handle to delete recursively all contents
     */
    public static void deleteContents(File f) {
        // A plain file passed here is left untouched.
        if (f.isDirectory()) {
            File[] files = f.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteDirectoryAndContents(files[i]);
                }
            }
        }
    }
    
    /**
     * Returns the File handle to the configuration directory. Throws a runtime exception if configuration directory is not found or is invalid.
     * @return
     */
    public static File getConfigurationDirectory() {
        File confDir = new File(AgentProperties.getConfDirectory());
        if (!confDir.exists()) {
            throw new ADKRuntimeException("Configuration path does not exist: " + confDir.getAbsolutePath());
        }
        if (!confDir.isDirectory()) {
            throw new ADKRuntimeException("Configuration path is not a directory: " + confDir.getAbsolutePath());
        }
        if (!confDir.canRead()) {
            throw new ADKRuntimeException("Can't read from configuration directory: " + confDir.getAbsolutePath());
        }
        return confDir;
    }
    
    /**
     * Returns the File handle to the storage directory. If one is not found, it's created. Throws a runtime exception if the specified 
     * directory is not good for any reason. 
     * @return
     */
    public static File getStorageDirectory() {
        File storageDir = new File(AgentProperties.getStorageDirectory());
        // The result of mkdirs is not checked here. The existence test below covers both a failed
        // create and one made by another process.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        if (!storageDir.exists()) {
            throw new ADKRuntimeException("Data storage path does not exist: " + storageDir.getAbsolutePath());
        }
        if (!storageDir.isDirectory()) {
            throw new ADKRuntimeException("Data storage path is not a directory: " + storageDir.getAbsolutePath());
        }
        if (!storageDir.canRead()) {
            throw new ADKRuntimeException("Can't read from data storage directory: " + storageDir.getAbsolutePath());
        }
        return storageDir;    
    }

    /**
     * Returns a collection of config files based on the filename filter. The map is keyed by the lower-cased name of the config file.
     * 
     * @param wildcard searches for file names that fully match this regular expression (case insensitive).
     * @return map of lower-cased file names to canonical config files
     * @throws IOException if an I/O error occurs, which is possible because the construction of the canonical pathname may require filesystem queries
     */
    public static Map<String, File> getConfigFiles(String wildcard) throws IOException {
        // The one-argument constructor matches case-insensitively.
        FileFilter fileFilter = new RegexFileFilter(wildcard);

        return getConfigFiles(fileFilter);
    }
    
    /**
     * Returns an array of abstract pathnames denoting the files in the directory that match the specified regular expression.
     * @param parentDir
     * @param regexPattern
     * @return
     */
    public static File[] listFiles(String parentDir, String regexPattern) {
        return new File(parentDir).listFiles(new RegexFileFilter(regexPattern));
    }

    /**
     * Returns a collection of config files based on the filename filter. The map is keyed by the lower-cased name of the config file.
     * 
     * @param fileFilter 
     * @return map of lower-cased file names to canonical config files
     * @throws IOException if an I/O error occurs, which is possible because the construction of the canonical pathname may require filesystem queries
     */
    public static Map<String, File> getConfigFiles(FileFilter fileFilter) throws IOException {
        Map<String, File> filesMap = new HashMap<String, File>();
        // This throws ADKRuntimeException if the configuration directory is missing, is not a
        // directory, or is unreadable.
        File confDir = getConfigurationDirectory();
        File[] files = confDir.listFiles(fileFilter);
        if ((files != null) && (files.length > 0)) {
            for (int i = 0; i < files.length; i++) {
                // Keys are lower-cased, so two files whose names differ only in case share one
                // key. The one listed last wins, and listFiles gives no order.
                filesMap.put(files[i].getName().toLowerCase(), files[i].getCanonicalFile());
            }
        }
        return filesMap;
    }
    
    /**
     * Converts the specified string into a relatively safe file name for any OS. The reserved dos characters like
     * the colon are converted to a hex percent representation, i.e. %3a%. This conversion from a string to a file name is symmetric, that is,
     * convertFromSafeFileName(convertToSafeFileName(rawString)) == rawString.
     * 
     * @param name raw string for which the OS safe file name is constructed.
     * @param convertPath if true, uses INVALID_DOS_FILENAME_CHARS_WITH_PATH for determining invalid characters, otherwise uses INVALID_DOS_FILENAME_CHARACTERS
     * @return String version of the input <i>name</i> with invalid DOS file name characters substituted with %xx% where xx is the hexadecimal representation 
     * for the character in the input string. Returns null if the input string is null.
     */
    public static String convertToSafeFileName(String name, boolean convertPath) {
        // A null input gives null, so callers need not check it first.
        if (name == null) {
            return null;
        }

        String compareChars = (convertPath)?INVALID_DOS_FILENAME_CHARS_WITH_PATH:INVALID_DOS_FILENAME_CHARACTERS;

        StringBuilder fileNameBuilder = new StringBuilder();
        char nameChar;
        for (int ci = 0; ci < name.length(); ci++) {
            nameChar = name.charAt(ci);

            if (compareChars.indexOf(nameChar) >= 0) {
                fileNameBuilder.append('%');
                // The cast to byte keeps the value because every character in both sets is ASCII,
                // and toHexString gives lower-case digits with no padding. For example ':' becomes
                // "%3a%", '*' becomes "%2a%", '\\' becomes "%5c%".
                fileNameBuilder.append(Integer.toHexString((byte)nameChar));
                fileNameBuilder.append('%');
            }
            else {
                fileNameBuilder.append(nameChar);
            }
        }
        
        return fileNameBuilder.toString();
    }
    
    /**
     * Converts the specified safe file name string back into its original raw string value.
     * @param name
     * @return
     */
    public static String convertFromSafeFileName(String name) {
        int i = name.indexOf('%');
        if (i < 0) {
            return name;
        }
        
        StringBuilder fileNameBuilder = new StringBuilder(name.length());
        int j = 0;
        // The variable j marks the start of text not yet copied, and i is the '%' that may open a
        // pair. For example "a%3a%b" decodes to "a:b". When the text between two '%' is not hex,
        // as in "%%" or "%zz%", both marks are kept as written. The search then resumes after the
        // closing '%', so that '%' is never reused as an opener.
        for (; i >= 0; i = name.indexOf('%', i)) {
            int k = name.indexOf('%', i+1);
            if (k >= 0) {
                //found the second percent
                String hex = name.substring(i+1, k);
                try {
                    int x = Integer.parseInt(hex, 16);

                    fileNameBuilder.append(name.substring(j, i));
                    char c = (char)x;
                    fileNameBuilder.append(Character.toString(c));

                    j = k+1;
                }
                catch (NumberFormatException e) {
                    // not a hex value, keep the text as it is
                }
                i = k+1;
            } else {
                // An unmatched last '%' ends decoding, and the rest is copied literally by the
                // append below.
                break;
            }
        }
        fileNameBuilder.append(name.substring(j));
        
        return fileNameBuilder.toString();
    }

    /**
     * Creates all necessary parent directories and the directory denoted by the given pathname.
     * Return true indicates the specified path exists
     * and may have been created with success.
     * 
     * @return true if the directory is created successfully or already exists in the first place,
     * false if failed to persevere and create (recursively) the intermediate directories.
     */
    public static boolean mkDir(String absPath) {
        File dir = new File(absPath);
        // An existing plain file at this path counts as failure, not success.
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return true;
            } else {
                return false;
            }
        } else {
            // Creates each missing ancestor from the root down. A null parent means the root or a
            // single relative name was reached. The result is false when any existing ancestor is
            // a plain file or creation fails.
            boolean d1 = dir.getParent() == null || mkDir(dir.getParent()); // vertical recursion (to the root directory)
            if (!d1) return false;
            return dir.mkdir();
        }
    }

    /**
     * @param fileName
     *            would be deleted including any directories underneath, and cant' be reversed.
     */
    public static void delete(String fileName) {
        File dir = new File(fileName);
        deleteDirectoryAndContents(dir);
    }

    /**
     * Appends the input files to outputFile in the order given, overwriting any existing output.
     * Each byte read is written unchanged.
     */
    public static void concatenate(String outputFile, String... inputFiles) throws IOException {
        ListOfFiles streams = new ListOfFiles(inputFiles);
        SequenceInputStream input = new SequenceInputStream(streams);
        OutputStream writer = new BufferedOutputStream(new FileOutputStream(outputFile));
        int value;
        while ((value = input.read()) != -1) {
            writer.write(value);
        }
        writer.close();
        input.close();
    }
    
    /**
     * Convenience method that creates an UTF-8 encoded file writer which will produce a malformed input exception if the 
     * source text is not UTF-8.
     * @param file
     * @return
     * @throws FileNotFoundException
     */
    public static Writer createUTF8Writer(File file) throws FileNotFoundException {
        // The reporting encoder makes writes throw on unencodable input, such as an unpaired
        // surrogate, instead of writing a replacement.
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), createUTF8Encoder()));
    }
    
    /**
     * Convenience method that creates an reader that will try to detect the encoding of the file an UTF-8, UTF-16BE and UTF-16LE.
     * If it cannot detect the encoding then the default encoding is assumed.
     * @param file
     * @return
     * @throws FileNotFoundException
     */
    public static Reader createUTF8Reader(File file) throws FileNotFoundException, UnsupportedEncodingException {
        String enc = "UTF-8";
        FileInputStream fis = new FileInputStream(file);
        UnicodeInputStream uin = new UnicodeInputStream(fis, enc);
        enc = uin.getEncoding(); 

        InputStreamReader in;
        // A null encoding from getEncoding falls back to the platform default charset.
        if (enc == null)
            in = new InputStreamReader(uin);
        else
            in = new InputStreamReader(uin,enc);
        
        return new BufferedReader(in);
    }

    /**
     * Performs an MD5 checksum on the file and returns the string representation of it.
     * 
     * @param fullFileName
     * @return checksum result as a String
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws DigestException
     */
    public static String computeChecksum(String fullFileName) throws NoSuchAlgorithmException, IOException, DigestException {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        final byte[] buffer = new byte[8096];
        int bytes;
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fullFileName))) {
            bytes = bis.read(buffer);
            while (bytes > 0) {
                md.update(buffer, 0, bytes);
                bytes = bis.read(buffer);
            }
            final byte[] digest = md.digest();
            
            final StringBuilder digestAsHexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Bytes are sign-extended to int before formatting. For example 0x0f gives "f",
                // padded to "0f", and (byte)0xab gives "ffffffab", trimmed to "ab". The MD5 result
                // is always 32 hex characters.
                String digit = Integer.toHexString(digest[i]);
                if (digit.length() == 1) {
                    digestAsHexString.append("0");
                    digestAsHexString.append(digit);
                } else {
                    if (digit.length() > 2) {
                        // negative bytes are sign-extended, keep only the low byte
                        digestAsHexString.append(digit.substring(digit.length() - 2));
                    } else {
                        digestAsHexString.append(digit);
                    }
                }
            }

            return digestAsHexString.toString();
        }
    }

    /**
     * Implementation of Enumeration that represents the list of files that will make up the sequence.
     * 
     */
    private static class ListOfFiles implements Enumeration<InputStream> {
        private final String[] listOfFiles;
        private int current = 0;

        private ListOfFiles(String[] listOfFiles) {
            this.listOfFiles = listOfFiles;
        }

        public boolean hasMoreElements() {
            return current < listOfFiles.length;
        }

        public InputStream nextElement() {
            if (!hasMoreElements()) {
                throw new NoSuchElementException("No more files.");
            } else {
                InputStream is = null;
                try {
                    String nextElement = listOfFiles[current];
                    // The index advances before the open, so a missing file is not retried on the
                    // next call. In that case this call returns null.
                    current++;
                    is = new FileInputStream(nextElement);
                } catch (FileNotFoundException e) {
                    System.out.println("ListOfFiles: " + e);
                }
                return is;
            }
        }
    }

    /**
     * Regular expression file filter. Accepts files whose whole name matches the pattern, optionally ignoring case.
     *
     */
    private static class RegexFileFilter implements FileFilter {
        /**
         * When set, both the pattern and each file name are lower-cased before matching.
         */
        protected boolean ignoreCase;
        protected Pattern pattern;

        public RegexFileFilter(String regex) {
            this(regex, true);
        }
        
        public RegexFileFilter(String regex, boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            // Case folding lowers both the pattern text and the file name before matching. The
            // pattern is not compiled with a case-insensitive flag. matches() requires the whole
            // name to match, so "conf.*" does not accept "myconf.xml".
            String pt = ignoreCase ? regex.toLowerCase() : regex;
            pattern = Pattern.compile(pt);
        }
        
        public boolean accept(File file) {
            String filename = ignoreCase ? file.getName().toLowerCase() : file.getName();
            boolean result = pattern.matcher(filename).matches();
            if (log.isDebug()) {
                log.debug("Matching " + filename + " against " + pattern.pattern() + ". Result: " + result);
            }
            return result;
        }
    }
    
    /**
     * This accepts every entry. copyFiles uses it as the default filter.
     */
    static class AllFileFilter implements FileFilter {

        public boolean accept(File pathname) {
            return true;
        }
    }
    
    public static class ExtensionFileFilter implements FileFilter {
        
        protected String extension;
        protected boolean ignoreCase;
        
        public ExtensionFileFilter(String extension) {
            this(extension, true);
        }
        
        public ExtensionFileFilter(String extension, boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            this.extension = ignoreCase ? extension.toLowerCase() : extension;
        }

        public boolean accept(File pathname) {
            // The test is a plain suffix, so an extension of "xml" also accepts "fooxml". Pass
            // ".xml" to require the dot.
            return ignoreCase ? pathname.getName().toLowerCase().endsWith(this.extension) : pathname.getName().endsWith(this.extension);
        }    
    }
}
