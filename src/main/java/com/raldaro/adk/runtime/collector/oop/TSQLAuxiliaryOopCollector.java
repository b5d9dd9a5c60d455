/*
 * Reuses the parent's SQL Server requests; only the interface name differs, and the parent
 * prefixes it to its paths.
 */
package com.raldaro.adk.runtime.collector.oop;

public class TSQLAuxiliaryOopCollector extends TSQLOopCollector
{
   public static final String INTERFACE_NAME = "SQLServerAuxiliaryConnection";
      
   public TSQLAuxiliaryOopCollector(Factory pFactory)
   {
      super(pFactory);
   }
   
   @Override
   protected String getInterfaceName()
   {
      return INTERFACE_NAME;
   }
}
