/*
 * Callbacks that DataModel makes to each registered listener after a structure, property, removal
 * or addition change in its tree.
 */
package com.raldaro.adk.aardvark.datamodel;

public interface DataModelListener
{
    public void dataModelStructureChanged(DataModel pDataModel, DMObject pParent);

    public void dataModelPropertiesChanged(DataModel pDataModel, DMObject pObject);

    public void dataModelObjectRemoved(DataModel pDataModel, DMObject pParent, DMObject pChild);

    public void dataModelObjectAdded(DataModel pDataModel, DMObject pParent, DMObject pChild);
}
