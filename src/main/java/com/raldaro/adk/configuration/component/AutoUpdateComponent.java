/*
 * Holds the auto update settings read from XML attributes or JSON. These are an on/off switch, the
 * check interval, and two sets of three locations: one for the live server and one for the test
 * server, with testServer choosing between them. The class only stores, copies and compares these
 * values; it does not fetch anything itself.
 */
package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.util.ObjectUtil;

import org.simpleframework.xml.Attribute;

/**
 * Settings of the auto update service: whether and how often it checks for a newer configuration,
 * and where it reads the version, the configuration files and their hashes, on the live server or
 * on the test server.
 */
public class AutoUpdateComponent extends Component
{
    /**
     * A required attribute, unlike the locations, so the XML must carry it.
     */
    @Attribute
    @JsonProperty("Enabled")
    private boolean enabled;

    /** Milliseconds between checks. */
    @Attribute
    @JsonProperty("CheckInterval")
    private long checkInterval;

    /**
     * Optional, so it stays null when the XML omits it; the same holds for the other five
     * locations.
     */
    @Attribute(required = false)
    @JsonProperty("ConfigURI")
    private String configURI;

    @Attribute(required = false)
    @JsonProperty("VersionURI")
    private String versionURI;

    @Attribute(required = false)
    @JsonProperty("HashURI")
    private String hashURI;

    @Attribute(required = false)
    @JsonProperty("TestConfigURI")
    private String testConfigURI;

    @Attribute(required = false)
    @JsonProperty("TestVersionURI")
    private String testVersionURI;

    @Attribute(required = false)
    @JsonProperty("TestHashURI")
    private String testHashURI;

    /** True to use the test URIs. */
    @Attribute(required = false)
    @JsonProperty("TestServer")
    private boolean testServer;

    public AutoUpdateComponent()
    {
    }

    /**
     * Every value is stored unchanged; the interval is not range-checked, so zero or negative
     * values are kept as given.
     */
    public AutoUpdateComponent(boolean pEnabled, long pCheckInterval, String pConfigURI, String pVersionURI, String pHashURI,
                               String pTestConfigURI, String pTestVersionURI, String pTestHashURI, boolean pTestServer)
    {
        enabled = pEnabled;
        checkInterval = pCheckInterval;
        configURI = pConfigURI;
        versionURI = pVersionURI;
        hashURI = pHashURI;
        testConfigURI = pTestConfigURI;
        testVersionURI = pTestVersionURI;
        testHashURI = pTestHashURI;
        testServer = pTestServer;
    }

    /**
     * A copy of basis, used to write an older component back in the current form.
     */
    public AutoUpdateComponent(AutoUpdateComponent basis)
    {
        // Copies every field, including the test settings, so nothing is lost when the copy is
        // written out.
        this(basis.enabled, basis.checkInterval, basis.configURI, basis.versionURI, basis.hashURI, basis.testConfigURI,
                basis.testVersionURI, basis.testHashURI, basis.testServer);
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.AUTO_UPDATE;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public long getCheckInterval()
    {
        return checkInterval;
    }

    public String getConfigURI()
    {
        return configURI;
    }

    public String getVersionURI()
    {
        return versionURI;
    }

    public String getHashURI()
    {
        return hashURI;
    }

    public String getTestConfigURI()
    {
        return testConfigURI;
    }

    public String getTestVersionURI()
    {
        return testVersionURI;
    }

    public String getTestHashURI()
    {
        return testHashURI;
    }

    public boolean isTestServer()
    {
        return testServer;
    }

    @Override
    protected boolean isContentSameImpl(Component obj)
    {
        final AutoUpdateComponent other = (AutoUpdateComponent) obj;
        // Every field takes part, including the test locations while testServer is false, so
        // editing an unused location still counts as a content change.
        return enabled == other.enabled && checkInterval == other.checkInterval && testServer == other.testServer
                && ObjectUtil.equal(configURI, other.configURI, versionURI, other.versionURI, hashURI, other.hashURI,
                        testConfigURI, other.testConfigURI, testVersionURI, other.testVersionURI, testHashURI, other.testHashURI);
    }

    @Override
    public String toString()
    {
        // Leaves the locations out of the text form; only the flags and the interval appear.
        return super.toString() + "(enabled=" + enabled + ", checkInterval=" + checkInterval + ", testServer=" + testServer + ")";
    }
}
