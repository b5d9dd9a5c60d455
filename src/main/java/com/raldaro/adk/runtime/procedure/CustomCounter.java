package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for processing custom counters in the adk.
 *
 */
public class CustomCounter
{

	/** The Constant CUSTOM_COUNTER_DELIMITER. */
	public final static String CUSTOM_COUNTER_DELIMITER = "~_0O0_~";
	
	/** The Constant CUSTOM_COUNTER_FIELD_DELIMITER. */
	public final static String CUSTOM_COUNTER_FIELD_DELIMITER = "~";
	
	/** The Constant COLUMN_COUNTER_STRING_VALUE. */
	public final static String COLUMN_COUNTER_STRING_VALUE = "CounterStringValue";
    
    /** The log for this class. */
    private static final Log log = new Log(CustomCounter.class);


	/** The name. */
	private String name;
	
	/** The enabled. */
	private boolean enabled;

	
	/**
	 * Converts a custom counter property value into a map.
	 * @param sCustomCounters  Value from the customCounters property.
	 * @return A map with key of custom counter name and value of a CustomCounter object.
	 */
	public static Map<String, CustomCounter> toMapOfStringCustomCounter( final String sCustomCounters )
	{
		// Parses a customCounters value into counters keyed by name. Keys are case-sensitive, and
		// a later token with the same name replaces an earlier one.
		final Map<String, CustomCounter> oCounterMap = new HashMap<String, CustomCounter>( 128 );
		
		// A null or empty value gives an empty map rather than null.
		if ( Strings.isNullOrEmpty( sCustomCounters ) )
		{
			return oCounterMap;
		}
		
		// The delimiter has no regex metacharacters, so split treats it as literal text. Example:
		// "a~true~q1~_0O0_~b~false~" gives two tokens.
		final String[] sTokens = sCustomCounters.split(CUSTOM_COUNTER_DELIMITER);
		
		for( int ix = 0; ix < sTokens.length; ix++ )
		{
		    // Blank tokens are skipped. A malformed token is logged and dropped, so one bad entry
		    // does not discard the rest.
		    if ( sTokens[ix].trim().length() > 0 )
		    {
		        try
		        {
		            final CustomCounter oCustomCounter = new CustomCounter( sTokens[ix].trim() );
		            oCounterMap.put( oCustomCounter.getName(), oCustomCounter );
		        }
		        catch ( final ADKException ex )
		        {
		            log.error( "Unable to create Custom counter from " + sTokens[ix], ex );
		        }
		    }
		}
		return oCounterMap;
	}

	
	/**
	 * Converts a map of custom counters into a string representation that may be stored in a property on a monitored entity or template.
	 * @param oCounterMap  The map of counters where the name of the counter is the key and the custom counter is the value.
	 * @return  The string representation of the counters. 
	 */
	public static String toStringFromMapOfCustomCounter( final Map<String, CustomCounter> oCounterMap )
	{
		// Joins the counters in the map's iteration order. For a HashMap that order is
		// unspecified, so the output order can differ between calls. An empty map gives "".
		final StringBuilder oCounterString = new StringBuilder( 500 );
		
		boolean bAddDelimiter = false;
		for (final CustomCounter customCounter : oCounterMap.values()) 
		{
			if ( bAddDelimiter )
			{
				oCounterString.append(CUSTOM_COUNTER_DELIMITER );
			} 
			else
			{
				bAddDelimiter = true;
			}
			oCounterString.append( customCounter.getFormattedStringForSpotlight() );
		}
		return oCounterString.toString();
	}	


	/**
	 * Unlike toMapOfStringCustomCounter, this keeps duplicate names and token order. The value
	 * must not be null: the assert is the only check, and split would otherwise throw.
	 */
	public static List<CustomCounter> toListCustomCounter( final String sCounterString )
	{
	    assert sCounterString != null : "text is a required parameter";
	    
	    final List<CustomCounter> oCounterList = new ArrayList<CustomCounter>( 128 );
	    final String[] sTokens = sCounterString.split(CUSTOM_COUNTER_DELIMITER);
        
	    for( int ix = 0; ix < sTokens.length; ix++ )
	    {
	        if ( sTokens[ix].trim().length() > 0 )
	        {
	            try
	            {
	                final CustomCounter oCustomCounter = new CustomCounter( sTokens[ix].trim() );
	                oCounterList.add( oCustomCounter );
	            }
	            catch ( final ADKException ex )
	            {
	                log.error( "Unable to create Custom counter from " + sTokens[ix], ex );
	            }
	        }
	    }
        
	    return oCounterList;
	}

	
	/**
	 * Gets the customer object custom counters.
	 * @param sCustomerObjectName  The name of the customer object for which the custom counters are to be retrieved.
	 * @return  The value of the customCounters property.
	 */
	public static String getMonitoredEntityCustomCounters( final String sCustomerObjectName )
	{
		// Returns "" when the name is empty or no such monitored entity exists.
		final StringBuilder oCustomCounters = new StringBuilder( 500 );

		if ( !Strings.isNullOrEmpty( sCustomerObjectName ) )
		{
			final MonitoredEntity oCO = ExpressionFactory.getInstance().getAgent().getMonitoredEntity( sCustomerObjectName );
			
			if ( oCO == null )
			{
				log.warn( "getCustomerObjectCustomCounters(" + sCustomerObjectName + ") - CO not found" );
			}
			else
			{
				// A missing property on either side is treated as "", so two missing values
				// compare equal below.
				String sTemplateCustomCounters = oCO.getTemplateProperty( "customCounters" );
				if ( sTemplateCustomCounters == null )
				{
					sTemplateCustomCounters = "";
				}
				if ( log.isDebug() )
				{
					log.debug( "getCustomerObjectCustomCounters(" + sCustomerObjectName + ") - templateCounters=" + sTemplateCustomCounters );
				}
				
				String sCOCustomCounters = oCO.getProperty( "customCounters" );
				if ( sCOCustomCounters == null )
				{
					sCOCustomCounters = "";
				}
				if ( log.isDebug() )
				{
					log.debug( "getCustomerObjectCustomCounters(" + sCustomerObjectName + ") - coCounters=" + sCOCustomCounters );
				}
				
				// Identical strings are returned as-is without parsing, so malformed tokens pass
				// through unchanged in this case.
				if ( sCOCustomCounters.equals( sTemplateCustomCounters ) )
				{
					oCustomCounters.append( sTemplateCustomCounters );
				}
				else
				{
					//
					// Use template's counters but set enabled flag for counters defined on the CO
					//
					final Map<String, CustomCounter> oTemplateCounterMap = CustomCounter.toMapOfStringCustomCounter( sTemplateCustomCounters );
					// The result always holds the template's counter set and queries. Only the
					// enabled flag is taken from matching entity counters. Entity-only counters
					// are dropped, and names are matched case-sensitively.
					final List<CustomCounter> oCOCounterList = CustomCounter.toListCustomCounter( sCOCustomCounters );

					for ( final CustomCounter customCounter : oCOCounterList )
                    {
						final CustomCounter oTemplateCustomCounter = oTemplateCounterMap.get( customCounter.getName() );
						if ( oTemplateCustomCounter != null )
						{
							oTemplateCustomCounter.setEnabled( customCounter.isEnabled() );
						}
                    }
					
					boolean bAddDelimiter = false;
					for ( final CustomCounter customCounter : oTemplateCounterMap.values() )
                    {
						if ( bAddDelimiter )
						{
							oCustomCounters.append( CUSTOM_COUNTER_DELIMITER );
						}
						else
						{
							bAddDelimiter = true;
						}
						oCustomCounters.append( customCounter.getFormattedStringForSpotlight() );
                    }
				}
			}
			if ( log.isDebug() )
			{
				log.debug( "getCustomerObjectCustomCounters(" + sCustomerObjectName + ") - result=" + oCustomCounters );
			}			
		}
		return oCustomCounters.toString();
	}

	
	/**
	 * Gets the customer object custom counter overrides.
	 * @param sCustomerObjectName  The name of the customer object for which the custom counters are to be retrieved.
	 * @return  The custom counter overrides.
	 */
	public static String getMonitoredEntityCustomCounterOverrides( final String sCustomerObjectName )
	{
		// Returns null, never "", when there is nothing to report.
		final StringBuilder oCustomCounters = new StringBuilder( 500 );

		if ( !Strings.isNullOrEmpty( sCustomerObjectName ) )
		{
			final MonitoredEntity oCO = ExpressionFactory.getInstance().getAgent().getMonitoredEntity( sCustomerObjectName );
			
			if ( oCO == null )
			{
				log.warn( "getCustomerObjectCustomCounterOverrides(" + sCustomerObjectName + ") - CO not found" );
			}
			else
			{
				String sTemplateCustomCounters = oCO.getTemplateProperty( "customCounters" );
				if ( sTemplateCustomCounters == null )
				{
					sTemplateCustomCounters = "";
				}
				if ( log.isDebug() )
				{
					log.debug( "getCustomerObjectCustomCounterOverrides(" + sCustomerObjectName + ") - templateCounters=" + sTemplateCustomCounters );
				}
				
				// Reads only the entity's own value, so a value inherited from the template does
				// not count as an override.
				String sCOCustomCounters = oCO.getMEPropertyOnly( "customCounters" );
				if ( sCOCustomCounters == null )
				{
					sCOCustomCounters = "";
				}
				if ( sCOCustomCounters.trim().length() > 0 )
				{
					if ( log.isDebug() )
					{
						log.debug( "getCustomerObjectCustomCounterOverrides(" + sCustomerObjectName + ") - coCounters=" + sCOCustomCounters );
					}
					
					//
					// For each counter specified on the CO that has a matching counter on the template, add it to the counter map
					//
					final Map<String, CustomCounter> oTemplateCounterMap = CustomCounter.toMapOfStringCustomCounter( sTemplateCustomCounters );
					final List<CustomCounter> oCOCounterList = CustomCounter.toListCustomCounter( sCOCustomCounters );
					final Map<String, CustomCounter> oMatchingCOCounterMap = new CaseInsensitiveHashMap<CustomCounter>( 64 );
					
					boolean bOverridesFound = false;
					// Matching copies each entity enabled flag onto the template counter of the
					// same name.
					for ( final CustomCounter customCounter : oCOCounterList )
                    {
						final CustomCounter oTemplateCustomCounter = oTemplateCounterMap.get( customCounter.getName() );
						if ( oTemplateCustomCounter != null )
						{
							oTemplateCustomCounter.setEnabled( customCounter.isEnabled() );
							oMatchingCOCounterMap.put( customCounter.getName(), customCounter );
							bOverridesFound = true;
						}
                    }
					
					boolean bAddDelimiter = false;
					for ( final CustomCounter customCounter : oTemplateCounterMap.values() )
                    {
						// Once any entity counter matches, every template counter is written out,
						// not only the matched ones. With no match nothing is written and the
						// method returns null.
						if ( oMatchingCOCounterMap.get( customCounter.getName() ) != null || bOverridesFound )
						{
							if ( bAddDelimiter )
							{
								oCustomCounters.append( CUSTOM_COUNTER_DELIMITER );
							}
							else
							{
								bAddDelimiter = true;
							}
							oCustomCounters.append( customCounter.getFormattedStringForSpotlight() );
						}
                    }
				}
			}
			if ( log.isDebug() )
			{
				log.debug( "getCustomerObjectCustomCounterOverrides(" + sCustomerObjectName + ") - result=" + oCustomCounters );
			}			
		}
		String sCounterString = oCustomCounters.toString().trim();
		if ( sCounterString.length() == 0 )
		{
			return null;
		}
		else
		{
			return sCounterString;
		}
	}		
	
	
	/** Query of the custom counter. */
	private String query = "";
	
	/**
	 * Instantiates a new custom counter.
	 * @param text  Value from the customCounters property.
	 * @throws ADKException 
	 */
	public CustomCounter( final String text ) throws ADKException
	{
		// split drops trailing empty fields. So "cpu~true~" yields two fields and leaves query as
		// "". A query containing "~" adds fields and fails the length check.
		final String[] sCounter = text.split(CUSTOM_COUNTER_FIELD_DELIMITER);
		
		if (sCounter.length < 2 || sCounter.length > 3 ) 
		{
			throw new ADKException( "Cannot create custom counter from '" + text + "' - invalid format" );
		} 

		this.name = sCounter[0];
		
		if ( name.length() == 0 )
		{
			throw new ADKException( "Cannot create custom counter from " + text + "' -  empty name" );
		}
		
		// Any text other than "true", in any case, gives false.
		this.enabled = Boolean.parseBoolean( sCounter[1] );
		if ( sCounter.length == 3 )
		{
			this.query = sCounter[2];
		}
	}
	
    /**
     * Copies by formatting the other counter and parsing the result, so the copy follows the same
     * field rules as the text constructor.
     */
    public CustomCounter( final CustomCounter oOtherCounter ) throws ADKException
    {
        this( oOtherCounter.getFormattedStringForSpotlight() );
    }


	/**
	 * Gets the name.
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * Gets the query.
	 * @return the query
	 */
	public String getQuery() 
	{
		return query;
	}


	/**
	 * Sets the enabled.
	 * @param enabled  to set
	 */
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}


	/**
	 * Checks if is enabled.
	 * @return the enabled
	 */
	public boolean isEnabled() 
	{
		return enabled;
	}	
	

    
	/**
	 * Returns the same text as getFormattedStringForSpotlight.
	 */
	public String toString()
	{
		return getFormattedStringForSpotlight();
	}

	
	/**
	 * Gets the formatted string for spotlight.
	 * @return the formatted string for spotlight
	 */
	public String getFormattedStringForSpotlight() 
	{
		// A null query is written as an empty third field. Example: name "cpu", enabled, query ""
		// gives "cpu~true~".
		return name + CUSTOM_COUNTER_FIELD_DELIMITER + isEnabled() + CUSTOM_COUNTER_FIELD_DELIMITER + ((query == null) ? "" : query);
	}


	/**
	 * Sets the query.
	 * @param newQuery  to set
	 */
	public void setQuery( final String newQuery ) 
	{
		this.query = newQuery;
	}
	
	
	/**
	 * Updates all of the monitored entities based on the specified template with the current custom counter properties.
	 * @param templateCustomCounters  The custom counters value of the template.
	 * @param template  The template to be used for updating the custom counter configuration.
	 * @param configurationStore The configuration managing the defintions.
	 * @param oSearchDefinitionProvider A def provider.
	 */
	public static void updateCustomCounterConfiguration( final String templateCustomCounters, 
	                                                     final PersistentDefinition template, 
	                                                     final ConfigurationStore configurationStore, 
	                                                     final DefinitionProvider oSearchDefinitionProvider ) throws ADKException
	{
	    // Only template definitions trigger an update. Any other definition type is ignored.
	    if ( template.getDefinitionType().equals( DefinitionType.TEMPLATE ) )
	    {
	        for ( final PersistentDefinition oCustomer : configurationStore.findDefinitionsByType( DefinitionType.MONITORED_ENTITY ) )
	        {
	            final TechnologyComponent oCOTech = (TechnologyComponent)oCustomer.getComponent( ComponentType.TECHNOLOGY );
	            final TechnologyComponent oTemplateTech = (TechnologyComponent)template.getComponent( ComponentType.TECHNOLOGY );

	            // An entity is updated when its technology path starts with the template's path.
	            // This is a plain string prefix test.
	            if ( oCOTech.getPath().startsWith( oTemplateTech.getPath() ) )
	            {
	                upgradeMECustomCounters( oCustomer, templateCustomCounters, oSearchDefinitionProvider );
	            }
	        }
	    }
	}	


	/**
	 * Upgrades the customCounters property of a monitored entity to contain all of the counters from the template.
	 * @param customer  A monitored entity definition.
	 * @param templateCustomCounters The value from the customCounters on the template
	 * @param searchDefinitionProvider Definition provider.
	 */
	protected static void upgradeMECustomCounters( final PersistentDefinition customer, 
	                                               final String templateCustomCounters, 
	                                               final DefinitionProvider searchDefinitionProvider) throws ADKException 
	{
	    // The changes run with the entity's components locked, so the read, merge and save happen
	    // as one task.
	    customer.runWithComponentsLocked( new Definition.DefinitionTask() 
	    {
	        @Override
	        public String toString()
	        {
	            return "update of custom counters of " + customer.getDisplayName();
	        }
	        
	        @Override
	        public void doTask() throws ADKException 
	        {
	            final PropertiesComponent oMEProperties = (PropertiesComponent) customer.getComponent( ComponentType.PROPERTIES );
	            
	            // Entities without a properties component or without a customCounters property are
	            // left untouched; no property is created for them.
	            if ( oMEProperties == null )
	            {
	                return;
	            }
	            
	            final CaseInsensitiveHashMap<Property> oExistingPropertiesMap = oMEProperties.asPropertiesMap();
	            
	            
	            if ( oExistingPropertiesMap.containsKey( "customCounters" ) )
	            {
	                final Property oExistingCustomCounterProperty = oExistingPropertiesMap.get( "customCounters" );
	                final Map<String, CustomCounter> oTemplateCCMap = CustomCounter.toMapOfStringCustomCounter( templateCustomCounters );
	                final Map<String, CustomCounter> oMETemplateCCMap = CustomCounter.toMapOfStringCustomCounter( oMEProperties.getPropertyValue( "customCounters" ) );
	                final Map<String, CustomCounter> oNewMEtoTemplateCCMap = new HashMap<String, CustomCounter>( oMETemplateCCMap );
	                
	                //
	                // Go thru all the existing monitored entity counters, delete counters that have been deleted from template
	                // otherwise reasign the query to the MEs copy of the template counter.
	                //
	                for ( final CustomCounter customCounter : oMETemplateCCMap.values() )
                    {
	                    // Counters removed from the template are removed from the entity. Kept
	                    // counters keep the entity's enabled flag but take the template's query.
	                    final CustomCounter oTemplateCustomCounter = oTemplateCCMap.get( customCounter.getName() );
	                    if ( oTemplateCustomCounter == null )
	                    {
	                        oNewMEtoTemplateCCMap.remove( customCounter.getName() );
	                    }
	                    else 
	                    {
	                        // get cannot return null here, because the key comes from the map this
	                        // one was copied from.
	                        oNewMEtoTemplateCCMap.get( customCounter.getName() ).setQuery( oTemplateCustomCounter.getQuery() );
	                    }
                    }
	                
	                //
	                // Add copies of all of the counters that do not exist in the MEs copy
	                // of the template.
	                //
	                for ( final CustomCounter customCounter : oTemplateCCMap.values() )
                    {
	                    // Template counters new to the entity are added as copies, so the entity
	                    // never shares counter objects with the parsed template map.
	                    if ( ! oMETemplateCCMap.containsKey( customCounter.getName() ) )
	                    {
	                        oNewMEtoTemplateCCMap.put( customCounter.getName(), new CustomCounter( customCounter ) );
	                    }
                    }
	                
	                //
	                // Store the updated counters and save the definition if its properties changed.
	                //
	                final Property oNewCustomCounters = new Property( oExistingCustomCounterProperty, CustomCounter.toStringFromMapOfCustomCounter( oNewMEtoTemplateCCMap ) );
	                oExistingPropertiesMap.put( "customCounters", oNewCustomCounters );
	                
	                // Saves only when the rebuilt properties differ from the stored ones, which
	                // avoids a save when nothing changed.
	                if ( customer.setComponentIfDifferent( new PropertiesComponent( oExistingPropertiesMap.values() ) ) )
	                {
	                    customer.saveAndUpdateComponents();
	                }
	            }
	        }
	    } );
	}
    
	
}
