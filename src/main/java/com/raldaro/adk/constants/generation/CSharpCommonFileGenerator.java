/*
 * Generates C# source files from Java constants by reflection. writeConstantsFiles first writes
 * Constants.cs, which holds an abstract class of simple constants, log level names and
 * DefinitionType objects, followed by enums in the same namespace. It then writes GCSConstants.cs
 * from a single constants class, and any class marked CommonSeperateFile gets a .cs file of its
 * own. The lists of classes and enums come from CommonFileGenerator's maps, so their insertion
 * order sets the output order. All files go through IndentedPrintWriter, and its indent level must
 * be raised and lowered in matching pairs around each brace so the namespace, class and member
 * nesting comes out balanced.
 */
package com.raldaro.adk.constants.generation;

import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.GCSStringConstants;
import com.raldaro.adk.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Level;

public class CSharpCommonFileGenerator {

    /**
     * Target column budget for aligning "=": writeConstant pads so that the type, the name and the
     * padding add up to this many characters.
     */
    private static final int EQUAL_INDENTATION = 60;
    
    private static final String CONSTANTS_FILENAME = "Constants";
    private static final String GCS_CONSTANTS_FILENAME = "GCSConstants";

    /**
     * Default constructor.
     */
    public CSharpCommonFileGenerator() {
    }


    /**
     * Constants.cs must be written first, because only writeConstants creates the output directory
     * and writeGCSConstants writes into it without creating it.
     */
    public static void writeConstantsFiles(String dir) throws Exception
    {
        writeConstants(dir);
        writeGCSConstants(new File(dir, GCS_CONSTANTS_FILENAME + ".cs"));
    }

    /**
     * Writes Constants.cs. Any exception inside the try is printed and not rethrown, so
     * writeConstantsFiles still goes on to the GCS file, and only a failure while closing the
     * stream reaches the caller.
     */
    private static void writeConstants(String dir) throws Exception {
        File file = new File(dir, CONSTANTS_FILENAME + ".cs");
        System.out.println("Generating " + file.getAbsolutePath());

        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            IndentedPrintWriter pw = new IndentedPrintWriter(out);
            // The header leaves the namespace and class braces open at indent 1; raising the
            // indent to 2 places the members inside the class.
            writeFileHeader(pw, CONSTANTS_FILENAME, "ADK constants");
            pw.indentUp();

            // As a side effect, classes marked CommonSeperateFile are written to their own files
            // here; all other classes go into this class with their prefixes.
            writeBasicConstantsClasses(dir, pw);
            writeHeader(pw, "Other Constants");
            
            
            // add log levels
            writeLittleHeader(pw, "Log levels");
           
            // Writes the names of the log4j levels, as Level.toString returns them, as a string
            // array.
            writeArrayConstant( pw, "string[]", "LOG_LEVELS", 
                    new String[]
                    {
                            Level.TRACE.toString(),
                            Level.DEBUG.toString(),
                            Level.INFO.toString(),
                            Level.WARN.toString(),
                            Level.ERROR.toString(),
                            Level.FATAL.toString(),
                            Level.ALL.toString()
                    });
            pw.println();

            writeDefinitionTypes(pw);

            // Closes the class at indent 1, so the enums written next sit in the namespace beside
            // the class rather than inside it.
            pw.indentDown();
            pw.println("}");

            writeEnumerations(pw);
            // Drops back to indent 0 to close the namespace brace that writeFileHeader opened.
            pw.indentDown();
            pw.println("}");

            // Closing the writer flushes its buffer and also closes the underlying stream.
            pw.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (out != null) out.close();
        }
    }

    /**
     * Writes GCSConstants.cs from GCSStringConstants alone. Unlike writeConstants, it prints and
     * then rethrows failures, and it relies on the directory already existing.
     */
    private static void writeGCSConstants(File file) throws Exception {
        System.out.println("Generating " + file.getAbsolutePath());

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            IndentedPrintWriter pw = new IndentedPrintWriter(out);
            writeFileHeader(pw, GCS_CONSTANTS_FILENAME, "ADK constants for GCS Service and Client classes");
            pw.indentUp();

            // No prefix is added here: className is null and addPrefix is false, so field names
            // are used exactly as declared.
            writeConstantsFromClass(pw, null, GCSStringConstants.class, false);

            pw.indentDown();
            pw.println("}");

            pw.indentDown();
            pw.println("}");

            // The writer is only flushed, never closed, so this flush is what pushes the buffered
            // text into the stream before the finally block closes it.
            pw.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            if (out != null) out.close();
        }
    }

    /**
     * Emits one C# enum per registered Java enum, named after the Java class's simple name, inside
     * the namespace but outside the constants class.
     */
    private static void writeEnumerations(IndentedPrintWriter pw) {
        writeHeader(pw, "Enumerations");

        for (Map.Entry<String, Class<? extends Enum<?>>> entry : CommonFileGenerator.enumConstants.entrySet()) {
            pw.println();
            pw.println("public enum " + (entry.getValue()).getSimpleName());
            pw.println("{");

            Method getEnumString = null;
            // getMethods returns only public methods, inherited ones included; the first annotated
            // method found is used and any others are ignored.
            for (Method method : (entry.getValue()).getMethods()) {
                if (method.isAnnotationPresent(CommonEnumGetStringVal.class)) {
                    getEnumString = method;
                    break;
                }
            }
            Method getEnumIndex = null;
            for (Method method : (entry.getValue()).getMethods()) {
                if (method.isAnnotationPresent(CommonEnumGetNumVal.class)) {
                    getEnumIndex = method;
                    break;
                }
            }

            pw.indentUp();
            for (Enum enumConst : entry.getValue().getEnumConstants()) {
                // The description is written exactly as returned, inside quotes. If the call
                // throws, the attribute line is left out for that constant.
                if (getEnumString != null) {
                    try {
                        pw.println("[Description(\"" + getEnumString.invoke(enumConst) + "\")]");
                    }
                    catch (Exception ignored) {
                    }
                }
                if (getEnumIndex != null) {
                    try {
                        // A failing call falls back to the ordinal, so every constant still gets a
                        // value; for example, the third constant of an enum whose getter throws is
                        // written as "NAME = 2,". Every member, the last one included, ends with a
                        // comma, which C# accepts in enum declarations.
                        pw.println(enumConst.name() + " = " + getEnumIndex.invoke(enumConst) + ",");
                    }
                    catch (Exception e) {
                        pw.println(enumConst.name() + " = " + enumConst.ordinal() + ",");
                    }
                }
                else {
                    pw.println(enumConst.name() + " = " + enumConst.ordinal() + ",");
                }
            }
            pw.indentDown();

            pw.println("}");
        }
    }

    /**
     * Emits one C# constant per public static final field of constClass, sorted by name without
     * regard to case. Instance fields and statics that are non-final or non-public are skipped.
     */
    private static void writeConstantsFromClass(IndentedPrintWriter pw, String className, Class<?> constClass, boolean addPrefix) throws IllegalArgumentException, IllegalAccessException {

        writeLittleHeader(pw, constClass.getSimpleName());
        Field[] fields = constClass.getDeclaredFields();
        Arrays.sort(fields, CommonFileGenerator.fieldComparator);
        for (int i = 0; i < fields.length; i++) {
            int modifier = fields[i].getModifiers();
            if (Modifier.isFinal(modifier) && Modifier.isPublic(modifier) && Modifier.isStatic(modifier)) {
                // Because the fields are static, the object passed to get is ignored. A null value
                // matches none of the branches below and is reported on stderr. With className
                // "AGENT" and addPrefix true, field NAME becomes AGENT_NAME; an empty className
                // keeps the bare name.
                Object value = fields[i].get(constClass);
                // Prefix the constant name with the class name when requested.
                String name = (addPrefix && !Strings.isNullOrEmpty(className)) ? className + "_" + fields[i].getName() : fields[i].getName();
                // Write the constant.
                if (value instanceof String) {
                    writeConstant(pw, "string", name, (String) value);
                }
                else if ((value instanceof Integer) || (value instanceof Long)) {
                    // Long values are also emitted as C# int, with the number written as its
                    // decimal text.
                    writeConstant(pw, "int", name, value.toString());
                }
                else if (value instanceof Character) {
                    writeConstant(pw, "char", name, value.toString());
                }
                else if (value instanceof String[]) {
                    writeArrayConstant(pw, "string[]", name, (String[]) value);
                }
                else {
                    // Any other value type, such as a boolean or an int array, is reported on
                    // stderr and left out of the output.
                    System.err.println("Can't output constant: " + constClass.getSimpleName() + "." + name + " = " + value);
                }
            }  //if constant is public static final
        }
    }


    /**
     * Walks the constant classes in map order. The map value is the prefix, and it is applied only
     * when the class goes into the shared Constants class.
     */
    private static void writeBasicConstantsClasses(String dir, IndentedPrintWriter pw) throws Exception {
        writeHeader(pw, "Simple Constants");

        for (Map.Entry<Class<?>, String> entry : CommonFileGenerator.constantClasses.entrySet()) {
            boolean separateFile = (entry.getKey().getAnnotation(CommonSeperateFile.class)) != null;

            if (separateFile) {
                File file = new File(dir, entry.getKey().getSimpleName() + ".cs");
                System.out.println("Generating " + file.getAbsolutePath());

                // The separate file gets a full header and its own abstract class named after the
                // Java class, with unprefixed fields. Closing newPw also closes newOut.
                FileOutputStream newOut = new FileOutputStream(file);
                IndentedPrintWriter newPw = new IndentedPrintWriter(newOut);
                writeFileHeader(newPw, entry.getKey().getSimpleName(), entry.getKey().getSimpleName());

                newPw.indentUp();
                writeConstantsFromClass(newPw, entry.getValue(), entry.getKey(), false);
                newPw.indentDown();
                newPw.println("}");

                newPw.indentDown();
                newPw.println("}");

                newPw.close();
                newOut.close();
            }
            else {
                writeConstantsFromClass(pw, entry.getValue(), entry.getKey(), true);
            }
        }
    }

    /**
     * Emits one static DefinitionType field per Java DefinitionType, a dictionary keyed by name,
     * and a static constructor that fills the dictionary and sets the parent/child links. Because
     * it writes "static Constants()", this output only fits inside the class named by
     * CONSTANTS_FILENAME.
     */
    private static void writeDefinitionTypes(IndentedPrintWriter pw) {
        writeHeader(pw, "DefinitionType constants");

        for (DefinitionType definitionType : DefinitionType.values()) {
            // The field name is DEFINITION_TYPE_ plus the upper-cased constant name, while the
            // string passed to the C# constructor keeps the original case.
            pw.println("public static DefinitionType DEFINITION_TYPE_"
                    + definitionType.name().toUpperCase()
                    + "= new DefinitionType(\"" + definitionType.name() + "\");");
        }

        pw.println();
        pw.println("public static Dictionary<String, DefinitionType> DefinitionTypes = new Dictionary<String, DefinitionType>();");
        pw.println();
        pw.println("static Constants()");
        pw.println("{");

        pw.indentUp();

        writeLittleHeader(pw, "create DefinitionType list");
        for (DefinitionType definitionType : DefinitionType.values()) {
            pw.println("DefinitionTypes.Put(\"" + definitionType.name() + "\", DEFINITION_TYPE_" + definitionType.name().toUpperCase() + ");");
        }

        writeLittleHeader(pw, "set DefinitionType parent/child relationships");

        // A single list is reused for every type: it is cleared, filled with that type's children
        // and handed to setRelationships, so a type with no children gets an empty list.
        pw.println("List<DefinitionType> childTypes = new List<DefinitionType>();");
        pw.println();

        for (DefinitionType definitionType : DefinitionType.values()) {
            pw.println("childTypes.Clear();");
            for (DefinitionType childDefinitionType : definitionType.getChildren()) {
                pw.println("childTypes.Add(DEFINITION_TYPE_" + childDefinitionType.name().toUpperCase() + ");");
            }
            pw.println("DEFINITION_TYPE_" + definitionType.name().toUpperCase() + ".setRelationships(childTypes);");
            pw.println();
        }

        pw.indentDown();
        pw.println("}");
    }

    /**
     * Writes the block comment that opens each generated file, carrying the given title and
     * purpose and the canonical name of this generator class. It is called at indent 0, so the
     * block starts at column 0.
     */
    public static void writeDisclaimer(PrintWriter pw, String filename, String purpose) {
        pw.println("/**=================================================================");
        pw.println(" *");
        pw.println(" * Copyright (c) 2010 Example Corp, Inc.");
        pw.println(" * ALL RIGHTS RESERVED.");
        pw.println(" *");
        pw.println(" * This software is the confidential and proprietary information of");
        pw.println(" * Example Corp Inc. (\"Confidential Information\").  You shall not");
        pw.println(" * disclose such Confidential Information and shall use it only in");
        pw.println(" * accordance with the terms of the license agreement you entered");
        pw.println(" * into with Example Corp Inc.");
        pw.println(" *");
        pw.println(" * EXAMPLE CORP INC. MAKES NO REPRESENTATIONS OR  ");
        pw.println(" * WARRANTIES ABOUT THE SUITABILITY OF THE SOFTWARE,");
        pw.println(" * EITHER EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED");
        pw.println(" * TO THE IMPLIED WARRANTIES OF MERCHANTABILITY, FITNESS");
        pw.println(" * FOR A PARTICULAR PURPOSE, OR NON-INFRINGEMENT. EXAMPLE");
        pw.println(" * CORP SHALL NOT BE LIABLE FOR ANY DAMAGES ");
        pw.println(" * SUFFERED BY LICENSEE AS A RESULT OF USING, MODIFYING");
        pw.println(" * OR DISTRIBUTING THIS SOFTWARE OR ITS DERIVATIVES.");
        pw.println(" *");
        pw.println(" * =================================================================");
        pw.println(" * Product Name: Agent Development Kit");
        pw.println(" * File Title:   " + filename);
        pw.println(" * Purpose:      " + purpose);
        pw.println(" *               This file is automatically generated by the");
        pw.println(" *               " + CSharpCommonFileGenerator.class.getCanonicalName());
        pw.println(" *               class.");
        pw.println(" *");
        pw.println(" *               DO NOT MODIFY MANUALLY");
        pw.println(" *");
        pw.println(" * Author:    $Author: Jane Doe$");
        pw.println(" * =================================================================");
        pw.println(" */");
    }

    /**
     * Leaves the indent at 1 with both the namespace brace and the class brace open. The caller
     * must write the members and then lower the indent and print "}" twice.
     */
    private static void writeFileHeader(IndentedPrintWriter pw, String className, String purpose) {
        writeDisclaimer(pw, className, purpose);
        pw.println("using System;");
        pw.println("using System.Collections.Generic;");
        pw.println("using System.ComponentModel;");
        pw.println("using Quest.Spotlight.DSClient.Configuration;");
        pw.println();
        pw.println("namespace Quest.Spotlight.DSClient");
        pw.println("{");
        pw.indentUp();
        pw.println("public abstract class " + className);
        pw.println("{");
    }

    /**
     * Writes a section banner as C# line comments, with a blank line before and after it.
     */
    private static void writeHeader(PrintWriter pw, String headerText) {
        pw.println();
        pw.println("// -------------------------------------------");
        pw.println("// " + headerText);
        pw.println("// -------------------------------------------");
        pw.println();
    }

    /**
     * Writes a smaller, single-line sub-heading, also padded with blank lines.
     */
    private static void writeLittleHeader(PrintWriter pw, String headerText) {
        pw.println();
        pw.println("// " + headerText);
        pw.println();
    }

    /**
     * Prefixes the string with count spaces, and returns it unchanged when count is zero or
     * negative; for example, doIndent(" = ", 3) gives three spaces followed by " = ".
     */
    public static String doIndent(String s, int count) {
        if (count <= 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(" ");
        }
        sb.append(s);
        return sb.toString();
    }

    private static void writeConstant(PrintWriter pw, String type, String name, String text) {

        StringBuilder sb = new StringBuilder(128);

        sb.append("public const ").append(type).append(" ").append(name);

        //pad equal sign
        int pos = EQUAL_INDENTATION - name.length() - type.length();
        // With type "string" and name "AGENT_NAME", pos is 60 - 10 - 6 = 44. "public const " plus
        // the type, a space and the name take 13 + 6 + 1 + 10 = 30 characters, so " = " starts at
        // 74 and "=" lands at column 75, the same column for any short enough name. Once name and
        // type reach 60 characters, pos is not positive and only " = " is added.
        sb.append(doIndent(" = ", pos));

        String value = text;
        // If it's a string then escape any embedded quotes and backslashes
        // and enclose it in double-quotes.
        if (type.startsWith("string")) {
            sb.append("\"");
            int ndx = value.length() - 1;
            // Backslashes are doubled first, scanning from the end so that an inserted backslash
            // is never revisited: a\b becomes a\\b.
            while ((ndx = value.lastIndexOf("\\", ndx)) != -1) {
                value = value.substring(0, ndx) + "\\" + value.substring(ndx);
                ndx--;
            }

            ndx = value.length() - 1;
            // Quotes are escaped after backslashes so that the backslashes added here are not
            // doubled: He said "hi" becomes He said \"hi\". An empty string makes ndx -1, and both
            // loops stop at once.
            while ((ndx = value.lastIndexOf("\"", ndx)) != -1) {
                value = value.substring(0, ndx) + "\\" + value.substring(ndx);
                ndx--;
            }
        }
        else if (type.startsWith("char")) {
            // Chars are wrapped in single quotes with no escaping, and ints get no quotes at all.
            sb.append("'");
        }

        sb.append(value);

        if (type.startsWith("string")) {
            sb.append("\"");
        }
        else if (type.startsWith("char")) {
            sb.append("'");
        }

        sb.append(';');
        pw.println(sb.toString());
    }

    /**
     * Writes a static readonly array. Elements are quoted according to type but not escaped, each
     * on its own line, with a comma after every element except the last.
     */
    private static void writeArrayConstant(IndentedPrintWriter pw, String type, String name, String[] values) {
        // printIndented adds the indent but no line end, so print appends the rest of the
        // declaration to the same line.
        pw.printIndented("public static readonly " + type + " " + name);
        if (values != null) {
            pw.print(" = new " + type);
            pw.println();

            pw.println("{");
            pw.indentUp();
            for (int i = 0; i < values.length; i++) {
                StringBuilder sb = new StringBuilder(128);
                if (type.startsWith("string")) {
                    sb.append("\"");
                }
                else if (type.startsWith("char")) {
                    sb.append("'");
                }

                sb.append(values[i]);

                if (type.startsWith("string")) {
                    sb.append("\"");
                }
                else if (type.startsWith("char")) {
                    sb.append("'");
                }

                if (i < (values.length - 1)) {
                    sb.append(",");
                }
                pw.println(sb.toString());
            }
            pw.indentDown();
            pw.println("};");
        }
        else {
            pw.print(" = null;");
        }
    }

    /**
     * Runtime retention is required because the generator reads these annotations by reflection.
     * This one marks a constants class that gets its own .cs file.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public static @interface CommonSeperateFile {
    }

    /**
     * Marks the public enum method whose return value becomes the text of the C# Description
     * attribute.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface CommonEnumGetStringVal {
    }

    /**
     * Marks the public enum method whose return value becomes the numeric value of the C# enum
     * member.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface CommonEnumGetNumVal {
    }

    /**
     * Indents by four spaces per level. Only println(String) and printIndented add the indent;
     * print and the no-argument println write text as is, so blank lines carry no trailing spaces.
     */
    private static class IndentedPrintWriter extends PrintWriter {

        private final int INDENT_SIZE = 4;

        private int indent = 0;

        public IndentedPrintWriter(FileOutputStream out) {
            super(out);
        }

        private String getIndentString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < (indent * INDENT_SIZE); i++) {
                sb.append(" ");
            }
            return sb.toString();
        }

        @Override
        public void println(String s) {
            if (indent > 0) {
                print(getIndentString());
            }

            super.println(s);
        }
        
        public void printIndented(String s) {
            if (indent > 0) {
                print(getIndentString());
            }
            super.print(s);
        }

        public void indentUp() {
            indent++;
        }

        /**
         * Never goes below zero, so an extra indentDown is ignored.
         */
        public void indentDown() {
            if (indent > 0) {
                indent--;
            }
        }
    }
}
