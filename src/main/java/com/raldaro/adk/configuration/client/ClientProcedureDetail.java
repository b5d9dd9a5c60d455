/*
 * Builds the XML view of one procedure from its definition's components. The constructor first
 * reads the content component: keyword, protection and persistence flags, editability and, when
 * getDetail is set, arguments and columns. It then calls override, which reads the schedule and
 * LTH components into background and lth child elements. That order matters because those children
 * copy the editability flags taken from the content component. ClientPackageDetail calls override
 * again for each more specific definition of the same procedure.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.runtime.collector.Argument;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * <code>ClientProcedureDetail</code> contains the details for a procedure.
 */
@Root(name = "procedure")
public class ClientProcedureDetail
{
    /**
     * Fixed at construction; controls whether arguments and columns are built from the content
     * component.
     */
    private boolean getDetail = false;
    
    /**
     * Holds the inherited flag from the most recent construction or override call; toString labels
     * it "inherited".
     */
    @Attribute(name = "isDefault")
    private boolean isDefault = true;

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "displayName", required = false)
    private String displayName;

    @Attribute(name = "keyword", required = false)
    private String keyword;

    @Attribute(name = "isProtected", required = false)
    private boolean isProtected;

    @Attribute(name = "persistent", required = false)
    private boolean isPersistent;

    @ElementList(name = "arguments", required = false)
    private ArrayList<ClientArgumentDetail> arguments = null;

    @ElementList(name = "results", required = false)
    private ArrayList<ClientColumnDetail> columns = null;
    
    @Attribute( name = "alwaysSaveToSSR", required = false )
    private boolean alwaysSaveToSSR = false;

    @Attribute( name = "alwaysSaveToLucy", required = false )
    private boolean alwaysSaveToLucy = false;

    @Attribute( name = "keyColumn", required = false )
    private String keyColumn;

    @Element( name = "background", required=false )
    ClientBackground backgroundDetail = null;
    
    @Element( name = "lth", required=false )
    ClientLTH lthDetail = null;
    
    /**
     * These carry no XML annotation. They are set from the content component and copied into
     * ClientBackground and ClientLTH as their editable flags.
     */
    private boolean backgroundEditable;
    private boolean lthEditable;
    
    public ClientProcedureDetail()
    {
        super();
    }

    public ClientProcedureDetail( final Definition procDefn, final boolean inherited, final boolean getDetail )
    {
        super();
        this.name = procDefn.getName();
        this.displayName = procDefn.getDisplayName();
        this.getDetail = getDetail;
        
        // Must run before override so the editability flags are set when the background and LTH
        // details are built.
        setComponent( (ProcedureContentComponent)procDefn.getComponent( ComponentType.PROCEDURE_CONTENT ) );
        
        override( procDefn, inherited );
        
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void override( final Definition procDefn, final boolean inherited )
    {
        // Each call overwrites this, so the last definition applied decides the value.
        this.isDefault = inherited;
        // A missing schedule component leaves any earlier background detail in place, so a level
        // without its own schedule keeps the one from before.
        setComponent( (ProcedureScheduleComponent)procDefn.getComponent( ComponentType.PROCEDURE_SCHEDULE ) );
        // The LTH settings are read from the component stored under PROCEDURE_SSR and cast to
        // ProcedureLTHComponent.
        setComponent( (ProcedureLTHComponent)procDefn.getComponent( ComponentType.PROCEDURE_SSR ) );
    }

    private void setComponent( final ProcedureContentComponent comp )
    {
        if ( comp != null )
        {
            // A null content component leaves every field here at its default, including both
            // editability flags as false.
            this.keyword = comp.getContextHelpKeyword();
            this.keyColumn = comp.getKeyColumnName();
            this.isProtected = comp.isReadOnly();
            this.isPersistent = comp.isSavedToPlayback();
            this.alwaysSaveToSSR = comp.isAlwaysSaveToSSR();
            this.alwaysSaveToLucy = comp.isAlwaysSaveToLucy();
            
            this.backgroundEditable = comp.isBackgroundEditable();
            this.lthEditable = comp.isLthEditable();
            
            // Without getDetail, arguments and columns stay null.
            if (getDetail)
            {
                // if getDetail is set, we want to display the arguments and the columns
	            this.arguments = new ArrayList<ClientArgumentDetail>();
	            // One entry per argument, in the iteration order of the component's argument map.
	            for( Argument argument : comp.getArguments().values() )
	            {
	                arguments.add( new ClientArgumentDetail( argument ) );
	            }
	            
	            this.columns = new ArrayList<ClientColumnDetail>();
	            for( ProcedureColumn column : comp.getColumns() )
	            {
	                // Passes the long-term-history flag as lthPersistent and the
	                // short-term-history flag as persistent.
	                columns.add( new ClientColumnDetail(column.getDataType(), column.isPersistedToLongTermHistory(), column.isPersistedToShortTermHistory(), column.getName() ) );
	            }
            }

        }
    }
    
    private void setComponent( final ProcedureScheduleComponent comp )
    {
        if ( comp != null )
        {
            // Editability comes from the content component, not the schedule component; it stays
            // false if no content component was read.
            this.backgroundDetail = new ClientBackground( comp.isEnabled(), backgroundEditable, comp.getSchedule() );
        }
    }
    
    private void setComponent( final ProcedureLTHComponent comp )
    {
        if ( comp != null )
        {
            // Like the background, this uses the LTH editability taken earlier from the content
            // component.
            this.lthDetail = new ClientLTH( comp.getRetentionDays(), comp.isEnabled(), lthEditable, comp.getSchedule() );
        }
    }
    
    @Override
    public String toString()
    {
        // Lists the inherited flag, identity fields, the nested background and LTH details, then
        // the key column and the two always-save flags.
        return getClass().getSimpleName() +
               "["+
               "inherited=" + isDefault + ", " +
               name + ", " +
               displayName + ", " +
               keyword + ", " +
               isProtected + ", " +
               isPersistent + "," +
               this.backgroundDetail + "," +
               this.lthDetail + ", " +
               keyColumn + ", " +
               alwaysSaveToSSR + ", " +
               alwaysSaveToLucy + 
               "]";
    }
    
    public boolean isDefault()
    {
        return this.isDefault;
    }
    
    public ClientBackground getBackgroundDetail()
    {
        return this.backgroundDetail;
    }
    
    public ClientLTH getLthDetail()
    {
        return this.lthDetail;
    }
}
