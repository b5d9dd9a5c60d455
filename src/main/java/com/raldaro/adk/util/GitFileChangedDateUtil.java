/*
 * Reads text saved from git whatchanged and pairs each changed path with the date of the first
 * commit that lists it. It then does one of three things: prints that list, merges two such lists
 * to show paths whose dates or presence differ, or sets each file's last-modified time under a
 * directory to that date. readFile is the one parser behind all three actions and returns a
 * TreeSet of FileDetails ordered and deduplicated by lower-cased path. main picks the action from
 * the first argument and prints any exception to standard output.
 */
package com.raldaro.adk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class GitFileChangedDateUtil {

    /**
     * Parses the date text git prints after "Date:" with English day and month names whatever the
     * default locale is; the Z offset makes the parsed instant absolute.
     */
    private static SimpleDateFormat gitFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.ENGLISH);

    /**
     * Display format: with a three-letter month it renders 21 characters, e.g. "05 Mar 21 02:14:09
     * PM", so a bracketed date and a GAP-wrapped date both fill 23 characters, the width of BLANK,
     * and compare columns line up.
     */
    private static SimpleDateFormat myFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss aa");

    /**
     * Empty 23-character column printed in compare output where a path is absent from one side.
     */
    private static final String BLANK = "                       ";
    private static final String GAP = " ";

    public void readAFile(String file) throws IOException, ParseException {
        Set<FileDetails> fileSet = readFile(file);
        for (FileDetails fileDetails : fileSet) {
            System.out.println(fileDetails);
        }
    }

    /**
     * Scans the log line by line, keeping the latest "Date:" value and pairing it with each raw
     * diff entry that follows it. A path already in the set is not replaced, so with git's default
     * newest-first order the kept date is its latest change. Because equality ignores case,
     * "Readme.md" and "README.md" count as one path.
     */
    private Set<FileDetails> readFile(String file) throws IOException, ParseException {
        Set<FileDetails> fileSet = new TreeSet<FileDetails>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // A diff line seen before any Date line carries this text, which gitFormat cannot
            // parse, so the FileDetails constructor throws ParseException and the whole read
            // stops.
            String date = "Unknown";
            while (line != null) {
                if (line.startsWith("Date:")) {
                    // Skips "Date:" plus the three spaces git writes after it: "Date:   Tue Mar 5
                    // 14:14:09 2021 +0100" leaves the text from "Tue".
                    date = line.substring(8);
                } else if (line.startsWith(":")) {
                    // Skips the raw diff prefix, for example ":100644 100644 1234567... 89abcde...
                    // M", which is followed by a tab and then the path. The hash width does not
                    // matter.
                    String file2 = line.substring(line.indexOf('\t') + 1);
                    FileDetails fd = new FileDetails(file2, date);
                    if (!fileSet.contains(fd)) {
                        fileSet.add(fd);
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw e;
        }
        return fileSet;
    }

    /**
     * Walks both name-ordered sets in step, like a merge: the side with the smaller lower-cased
     * name is printed alone and advanced, and equal names advance both sides. The left column is
     * the first file's date and the right column the second's. Example: names a, c against b, c
     * print a on the left, then b on the right, then c only if its formatted dates differ.
     */
    private void compareFiles(String file1, String file2) throws IOException, ParseException {
        Set<FileDetails> fileSet1 = readFile(file1);
        Set<FileDetails> fileSet2 = readFile(file2);
        Iterator<FileDetails> it1 = fileSet1.iterator();
        Iterator<FileDetails> it2 = fileSet2.iterator();
        FileDetails fd1, fd2;
        fd1 = next(it1);
        fd2 = next(it2);
        while (fd1 != null || fd2 != null) {
            if (fd2 == null) {
                System.out.println(fd1.getDateString(true) + " " + BLANK + " " + fd1.getName());
                fd1 = next(it1);
            } else if (fd1 == null) {
                System.out.println(BLANK + GAP + fd2.getDateString(true) + " " + fd2.getName());
                fd2 = next(it2);
            } else if (fd1.compareName(fd2) < 0) {
                System.out.println(fd1.getDateString(true) + " " + BLANK + " " + fd1.getName());
                fd1 = next(it1);
            } else if (fd1.compareName(fd2) > 0) {
                System.out.println(BLANK + GAP + fd2.getDateString(true) + " " + fd2.getName());
                fd2 = next(it2);
            } else {
                // Dates compare by their formatted text, so differences finer than a second are
                // not reported; when they do differ, the newer side is bracketed and the older is
                // shown between spaces.
                if (!fd1.getDateString(false).equals(fd2.getDateString(false))) {
                    boolean fd1Newer = fd1.getDate().compareTo(fd2.getDate()) > 0;
                    System.out.println(fd1.getDateString(fd1Newer) + " " + fd2.getDateString(!fd1Newer) + " " + fd2.getName());
                }
                fd1 = next(it1);
                fd2 = next(it2);
            }
        }
    }

    /**
     * Resolves each logged path against the directory and sets its last-modified time to the
     * commit date; updateDateModified skips paths not found there.
     */
    private void updateFiles(String output, String directoryString) throws Exception {
        File dir = new File(directoryString);
        if (!dir.exists()) {
            throw new Exception("Directory " + directoryString + " does not exist");
        } else {
            Set<FileDetails> fileSet = readFile(output);
            for (FileDetails fileDetails : fileSet) {
                fileDetails.updateDateModified(dir);
            }
        }
    }

    /**
     * Returns null at the end so the loop in compareFiles can tell an exhausted side from a
     * present entry.
     */
    private FileDetails next(Iterator<FileDetails> it) {
        if (it.hasNext()) {
            return it.next();
        } else {
            return null;
        }
    }

    /**
     * One path and its commit date. Equality, hashing and ordering all use only the lower-cased
     * name, so two entries for the same path in any case are duplicates in the TreeSet whatever
     * their dates.
     */
    class FileDetails implements Comparable<FileDetails> {

        private String name;
        private String lowerName;
        private String dateString;
        private Date date;

        public FileDetails(String pName, String pDate) throws ParseException {
            super();
            name = pName;
            lowerName = name.toLowerCase();
            date = GitFileChangedDateUtil.gitFormat.parse(pDate);
            dateString = GitFileChangedDateUtil.myFormat.format(date);
        }

        public void updateDateModified(File dir) throws Exception {
            File file = new File(dir, name);
            if (file.exists()) {
                // Writes only when the stored time differs from the commit instant in
                // milliseconds.
                if (file.lastModified() != date.getTime()) {
                    file.setLastModified(date.getTime());
                }
            }
        }

        public int compareName(FileDetails other) {
            return this.lowerName.compareTo(other.lowerName);
        }

        public String getName() {
            return name;
        }

        /**
         * When bracketed is true the date is marked as the one to notice; otherwise single spaces
         * wrap it so both forms have the same width.
         */
        public String getDateString(boolean bracketed) {
            if (bracketed) {
                return "<" + dateString + ">";
            } else {
                return GAP + dateString + GAP;
            }
        }

        public Date getDate() {
            return date;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((lowerName == null) ? 0 : lowerName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FileDetails other = (FileDetails) obj;
            if (lowerName == null) {
                if (other.lowerName != null) {
                    return false;
                }
            } else if (!lowerName.equalsIgnoreCase(other.lowerName)) {
                return false;
            }
            return true;
        }

        @Override
        public int compareTo(FileDetails other) {
            return lowerName.compareTo(other.lowerName);
        }

        @Override
        public String toString() {
            return Strings.pad(dateString, 23) + name;
        }
    }

    /**
     * Dispatches on args[0]; a missing or unknown action, or too few arguments for it, prints
     * usage instead.
     */
    public static void main(String[] args) {
        try {
            GitFileChangedDateUtil util = new GitFileChangedDateUtil();
            if (args.length == 0) {
                usage();
            } else {
                switch (args[0]) {
                    case "read":
                        if (args.length < 2) {
                            usage();
                        } else {
                            util.readAFile(args[1]);
                        }
                        break;
                    case "compare":
                        if (args.length < 3) {
                            usage();
                        } else {
                            util.compareFiles(args[1], args[2]);
                        }
                        break;
                    case "update":
                        if (args.length < 3) {
                            usage();
                        } else {
                            util.updateFiles(args[1], args[2]);
                        }
                        break;
                    default:
                        usage();
                        break;
                }
            }
        } catch (Exception exception) {
            System.out.println("Failed " + exception);
            exception.printStackTrace();
        }
    }

    private static void usage() {
        System.out.println("Usage is:");
        System.out.println(GitFileChangedDateUtil.class + " read GitWhatChangedOutput");
        System.out.println(GitFileChangedDateUtil.class + " compare GitWhatChangedOutput1 GitWhatChangedOutput2");
        System.out.println(GitFileChangedDateUtil.class + " update GitWhatChangedOutput directory");
        System.out.println("where");
        System.out.println("  GitWhatChangedOutput is the output from a git whatchanged command");
        System.out.println("  GitWhatChangedOutput1 is the output from a git whatchanged command in one branch");
        System.out.println("  GitWhatChangedOutput2 is the output from a git whatchanged command in another branch");
        System.out.println("  directory is the root directory where the files are located");
        System.out.println();
        System.out.println("The actions are:");
        System.out.println("  read = read the output file and print a list of files with the last modified date");
        System.out.println(
                "  compare = compare the output files from two branches and print a list of files where the date differs or the existence differs");
        System.out.println("  update = read the output file and update the last modified date on the files");
        System.out.println();
    }
}
