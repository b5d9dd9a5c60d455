/*
 * Checks expression text against the data model's procedures, treated as tables, and their
 * columns, and reports each problem as a ValidationError with an offset and length into the text.
 * A scope set with one of the setScope methods narrows the check: a package limits the table list,
 * and a query adds its own procedure and its command output columns. The table list and the
 * name-to-procedure map are filled lazily by getValidTables and cleared by reset whenever the
 * scope changes. All methods share one parser and one error list, and validateText rebuilds the
 * errors on each call.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider;
import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider.ValidationError;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ExpressionValidator
{
    /**
     * With no package scope, getValidTables lists the procedures of every package in the agent.
     */
    protected DMPackage pkgScope;
    protected DMQuery queryScope;
    /**
     * One parser is used by validateText and getRequiredTables; each call replaces the text it
     * holds.
     */
    protected final Expression parser = ExpressionFactory.getExpression("", "", "");
    protected final List<ExpressionValidationProvider.ValidationError> errorList =
        new ArrayList<ValidationError>();
    /**
     * Keys are lower-cased procedure names, though the map also compares ignoring case; when two
     * packages share a procedure name, the later one overwrites the earlier.
     */
    protected final Map<String, DMProcedure> lookupMap =
        new TreeMap<String, DMProcedure>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Procedure names in case-insensitive sorted order; an empty set means the list has not been
     * filled yet.
     */
    protected final Set<String> tablesSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    private final DataModel dataModel;
    
    public ExpressionValidator(DataModel dataModel)
    {
        super();
        this.dataModel = dataModel;
    }
    
    /**
     * Parses the text with empty dictionary properties, then checks each required column and
     * table. Returns null rather than an empty array when nothing is wrong. A parse error stops
     * all checks and yields a single error one character long.
     */
    public ValidationError[] validateText(String exprText)
    {
        errorList.clear();
        try
        {
            parser.setDictionaryProperties(new HashMap<>());
            if (queryScope != null)
                parser.setColumnAccessor(queryScope.getColumnAccessor());
            parser.setExpressionText(exprText);
            for (Identifier id : parser.getRequiredColumns())
                checkPresence(id, exprText);
            for (Identifier id : parser.getRequiredTables())
                checkPresence(id, exprText);
        }
        catch (ExpressionException ex)
        {
            ValidationError ve = new ValidationError();
            // Converts the parser's column into a zero-based offset, taking it as counted from 1:
            // column 5 marks offset 4.
            ve.startOffset = ex.getColumn() - 1;
            ve.errorMessage = ex.getErrorMessage();
            ve.length = 1;
            errorList.add(ve);
        }
        if (errorList.size() == 0)
            return null;
        ValidationError[] ret = new ValidationError[errorList.size()];
        errorList.toArray(ret);
        return ret;
    }

    public void setScope(DMPackage pkg)
    {
        pkgScope = pkg;
        queryScope = null;
        reset();
    }
    
    public void reset()
    {
        lookupMap.clear();
        tablesSet.clear();
    }

    public void setScope(DMQuery query)
    {
        // The query's grandparent is taken as its package: query, then procedure, then package.
        pkgScope = (DMPackage)query.getParent().getParent();
        queryScope = query;
        reset();
    }
    
    /**
     * An unknown table gives an empty list. The columns are the procedure's result columns and the
     * standard columns, plus the scoped query's command output columns when the table is that
     * query's own procedure.
     */
    public Iterable<String> getValidColumns(String tableName)
    {
        if (lookupMap.isEmpty())
            getValidTables();
        DMProcedure proc = lookupMap.get(tableName.toLowerCase());
        if (proc == null)
            return Collections.emptyList();
        Set<String> columnsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (DMColumn col : proc.getResultColumns())
            columnsSet.add(col.getText());
        for (int i = 0; i < Column.STANDARD_COLUMNS.length; i++)
            columnsSet.add(Column.STANDARD_COLUMNS[i]);
        if (queryScope != null && proc == queryScope.getParent())
        {
            for (DMOutputColumn column : queryScope.getCommandOutputColumns())
                columnsSet.add(column.getName());
        }
        return Collections.unmodifiableSet(columnsSet);
    }
    
    /**
     * Filled once per scope, on the first call while the set is empty; a scope with no procedures
     * is rescanned on every call. Package names are compared exactly here, unlike the
     * case-insensitive table names.
     */
    public Iterable<String> getValidTables()
    {
        if (tablesSet.isEmpty())
        {
            if (queryScope != null)
            {
                DMProcedure proc = (DMProcedure)queryScope.getParent();
                lookupMap.put(proc.getName().toLowerCase(), proc);
                tablesSet.add(proc.getName());
            }
            // Throws IllegalStateException when the constructor was given no data model.
            if (dataModel == null) {
                throw new IllegalStateException("peDataModel is null");
            }
            DMAgent agent = dataModel.getAgent();
            if (agent != null)
            {
                for (DMPackage pkg : agent.getPackages())
                {
                    if (pkgScope == null ||
                        (pkg.getName() != null && pkg.getName().equals(pkgScope.getName())))
                    {
                        for (DMProcedure proc : pkg.getProcedures())
                        {
                            lookupMap.put(proc.getName().toLowerCase(), proc);
                            tablesSet.add(proc.getName());
                        }
                    }
                }
            }
        }
        return Collections.unmodifiableSet(tablesSet);
    }
    
    /**
     * Replaces whatever text validateText last set on the shared parser.
     */
    public Iterable<Identifier> getRequiredTables(String exprText) throws ExpressionException
    {
        parser.setExpressionText(exprText);
        return parser.getRequiredTables();
    }
    
    /**
     * Stops at the first procedure in pkg whose name matches the identifier's table, ignoring
     * case. A table identifier is then found. For a column identifier the table still counts as
     * found, and a missing column adds an error pointing at ".column". The column names come from
     * getValidColumns, which resolves the table through the scope-wide map, not through pkg.
     */
    private boolean checkInPackage(DMPackage pkg, Identifier id, String exprText)
    {
    	boolean found = false;
        for (DMProcedure procedure : pkg.getProcedures())
        {
            if (procedure.getName() == null ||
                !procedure.getName().equalsIgnoreCase(id.getTableName()))
            {
                continue;
            }
            if (id.isTable())
            {
                found = true;
                break;
            }
            boolean foundColumn = false; 
            for (String colName : getValidColumns(id.getTableName()))
            {
                if (colName.equalsIgnoreCase(id.getColumnName()))
                {
                    foundColumn = true;
                    break;
                }
            }
            found = true;
            if (!foundColumn)
                addError("." + id.getColumnName(),
                         "Column " + id.getColumnName() + " not found in " + id.getTableName(),
                         exprText);
            break;
        }
        return found;
    }
    
    /**
     * Searches packages in the agent's order and stops at the first hit; a name that matches one
     * of the scoped query's command output columns also counts. A table missing from the package
     * scope gets a package-specific error and returns, so the generic error below is not added as
     * well. Only table identifiers get a not-found error.
     */
    private void checkPresence(Identifier id, String exprText)
    {
        boolean found = false;
        if (dataModel == null) {
            throw new IllegalStateException("peDataModel is null");
        }
        DMAgent agent = dataModel.getAgent();
        if (agent != null)
        {
            for (DMPackage pkg : agent.getPackages())
            {
                found = checkInPackage(pkg, id, exprText);
                if (found)
                    break;
            }
        }
        if (queryScope != null)
        {
            for (DMOutputColumn column : queryScope.getCommandOutputColumns())
            {
                // With a column part, an output column of that name matches; otherwise an output
                // column named like the table matches.
                if (id.getColumnName().length() > 0 && 
                    column.getName().equalsIgnoreCase(id.getColumnName()))
                {
                    found = true;
                }
                else if (column.getName().equalsIgnoreCase(id.getTableName()))
                    found = true;
            }
        }
        if (!found && pkgScope != null)
        {
        	if (checkInPackage(pkgScope, id, exprText)==false) 
        	{
				if (id.isTable())
				{
					addError(id.getTableName(), "Table [" + id.getTableName() + "] not found in package " + pkgScope.getName(), exprText);
					return;
				}
        	}
        } 
        if (!found && id.isTable()) {
        	addError(id.getTableName(),"Table [" + id.getTableName() + "] not found in any package",exprText);
        }
    }
    
    /**
     * Finds the match text ignoring case and skips hits followed by a letter, digit or underscore,
     * so that only a whole word is marked. Example: text "orders_2 + order" with match "order"
     * skips the hit at 0 and marks offset 11, length 5. A hit that ends at the end of the text is
     * accepted.
     */
    private void addError(String pMatchText, String pErrorText, String pExprText)
    {
        String exprText = pExprText.toLowerCase();
        String matchText = pMatchText.toLowerCase();
        int idx = exprText.indexOf(matchText);
        if (idx >= 0)
        {
            while (idx + matchText.length() < exprText.length())
            {
                char ch = exprText.charAt(idx + matchText.length());
                if (!Character.isLetterOrDigit(ch) && ch != '_')
                    break; // Valid hit - complete word.
                int nextIdx = exprText.indexOf(matchText, idx + 1);
                // indexOf returns -1 once no later hit exists, which ends the search on the last
                // hit found, even if that hit is only a prefix.
                if (nextIdx < idx)
                    break;
                idx = nextIdx;
            }
            ValidationError ve = new ValidationError();
            ve.startOffset = idx;
            ve.length = matchText.length();
            ve.errorMessage = pErrorText;
            errorList.add(ve);
        }
        else
        {
            // If no match is found, then apply the error message to
            // the entire expression.
            ValidationError ve = new ValidationError();
            ve.startOffset = 0;
            ve.length = exprText.length();
            ve.errorMessage = pErrorText;
            errorList.add(ve);
        }
    }

    /**
     * Sets the accessor on the shared parser; validateText replaces it whenever a query scope is
     * set.
     */
    public void setColumnAccessor(ColumnAccessor columnAccessor) {
        parser.setColumnAccessor(columnAccessor);
        
    }
}
