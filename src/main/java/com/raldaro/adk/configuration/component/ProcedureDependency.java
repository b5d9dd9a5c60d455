/*
 * Decides whether a procedure that other work depends on has run successfully within a configured
 * window. Simple XML reads and writes the procedure path and the window. isUpToDate builds a
 * column identifier from three parts: the query owner's monitored entity name, the package and
 * procedure names in the path, and the fixed column "_exit". It then fetches that column's history
 * and judges only the last entry. Its first long value must map to EXECUTION_SUCCESS, and its
 * timestamp must lie within the window.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.util.log.Log;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ProcedureDependency {
    private static final Log log = new Log(ProcedureDependency.class);

    @Element
    private DefinitionPath procedurePath;

    /**
     * Freshness window in seconds. Zero or a negative value makes isUpToDate return false, even
     * after a successful run.
     */
    @Attribute
    private long recencyOfExecutionSeconds;

    /**
     * Holds the last identifier built by getIdentifier. It is rebuilt on each call and, having no
     * annotation, is not serialized.
     */
    private Identifier identifier;

    /**
     * No-argument constructor used when Simple XML builds the object from XML.
     */
    public ProcedureDependency() {
    }

    public ProcedureDependency(DefinitionPath pProcedurePath, long pSecondsSinceProcedureExecuted) {
        procedurePath = pProcedurePath;
        recencyOfExecutionSeconds = pSecondsSinceProcedureExecuted;
    }

    public DefinitionPath getProcedurePath() {
        return procedurePath;
    }

    public long getRecencyOfExecutionSeconds() {
        return recencyOfExecutionSeconds;
    }

    public boolean isUpToDate(QueryOwner queryOwner, Arguments arguments) {
        ColumnHistory columnHistory = queryOwner.getColumnHistory(getIdentifier(queryOwner), arguments);
        if (columnHistory == null || columnHistory.size() == 0) {
            if (log.isDebug()) {log.debug(this + ".isUpToDate() = false; no ColumnHistory");}
            return false;
        }

        Column column = columnHistory.getLastColumn();
        if (column == null) {
            if (log.isDebug()) {log.debug(this + ".isUpToDate() = false; no Column");}
            return false;
        }

        // The first long value of the newest column holds the procedure's exit code.
        ExitStatus exitStatus = ExitStatus.toExitStatus(column.getLongValue(0));
        if (exitStatus != ExitStatus.EXECUTION_SUCCESS) {
            if (log.isDebug()) {log.debug(this + ".isUpToDate() = false; procedure failed");}
            return false;
        }

        if (recencyOfExecutionSeconds > 0) {
            if (log.isDebug()) {
                // The logged result repeats the final comparison with its own clock read, so at
                // the boundary it can differ from the value returned.
                boolean upToDate = (System.currentTimeMillis() <= (column.getTimeStamp() + (recencyOfExecutionSeconds * 1000)));
                Date lastRan = new Date(column.getTimeStamp());
                log.debug(this + ".isUpToDate() = " + upToDate + "; last ran at " + lastRan
                              + " recencyOfExecutionSeconds = " + recencyOfExecutionSeconds);
            }
            // Converts the window to milliseconds. With 600 seconds and a last run at timestamp T,
            // the result is true up to and including T + 600000.
            return System.currentTimeMillis() <= (column.getTimeStamp() + (recencyOfExecutionSeconds * 1000));
        }

        if (log.isDebug()) {log.debug(this + ".isUpToDate() = false - recencyOfExecutionSeconds is zero");}
        return false;
    }

    private Identifier getIdentifier(QueryOwner queryOwner) {
        String packageName = procedurePath.getDefinitionNameForType(DefinitionType.PACKAGE);
        String procedureName = procedurePath.getDefinitionNameForType(DefinitionType.PROCEDURE);
        // Builds a fresh FixedIdentifier on every call, so a changed monitored entity name on the
        // query owner takes effect at once.
        identifier = new FixedIdentifier(queryOwner.getMonitoredEntityName(), packageName,
                procedureName, "_exit");
        return identifier;
    }

    public String getProcedureName() {
        return procedurePath.getDefinitionNameForType(DefinitionType.PROCEDURE);
    }
    
    @Override
    public String toString() {
        return "ProcedureDependency(" + procedurePath + ":" + recencyOfExecutionSeconds + ")";
    }
}
