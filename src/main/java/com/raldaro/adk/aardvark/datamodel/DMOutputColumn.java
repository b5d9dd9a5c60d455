package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.Strings;

/**
 * This class maintains information about an output column for a query:
 * its name and data type.
 *
 */

public class DMOutputColumn extends DMObject {

    private String name;
    private DataType dataType;

    @Override
    public String getShortText() {
        // Unlike the base class, this returns null while no name is set.
        return getName();
    }

    /**
     * @return "query column".
     */
    @Override
    public String getCategory() {
        return "query column";
    }

    /**
     * Defined on DMObject and passed through (with a little sanity) on all the
     * named objects within the data model.
     *
     * @param newName The new name.
     */

    @Override
    public void setName(final String newName) throws ValidationException {
        // Called first so the old name is captured and a rejected rename leaves name unchanged.
        super.setName (newName);
        name = newName;
    }

    /**
     * Gets the "name" of the object represented by this instance. This is used
     * by the getShortText() default implementation.
     *
     * @return The name of the object.
     */

    @Override
    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(final DataType newDataType) {
        dataType = newDataType;
    }

    /**
     * Validates that the name and datatype field are set.
     *
     * @throws ValidationException If a problem is detected.
     */
    @Override
    protected void doValidate() throws ValidationException {
        // super.doValidate() is not called, so this class does no sibling name uniqueness check.
        if (Strings.isNullOrEmpty(name)) {
            throw new ValidationException(this, "Output column name must be defined");
        } 
        else if (dataType == null) {
            throw new ValidationException(this, "Output column [" + name + "]: data type must be defined");
        }
    }

    /**
     * Performs a copy of the DMOutputColumn.
     *
     * @return a copy
     */
    @Override
    public DMOutputColumn copy() throws DataModelException {
        
        // The copy has no parent and no pending rename; dataType is shared by reference.
        DMOutputColumn copy = new DMOutputColumn();
        copy.name = name;
        copy.dataType = dataType;
        return copy;
    }
}
