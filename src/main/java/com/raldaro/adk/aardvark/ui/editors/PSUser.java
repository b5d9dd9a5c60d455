/*
 * Property sheet for a user with one General tab holding the user name as an identifier property,
 * a display name, a password field and a role chosen from every Role value.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.util.security.Role;

public class PSUser extends PropertySheet
{
    public PSUser( final WorkArea pPlace, final DataModel pDataModel )
    {
        super( pPlace, pDataModel );
    }

    @Override
    protected void defineProperties()
    {
        startNewTab( "General" );
        addIdentifierProperty( "User name", "Name" );
        addTextProperty( "Display name", "DisplayName" );
        addPasswordProperty( "Password", "Password" );
        addChoiceProperty( "Role", "Role", Role.values(), false );
    }
}
