package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.util.log.Log;

/**
 * The runtime definition of a rule.
 */
public class RuleDefinition extends RuntimeDefinition
{
    private static final Log log = new Log(RuleDefinition.class.getName());

    /**
     * Initialize the rule object.
     * 
     * @param definitionProvider
     *        the DefinitionProvider that has this Definition configured.
     * @param definitionPath
     *        the DefinitionPath of this Definition.
     * @throws ADKException
     *         throws ADKException if unable to access the configuration DefinitionProvider or the definition is missing
     *         in the configuration DefinitionProvider.
     */
    public RuleDefinition(final DefinitionProvider definitionProvider, final DefinitionPath definitionPath)
            throws ADKException
    {
        // Loads the definition from the provider, which fails with ADKException if it is missing.
        super(definitionProvider, definitionPath);
        // The guard skips building the message when debug is off. The message uses toString, which
        // relies on the path set by super.
        if (log.isDebug()) {
            log.debug(this + ".init");
        }
    }

    /**
     * Initialize the definition of an objects that is created dynamically. This allows the object to be treated the same
     * as other objects.
     * 
     * @param rulePersistentDefinition
     *        the PersistentDefinition with which this RuleDefinition is to be initialized.
     */
    public RuleDefinition(final PersistentDefinition rulePersistentDefinition)
    {
        // The definition is used as given, with no lookup through a provider, so this constructor
        // cannot fail with ADKException.
        super(rulePersistentDefinition);
    }

    @Override
    public String toString()
    {
        return "RuleDefinition(" + getDefinitionPath() + ")";
    }
}
