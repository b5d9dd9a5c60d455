/*
 * Wraps an error message that may carry a foreign stack trace after a "\nStack Trace:" marker. The
 * text before the marker becomes the exception message. Each line after it is parsed into a
 * StackTraceElement, and those elements are placed ahead of the Java frames captured when this
 * exception was built. A message without the marker, or with the marker at index 0, is kept whole
 * and the Java trace is left as it is.
 */
package com.raldaro.adk.runtime.service.lucy;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.NumberUtils;

/**
 * Wrapper for an Lucy exception. The Lucy stack trace, if present, is separated from the message and placed in front of
 * the Java stack trace.
 *
 */
@SuppressWarnings("serial")
public class LucyException extends ADKException {

    public LucyException(String pMessage) {
        super(removeStackTrace(pMessage));
        // Uses the same marker test as removeStackTrace, so the message and the trace split at the
        // same position.
        int pos = pMessage.indexOf("\nStack Trace:");
        if (pos > 0) {
            String stackTrace = pMessage.substring(pos + "\nStack Trace:".length());
            StackTraceElement[] javaStackTrace = super.getStackTrace();
            String[] lines = stackTrace.split("\n");
            // One slot per trace line plus one per Java frame. Every line fills its slot, even a
            // line that parses to nothing, so no slot stays null.
            StackTraceElement[] stackTraceElements = new StackTraceElement[lines.length + javaStackTrace.length];

            for (int i = 0; i < lines.length; i++) {
                String className = "";
                String methodName = "";
                int lineNo = 0;
                String fileName = null;

                int at = lines[i].indexOf(" at ");
                if (at >= 0) {
                    className = lines[i].substring(at + " at ".length());
                    int bracketPos = className.indexOf(")");
                    if (bracketPos > 0) {
                        className = className.substring(0, bracketPos + 1);
                        int dot = className.lastIndexOf(".");
                        if (dot > 0) {
                            methodName = className.substring(dot + 1);
                            className = "C# " + className.substring(0, dot);
                        }
                    }
                }

                int in = lines[i].indexOf(" in ");
                if (in > 0) {
                    fileName = lines[i].substring(in + " in ".length());
                    int colonPos = fileName.lastIndexOf(":line ");
                    if (colonPos > 0) {
                        String lineNumberString = fileName.substring(colonPos + ":line ".length());
                        // The file name is trimmed only when digits text follows ":line ";
                        // otherwise it keeps the suffix and the line number stays 0.
                        if (lineNumberString.trim().length() > 0) {
                            lineNo = NumberUtils.parseInt(lineNumberString, 0);
                            fileName = fileName.substring(0, colonPos);
                        }
                    }
                }

                stackTraceElements[i] = new StackTraceElement(className, methodName, fileName, lineNo);
            }

            for (int i = 0; i < javaStackTrace.length; i++) {
                stackTraceElements[i + lines.length] = javaStackTrace[i];
            }

            setStackTrace(stackTraceElements);
        }
    }

    /**
     * Returns the text before the marker, or the whole message when the marker is missing or
     * starts the string.
     */
    private static String removeStackTrace(String pMessage) {
        int pos = pMessage.indexOf("\nStack Trace:");
        if (pos < 1) {
            return pMessage;
        }

        return pMessage.substring(0, pos);
    }

}
