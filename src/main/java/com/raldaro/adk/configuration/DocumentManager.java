/*
 * Stores XML documents as files in a DOCUMENT folder inside the directory named by the
 * com.raldaro.adk.conf system property, and maps document and directory names to file names and
 * back. Every operation that touches the disk resolves its path against that folder and refuses
 * any path that normalizes outside it. Saving checks that the text is valid XML before writing it
 * as UTF-8. Reading wraps one document, or a whole directory tree read recursively, in an ADK.Data
 * element. Saves, deletes and renames are announced through the optional communications service as
 * VIEW_CHANGED_NOTIFICATION messages.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.nio.charset.MalformedInputException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class DocumentManager {
    /**
     * checkXMLValidity removes this three-character prefix before parsing, so text that starts
     * with it is validated from its fourth character.
     */
    public static final String UTF8_BOM = "\u00ef\u00bb\u00bf";

    /**
     * Sent in the Action property of change notifications: saves send ADDED or CHANGED, removals
     * send DELETED and renames send RENAMED.
     */
    public enum DocumentAction {ADDED, CHANGED, DELETED, RENAMED }

    private static final Log log = new Log(DocumentManager.class.getName());

    /**
     * Root for every document; each directory and document name passed to the public methods is
     * relative to it.
     */
    private final File documentDirectory;
    /**
     * May be null, in which case broadcastDocumentChange sends nothing.
     */
    private final CommunicationsService commsService;

    /**
     * Stands for a space in document and directory names, while names on disk carry a real space;
     * toDirName("my_20docs") gives "my docs" and fromDirName reverses it.
     */
    private static final String SPACE_REPLACEMENT = "_20";

    /**
     * Makes the name safe through FileUtils, turns each _20 back into a space and appends .xml
     * unless the name already ends with it in any case, so a name ending in ".XML" gets no second
     * suffix.
     */
    public static String toFileName(String documentName) {
        String actualDocumentName = FileUtils.convertToSafeFileName(documentName, false).replace(SPACE_REPLACEMENT, " ");

        if (!actualDocumentName.toLowerCase().endsWith(".xml"))
            actualDocumentName = actualDocumentName + ".xml";

        return actualDocumentName;
    }

    public static String toDirName(String dirName) {
        return dirName.replace(SPACE_REPLACEMENT, " ");
    }

    /**
     * Returns the part before the last separator, treating backslashes as slashes and ignoring one
     * trailing slash: "a\\b\\c" gives "a/b", "a/b/" gives "a", and null, empty or a separator-free
     * name gives "". "a/" gives "a", because after the trailing slash is dropped no separator
     * remains.
     */
    private static String getParentPath(String dir) {
        if (Strings.isNullOrEmpty(dir))
            return "";

        String directory = dir.replace('\\', '/');

        int pos = directory.lastIndexOf('/');

        if (pos == -1)
            return "";              // at top level

        if (pos == directory.length() - 1) // lose trailing / (if any)
        {
            directory = directory.substring(0, directory.length() - 1);
            pos = directory.lastIndexOf('/');
        }

        if (pos != -1)
            directory = directory.substring(0, pos);

        return directory;
    }

    public static String fromDirName(String dirName) {
        return dirName.replace(" ", SPACE_REPLACEMENT);
    }

    /**
     * Both paths are made absolute and normalized, so segments such as ".." are resolved before
     * the prefix test. Path.startsWith compares whole name elements, so a sibling such as
     * DOCUMENT2 does not count as inside DOCUMENT. A path the platform cannot convert counts as
     * outside.
     */
    private boolean isInDocumentDirectory(File file) {
        try {
            Path base = documentDirectory.toPath().toAbsolutePath().normalize();
            return file.toPath().toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Reverses toFileName: converts back from the safe form, replaces spaces with _20 and drops a
     * trailing .xml in any case. For a name the FileUtils step leaves unchanged, "Report One.xml"
     * becomes "Report_20One".
     */
    public static String toDocumentName(String fileName) {
        String documentName = FileUtils.convertFromSafeFileName(fileName).replace(" ", SPACE_REPLACEMENT);

        if (documentName.toLowerCase().endsWith(".xml"))
            documentName = documentName.substring(0, documentName.length() - 4);

        return documentName;
    }

    /**
     * Builds a manager that sends no change notifications.
     */
    public DocumentManager() {
        this(null);
    }

    public DocumentManager(CommunicationsService commsService) {
        this.commsService = commsService;
        // If the property is unset, the parent is null and DOCUMENT is resolved against the
        // working directory.
        documentDirectory = new File(System.getProperty("com.raldaro.adk.conf"), "DOCUMENT");
    }

    public boolean isDirectoryOrFilePresent(String dirOrFileName) {
        // The name is tried first as a directory, with _20 turned into spaces and one trailing
        // slash removed. If that fails, it is tried as a document file with .xml added.
        File fileOrDir = new File(documentDirectory, toDirName(dirOrFileName.replaceFirst("[\\/]$", ""))); // strip trailing separator if exists

        if (isInDocumentDirectory(fileOrDir) && fileOrDir.exists())
            return true;
        else {
            fileOrDir = new File(documentDirectory, DocumentManager.toFileName(dirOrFileName));

            if (isInDocumentDirectory(fileOrDir) && fileOrDir.exists())
                return true;
        }

        // Only the negative result is logged.
        if (log.isDebug())
            log.debug("isDirectoryPresent(" + dirOrFileName + ") returned " + false);
        return false;
    }

    public boolean createDirectory(String relativeDirName) {
        File dir = new File(documentDirectory, toDirName(relativeDirName));
        // mkdirs also creates missing parents, but it returns false when the directory already
        // exists, so false does not always mean failure.
        boolean result = isInDocumentDirectory(dir) && dir.mkdirs();

        if (log.isDebug())
            log.debug("createDirectory(" + relativeDirName + ") returned " + result);
        return result;
    }

    public void saveDocument(String relativeDirName, String documentName, CharSequence textToSave) throws ADKException {
        String actualDirName = toDirName(relativeDirName);
        String fileName = toFileName(documentName);

        File fullyQualifiedDir = new File(documentDirectory, actualDirName);

        try {
            // Both the directory and the target file are checked before anything is created on
            // disk. A rejection here is caught below and rethrown as ADKException.
            if (!isInDocumentDirectory(fullyQualifiedDir) || !isInDocumentDirectory(new File(fullyQualifiedDir, fileName)))
                throw new IllegalArgumentException("Document path is outside the document directory");

            createDirectory(actualDirName);

            // Null or empty text only creates the directory, and the directory itself is announced
            // as ADDED.
            if (textToSave == null || Strings.isNullOrEmpty(textToSave.toString()))
                broadcastDocumentChange(relativeDirName, DocumentAction.ADDED);
            else {
                // Validation comes before the writer is opened, so invalid text leaves any
                // existing file untouched.
                checkXMLValidity(textToSave);

                File file = new File(fullyQualifiedDir, fileName);

                // Decided before writing, because the file exists afterwards in either case.
                DocumentAction action = file.exists() ? DocumentAction.CHANGED : DocumentAction.ADDED;

                PrintWriter writer = new PrintWriter(FileUtils.createUTF8Writer(file));
                writer.print(textToSave);
                writer.close();

                // The path keeps the caller's directory name with its _20 tokens but uses the
                // spaced file name; broadcastDocumentChange strips the .xml.
                broadcastDocumentChange(relativeDirName + "/" + fileName, action);
            }
        } catch (Exception exception) {
            throw new ADKException("Unable to write document " + documentName + " to directory " + fullyQualifiedDir, exception);
        }
    }

    private void broadcastDocumentChange(String path, DocumentAction documentAction) {
        if (commsService != null) {
            // A trailing .xml in any case is cut so that clients see the document name:
            // "dir/Report One.xml" is sent as viewPath "dir/Report One".
            String clientPath = path.toLowerCase().endsWith(".xml") ? path.substring(0, path.length() - 4) : path;

            Map<String, String> properties = new HashMap<>();
            properties.put("viewPath", clientPath);
            properties.put("Action", documentAction.name());

            commsService.broadcastMessage(new Message(MessageType.VIEW_CHANGED_NOTIFICATION, properties));
        }
    }

    /**
     * Returns null when neither name exists or the target lies outside the root. A directory comes
     * back as a tree of its contents and a file as a single element holding its text, both inside
     * an ADK.Data wrapper. Read and parse failures become ADKException.
     */
    public Element readDocument(String relativeDirName, String documentName) throws ADKException {
        String actualDirName = toDirName(relativeDirName);
        String fileName = toFileName(documentName);
        File documentFile = new File(new File(documentDirectory, actualDirName), fileName);

        if (!documentFile.exists()) {
            // Try it without the xml - directories don't have them
            fileName = fileName.substring(0, fileName.length() - 4);
            documentFile = new File(new File(documentDirectory, actualDirName), fileName);

            if (!documentFile.exists()) {
                if (log.isDebug())
                    log.debug("readDocument " + documentFile + " - no document");
                return null;
            }
        }

        if (!isInDocumentDirectory(documentFile)) {
            if (log.isDebug())
                log.debug("readDocument " + documentFile + " - no document");
            return null;
        }

        try {
            if (documentFile.isDirectory())
                return doReadDirectory(documentFile, true);
            else
                return doReadDocument(documentFile, documentName, true);
        } catch (Exception ioe) {
            throw new ADKException("Failed to read document: " + documentFile.getAbsolutePath(), ioe);
        }
    }

    private Element doReadDocument(File documentFile, String fileName, boolean isRoot) throws Exception {
        FileInputStream fileInputStream = new FileInputStream(documentFile);

        try {
            String fileContents = null;

            try {
                // Read in the text first and see if it is valid XML
                fileContents = FileUtils.readUTF8FileContents(documentFile, true);
            } catch (MalformedInputException mie) // doesn't seem to be UTF-8 - read with the default encoding
            {
                // Falls back to the platform default encoding when the bytes are not valid UTF-8.
                fileContents = FileUtils.readFileContents(documentFile.getCanonicalPath());
            }

            checkXMLValidity(fileContents);

            Element doc = new Element(toDocumentName(fileName));

            doc.setText(fileContents);

            Element top;

            if (isRoot) {
                top = new Element("ADK.Data");

                top.addContent(doc);
            } else
                top = doc;

            if (log.isDebug())
                log.debug("readDocument " + documentFile + "  returned " + XMLHelper.toNiceString(top));

            return top;
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Relies on XMLHelper.parse to reject invalid text; the parsed result is discarded.
     */
    private void checkXMLValidity(CharSequence content) throws ADKException {
        String text = content.toString();

        if (text.startsWith(UTF8_BOM)) {
            // Check XML validity without UTF8 BOM
            XMLHelper.parse(text.substring(3));
        } else {
            XMLHelper.parse(text);
        }
    }

    /**
     * Builds an element named after the directory, with spaces turned into _20, and adds one child
     * for each entry. Subdirectories are read recursively with isRoot false, so only the outermost
     * call adds the ADK.Data wrapper. Files ending in .dll are skipped; every other file must be
     * valid XML or the whole read fails.
     */
    private Element doReadDirectory(File directory, boolean isRoot) throws Exception {
        File[] filesInDir = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name != null && !name.toLowerCase().endsWith(".dll");
            }
        });

        Element dir = new Element(DocumentManager.fromDirName(directory.getName()));

        for (File file : filesInDir) {
            if (file.isDirectory())
                dir.addContent(doReadDirectory(file, false));
            else if (!file.getName().equals(".") && !file.getName().equals("..")) // don't look up the tree
            {
                dir.addContent(doReadDocument(file, toDocumentName(file.getName()), false));
            }
        }

        Element top;

        if (isRoot) {
            top = new Element("ADK.Data");

            top.addContent(dir);

            if (log.isDebug())
                log.debug("doReadDirectory " + directory + "  returned " + XMLHelper.toNiceString(top));
        } else
            top = dir;

        return top;
    }

    public String[] listDocumentsInDirecory(String relativeDirName) {
        File directory = new File(documentDirectory, toDirName(relativeDirName));
        // File.list returns null for a missing path or a non-directory; this case and a path
        // outside the root both produce an empty array.
        String[] fileNames = isInDocumentDirectory(directory) ? directory.list() : null;

        if (fileNames == null)
            fileNames = Strings.EMPTY_STRING_ARRAY;
        else
            for (int fi = 0; fi < fileNames.length; fi++)
                fileNames[fi] = DocumentManager.toDocumentName(fileNames[fi]);

        if (log.isDebug())
            log.debug("listDocumentsInDirecory(" + relativeDirName + ") returned " + Arrays.toString(fileNames));
        return fileNames;
    }

    /**
     * Treats name first as a .xml file and otherwise as a directory, which is deleted together
     * with its contents. In the fallback, DELETED is announced even when nothing was found, and
     * the name alone is used when the parent is ".". The result reflects the file delete, or is
     * true once an existing directory has been passed to deleteDirectoryAndContents.
     */
    public boolean removeDocument(String relativeDirName, String name) {
        boolean result = false;
        String documentName = toFileName(name);
        File documentFile = new File(new File(documentDirectory, toDirName(relativeDirName)), toFileName(documentName));

        if (isInDocumentDirectory(documentFile) && documentFile.exists()) {
            if (documentFile.isDirectory()) {
                FileUtils.deleteDirectoryAndContents(documentFile);
                result = true;
            } else
                result = documentFile.delete();

            broadcastDocumentChange(relativeDirName + "/" + DocumentManager.toFileName(documentName), DocumentAction.DELETED);
        } else {
            documentFile = new File(new File(documentDirectory, toDirName(relativeDirName)), toDirName(name));

            if (isInDocumentDirectory(documentFile) && documentFile.exists()) {
                FileUtils.deleteDirectoryAndContents(documentFile);
                result = true;
            }

            if (relativeDirName.equals("."))
                broadcastDocumentChange(name, DocumentAction.DELETED);
            else
                broadcastDocumentChange(relativeDirName + "/" + name, DocumentAction.DELETED);
        }

        if (log.isDebug())
            log.debug("removeDocument(" + relativeDirName + ", " + name + ") returns " + result);
        return result;
    }

    /**
     * Looks for oldName with .xml first and then for the bare directory name. A directory keeps
     * newName as a directory name, while a file gets .xml appended. The target is checked against
     * the root before renameTo. RENAMED is announced whenever the source exists, even if the
     * rename itself fails.
     */
    public boolean renameDocument(String parentPath, String oldName, String newName) {
        File documentFile = new File(new File(documentDirectory, toDirName(parentPath)), toFileName(oldName));
        boolean result = false;

        if (isInDocumentDirectory(documentFile) && documentFile.exists()) {
            if (documentFile.isDirectory()) {
                File toFile = new File(new File(documentDirectory, toDirName(parentPath)), toDirName(newName));
                result = isInDocumentDirectory(toFile) && documentFile.renameTo(toFile);

                broadcastDocumentChange(parentPath + "/" + newName, DocumentAction.RENAMED);
            } else {
                File toFile = new File(new File(documentDirectory, toDirName(parentPath)), toFileName(newName));
                result = isInDocumentDirectory(toFile) && documentFile.renameTo(toFile);

                broadcastDocumentChange(parentPath + "/" + DocumentManager.toFileName(newName), DocumentAction.RENAMED);
            }
        } else {
            documentFile = new File(new File(documentDirectory, toDirName(parentPath)), toDirName(oldName));

            if (isInDocumentDirectory(documentFile) && documentFile.exists()) {
                File toFile = new File(new File(documentDirectory, toDirName(parentPath)), toDirName(newName));
                result = isInDocumentDirectory(toFile) && documentFile.renameTo(toFile);

                broadcastDocumentChange(parentPath + "\\" + newName, DocumentAction.RENAMED);
            }
        }

        if (log.isDebug())
            log.debug("removeDocument(" + parentPath + ", " + oldName + ", " + newName + ") returns " + result);
        return result;
    }

    /**
     * Each call returns a new inner accessor bound to this manager, which exposes the private
     * getParentPath for tests.
     */
    public DocumentManagerTestAccessor getTestAccessor() {
        return new DocumentManagerTestAccessor();
    }

    public class DocumentManagerTestAccessor {
        public String getParent(String path) {
            return DocumentManager.getParentPath(path);
        }
    }
}
