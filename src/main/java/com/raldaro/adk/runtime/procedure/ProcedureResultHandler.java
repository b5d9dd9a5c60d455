/*
 * Callback that receives a procedure result along with its context path, arguments and executing
 * procedure.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;

public interface ProcedureResultHandler {
    boolean handleProcedureResult(DefinitionPath contextPath, ProcedureResult result, Arguments arguments,
        Procedure executor);
}
