/*
 * Holds a named result expression and checks it during validation. The name and the expression
 * must both be set. Any call in the expression to one of the listed functions must have a dot
 * inside its parentheses. The function check ignores case. copy carries over only the name and the
 * expression.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.util.Strings;

public class DMResultExpression extends DMObject
{
    /**
     * Matching is by substring, so "delta" is also found inside "timedelta(" and runs the same
     * check on the same argument list.
     */
    private static final String[] PROC_REF_FUNCTIONS = new String[] {
            "delta",
            "deltapct", "deltasum",
            "inerror",
            "keyexists",
            "lookupkey",
            "movingaverage",
            "rate", "ratepct", "ratesum",
            "timeaverage", "timedelta", "timedeltapct", "timemax", "timemin", "timerate", "timeratepct", "timesum" };

    private String name;
    private String expression;

    public String getCategory()
    {
        return "result expression";
    }

    public void setName(String s) throws ValidationException
    {
        super.setName(s);
        // This is reached only if super.setName did not throw, so a rejected name leaves the field
        // unchanged.
        name = s;
    }

    public String getName()
    {
        return name;
    }

    public void setExpression(String s)
    {
        expression = s;
    }

    public String getExpression()
    {
        return expression;
    }

    protected void doValidate() throws ValidationException
    {
        if (Strings.isNullOrEmpty(name))
        {
            throw new ValidationException(this, "Result expression name must be defined");
        }

        if (Strings.isNullOrEmpty(expression))
        {
            throw new ValidationException(this, "Result expression [" + name + "]: expression must be defined");
        }

        // Without any "(" there can be no function call, so the function scan is skipped.
        if (expression.indexOf("(") < 0)
            return;

        // A lowercased copy is scanned so matching ignores case, while the error messages still
        // quote the original text.
        String expr = expression.toLowerCase();

        for (int i = 0; i < PROC_REF_FUNCTIONS.length; i++)
        {
            int startArgNdx;
            int endArgNdx;
            int dotNdx;
            int ndx = -1;

            // Starting at ndx + 1 resumes the search just past the previous hit, and the initial
            // -1 makes the first search start at 0.
            while ((ndx = expr.indexOf(PROC_REF_FUNCTIONS[i], ndx + 1)) >= 0)
            {
                startArgNdx = expr.indexOf("(", ndx + PROC_REF_FUNCTIONS[i].length());

                // The && binds tighter than ||, so a hit is skipped when no "(" follows it or when
                // non-blank text sits between the name and "(". For example "rate (p.v)" is
                // checked, but in "rate + f(p.v)" the text " + f" makes this hit skipped.
                if (startArgNdx < 0 || startArgNdx != ndx + PROC_REF_FUNCTIONS[i].length() &&
                        expr.substring(ndx + PROC_REF_FUNCTIONS[i].length(), startArgNdx).trim().length() != 0)
                    continue;

                endArgNdx = expr.indexOf(")", startArgNdx + 1);

                if (endArgNdx < 0)
                    throw new ValidationException(this, "Invalid result expression [" + name + "]: " + expression);

                dotNdx = expr.indexOf(".", startArgNdx + 1);

                // The dot must fall between "(" and the first ")". For example "rate(p.v)" has "("
                // at 4, "." at 6 and ")" at 8 and passes, while "rate(v)" throws.
                if (dotNdx < 0 || dotNdx > endArgNdx)
                    throw new ValidationException(this, "Invalid result expression [" + name + "]: procedure reference must be specified for function \"" +
                            PROC_REF_FUNCTIONS[i] + "\"");
            }
        }
    }

    public DMResultExpression copy() throws DataModelException
    {
        DMResultExpression copy = new DMResultExpression();
        copy.name = name;
        copy.expression = expression;
        return copy;
    }
}
