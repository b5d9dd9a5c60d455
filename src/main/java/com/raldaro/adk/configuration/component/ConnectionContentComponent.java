package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Connection Content component.
 *
 */
public class ConnectionContentComponent extends Component {

    /** The connection type. */
    @Attribute
    private ConnectionType connectionType;

    /** The idle timeout in ms. */
    @Attribute
    private long idleTimeoutMS;

    /** The collector that the connection resolves against. */
    @Attribute
    private String collectorName;

    /** The procedure used for version detection. */
    @Element(required = false)
    private DefinitionPath versionDetectionProc;

    /** Procedures executed when connection is established. */
    @ElementList(required = false)
    private List<DefinitionPath> onConnectProcedures = new ArrayList<>();

    /** Procedures executed when connection is terminated. */
    @ElementList(required = false)
    private List<DefinitionPath> onDisconnectProcedures = new ArrayList<>();

    /**
     * Instantiates a new connection content component.
     */
    public ConnectionContentComponent() {
        // Used when reading XML. Both procedure lists start empty, so an absent optional list
        // element leaves an empty list rather than null.
        super();
    }

    /**
     * Instantiates a new connection content component.
     *
     * @param connectionType the connection type
     * @param idleTimeout the idle timeout in ms
     * @param collectorName the collector name
     * @param onConnectProcedures the on connect procedures
     * @param onDisconnectProcedures the on disconnect procedures
     * @param versionDetectionProc the version detection procedure
     */
    public ConnectionContentComponent(final ConnectionType connectionType, final long idleTimeout, final String collectorName, final List<DefinitionPath> onConnectProcedures, final List<DefinitionPath> onDisconnectProcedures, final DefinitionPath versionDetectionProc) {
        super();
        this.connectionType = connectionType;
        // The timeout is stored as given, in milliseconds, with no range check; zero and negative
        // values are kept.
        this.idleTimeoutMS = idleTimeout;
        this.collectorName = collectorName;
        // A null list becomes a new empty list. A non-null list is stored by reference, so later
        // changes by the caller show up in this component.
        this.onConnectProcedures = (onConnectProcedures != null) ? onConnectProcedures : new ArrayList<DefinitionPath>();
        this.onDisconnectProcedures = (onDisconnectProcedures != null) ? onDisconnectProcedures : new ArrayList<DefinitionPath>();
        this.versionDetectionProc = versionDetectionProc;
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.adk.configuration.component.Component#getComponentType()
     */
    @Override
    public ComponentType getComponentType() {
        return ComponentType.CONNECTION_CONTENT;
    }

    /**
     * Gets the connection type.
     *
     * @return the connection type
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Gets the idle timeout in ms.
     *
     * @return the idle timeout in ms
     */
    public long getIdleTimeoutMS() {
        return idleTimeoutMS;
    }

    /**
     * Gets the collector that this connection resolves to.
     *
     * @return the collector name
     */
    public String getCollectorName() {
        return collectorName;
    }

    /**
     * Gets the on connect procedures.
     *
     * @return the on connect procedures
     */
    public List<DefinitionPath> getOnConnectProcedures() {
        // Read-only view of the stored list. Later changes to the underlying list remain visible
        // through it.
        return Collections.unmodifiableList(onConnectProcedures);
    }

    /**
     * Gets the on disconnect procedures.
     *
     * @return the on disconnect procedures
     */
    public List<DefinitionPath> getOnDisconnectProcedures() {
        return Collections.unmodifiableList(onDisconnectProcedures);
    }

    /**
     * Gets the version detection procedure.
     *
     * @return the version detection procedure
     */
    public DefinitionPath getVersionDetectionProc() {
        return versionDetectionProc;
    }

    /*
     * (non-Javadoc)
     * @see com.raldaro.adk.configuration.component.Component#isContentSameImpl(com.raldaro.adk.configuration.component.Component)
     */
    @Override
    protected boolean isContentSameImpl(final Component obj) {
        // isContentSame already handles identity, null and class. These checks keep the method
        // correct when it is called directly.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ConnectionContentComponent)) {
            return false;
        }
        final ConnectionContentComponent other = (ConnectionContentComponent) obj;
        // List.equals compares in order, so the same procedures in a different order are not the
        // same content.
        if (onConnectProcedures == null) {
            if (other.onConnectProcedures != null) {
                return false;
            }
        } else if (!onConnectProcedures.equals(other.onConnectProcedures)) {
            return false;
        }
        if (onDisconnectProcedures == null) {
            if (other.onDisconnectProcedures != null) {
                return false;
            }
        } else if (!onDisconnectProcedures.equals(other.onDisconnectProcedures)) {
            return false;
        }
        if (collectorName == null) {
            if (other.collectorName != null) {
                return false;
            }
        } else if (!collectorName.equals(other.collectorName)) {
            return false;
        }
        if (connectionType == null) {
            if (other.connectionType != null) {
                return false;
            }
        } else if (!connectionType.equals(other.connectionType)) {
            return false;
        }
        // Exact millisecond comparison: 30000 and 30001 differ.
        if (idleTimeoutMS != other.idleTimeoutMS) {
            return false;
        }
        if (versionDetectionProc == null) {
            if (other.versionDetectionProc != null) {
                return false;
            }
        } else if (!versionDetectionProc.equals(other.versionDetectionProc)) {
            return false;
        }
        return true;
    }
}
