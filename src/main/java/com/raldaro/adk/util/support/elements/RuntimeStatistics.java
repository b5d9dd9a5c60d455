package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Use this class in the configuration if you need to collect the states of all
 * the runtime statistics providers.<br>
 * <br>
 * This class writes an XML file containing all the collected data. It is
 * structured like this:
 * <ul>
 * <li>&lt;runtime_statistics&gt;</li>
 * <li>&lt;providers&gt;</li>
 * <li>&lt;provider name="provider name"&gt;</li>
 * <li>&lt;properties&gt;</li>
 * <li>&lt;property name="property name"&gt;property value&lt;/property&gt;</li>
 * <li>..</li>
 * <li>&lt;/properties&gt;</li>
 * <li>&lt;/provider&gt;</li>
 * <li>..</li>
 * <li>&lt;/providers&gt;</li>
 * <li>&lt;/runtime_statistics&gt;</li>
 * </ul>
 * <br>
 * Properties with {@code null} values will be showed as empty elements like
 * this: {@code <property name="null value name"/>}
 */
public class RuntimeStatistics implements SnapshotElement {
    /**
     * Null or empty means every provider in the environment is collected.
     */
    private String providerList = null;
    private final String elementDescription;
    private final String statsFileName;

    public RuntimeStatistics() {
        this(null, null);
    }

    /**
     * The description comes from the provider list: "a,b" gives "RuntimeStatistics_a_b". A null
     * fileName falls back to "runtime statistics.xml".
     */
    public RuntimeStatistics(final String providers, final String fileName) {
        this.providerList = providers;
        this.elementDescription = createElementDescription(providers);
        if (fileName == null) {
            this.statsFileName = "runtime statistics.xml";
        }
        else {
            this.statsFileName = fileName;
        }
    }

    /** Description fixed as "RuntimeStatistics" */
    public static final String DESCRIPTION = "RuntimeStatistics";

    @Override
    public String getSnapshotElementDescription() {
        return this.elementDescription;
    }

    /**
     * Add a snapshot element to the support bundle with all the statistics from
     * the providers in support bundle's <code>Environment</code>.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger logger) {
        try {
            logger.logTrace(getSnapshotElementDescription(), "started");
            final Element stats = new Element("runtime_statistics");
            try {
                if (log.isDebug()) {
                    log.debug("produceSnapshotElement(): >>> before collect runtime statistics");
                }
                // The whole tree is built before anything is added to the bundle. If collection
                // throws, no file is written and only the exception is recorded.
                collectRuntimeStatistics(bundle.getEnvironment(), this.providerList, stats);
                if (log.isDebug()) {
                    log.debug("produceSnapshotElement(): <<< after collect runtime statistics");
                }
                // The directory must be set before addElement so the XML file lands in the runtime
                // directory.
                bundle.setCurrentDir(SupportBundle.ZIP_RUNTIME_DIR);
                bundle.addElement(this.statsFileName, stats);
                if (log.isDebug()) {
                    log.debug("produceSnapshotElement(): *** after add element");
                }
            }
            catch (final Exception e) {
                // If recording the exception fails too, the logger is the only report. Nothing
                // propagates to the caller.
                try {
                    bundle.addException("addStatistics", e);
                }
                catch (final Exception dontIgnore) {
                    logger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
                }
            }
        }
        finally {
            logger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

    /**
     * Write statistics from the runtime statistics providers.
     * 
     * @param environment
     *            The Environment which is used as source.
     * @param providers
     *            Comma separated provider names to include, or null/empty for all providers.
     * @param parent
     *            The element to which the collected statistics are added.
     * @see RuntimeStatisticsProvider#getRuntimeStatistics()
     */
    static public void collectRuntimeStatistics(final Environment environment, final String providers, final Element parent) {
        // The providers element is always added, so the output holds an empty <providers> when
        // nothing matches.
        final Element providersElement = new Element("providers");
        parent.addContent(providersElement);

        List<String> providerNames = null;
        if (!Strings.isNullOrEmpty(providers)) {
            providerNames = new ArrayList<String>();
            // Names are not trimmed. "a, b" yields "a" and " b", and each is compared exactly with
            // provider names. Duplicates are harmless because only contains() is used.
            final String[] split = providers.split(",");
            for (final String name : split) {
                providerNames.add(name);
            }
        }
        // Providers are written in environment order, not in the order they were listed.
        for (final RuntimeStatisticsProvider provider : environment.getRuntimeStatisticsProviders()) {
            if (providerNames == null || providerNames.contains(provider.getName())) {
                final long start = System.currentTimeMillis();
                final Element elmProvider = addStatistics(providersElement, provider);
                if (log.isDebug()) {
                    final long duration = System.currentTimeMillis() - start;
                    // A length of -1 means the provider returned no statistics and added no
                    // element.
                    final int length = (elmProvider != null) ? XMLHelper.toUglyString(elmProvider).length() : -1;
                    log.debug("collectRuntimeStatistics: " + provider.getName() + ", duration: " + TimeUtils.toPrettyDuration(duration, true) + ", length: " + length + " chars");
                }
            }
        }
    }

    private static Element addStatistics(final Element statsElement, final RuntimeStatisticsProvider provider) {
        final Map<String, ?> runtimeStatistics = provider.getRuntimeStatistics();
        // A provider with a null or empty map adds no <provider> element at all.
        if (runtimeStatistics == null || runtimeStatistics.isEmpty()) {
            return null;
        }

        final Element elmProvider = new Element("provider");
        elmProvider.setAttribute("name", provider.getName());
        statsElement.addContent(elmProvider);

        final Element propertiesElement = new Element("properties");
        elmProvider.addContent(propertiesElement);

        final Set<?> entrySet = runtimeStatistics.entrySet();
        for (final Iterator<?> i = entrySet.iterator(); i.hasNext();) {
            final Element propertyElement = new Element("property");

            @SuppressWarnings("unchecked")
            final Map.Entry<String, ?> entry = (java.util.Map.Entry<String, ?>) i.next();
            final String key = entry.getKey();
            propertyElement.setAttribute("name", XMLHelper.encodeXMLEntities(key));
            final Object value = entry.getValue();
            // A null value becomes empty text, which yields the empty property element described
            // above.
            final String valueString = value != null ? value.toString() : "";
            propertyElement.setText(XMLHelper.encodeXMLEntities(valueString));

            propertiesElement.addContent(propertyElement);
        }
        return elmProvider;
    }

    /**
     * Null or "" gives "RuntimeStatistics". Otherwise each comma becomes "_", so "cpu,mem" gives
     * "RuntimeStatistics_cpu_mem".
     */
    public static String createElementDescription(String providers) {
        if (providers == null || providers.length() == 0) {
            return DESCRIPTION;
        }
        else {
            providers = providers.replaceAll(",", "_");
            return DESCRIPTION + "_" + providers;
        }
    }

    private static final Log log = new Log(RuntimeStatistics.class);

}
