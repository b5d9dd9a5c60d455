package com.raldaro.adk.aardvark.datamodel;

public class ValidationException extends DataModelException {
    /**
     * Creates a new exception for the provided DMObject with the provided message.
     * @param errorObject the {@link com.raldaro.adk.aardvark.datamodel.DMObject} the error refers to
     * @param message the detailed error message.
     */
    public ValidationException(DMObject errorObject, String message) {
        super(errorObject, message);
        // Stores the same object the super constructor already received.
        this.errorObject = errorObject;
    }
}
