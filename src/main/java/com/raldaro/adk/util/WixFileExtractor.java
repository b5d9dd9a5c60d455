/*
 * Reads a WiX installer source file and turns it into a list of installed files, each pairing a
 * build source path with a destination path. The inner FileExtractor splits the file into
 * space-separated tokens and follows its Directory, Component, ComponentRef, File, include and
 * conditional instructions. It keeps the open directories in the shared directoryDeque and records
 * each File under the innermost open Component in the shared componentMap. Conditions are
 * evaluated through Comparison against a properties file, which must be loaded before parsing
 * starts. After parsing, the files of every component are merged into a set keyed by destination,
 * sorted, and then either printed or copied from a source root to a target root.
 */
package com.raldaro.adk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WixFileExtractor {

    /**
     * Keyed by the Id attribute value exactly as tokenized, quotes included; ComponentRef lookups
     * match only because they keep the quotes too. A later Component with the same Id replaces the
     * earlier entry.
     */
    private Map<String,Component> componentMap = new HashMap<String,Component>();
    /**
     * FileDetails compares by destination alone, so two entries with the same destination collapse
     * into whichever was added first.
     */
    private Set<FileDetails> fileSet = new HashSet<FileDetails>();
    /**
     * Stack of the Directory elements open at the current token; push adds to the front, so the
     * head is the innermost directory and the tail the outermost.
     */
    private Deque<DirectoryDetails> directoryDeque = new LinkedList<DirectoryDetails>();
    /**
     * Comparison reads "${...}" keys from here and FileDetails fills "{{...}}" placeholders from
     * here, both while parsing is under way.
     */
    private Properties properties;
    /**
     * Lower-cased once so that file() can match it against a lower-cased source path.
     */
    private String ignoreSource;

    /**
     * The order of steps matters: properties and ignoreSource must be set before parseFile,
     * because conditions and FileDetails read them during parsing. In print mode pSourceDir and
     * pTargetDir are null.
     */
    private void extractFiles(String wixFileName,String propertiesFileName,String pIgnoreSource,String pSourceDir,String pTargetDir) throws Exception {
        this.ignoreSource = pIgnoreSource.toLowerCase();
        this.properties = new Properties();
        try (FileReader fileReader = new FileReader(propertiesFileName)) {
            properties.load(fileReader);
        }
        FileExtractor fileExtractor = new FileExtractor();
        fileExtractor.parseFile(wixFileName);
        // Every component ever defined adds its files here, whether or not a ComponentRef named
        // it. Entries that componentRef already added are absorbed by the set, because their
        // destinations repeat.
        for (Component component : componentMap.values())
            component.addFileDetailsToList(fileSet);

        List<FileDetails> fileDetailsList = new ArrayList<FileDetails>();
        fileDetailsList.addAll(fileSet);
        // Plain String order, so case matters: "B\x" sorts before "a\x".
        Collections.sort(fileDetailsList, new Comparator<FileDetails>() {
            @Override
            public int compare(FileDetails fd1, FileDetails fd2) {
                return fd1.getDestination().compareTo(fd2.getDestination());
            }
        });

        // Both roots are checked before the loop, so a missing root fails before anything is
        // printed or copied.
        File sourceDir = null;
        if (pSourceDir != null) {
            sourceDir = new File(pSourceDir);
            if (!sourceDir.exists())
                throw new Exception("Source directory does not exist " + pSourceDir);
        }
        File targetDir = null;
        if (pTargetDir != null) {
            targetDir = new File(pTargetDir);
            if (!targetDir.exists())
                throw new Exception("Target directory does not exist " + pTargetDir);
        }
        // With no source root, each entry prints as "destination <--- source"; otherwise source is
        // resolved under sourceDir and destination under targetDir.
        for (FileDetails fileDetails : fileDetailsList) {
            if (sourceDir == null)
                System.out.println(fileDetails);
            else
                fileDetails.copySourceToDestination(sourceDir, targetDir);
        }
    }

    /**
     * One "$(variable) operator operand" term of an <?if ?> condition. The constructor strips "$("
     * and ")" from the variable and "{{" and "}}" from the operand, so "$(var.TrueConstant)"
     * becomes "var.TrueConstant" and "{{${jre}}}" becomes "${jre}".
     */
    class Comparison {

        private String wixVariable;
        private String antProperty;
        private String comparison;

        public Comparison(String pWixVariable,String pAntProperty,String pComparison) {
            if (pWixVariable != null)
                this.wixVariable = pWixVariable.replace("$(", "").replace(")", "");
            if (pAntProperty != null)
                this.antProperty = pAntProperty.replace("{{", "").replace("}}", "");
            this.comparison = pComparison;
        }

        /**
         * Only comparisons against var.TrueConstant are accepted, so the result depends on the
         * operand alone. A "${...}" operand is looked up using its whole text as the key, "${" and
         * "}" included, and its trimmed, lower-cased value must be true, false, yes or no. Any
         * other operand, such as the literal true or false passed by ifElement, is used as it
         * stands. "=" gives true for true or yes, and "!=" gives true for false or no. So with
         * jre=Yes, "= {{${jre}}}" is true and "!= {{${jre}}}" is false.
         */
        public boolean isTrue() throws Exception {
            if (wixVariable == null)
                throw new Exception("No WIX variable found");
            else if (!wixVariable.equals("var.TrueConstant"))
                throw new Exception("Can't evaluate WIX variable " + wixVariable + "; expected " +
                        "a comparison to var.TrueConstant");
            if (antProperty == null)
                throw new Exception("No Ant property or constant found");
            String property = null;
            if (antProperty.startsWith("${")) {
                property = properties.getProperty(antProperty);
                if (property == null)
                    throw new Exception("Can't find Ant property " + antProperty);
                property = property.toLowerCase().trim();
                if (!property.equals("true") && !property.equals("false") && !property.equals("yes") &&
                        !property.equals("no"))
                    throw new Exception("Expected Ant property " + antProperty + " to have a boolean value; " +
                            "but value is " + property);
            } else
                property = antProperty;
            if (comparison == null)
                throw new Exception("No comparison found");
            if (comparison.equals("=")) {
                return property.equals("true") || property.equals("yes");
            } else if (comparison.equals("!=")) {
                return property.equals("false") || property.equals("no");
            } else
                throw new Exception("Can't evaluate comparison " + comparison);
        }

        @Override
        public String toString() {
            return wixVariable + " " + comparison + " " + antProperty;
        }
    }

    /**
     * Makes one pass over one file. Each token goes to handleToken, which dispatches on the
     * element name and lets the matching handler consume that element's remaining tokens. The
     * reader position, the component stack and the if nesting state belong to each instance.
     * Components, files and directories go to the enclosing WixFileExtractor's shared fields, so
     * an extractor for an included file adds to the same results.
     */
    class FileExtractor {

        private BufferedReader reader;
        /**
         * Null before the first read, which makes readNextToken fetch a line.
         */
        private String line;
        /**
         * Index of the next unread character in line; reset to zero whenever a new line is read.
         */
        private int charNo = 11111;
        private int lineNo = 0;
        private String fileName;
        /**
         * The head is the innermost open Component that is not skipped; file() adds to it.
         */
        private Deque<Component> componentStack = new LinkedList<Component>();
        /**
         * Depth of open Component elements, -1 outside any. Unlike componentStack, it also counts
         * skipped components.
         */
        private int componentLevel = -1;
        /**
         * Depth of open <?if?> and <?ifdef?> blocks, -1 outside any.
         */
        private int ifLevel = -1;
        /**
         * While true, components, refs and files are ignored until the <?endif?> that closes the
         * if at skipToLevel; ifs nested inside meanwhile change only ifLevel.
         */
        private boolean skipIf;
        private int skipToLevel;
        /**
         * Kept so that include() can resolve names against this file's directory.
         */
        private File file;

        public FileExtractor() {
        }

        /**
         * The canonical path serves only the messages built by location(). The reader is closed in
         * finally even when a handler throws.
         */
        void parseFile(String pFileName) throws Exception {
            file = new File(pFileName);
            fileName = file.getCanonicalPath();
            reader = new BufferedReader(FileUtils.createUTF8Reader(file));
            try {
                line = null;
                String token = readNextToken();
                while (token != null) {
                    handleToken(token);
                    token = readNextToken();
                }
            } finally {
                reader.close();
            }
        }

        /**
         * Unlisted elements reach default. Their attribute tokens then come back through here one
         * at a time and are ignored too, since none equals a case label.
         */
        private void handleToken(String token) throws Exception {
            switch (token) {
                case "<?xml":
                    readUntilTokenEndsWith("?>");
                    break; // <?xml ... ?>
                case "<!--":
                    // Ends only at a token exactly equal to "-->", so the closing marker must be
                    // separated by a space from the comment text.
                    readUntilTokenEquals("-->");
                    break; // <!-- ... -->
                case "<?define":
                    readUntilTokenEndsWith("?>");
                    break;   // <?define ... ?>
                case "<Wix":
                    readUntilTokenEndsWith(">"); // <Wix>...
                    break;
                case "<CustomAction":
                    readUntilTokenEndsWith(">"); // <CustomAction> ... </CustomAction>
                    break;
                case "<Product":
                    readUntilTokenEndsWith(">"); // <Product>
                    break;
                case "<Package":
                    readUntilTokenEndsWith(">"); // <Package>
                    break;
                case "<Directory":
                    directory();                                        // <Directory Name="dir"
                    break;
                case "</Directory>":
                    directoryEnd();
                    break;
                case "<Component":
                    component();                                       // <Component Id="id"...
                    break;
                case "</Component>":
                    componentEnd();
                    break;
                case "<ComponentRef":
                    componentRef();
                    break;
                case "<File":
                    file();
                    break;                                            // <File Name="name" Source="..." ... />
                case "<?if":
                    ifElement();
                    break;                                              // <?if $(varname) = true ?>
                case "<?ifdef":
                    ifdef();
                    break;                                              // <?ifdef varname ?>
                case "<?endif?>":
                    endif();
                    break;                                          // <?endif?>
                case "<?include":
                    include();
                    break; // <?include ...?>
                default:
                    break; // ignore unknown elements
            }
        }

        /**
         * Skipping ends only at the endif that matches the if that started it. Example: a false if
         * at level 0 sets skipToLevel 0; a nested if raises ifLevel to 1, its endif lowers it to 0
         * without clearing, and the next endif clears skipIf and returns to -1. Going below -1
         * means there are more endifs than ifs.
         */
        private void endif() throws Exception {
            if (skipIf && ifLevel == skipToLevel) {
                skipIf = false;
                skipToLevel = -1;
            }
            --ifLevel;
            if (ifLevel < -1)
                throw new Exception("Incorrect if/endif nesting " + location());
        }

        /**
         * The condition is never evaluated: only ifLevel rises, so that its <?endif?> balances.
         * Its body is processed unless an enclosing if is skipping.
         */
        private void ifdef() throws IOException {
            ++ifLevel;
            readUntilTokenEndsWith("?>"); // <?ifdef ...
        }

        /**
         * Only a Directory closed by a separate ">" token is pushed; a self-closing one ("/>") has
         * no </Directory> to pop it. Quotes are removed from the name, and when both Name and
         * SourceName are present the later attribute wins.
         */
        private void directory() throws IOException, Exception {
            AtomicBoolean complete = new AtomicBoolean();
            AtomicReference<String> fileSourceRef = new AtomicReference<String>();
            String dirName = readDirectory("Name", "SourceName", complete, fileSourceRef);
            if (dirName == null)
                throw new Exception("Directory element is missing the name attribute " + location());
            // Ignore empty directories
            if (!complete.get())
                directoryDeque.push(new DirectoryDetails(dirName.replace("\"", ""), fileSourceRef.get()));
        }

        /**
         * An empty stack here means more closing than opening Directory elements.
         */
        private void directoryEnd() throws Exception {
            if (directoryDeque.size() == 0)
                throw new Exception("Mismatched opening and closing Directory elements " + location());
            directoryDeque.pop();
        }

        /**
         * The Id keeps its quotes, matching the keys that component() stores. The component must
         * already be defined, earlier in this file or in an include already processed, or an
         * exception stops the run.
         */
        private void componentRef() throws Exception {
            String idRef = readUntilTokenEndsWith(">", "Id");
            // Ignore components that are skipped by a false <?if
            if (idRef != null && !skipIf) {
                Component component = componentMap.get(idRef);
                if (component == null)
                    throw new Exception("ComponentRef refers to unknown component " + location());
                component.addFileDetailsToList(fileSet);
            }
        }

        /**
         * componentLevel rises even for a skipped component, so componentEnd stays balanced. A
         * skipped or Id-less component is neither registered nor pushed.
         */
        private void component() throws IOException {
            ++componentLevel;
            String id = readUntilTokenEndsWith(">", "Id");
            // Ignore components that are skipped by a false <?if
            if (id != null && !skipIf) {
                Component component = new Component(id);
                componentMap.put(id, component);
                componentStack.push(component);
            }
        }

        /**
         * Pops only when not skipping, mirroring the push in component().
         */
        private void componentEnd() throws Exception {
            --componentLevel;
            if (componentLevel < -1)
                throw new Exception("Mismatched component " + location());
            // Skip components that are skipped by a false <?if
            if (!skipIf)
                componentStack.pop();
        }

        /**
         * Adds one FileDetails to the innermost open Component. When Source is absent, the path is
         * built from the nearest ancestor FileSource plus the name. Example: FileSource build\app
         * on an outer Directory, an inner Directory bin and Name="x.dll" give build\app\bin\x.dll.
         */
        private void file() throws IOException, Exception {
            AtomicReference<String> sourceRef = new AtomicReference<String>();
            String fileName = readFile(sourceRef);
            // Skip files that are skipped by a false <?if
            if (!skipIf) {
                if (fileName == null)
                    throw new Exception("File element is missing both the Name and Source attributes " + location());
                if (sourceRef.get() == null) {
                    String fileSource = findFileSource();
                    if (fileSource == null)
                        throw new Exception("File element is missing the Source attribute " + location());
                    else {
                        if (!fileSource.endsWith("\\"))
                            fileSource = fileSource + "\\";
                        sourceRef.set(fileSource + fileName.replace("\"", ""));
                    }
                }
                // componentLevel counts open Component tags, so this rejects a File outside any
                // Component.
                if (componentLevel < 0)
                    throw new Exception("File element is not inside a Component element " + location());
                Component first = componentStack.getFirst();
                String source = sourceRef.get();
                String qualifiedName = toQualifiedName(fileName);
                String lowerName = qualifiedName.toLowerCase();
                // The ignore text is matched against the raw source text, before quotes are
                // removed and placeholders filled. Files whose qualified name ends in version.dll
                // or checksums.txt, in any case, are also dropped.
                if ((ignoreSource == null || !source.toLowerCase().contains(ignoreSource)) &&
                        !lowerName.endsWith("version.dll") && !lowerName.endsWith("checksums.txt"))
                    first.addFileDetails(new FileDetails(sourceRef, qualifiedName));
            }
        }

        /**
         * Walks from the innermost directory outward, prepending each name, until it reaches a
         * directory that carries FileSource. That directory's own name is not used: its FileSource
         * stands in for it and for every directory above it.
         */
        private String findFileSource() throws Exception {
            StringBuilder sb = new StringBuilder();
            Iterator<DirectoryDetails> iterator = directoryDeque.iterator();
            while (iterator.hasNext()) {
                DirectoryDetails directoryDetails = iterator.next();
                if (directoryDetails.getFileSource() != null) {
                    sb.insert(0,directoryDetails.getFileSource()+"\\");
                    return sb.toString();
                } else {
                    sb.insert(0,directoryDetails.getName()+"\\");
                }
            }
            throw new Exception("No parent Directory element had a FileSource attribute " + location());
        }

        /**
         * Walks from the outermost to the innermost directory, so the result is the whole Name
         * chain, for example SourceDir\Program Files\A\bin\x.dll.
         */
        private String toQualifiedName(String fileName) {
            StringBuilder sb = new StringBuilder();
            Iterator<DirectoryDetails> iterator = directoryDeque.descendingIterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next().getName());
                sb.append("\\");
            }
            // When Name is missing or comes before Source, the Source path serves as the name.
            // Only its part after the last backslash is kept, whatever the platform.
            if (fileName.contains("\\")) {
                String source = fileName.replace("\"", "");
                sb.append(source.substring(source.lastIndexOf('\\') + 1));
            } else
                sb.append(fileName.replace("\"", ""));
            return sb.toString();
        }

        @Override
        public String toString() {
            return "FileExtractor(" + fileName + ")";
        }

        /**
         * The token after "<?include" is the file name, resolved against this file's directory. A
         * new extractor parses it at once and writes into the same shared maps and directory
         * stack, with its own if and component state. The rest of the include instruction is then
         * skipped up to "?>".
         */
        private void include() throws Exception {
            String includeFileName = readNextToken();
            File includeFile = new File(file.getParent(), includeFileName);
            if (!includeFile.exists())
                throw new Exception("include refers to unknown file " + location());
            FileExtractor includeExtractor = new FileExtractor();
            includeExtractor.parseFile(includeFile.getCanonicalPath());
            readUntilTokenEndsWith("?>");
        }

        /**
         * Terms form a Comparison once a "$(...)" variable, "=" or "!=" and a "{{...}}" or true/false
         * operand have all been seen, in any order. "<?if $(var.TrueConstant) = {{${jre}}} ?>"
         * tokenises to "$(var.TrueConstant)", "=", "{{${jre}}}" and "?>". The "?>" must be its own
         * token, or the operand attached to it is lost.
         */
        private void ifElement() throws Exception {
            ++ifLevel;
            if (skipIf) // If already skipping, just track the nesting level
                readUntilTokenEndsWith("?>"); // <?if $(.
            else {
                List<Object> ifElementList = new ArrayList<Object>();
                String token = readNextToken();
                String wixVariable = null, antVariable = null, comparison = null;
                while (token != null && !token.endsWith("?>")) {
                    if (token.startsWith("$("))
                        wixVariable = token;
                    else if (token.startsWith("{{"))
                        antVariable = token;
                    else if (token.equals("or") || token.equals("and"))
                        ifElementList.add(token);
                    else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))
                        antVariable = token.toLowerCase();
                    else if (token.equals("=") || token.equals("!="))
                        comparison = token;
                    // A term is complete once all three parts are set; they are then cleared so
                    // the next term starts fresh.
                    if (wixVariable != null && comparison != null && antVariable != null) {
                        ifElementList.add(new Comparison(wixVariable, antVariable, comparison));
                        wixVariable = null;
                        antVariable = null;
                        comparison = null;
                    }
                    token = readNextToken();
                }
                Boolean ifTrue = null;
                String op = null;
                // Terms combine strictly left to right with no precedence, so "A or B and C" is
                // evaluated as (A or B) and C. Each new term is evaluated before it is combined
                // with the running value, so a term that cannot be evaluated fails even when the
                // result is already decided.
                for (Object object : ifElementList) {
                    try {
                        if (object instanceof Comparison) {
                            Comparison c = (Comparison) object;
                            if (ifTrue == null)
                                ifTrue = c.isTrue();
                            else if (op == null)
                                throw new Exception("Missing operator");
                            else if (op.equals("or"))
                                ifTrue = c.isTrue() || ifTrue;
                            else if (op.equals("and"))
                                ifTrue = c.isTrue() && ifTrue;
                            op = null;
                        } else if (object instanceof String)
                            op = object.toString();
                    } catch (Exception exception) {
                        // Errors during evaluation, including a missing operator, end the program
                        // here with status 1 instead of reaching the caller.
                        System.out.println(exception.toString() + location());
                        exception.printStackTrace();
                        System.exit(1);
                    }
                }
                if (op != null)
                    throw new Exception("Dangling operator " + location());
                if (ifTrue == null)
                    throw new Exception("No comparison found " + location());
                // A false condition starts skipping at this nesting level, and endif() clears it
                // at the matching level.
                if (!ifTrue) {
                    if (ifLevel < 0)
                        throw new Exception("Incorrect if nesting " + location());
                    skipIf = true;
                    skipToLevel = ifLevel;
                }
            }
        }

        /**
         * Appended to exception messages; gives the current line number and the whole text of that
         * line.
         */
        private String location() {
            return " in file " + fileName + " at line number " + lineNo + " " + line;
        }

        private void readUntilTokenEndsWith(String end) throws IOException {
            readUntilTokenEndsWith(end, null, null);
        }

        private String readUntilTokenEndsWith(String end, String extractAttribute) throws IOException {
            return readUntilTokenEndsWith(end, extractAttribute, null);
        }

        /**
         * Consumes tokens up to and including the first one that ends with end, capturing the
         * value of attrName1= or attrName2= if either appears. The value keeps its quotes, and the
         * last match wins. A value containing "=" splits into more than two parts and is not
         * captured. Returns null if neither attribute appears or the file ends first.
         */
        private String readUntilTokenEndsWith(String end, String attrName1, String attrName2) throws IOException {
            String attributeValue = null;
            String token = readNextToken();
            while (token != null && !token.endsWith(end)) {
                if ((attrName1 != null && token.startsWith(attrName1 + "=")) ||
                        (attrName2 != null && token.startsWith(attrName2+"=")) ) {
                    String[] parts = token.split("=");
                    if (parts.length==2)
                        attributeValue = parts[1];
                }
                token = readNextToken();
            }
            return attributeValue;
        }

        /**
         * Source sets sourceRef, while both Source and Name set the returned value, so whichever
         * comes last becomes the name. For example, Name="a.dll" Source="x\b.dll" returns the
         * Source text, which toQualifiedName then trims to b.dll.
         */
        private String readFile(AtomicReference<String> sourceRef) throws IOException {
            String attributeValue = null;
            String token = readNextToken();
            while (token != null && !token.endsWith(">")) {
                if (token.startsWith("Source=")) {
                    String[] parts = token.split("=");
                    if (parts.length==2)
                        sourceRef.set(parts[1]);
                }
                if (token.startsWith("Source=") || token.startsWith("Name=")) {
                    String[] parts = token.split("=");
                    if (parts.length==2)
                        attributeValue = parts[1];
                }
                token = readNextToken();
            }
            return attributeValue;
        }

        /**
         * Unlike the other readers, this one stops only at a token exactly equal to ">" or "/>"
         * and records which one through complete. FileSource is taken whole after its "=", with
         * quotes removed, so it may itself contain "=".
         */
        private String readDirectory(String attrName1, String attrName2, AtomicBoolean complete,
                                     AtomicReference<String> fileSourceRef) throws IOException {
            String attributeValue = null;
            String token = readNextToken();
            while (token != null) {
                if (token.startsWith("FileSource="))
                    fileSourceRef.set(token.substring("FileSource=".length()).replace("\"",""));
                if ( (attrName1!=null && token.startsWith(attrName1+"=")) ||
                    (attrName2!=null && token.startsWith(attrName2+"=")))  {
                    String[] parts = token.split("=");
                    if (parts.length==2)
                        attributeValue = parts[1];
                }
                if (token.equals(">")) {
                    complete.set(false);
                    break;
                } else if (token.equals("/>")) {
                    complete.set(true);
                    break;
                }
                token = readNextToken();
            }
            return attributeValue;
        }

        /**
         * Tokens read here are discarded.
         */
        private void readUntilTokenEquals(String endToken) throws IOException {
            String token = readNextToken();
            while (token != null && !token.equals(endToken))
                token = readNextToken();
        }

        /**
         * Returns the next token, an empty string for a blank line, or null at end of file; no
         * token spans two lines. Only the space character separates tokens, and leading spaces are
         * skipped. A quote starts a quoted run that may contain spaces, and the token ends just
         * after the matching closing quote. So Name="Program Files"/> yields Name="Program Files"
         * and then />.
         */
        private String readNextToken() throws IOException {
            if (line == null || charNo >= line.length()) {
                line = reader.readLine();
                if (line == null)
                    return null;
                ++lineNo;
                charNo = 0;
            }
            while (charNo<line.length() && line.charAt(charNo)==' ')
                ++charNo;
            char until = ' ';
            char c = ' ';
            boolean insideQuotes = false;
            StringBuilder sb = new StringBuilder();
            while (charNo < line.length()) {
                c = line.charAt(charNo++);
                if (insideQuotes) {
                    sb.append(c);
                    if (c == until)
                        break;
                } else if (c == ' ')
                    break;
                else {
                    sb.append(c);
                    if (c == '"' || c == '\'') {
                        insideQuotes = true;
                        until = c;
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * Three arguments print the sorted list, five arguments copy the files from the source root to
     * the target root, and any other count prints the usage text. Any exception ends the run with
     * status 1.
     */
    public static void main(String[] args) {
        WixFileExtractor ex = new WixFileExtractor() ;
        try {
            if (args.length == 5)
                ex.extractFiles(args[0], args[1], args[2], args[3], args[4]);
            else if (args.length == 3)
                ex.extractFiles(args[0], args[1], args[2], null, null);
            else {
                System.out.println("Usage is either:");
                System.out.println();
                System.out.println("WixFileExtractor WIX-file-name properties-file-name ignore-directory");
                System.out.println();
                System.out.println("  which prints the destination and source file names");
                System.out.println();
                System.out.println("  or");
                System.out.println();
                System.out.println("WixFileExtractor WIX-file-name properties-file-name ignore-directory source-directory target-directory");
                System.out.println();
                System.out.println("  which copies the source files from the source directory into the " +
                        "target file name in the target directory");
                System.out.println();
                System.out.println("  where");
                System.out.println("    WIX-file-name        = the WIX file that the installer is created from");
                System.out.println("    properties-file-name = the name of a file containing all the properties " +
                        "in the build");
                System.out.println("    ignore-directory     = the name of a source directory to ignore; " +
                        "typically this is the JRE directory");
                System.out.println("    source-directory     = the optional root directory of the source files");
                System.out.println("    target-directory     = the optional root directory of the target files");
            }
        } catch (Exception exception) {
            System.out.println("Extract failed due to " + exception);
            exception.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Equality and hash use the destination alone, so a set holds one entry per destination.
     */
    class FileDetails {

        private String source;
        private String destination;

        /**
         * Quotes are removed from the source and one placeholder is filled. A destination under
         * SourceDir\Program Files that contains \Diagnostic Server\ keeps only the part after it:
         * SourceDir\Program Files\A\Diagnostic Server\bin\x.dll becomes bin\x.dll.
         */
        public FileDetails(AtomicReference<String> sourceRef,String pDestination) {
            this.source = replaceProperties(sourceRef.get().replace("\"", ""));
            this.destination = pDestination;
            if (this.destination.startsWith("SourceDir\\Program Files") && this.destination.contains("\\Diagnostic Server\\")) {
                int index = this.destination.indexOf("\\Diagnostic Server\\");
                this.destination = this.destination.substring(index+"\\Diagnostic Server\\".length());
            }
            this.destination = replaceProperties(this.destination);
        }

        /**
         * Only the first placeholder's name is looked up, but every occurrence of that same
         * placeholder is replaced. With build.dir=out, "{{build.dir}}\x\{{build.dir}}" gives
         * "out\x\out". A different second placeholder, or an unknown one, stays as it is.
         */
        private String replaceProperties(String s) {
            if (!s.contains("{{"))
                return s;
            String result = s, name;
            name = result.substring(result.indexOf("{{")+2);
            name = name.substring(0, name.indexOf("}}"));
            Object object = properties.get(name);
            if (object != null)
                result = result.replace("{{"+name+"}}",object.toString());
            return result;
        }

        /**
         * Each path is resolved relative to its root, and the destination's missing parent
         * directories are created before copying.
         */
        public void copySourceToDestination(File sourceDir, File targetDir) throws IOException {
            File sourceFile = new File(sourceDir, source);
            if (!sourceFile.exists())
                throw new IOException("Can't find source file " + sourceFile);
            File destinationFile = new File(targetDir, destination);
            destinationFile.getParentFile().mkdirs();
            FileUtils.copyFile(sourceFile, destinationFile);
        }

        public String getDestination() {
            return destination;
        }

        public String getSource() {
            return source;
        }

        @Override
        public String toString() {
            return destination + " <--- " + source;
        }

        /**
         * Must stay consistent with equals, which also looks only at destination.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((destination == null) ? 0 : destination.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FileDetails other = (FileDetails) obj;
            if (destination == null) {
                if (other.destination != null)
                    return false;
            } else if (!destination.equals(other.destination))
                return false;
            return true;
        }
    }

    /**
     * Holds the FileDetails of one Component element in document order. addFileDetailsToList
     * copies them into the given collection, where a set drops repeated destinations.
     */
    class Component {

        private String id;
        private List<FileDetails> fileDetailsList = new ArrayList<FileDetails>();

        public Component(String pId) {
            this.id = pId;
        }

        public void addFileDetailsToList(Collection<FileDetails> pFileList) {
            pFileList.addAll(fileDetailsList);
        }

        public void addFileDetails(FileDetails fileDetails) {
            fileDetailsList.add(fileDetails);
        }

        @Override
        public String toString() {
            return "Component(" + id + ")";
        }
    }

    /**
     * One open Directory element: its Name and an optional FileSource root. Equality and hash use
     * the name alone.
     */
    class DirectoryDetails {

        private String name;
        private String fileSource;

        public DirectoryDetails(String pName,String pFileSource) {
            this.name = pName;
            this.fileSource = pFileSource;
        }

        public String getName() {
            return name;
        }

        public String getFileSource() {
            return fileSource;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DirectoryDetails other = (DirectoryDetails) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "DirectoryDetails(" + name + ", " + fileSource + ")";
        }
    }
}
