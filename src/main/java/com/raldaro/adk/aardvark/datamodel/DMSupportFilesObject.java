package com.raldaro.adk.aardvark.datamodel;

/**
 * Interface for any DataModelObject that has support files.
 */
public interface DMSupportFilesObject
{
    /**
     * Support files attached to this data model object.
     */
    public FileCollection getSupportFiles();

}
