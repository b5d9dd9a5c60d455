/*
 * Holds one error action for the editor: an error code kept as text, and an ActionFlowControl. It
 * is built from and converted back to the ErrorAction configuration object. doValidate requires
 * any code that is given to be an integer and requires a flow control to be set.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.util.Strings;

import java.util.EnumSet;
import java.util.Set;

public class DMErrorAction extends DMObject {
    
    /**
     * Every ActionFlowControl value is offered as a choice for an error action.
     */
    public static final Set<ActionFlowControl> errorActionFlowControls = EnumSet.allOf(ActionFlowControl.class);
    
    public static Set<ActionFlowControl> getErrorActionFlowControls() {
        return errorActionFlowControls;
    }
    
    /** The error code */
    protected String code;
    
    /** The action to take */
    protected ActionFlowControl flowControl;
    
    public DMErrorAction(ErrorAction action) {
        // The integer code from the configuration is kept as decimal text, the same form the
        // editor sets.
        code = Integer.toString(action.getCode());
        flowControl = action.getFlowControl();
    }
    
    public DMErrorAction() {}
    
    public void setCode(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }
    
    public void setFlowControl(ActionFlowControl flowControl) {
        this.flowControl = flowControl;
    }
    
    public ActionFlowControl getFlowControl() {
        return flowControl;
    }
    
    /**
     * Matches the display name without regard to case. An unknown name sets flowControl to null,
     * which doValidate then rejects.
     */
    public void setFlowControlAsString(String displayName) {
        for (ActionFlowControl actionFlowControl : ActionFlowControl.values()) {
            if (actionFlowControl.getDisplayName().equalsIgnoreCase(displayName)) {
                flowControl = actionFlowControl;
                return;
            }
        }
        
        flowControl = null;
    }
    
    public String getFlowControlAsString() {
        if (flowControl == null) {
            // Returns an empty string rather than null when no flow control is set.
            return "";
        } else {
            return flowControl.getDisplayName();
        }
    }
    
    /**
     * Validate the error Action.
     * 
     * @throws ValidationException when the Action is not valid
     */
    @Override
    protected void doValidate() throws ValidationException {
        // A null or empty code passes; any other text must parse as an int.
        if (!Strings.isNullOrEmpty(code)) {
            try {
                Integer.parseInt(code);
            } catch (NumberFormatException nfe) {
                throw new ValidationException(this, "Error code must be a number.\nCurrent value = '" + code + "'");
            }
        }
        
        if (flowControl == null) {
            throw new ValidationException(this, "Error action flow control must be defined");
        }
    }
    
    @Override
    public DMErrorAction copy() throws DataModelException {
        DMErrorAction copy = new DMErrorAction();
        
        copy.code = code;
        copy.flowControl = flowControl;
        
        return copy;
    }
    
    public ErrorAction toErrorAction() {
        // A null or non-numeric code falls back to DEFAULT_ERROR_CODE, so "" gives the default and
        // "42" gives 42.
        int errorCode = ErrorAction.DEFAULT_ERROR_CODE;
        try {
            errorCode = Integer.parseInt(code);
        } catch (Exception e) {}
        
        return new ErrorAction(errorCode, flowControl);
        
    }
    
    public Integer getCodeAsInteger() {
        // Integer.valueOf throws NumberFormatException for a null, empty or non-numeric code.
        return Integer.valueOf(code);
    }
    
}
