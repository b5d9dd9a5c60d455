/*
 * Holds the agent's product settings: fixed feature flags and license details, read through one
 * shared instance. getProduct builds a default with every feature on the first time it is needed,
 * unless setProduct has already installed one. The product number comes from a system property and
 * names the product's persistent definition. The constructor and getProductDefinitionPath each
 * read that property when they are called.
 */
package com.raldaro.adk.runtime.product;

import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.util.Strings;

import java.util.Map;

/**
 * The product the agent runs as: which features it offers, and how its license is obtained. The
 * product number is the registry name given by the system property AgentProperties.REGISTRY; the
 * product definition /AGENT/PRODUCT=number holds the product's packages.
 * Until setProduct is called the full product applies, which reads its license from the license
 * store (QuestKey license), so the license service checks it as usual.
 */
public class Product extends RuntimeObject
{
    /**
     * Volatile, so a product installed or lazily built on one thread is seen fully built by
     * others. The double-checked locking in getProduct relies on this.
     */
    private static volatile Product product;

    private final boolean usingPlayback;
    private final boolean alwaysPersistsProcedureResults;
    private final boolean usingSSR;
    private final String license;
    private final String productName;
    private final boolean usingExtendedEvents;
    private final boolean actionsAllowed;
    private final boolean remoteConnectionAllowed;
    private final boolean diagnoseCollectionSupported;
    private final boolean usingQuestKeyLicense;

    /**
     * @param usingPlayback the product stores playback history
     * @param alwaysPersistsProcedureResults every procedure result is persisted
     * @param usingSSR the product writes to the repository (SSR)
     * @param license the license text handed to the product; used only when the product does not
     *        use the QuestKey license store
     * @param productName the name passed to the license tool
     * @param usingExtendedEvents extended events are collected
     * @param actionsAllowed alarm actions (email, SNMP, command line) may run
     * @param remoteConnectionAllowed clients on other hosts may connect
     * @param diagnoseCollectionSupported diagnose collection is supported
     * @param usingQuestKeyLicense the license is read from the license store rather than taken from
     *        the license text above
     * @param reserved a flag the first commit's callers pass that no code reads
     */
    public Product(boolean usingPlayback, boolean alwaysPersistsProcedureResults, boolean usingSSR, String license,
            String productName, boolean usingExtendedEvents, boolean actionsAllowed, boolean remoteConnectionAllowed,
            boolean diagnoseCollectionSupported, boolean usingQuestKeyLicense, boolean reserved)
    {
        // The definition's number is read from the system property when the product is built and
        // stays fixed for that product.
        super(new ProductDefinition(DefinitionType.PRODUCT.createPersistentDefinition(DefinitionPath.AGENT, getProductNumber())));
        this.usingPlayback = usingPlayback;
        this.alwaysPersistsProcedureResults = alwaysPersistsProcedureResults;
        this.usingSSR = usingSSR;
        this.license = license;
        this.productName = productName;
        this.usingExtendedEvents = usingExtendedEvents;
        this.actionsAllowed = actionsAllowed;
        this.remoteConnectionAllowed = remoteConnectionAllowed;
        this.diagnoseCollectionSupported = diagnoseCollectionSupported;
        this.usingQuestKeyLicense = usingQuestKeyLicense;
    }

    public static void setProduct(Product pProduct)
    {
        // Replaces the shared product for all later getProduct calls. Passing null makes the next
        // call build the default again.
        product = pProduct;
    }

    public static Product getProduct()
    {
        if (product == null)
        {
            synchronized (Product.class)
            {
                // Checked again inside the lock so that two threads arriving together build only
                // one default.
                if (product == null)
                {
                    // The default enables every feature and has no license text. It uses the
                    // agent's display name and reads its license from the license store.
                    product = new Product(true, true, true, null, AgentProperties.AGENT_DISPLAY_NAME, true, true, true, true, true, false);
                }
            }
        }
        return product;
    }

    /**
     * @return the registry name of the product, "0" when none is set
     */
    public static String getProductNumber()
    {
        return System.getProperty(AgentProperties.REGISTRY, "0");
    }

    public static DefinitionPath getProductDefinitionPath()
    {
        // Builds a new path on each call from the property's current value. This may differ from
        // the number the current product was built with, if the property has changed since.
        return new DefinitionPath(DefinitionPath.AGENT, DefinitionType.PRODUCT, getProductNumber());
    }

    /**
     * The User-Agent sent with HTTP requests: product name and full build version.
     */
    public static String userAgent()
    {
        String name = getProduct().getProductName();
        // A missing or empty product name falls back to the agent display name. A name N gives
        // "N/" followed by the full build version.
        return (Strings.isNullOrEmpty(name) ? AgentProperties.AGENT_DISPLAY_NAME : name) + "/" + Build.getFullBuildVersion();
    }

    public String getProductName()
    {
        return productName;
    }

    public String getLicense()
    {
        return license;
    }

    public boolean isUsingQuestKeyLicense()
    {
        return usingQuestKeyLicense;
    }

    public boolean isUsingPlayback()
    {
        return usingPlayback;
    }

    public boolean isAlwaysPersistsProcedureResults()
    {
        return alwaysPersistsProcedureResults;
    }

    public boolean isUsingSSR()
    {
        return usingSSR;
    }

    public boolean isUsingExtendedEvents()
    {
        return usingExtendedEvents;
    }

    public boolean isActionsAllowed()
    {
        return actionsAllowed;
    }

    public boolean isRemoteConnectionAllowed()
    {
        return remoteConnectionAllowed;
    }

    public boolean isDiagnoseCollectionSupported()
    {
        return diagnoseCollectionSupported;
    }

    /**
     * The product's components (its packages) are read from the configuration store where they
     * are needed, so nothing is held here.
     */
    @Override
    public void applyConfiguration(Map<ComponentType, Component> componentMap)
    {
    }

    /**
     * Only wraps the persistent definition, so the product can pass it to RuntimeObject as a
     * runtime definition. It adds nothing of its own.
     */
    private static class ProductDefinition extends RuntimeDefinition
    {
        ProductDefinition(PersistentDefinition definition)
        {
            super(definition);
        }
    }
}
