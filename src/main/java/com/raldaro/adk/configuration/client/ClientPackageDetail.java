/*
 * Builds the client-facing XML view of a package from its persistent definition. The constructor
 * collects procedures and, for RULE or detailed PACKAGE requests, rules from the definition's
 * children. override then layers further definitions of the same package on top, through
 * name-keyed, case-insensitive maps that merge entries with the same name. Children that the
 * product-level definition marks as ignored are skipped at every step. Before writing, persist
 * copies the maps into the annotated lists, so the call order is construction, any number of
 * override calls, then serialization.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.IgnoredComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persist;

/**
 * <code>ClientPackageDetail</code> contains details of a package.
 */
@Root(name = "package")
public class ClientPackageDetail
{
    private final static Log log = new Log(ClientPackageDetail.class.getName());
    /**
     * Used to find the product definition for ignore checks and the package-level definition when
     * a procedure lacks its own content component.
     */
    private ConfigurationStore configStore;
    /**
     * For PACKAGE requests this decides whether children are listed at all. It is also passed to
     * each procedure to control whether arguments and columns are built.
     */
    private boolean getDetail = false;

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "displayName")
    private String displayName;

    /**
     * These lists are what gets written, but entries are only added to the maps; persist copies
     * the map contents into the lists.
     */
    @ElementList( inline = true )
    private final List<ClientProcedureDetail> procedures = new ArrayList<ClientProcedureDetail>();

    /**
     * Keyed by procedure name without regard to case, so "Cpu" and "cpu" from different levels
     * merge into one entry.
     */
    private final transient Map<String, ClientProcedureDetail> proceduresMap = new CaseInsensitiveHashMap<ClientProcedureDetail>();

    @ElementList( inline = true )
    private final List<ClientRuleDetail> rules = new ArrayList<ClientRuleDetail>();

    private final transient Map<String, ClientRuleDetail> rulesMap = new CaseInsensitiveHashMap<ClientRuleDetail>();

    public ClientPackageDetail( final PersistentDefinition pkgDefn,
                                final ConfigurationStore configStore,
                                final boolean                  inherited, 
                                final boolean                  getDetail,
                                RequestContentType definitionType) throws ADKException
    {
        name = pkgDefn.getName();
        displayName = pkgDefn.getDisplayName();
        this.configStore = configStore;
        this.getDetail = getDetail;
        
        // A null content type yields a package with only its name and display name.
        if(definitionType == null)
        {
            return;
        }
        
        switch ( definitionType )
        {
            case PACKAGE:
                // A PACKAGE request without getDetail lists no procedures or rules.
                if (getDetail)
                {
                    setProcedures( pkgDefn, pkgDefn.getChildren( DefinitionType.PROCEDURE ), inherited, getDetail );
                    // override is false here, so every rule that is not ignored is added; later
                    // override calls can only update these entries.
                    setRules( pkgDefn, pkgDefn.getChildren( DefinitionType.RULE ), configStore, inherited, false );
                }
                break;
            case PROCEDURE:
                // The constructor passes false for getDetail on PROCEDURE requests, whatever the
                // field holds. Procedures are therefore built without arguments or columns, and
                // ones not editable for either background or LTH are dropped.
                setProcedures( pkgDefn, pkgDefn.getChildren( DefinitionType.PROCEDURE ), inherited, false );
                break;
            case RULE:
                Collection<PersistentDefinition> rulesCollection = pkgDefn.getChildren( DefinitionType.RULE );
                // The SSR rule is filtered only here; override calls do not filter it.
                if( hasToFilterSsrRule() )
                {
                    rulesCollection = getRulesWithoutSSRRule( rulesCollection );
                }
                setRules( pkgDefn, rulesCollection, configStore, inherited, false );
                break;
            default:
                break;
        }
    }


    private boolean hasToFilterSsrRule()
    {
        // Requires an exact, case-sensitive match on "DiagnosticServer" and a product not using
        // SSR.
        return ( name.compareTo("DiagnosticServer") == 0 && !Product.getProduct().isUsingSSR() );
    }

    
    private Collection<PersistentDefinition> getRulesWithoutSSRRule( Collection<PersistentDefinition> rulesCollection )
    {
        ArrayList<PersistentDefinition> replacementList = new ArrayList<PersistentDefinition>();
        // A rule is dropped only when its name equals this SSR rule name and its parent is named
        // DiagnosticServer; all other rules keep their order.
        String ssrRuleName = OperationalRuleType.SSR.getRuleName("application/ds");
        for( PersistentDefinition rule : rulesCollection )
        {
            if( ( rule.getName().compareTo( ssrRuleName ) == 0 ) &&
                ( rule.getParent().getName().compareTo("DiagnosticServer") == 0 ) )
            {
                continue;
            }
            
            replacementList.add( rule );
        }
        
        return replacementList;
    }
    

    /**
     * Simple XML calls this before writing. Clearing first keeps repeated serialization from
     * duplicating entries, and the written order follows the maps' iteration order.
     */
    @Persist
    public void persist()
    {
        procedures.clear();
        procedures.addAll( proceduresMap.values() );

        rules.clear();
        rules.addAll( rulesMap.values() );
    }

    public String getName()
    {
        return name;
    }

    public void override( final PersistentDefinition definition, 
                          final boolean              inherited, 
                          RequestContentType definitionType) throws ADKException
    {
        
        // A null definition leaves the current contents unchanged.
        if (definition == null)
        	return;
        
        switch ( definitionType )
        {
            case PACKAGE:
                if (getDetail)
                {
                	// Unlike the constructor, rules are merged with override true, so rules first
                	// seen at this level are not added.
                	setProcedures( definition, definition.getChildren( DefinitionType.PROCEDURE ), inherited, getDetail );
                	setRules( definition, definition.getChildren( DefinitionType.RULE ), configStore, inherited, true );
                }
                break;
            case PROCEDURE:
                // This passes the getDetail field, whereas the constructor's PROCEDURE branch
                // passes false.
                setProcedures( definition, definition.getChildren( DefinitionType.PROCEDURE ), inherited, getDetail );
                break;
            case RULE:
                setRules( definition, definition.getChildren( DefinitionType.RULE ), configStore, inherited, true );
                break;
            default:
                break;
        }
        
    }

    private void setProcedures( final PersistentDefinition parentDefinition, final Collection<? extends Definition> childDefns, 
                                final boolean inherited, final boolean getDetail ) throws ADKException
    {
        for ( Definition procedureDefinition : childDefns )
        {
            // An ignored procedure is neither added nor used to update an existing entry.
            if ( !isIgnored( parentDefinition, procedureDefinition, ComponentType.PROCEDURE_IGNORED ) )
            {
                // The cast assumes the PROCEDURE_CONTENT component is a ProcedureContentComponent;
                // it may be missing on product-, template- or entity-level definitions.
                ProcedureContentComponent comp = (ProcedureContentComponent)procedureDefinition.getComponent( ComponentType.PROCEDURE_CONTENT );
                if( null == comp )
                {
                    if(procedureDefinition.getDefinitionPath().containsType( DefinitionType.PRODUCT ) ||
                       procedureDefinition.getDefinitionPath().containsType( DefinitionType.TEMPLATE ) || 
                       procedureDefinition.getDefinitionPath().containsType( DefinitionType.MONITORED_ENTITY ) )
                    {
                        // Falls back to the same procedure under the package-only path so
                        // editability can still be judged.
                        PersistentDefinition packagePd = configStore.findDefinitionByPath(procedureDefinition.getDefinitionPath().createPackageOnlyPath());
                        if(null != packagePd)
                        {
                            comp = (ProcedureContentComponent)packagePd.getComponent( ComponentType.PROCEDURE_CONTENT );
                        }
                        else
                        {
                            // comp stays null here, so the procedure is then treated as editable
                            // and kept.
                            log.error( this + ".setProcedures() procedure " + procedureDefinition.getName() + " missing component PROCEDURE_CONTENT." );
                        }
                    }
                }
                
                // The lookup ignores case because of the map type.
                ClientProcedureDetail procDetail = proceduresMap.get( procedureDefinition.getName() );
                if ( procDetail == null )
                {
                    // The detail is built before the editability check; for example, with both
                    // background and LTH not editable and getDetail false, it is discarded and
                    // never stored.
                    procDetail = new ClientProcedureDetail( procedureDefinition, inherited, getDetail );
                    
                    // do not output the procedure if it is not editable, unless getDetail is set
                    if ( null != comp && 
                         !comp.isBackgroundEditable() && 
                         !comp.isLthEditable() && !getDetail )
                        continue;
                    
                    // The key is the definition's name, taken from the new detail.
                    proceduresMap.put( procDetail.getName(), procDetail );
                }
                else
                {
                    // remove the procedure from the local work list if it is not editable anywhere, unless getDetail is set
                    if ( null != comp &&  
                         !comp.isBackgroundEditable() && 
                         !comp.isLthEditable() && !getDetail )
                        proceduresMap.remove( procDetail.getName() );
                    else 
                    	procDetail.override( procedureDefinition, inherited );
                }
            }
        }
    }

    private void setRules( final PersistentDefinition parentDefinition, final Collection<? extends Definition> ruleDefinitions,
                           final ConfigurationStore configStore,
                           final boolean            inherited, boolean override ) throws ADKException
    {
        // With override true, only rules already in the map are updated; new names are passed
        // over.
        for ( Definition ruleDefinition : ruleDefinitions )
        {
            if ( !isIgnored( parentDefinition, ruleDefinition, ComponentType.RULE_IGNORED ) )
            {
                ClientRuleDetail ruleDetail = rulesMap.get( ruleDefinition.getName() );
                if ( ruleDetail == null )
                {
                    if (!override)
                    {
	                    ruleDetail = new ClientRuleDetail( ruleDefinition, configStore, inherited );
	                    rulesMap.put( ruleDetail.getName(), ruleDetail );
                    }
                }
                else
                {
                	ruleDetail.override( ruleDefinition, inherited );
                }
            }
        }
    }

    /**
     * Only persistent definitions are checked. The check builds the path product / parent type and
     * name / child type and name, for example product/PACKAGE X/RULE Y, looks that child up under
     * the product definition, and returns its ignored flag. With no such child or no component of
     * the given type, the result is false.
     */
    private boolean isIgnored( final Definition parentDefinition, 
                               final Definition definition, 
                               final ComponentType  componentType ) throws ADKException
    {
        if ( definition instanceof PersistentDefinition )
        {
            DefinitionPath productDefinitionPath = Product.getProductDefinitionPath();
            PersistentDefinition productDefinition = configStore.findDefinitionByPath( productDefinitionPath );
            if (productDefinition == null)
            {
                // Fails the whole build when the store has no product definition, even if no
                // component would mark anything ignored.
                throw new ADKException("Missing product definition for "+ productDefinitionPath);
            }
            DefinitionPath childInProductPath = new DefinitionPath( productDefinitionPath, parentDefinition.getDefinitionType(),
                                                                   parentDefinition.getName(), definition.getDefinitionType(),
                                                                   definition.getName() );
            Definition childInProduct = productDefinition.findDescendantDefinition( childInProductPath );
            if ( childInProduct != null )
            {
                IgnoredComponent ignoredComponent = (IgnoredComponent)childInProduct.getComponent( componentType );
                if ( ignoredComponent != null )
                {
                    return ignoredComponent.isIgnored();
                }
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        // Shows the class name with name and display name, for example ClientPackageDetail[Pkg,
        // Package].
        return getClass().getSimpleName() +
               "["+
               name + ", " +
               displayName +
               "]";
    }
}
