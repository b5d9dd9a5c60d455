/*
 * After the configuration has loaded, this step deletes playback disk data and then makes sure the
 * Lucy service has a user token. The token is fetched through LucyServiceImpl only when none is
 * stored and both a user name and a password are set; otherwise nothing changes.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.lucy.LucyServiceImpl;
import com.raldaro.adk.util.Strings;

public class Upgrader81To85 extends Upgrader
{
   public Upgrader81To85(AgentReport agentReport, ConfigurationStore configurationStore)
   {
      super(agentReport,configurationStore);
   }

   @Override
   protected void doUpgradeAfterConfigLoaded() throws ADKException
   {
      deletePlaybackDiskData();
      readLucyUserToken();
   }

   private void readLucyUserToken() throws ADKException
   {
      try
      {
         // The path names the Lucy service by the simple name of its interface class, in the
         // /AGENT/SERVICE=name form.
         DefinitionPath lucyServicePath = new DefinitionPath("/AGENT/SERVICE="+Singleton.LUCY_SERVICE.getInterfaceClass().getSimpleName());
         PersistentDefinition serviceDefinition = getCfgStore().findDefinitionByPath(lucyServicePath);
         assert serviceDefinition != null : "missing definition for Lucy service";
         LucyComponent lucyComponent = (LucyComponent)serviceDefinition.getComponent(ComponentType.LUCY);
         assert lucyComponent != null : "LucyComponent is missing";
         // Example: with the token empty and the user and password set, the token is fetched; an
         // existing token, or a missing user or password, skips the fetch.
         if (Strings.isNullOrEmpty(lucyComponent.getUserToken()) && ! Strings.isNullOrEmpty(lucyComponent.getUser()) && !Strings.isNullOrEmpty(lucyComponent.getPassword()))
         {
            LucyServiceImpl.readUserTokenFromWebSite(getCfgStore(), lucyComponent);
         }
      }
      catch (ADKException adkException)
      {
         // ADKException is rethrown as is, so the catch below wraps only other exceptions, such as
         // a ClassCastException from the cast, with their text in the message; a failed assertion
         // raises AssertionError, which neither catch takes.
         throw adkException;
      }
      catch (Exception exception)
      {
         throw new ADKException("Reading Lucy user token failed : " + exception,exception);
      }
   }
}
