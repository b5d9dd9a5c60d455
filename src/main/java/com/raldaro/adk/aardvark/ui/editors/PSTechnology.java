/*
 * Property sheet for a technology object: a General tab with name, type, numeric version and a
 * host-technology choice built from the agent's technology tree, plus a table of technology
 * properties. The table editor writes each row back into the object's own property set, skips
 * values that an ancestor already holds unchanged, and reports whether the saved set differs from
 * lastValues.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPropertiesObject;
import com.raldaro.adk.aardvark.datamodel.DMTechnology;
import com.raldaro.adk.aardvark.datamodel.DMTechnologyPropertiesObject;
import com.raldaro.adk.aardvark.datamodel.DMTechnologyProperty;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.TechnologyPropertyEditor;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellEditor;

public class PSTechnology extends PropertySheet
{

    public PSTechnology( final WorkArea pPlace, final DataModel pDataModel )
    {
        super( pPlace, pDataModel );
    }

    @Override
    protected void defineProperties()
    {
        startNewTab( "General" );
        addTextProperty( "Name", "Name" );
        addChoiceProperty( "Type", "Type", TechnologyDefinitionType.values() );
        addRealProperty( "Version", "Version" );
        addChoiceProperty( "Host technology", "HostTechnology", getBrands() );

        addPropertyEditor( "Technology properties", new TechPropertiesEditor() );
    }

    /**
     * Builds host choices as lower-cased parent/child names, one per child of each agent
     * technology; for example, parent "Java" with child "Tomcat" yields "java/tomcat".
     * Technologies without children contribute nothing.
     */
    private String[] getBrands()
    {
        List<String> brandList = new ArrayList<>();
        for (DMTechnology dmTechnology : getDataModel().getAgent().getTechnologies()) {
            for (DMTechnology dmTechnologyChild : dmTechnology.getTechnologyChildren()) {
                brandList.add(dmTechnology.getName().toLowerCase() + "/" + dmTechnologyChild.getName().toLowerCase());
            }
        }

        Collections.sort(brandList);
        // Appended after sorting, so the empty entry always sits at the end of the choice list.
        brandList.add("");
        return brandList.toArray(new String[0]);
    }

    protected class TechPropertiesEditor extends PropertiesEditor
    {
        @Override
        protected TableCellEditor getPropertyCellEditor()
        {
            // Created lazily on first request and then reused for every property cell of this
            // table.
            if (propertyCellEditor == null)
            {
                propertyCellEditor = new TechnologyPropertyEditor();
            }

            return propertyCellEditor;
        }

        @Override
        public boolean saveProperty( DMObject pObject )
        {
            super.finish();
            DMTechnologyPropertiesObject props = (DMTechnologyPropertiesObject)getProperties( pObject );
            // Starts from an empty set so rows deleted from the table are not kept; each row below
            // is re-added unless an ancestor supplies an equal value.
            props.clearProperties();

            boolean ret = false;
            // Case-insensitive copy of the previous values; each saved key is removed from it, so
            // whatever remains afterwards was dropped or is now inherited.
            Map<String, DMObject> tLastValues = new CaseInsensitiveHashMap( lastValues );
            DMPropertiesObject[] path = findPropertiesFromAncestors( pObject );

            for (int i = 0; i < getRowCount(); i++)
            {
                Object[] rowData = getRowData( i );
                String key = (String)rowData[0];

                if (key != null)
                {
                    // chop off any annotations in []'s
                    if (key.indexOf( '[' ) > 0)
                    {
                        // Cuts from one character before the bracket, so "port [inherited]"
                        // becomes "port"; a bracket at index 0 is left in place by the check
                        // above.
                        key = key.substring( 0, key.indexOf( '[' ) - 1 );
                    }
                }

                DMTechnologyProperty value = (DMTechnologyProperty)rowData[1];

                if (value == null)
                {
                    value = new DMTechnologyProperty( key, "" );
                }
                else
                {
                    value.setNameWithoutException( key );
                }

                boolean found = false;

                // Stops at the first ancestor holding an equal property under this key; such a
                // value is inherited, so it is not stored locally.
                for (int j = 0; j < path.length && !found; j++)
                {
                    DMTechnologyProperty property = (DMTechnologyProperty)path[j].getProperty( key );
                    if (property != null && property.equals( value ))
                    {
                        found = true;
                    }
                }

                if (!found)
                {
                    props.addProperty( value );
                    if (key != null)
                    {
                        // A new key, a previously null value or a differing value marks the sheet
                        // as changed.
                        if (!tLastValues.containsKey( key ) || tLastValues.get( key ) == null
                                || !((Object)tLastValues.get( key )).equals( value ))
                        {
                            ret = true;
                        }
                        tLastValues.remove( key );
                    }
                }
            }
            // Leftover keys existed before but were not saved now, which also counts as a change.
            if (tLastValues.size() > 0)
                ret = true;
            // fireNextEvent can force a true result even when no difference was found.
            return ret || fireNextEvent;
        }
    }
}
