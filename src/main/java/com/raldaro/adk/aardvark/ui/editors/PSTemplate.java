/*
 * Property sheet for a template: a General tab with a technology picker and a three-way Collect
 * SSR choice of true, false or default, followed by a separator and the shared generic properties.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.util.DefaultableBoolean;

public class PSTemplate extends PropertySheet
{
    public PSTemplate( final WorkArea pPlace, final DataModel pDataModel )
    {
        super( pPlace, pDataModel );
    }

    @Override
    protected void defineProperties()
    {
        startNewTab( "General" );

        addPropertyEditor( "Technology", new TechnologyEditor( "Technology", getDataModel(), getWorkArea() ) );
        addPropertyEditor( "Collect SSR", new ChoiceEditor( "CollectSSR", new Object[] { DefaultableBoolean.TRUE, DefaultableBoolean.FALSE, DefaultableBoolean.DEFAULT }, false) );

        addSeparator();
        addGenericProperties();
    }
}
