/*
 * Represents one user account as a data-model node: it is read from a PersistentDefinition, edited
 * through its setters, checked by doValidate and written back by toPersistentDefinition. Password
 * and role travel in a properties component, matched by name in any letter case on load and
 * written as Password and Role on save, with the password passed through the Encryptor singleton
 * first. A user built by the no-argument constructor is a file root, and renaming is forbidden.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.security.Role;

public class DMUser extends DMObject
{
    private static final Log log = new Log(DMUser.class);
    private String displayName = null;
    private String name = null;
    private String password = null;

    /**
     * Defaults to NONE, the same value setRole(String) falls back to for empty or unrecognised
     * text.
     */
    private Role role = Role.NONE;

    /**
     * Construct a <code>DMUser</code>
     */
    public DMUser()
    {
        // Marks this user as a file root, so findFileRoot in DataModel stops here for its
        // descendants; copy gets this too because it uses this constructor.
        setFileRoot(true);
    }

    /**
     * Construct a <code>DMUser</code>
     *
     * @param pDefinition a <code>PersistentDefinition</code> from which to initialise this object
     *
     * @throws DataModelException
     */
    public DMUser(PersistentDefinition pDefinition) throws DataModelException
    {
        // All state comes from load, so the display name falls back to the name, and absent
        // properties leave the password null and the role NONE.
        load(pDefinition);
    }

    @Override public String getCategory()
    {
        return "user";
    }

    /**
     * Get the user display name
     *
     * @return display name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Set the user display name
     *
     * @param name
     */
    public void setDisplayName(String name)
    {
        displayName = name;
    }

    @Override public void setName(String pName) throws ValidationException
    {
        // pName must be non-null; the inherited name receives the trimmed text, while the field
        // read by getName keeps it exactly as given.
        super.setName(pName.trim());
        name = pName;
    }

    @Override public String getName()
    {
        return name;
    }

    /**
     * Set the user password
     *
     * @param pPassword
     */
    public void setPassword(String pPassword)
    {
        password = pPassword;
    }

    /**
     * Get the user password
     *
     * @return password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Set the user role
     *
     * @param pRole
     */
    public void setRole(Role pRole)
    {
        role = pRole;
    }

    /**
     * Set the user role
     *
     * @param pRole
     */
    public void setRole(String pRole)
    {
        // Null or empty text resets the role to NONE rather than leaving the previous role in
        // place.
        if ((null == pRole) || (pRole.isEmpty()))
        {
            role = Role.NONE;
            return;
        }

        // Each test compares with the role's toString in any letter case, so text written by
        // toPersistentDefinition reads back as the same role; text matching none of the four
        // yields NONE.
        if (pRole.equalsIgnoreCase(Role.ADMIN.toString()))
        {
            role = Role.ADMIN;
        }
        else if (pRole.equalsIgnoreCase(Role.MIGRATING_USER.toString()))
        {
            role = Role.MIGRATING_USER;
        }
        else if (pRole.equalsIgnoreCase(Role.READ_ONLY.toString()))
        {
            role = Role.READ_ONLY;
        }
        else if (pRole.equalsIgnoreCase(Role.USER.toString()))
        {
            role = Role.USER;
        }
        else
        {
            role = Role.NONE;
        }
    }

    /**
     * Get the user role
     *
     * @return Role
     */
    public Role getRole()
    {
        return role;
    }

    @Override protected void doValidate() throws ValidationException
    {
        // The name is checked before the inherited checks, so a user with no name reports this
        // message rather than any from super.doValidate.
        if (Strings.isNullOrEmpty(name))
        {
            throw new ValidationException(this, "User name must be defined");
        }
        super.doValidate();
        if (Strings.isNullOrEmpty(displayName))
        {
            throw new ValidationException(this, "User [" + name + "]: display name must be defined");
        }
        if (Strings.isNullOrEmpty(password))
        {
            throw new ValidationException(this, "Password must be defined");
        }
        if (null == role)
        {
            throw new ValidationException(this, "Role must be defined");
        }
    }

    @Override public boolean isRenamingForbidden()
    {
        return true;
    }

    /**
     * Fields are assigned directly and setName is not called, so only this class's name field is
     * filled on the copy.
     */
    @Override public DMObject copy() throws DataModelException
    {
        DMUser copy = new DMUser();
        copy.name = name;
        copy.displayName = displayName;
        copy.password = password;
        copy.role = role;
        return copy;
    }

    @Override public DefinitionPath getDefinitionPath() throws DataModelException
    {
        // Requires a parent; the path is the parent's path extended with a USER entry named by
        // getName.
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.USER, getName());
    }

    @Override public PersistentDefinition toPersistentDefinition() throws DataModelException
    {
        // Unlike getDefinitionPath, the saved definition is placed under the AGENT path constant,
        // whatever the parent.
        PersistentDefinition defn = new PersistentDefinition(DefinitionPathConstants.AGENT, DefinitionType.USER, name);
        defn.setDisplayName(displayName);
        // encrypt password before storing
        String encryptedPassword = password;

        try
        {
            // If encryption throws, the error is logged and the password is stored as held in
            // memory, so the save still goes ahead.
            encryptedPassword = Encryptor.getInstance().encrypt(password);
        }
        catch(ADKException e)
        {
            log.error("Encrypt password for user \"" + name + "\" failed.", e);
            encryptedPassword = password;
        }

        Property passwordProperty = new Property("Password", encryptedPassword);
        Property roleProperty = new Property("Role", role.toString());
        PropertiesComponent pc = new PropertiesComponent(new Property[] { passwordProperty, roleProperty });

        try
        {
            defn.setComponent(pc);
        }
        catch(ADKException e)
        {
            throw new DataModelException("Failed to set properties component on definition: " + defn, e);
        }
        return defn;
    }

    @Override public void load(PersistentDefinition pDefinition) throws DataModelException
    {
        name = pDefinition.getName();
        displayName = pDefinition.getDisplayName();
        // A missing or empty display name falls back to the user name, so a loaded user with a
        // name passes the display name check.
        if (Strings.isNullOrEmpty(displayName))
        {
            displayName = name;
        }
        PropertiesComponent pc = (PropertiesComponent)pDefinition.getComponent(ComponentType.PROPERTIES);
        if (pc != null)
        {
            for (Property prop : pc.getProperties())
            {
                // A later property with the same name overrides an earlier one; properties other
                // than password and role are ignored.
                if (prop.getName().equalsIgnoreCase("password"))
                {
                    setPassword(prop.getValue());
                }
                else if (prop.getName().equalsIgnoreCase("role"))
                {
                    setRole(prop.getValue());
                }
            }
        }
    }
}
