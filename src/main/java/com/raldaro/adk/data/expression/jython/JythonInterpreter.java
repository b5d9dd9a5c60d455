/*
 * Evaluates rule and column expressions with Jython. compile passes the text through preProcess,
 * which rewrites iff calls, and compiles the result in eval mode. eval then runs the compiled code
 * against the interpreter's dictionary. preProcess walks the text once. It copies string literals
 * whole through skipString, finds iff calls through iffOpenParen and cuts their arguments apart
 * through splitArguments. The helpers depend only on the text they are given and share no state.
 */
package com.raldaro.adk.data.expression.jython;

import java.util.ArrayList;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.__builtin__;
import org.python.util.PythonInterpreter;

/**
 * The interpreter through which rule and column expressions are evaluated. Expressions are
 * compiled in eval mode after preProcess, and run with the interpreter's dictionary (normally a
 * JythonDictionary) as both globals and locals.
 */
public class JythonInterpreter extends PythonInterpreter
{
    private static final String IFF = "iff";

    public JythonInterpreter()
    {
        super();
    }

    public JythonInterpreter(PyObject dictionary)
    {
        super(dictionary);
    }

    /**
     * Compiles an expression after preProcess. Surrounding whitespace is dropped, since eval mode
     * does not accept an indented expression.
     */
    public static PyCode compile(String name, String expressionText)
    {
        // The name is the file name Jython reports in errors raised by this code.
        return __builtin__.compile(preProcess(expressionText).trim(), name, "eval");
    }

    public PyObject eval(PyCode code)
    {
        // Binds this interpreter's system state to the calling thread before the code runs.
        setState();
        // Passing one dictionary as both globals and locals makes every name lookup resolve in
        // that single mapping.
        return Py.runCode(code, getLocals(), getLocals());
    }

    /**
     * Evaluates the text as an expression, preprocessed like compiled expressions are.
     */
    @Override
    public PyObject eval(String expressionText)
    {
        return eval(compile("<string>", expressionText));
    }

    /**
     * Rewrites every iff(condition, a, b) call so that only the chosen branch is evaluated: the
     * condition is preprocessed in turn, and each branch becomes evalString( "..." ) holding its
     * text, with the whitespace around it, double quotes written as &amp;quot;. The branches are
     * preprocessed when they are evaluated. String literals are copied unchanged, so text inside
     * them is never taken for a call.
     * For example iff(a, "x", b+1) becomes iff(a, evalString( " &amp;quot;x&amp;quot;" ), evalString( " b+1" )).
     */
    public static String preProcess(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 32);
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '"' || c == '\'')
            {
                // Literals are copied whole, so an iff( or a quote inside them is never examined.
                // An unclosed literal runs to the end of the text.
                int end = skipString(text, i);
                out.append(text, i, end);
                i = end;
                continue;
            }
            int open = iffOpenParen(text, i);
            if (open >= 0)
            {
                List<String> args = new ArrayList<String>(3);
                int close = splitArguments(text, open + 1, args);
                // If the call is unclosed or does not have exactly three arguments, nothing is
                // rewritten. Only this character is copied and scanning moves one character on. So
                // iff(a, b) stays as written, while an iff nested inside its arguments can still
                // be rewritten.
                if (close >= 0 && args.size() == 3)
                {
                    // The original text up to the opening parenthesis is kept, so IFF ( keeps its
                    // case and spacing. The condition is rewritten recursively.
                    out.append(text, i, open + 1).append(preProcess(args.get(0)));
                    for (int a = 1; a < 3; a++)
                    {
                        // Backslashes are doubled first, so the Python literal gives back the
                        // branch's own backslashes. Doing it later would also double the
                        // backslashes of the \n and \r escapes. Line breaks are escaped because a
                        // double-quoted literal cannot span lines.
                        out.append(", evalString( \"").append(args.get(a).replace("\\", "\\\\").replace("\"", "&quot;")
                                .replace("\n", "\\n").replace("\r", "\\r")).append("\" )");
                    }
                    out.append(')');
                    // Scanning resumes after the call's closing parenthesis, so the branch text is
                    // not scanned again here.
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Returns the index just after the string literal starting at start, or the text length when
     * the literal is not closed. A backslash escapes the next character.
     */
    private static int skipString(String text, int start)
    {
        char quote = text.charAt(start);
        for (int i = start + 1; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\')
            {
                // The escaped character is skipped, so in 'it\'s' the middle quote does not end
                // the literal.
                i++;
            }
            else if (c == quote)
            {
                return i + 1;
            }
        }
        return text.length();
    }

    /**
     * Returns the index of the opening parenthesis when a call of iff (in any case, not part of a
     * longer name) starts at index i, else -1.
     */
    private static int iffOpenParen(String text, int i)
    {
        if (!text.regionMatches(true, i, IFF, 0, IFF.length()))
        {
            return -1;
        }
        if (i > 0)
        {
            char before = text.charAt(i - 1);
            // A letter, digit, underscore or dot before the match means a longer name or an
            // attribute. So diff(x) and obj.iff(x) are left alone.
            if (Character.isLetterOrDigit(before) || before == '_' || before == '.')
            {
                return -1;
            }
        }
        int j = i + IFF.length();
        while (j < text.length() && Character.isWhitespace(text.charAt(j)))
        {
            j++;
        }
        // Only whitespace may stand between the name and the parenthesis. iff (a, b, c) matches,
        // but iffy(a) does not, because y is not a parenthesis.
        return (j < text.length() && text.charAt(j) == '(') ? j : -1;
    }

    /**
     * Splits the arguments from start up to the matching closing parenthesis at top level commas.
     * Returns the index of that parenthesis, or -1 when it is missing.
     */
    private static int splitArguments(String text, int start, List<String> args)
    {
        int depth = 0;
        int argStart = start;
        int i = start;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '"' || c == '\'')
            {
                i = skipString(text, i);
                continue;
            }
            // Depth counts all bracket kinds alike, and any closing bracket lowers it. So commas
            // inside f(a, b), [1, 2] or {k: v} do not split arguments.
            if (c == '(' || c == '[' || c == '{')
            {
                depth++;
            }
            else if ((c == ')' || c == ']' || c == '}') && depth > 0)
            {
                depth--;
            }
            else if (c == ')')
            {
                // A closing parenthesis at depth 0 ends the call, and the text after the last
                // top-level comma becomes the final argument. iff() therefore yields one empty
                // argument and is not rewritten.
                args.add(text.substring(argStart, i));
                return i;
            }
            else if (c == ',' && depth == 0)
            {
                args.add(text.substring(argStart, i));
                argStart = i + 1;
            }
            i++;
        }
        return -1;
    }
}
