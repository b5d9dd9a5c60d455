/*
 * Wraps the list of alarm operations. For the Simple framework it is an inline union in which each
 * element name selects a concrete AbstractOperation subclass. For Jackson, the object is written
 * as just that list through @JsonValue.
 */
package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonValue;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.DecreaseSeverityOperation;
import com.raldaro.adk.configuration.alarmaction.EmailOperation;
import com.raldaro.adk.configuration.alarmaction.ExecuteSQLOperation;
import com.raldaro.adk.configuration.alarmaction.RunActionsAgainOperation;
import com.raldaro.adk.configuration.alarmaction.RunPowerShellScriptOperation;
import com.raldaro.adk.configuration.alarmaction.RunProgramOperation;
import com.raldaro.adk.configuration.alarmaction.SnmpOperation;
import com.raldaro.adk.configuration.alarmaction.StopProcessingOperation;
import com.raldaro.adk.configuration.alarmaction.SuppressOperation;
import com.raldaro.adk.configuration.alarmaction.WriteToEventLogOperation;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

 /**
 * <p>
 * Simple framework list union of alarm operations. For Jackson the list itself is exposed
 * through the JsonValue annotation. The member 'operationList' is not public; it is set via the constructor.
 *
 */
class Operations {

    /**
     * Each entry pairs an element name with one operation class. An operation subclass not listed
     * here has no element name to be written or read under.
     */
    @ElementListUnion(value = {
            @ElementList(entry = "EmailOperation", type = EmailOperation.class, inline = true, required = false),
            @ElementList(entry = "SnmpOperation", type = SnmpOperation.class, inline = true, required = false),
            @ElementList(entry = "SuppressOperation", type = SuppressOperation.class, inline = true, required = false),
            @ElementList(entry = "DecreaseSeverityOperation", type = DecreaseSeverityOperation.class, inline = true, required = false),
            @ElementList(entry = "ExecuteSQLOperation", type = ExecuteSQLOperation.class, inline = true, required = false),
            @ElementList(entry = "WriteToEventLogOperation", type = WriteToEventLogOperation.class, inline = true, required = false),
            @ElementList(entry = "RunProgramOperation", type = RunProgramOperation.class, inline = true, required = false),
            @ElementList(entry = "RunPowerShellScriptOperation", type = RunPowerShellScriptOperation.class, inline = true, required = false),
            @ElementList(entry = "RunActionsAgainOperation", type = RunActionsAgainOperation.class, inline = true, required = false),
            @ElementList(entry = "StopProcessingOperation", type = StopProcessingOperation.class, inline = true, required = false),
    })
    private ArrayList<AbstractOperation> operationList;

    /**
     * Starts with an empty operationList, so a definition with no operations has size() 0 and
     * getOperations() returns an empty list.
     */
    public Operations() {
        // Starting from an empty list keeps size() and getOperations() usable when the XML holds
        // no operation elements.
        operationList = new ArrayList<>();
    }

    public Operations(List<AbstractOperation> pOperationList) {
        // The operations are copied into a new list, so later changes to the caller's list do not
        // affect this object. A null argument throws NullPointerException from the ArrayList
        // constructor.
        operationList = new ArrayList<>(pOperationList);
    }

    public int size() {
        return operationList.size();
    }

    @JsonValue()
    public List<AbstractOperation> getOperations() {
        // Returns the live internal list rather than a copy, so any change a caller makes alters
        // this object's operations.
        return operationList;
    }


}
