/*
 * Edits the argument values of a procedure in a four-column table (Name, Type, Required, Value)
 * where only Value can change and no rows can be appended. loadProperty adds one row per argument
 * of a DMProcedure. createElement and populateFromElement convert the Value column to and from an
 * <arguments> XML element, matching rows by argument name. Types whose text contains "ARRAY" carry
 * a String[] and map to repeated <value> children.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMArgument;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.ui.editors.EditTable;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.List;

import org.jdom.Element;

public class ProcedureArgumentsEditor extends EditTable
{
    private static final int VALUE_COLUMN = 3;

    public ProcedureArgumentsEditor()
    {
        super(true, new String[] { "Name", "Type", "Required", "Value" }, false);

        super.initUI(true);
    }

    @Override
    public boolean isEditable(int col)
    {
        return col == VALUE_COLUMN;
    }

    @Override
    protected boolean isAppendable()
    {
        return false;
    }

    @Override
    public void clear()
    {
        super.clear();
    }

    @Override
    public void loadProperty(DMObject obj)
    {
        DMProcedure proc = (DMProcedure)obj;

        // Clears first, so a null procedure leaves an empty table.
        clear();

        if (proc != null)
        {
            for (DMArgument arg : proc.getArguments())
            {
                // An empty or missing default becomes a null value, which createElement later
                // leaves out.
                addRow(arg.getName(), arg.getDataType(), (arg.isRequired() ? GeneralConstants.BOOLEAN_TRUE : GeneralConstants.BOOLEAN_FALSE),
                    ((arg.getDefaultValue() != null && arg.getDefaultValue().length() > 0)) ? arg.getDefaultValue() : null);
            }
        }
    }

    @Override
    public boolean saveProperty(DMObject obj)
    {
        // Ends any pending edit through the base class, then reports false.
        super.finish();
        return false;
    }

    public Element createElement()
    {
        // A table with no rows gives null rather than an empty <arguments> element.
        if (getRowCount()==0)
            return null;

        Element elt = new Element("arguments");

        for (int i=0;i<getRowCount();i++)
        {
            Element arg = new Element("argument");
            Object[] rowData = getRowData(i);

            arg.setAttribute("name", rowData[0].toString());

            // A type counts as an array if its text contains "ARRAY". Its value is a String[],
            // or a single value that is written as one <value>.
            if (rowData[1].toString().indexOf("ARRAY") >= 0 && rowData[VALUE_COLUMN] != null)
            {
                String[] values = (rowData[VALUE_COLUMN] instanceof String[]) ? (String[])rowData[VALUE_COLUMN]
                    : new String[] { rowData[VALUE_COLUMN].toString() };
                for (int j=0;j<values.length;j++)
                {
                    Element valElt = new Element("value");
                    valElt.setText(values[j]);
                    arg.addContent(valElt);
                }
            }
            else if (rowData[VALUE_COLUMN] != null)
            {
                arg.setText(rowData[VALUE_COLUMN].toString());
            }

            // Rows with a null value are skipped, so only filled-in arguments are written. For
            // example, rows x=5 and y=null yield <arguments><argument
            // name="x">5</argument></arguments>.
            if (rowData[VALUE_COLUMN] != null)
                elt.addContent(arg);
        }
        return elt;
    }

    public void populateFromElement(Element elt)
    {
        // Names match case-insensitively. Arguments with no matching row are ignored, and rows
        // with no matching argument keep their current value. An ARRAY row receives a String[] of
        // its <value> texts, which is empty if there are none.
        for (Element arg : CollectionUtils.cast(elt.getChildren("argument"),Element.class))
        {
            String name = arg.getAttributeValue("name");

            for (int i=0;i<getRowCount();i++)
            {
                Object[] rowData = getRowData(i);
                if (rowData[0].toString().equalsIgnoreCase(name))
                {
                    if (rowData[1].toString().indexOf("ARRAY") >= 0)
                    {
                        List<Element> values = CollectionUtils.cast(arg.getChildren("value"),Element.class);
                        String[] value = new String[values.size()];
                        for (int j=0;j<value.length;j++)
                            value[j] = values.get(j).getText();
                        table.setValueAt(value, i, VALUE_COLUMN);
                    }
                    else
                        table.setValueAt(arg.getText(), i, VALUE_COLUMN);
                }
            }
        }
    }
}
