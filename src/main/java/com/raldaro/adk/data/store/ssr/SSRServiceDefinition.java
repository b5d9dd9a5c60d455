package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.service.ServiceDefinition;

/**
 * This class is used for defining values for the new SSR service configuration. When new SSR properties need to
 * be defined, they should be obtained using the methods in this class.
 */
public class SSRServiceDefinition extends ServiceDefinition
{

   /**
    * Constructs a new SSRServiceDefinition
    * 
    * @param provider the definition provider for this service definition.
    * @throws ADKException if an exception occurs
    */
   public SSRServiceDefinition(DefinitionProvider provider) throws ADKException
   {
      // Registers this definition under the SSRService interface type.
      super(provider, SSRService.class);
   }

   /**
    * Checks whether the properties component for the service definition contains the "enabled" property and tests whether
    * it is set to true or not.
    * 
    * @return a true/false whether the properties component has the "enabled" property set to 'true'
    */
   public boolean isEnabled()
   {
      final PropertiesComponent props = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
      // Gives false when the properties component is missing, when "enabled" is absent, or when it
      // holds anything other than "true" (case ignored).
      return null != props && Boolean.parseBoolean(props.getPropertyValue("enabled"));
   }
}
