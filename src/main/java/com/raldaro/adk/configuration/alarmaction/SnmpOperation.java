/*
 * Sends an SNMP trap for an alarm to a configured host and port through the rule owner's SNMP
 * service. execute logs the connection and rule names at debug level and passes the alarm, rule
 * and the alarm's pretty key to sendTrap. Unlike the other operations here, whether it runs
 * depends on the product allowing actions. Content comparison covers both host and port.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.log.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Attribute;

public class SnmpOperation extends AbstractOperation {
    private static final Log log = new Log(SnmpOperation.class);

    /**
     * Optional in XML, so it may be null when the attribute is absent; it is passed to sendTrap as
     * is.
     */
    @Attribute(required = false)
    @JsonProperty(value = "Host")
    private String host;

    /**
     * Optional int attribute, so it stays 0 when absent in the source.
     */
    @Attribute(required = false)
    @JsonProperty(value = "port")
    private int port;

    /**
     * Public constructor.
     */
    public SnmpOperation() {
    }

    /**
     * Public constructor.
     * 
     * @param host
     *            host name that is receiving the snmp trap
     * @param port
     *            port to send the snmp trap to
     */
    public SnmpOperation(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void execute(final ActionInterface pActionInterface, final Alarm pAlarm, final Rule pRule,
            final RuleOwner pRuleOwner, final KeyPair pOperationalRuleKey, final AtomicBoolean pStopOperations)
                    throws ADKException {
        final String connectionName = pRule.getMonitoredEntityDisplayName();
        final String alarmName = pRule.getDisplayName();
        if (log.isDebug()) {
            log.debug("execute(me=" + connectionName + ", rule=" + alarmName + ", operation=" + getClass() + ")");
        }
        // The alarm's pretty key is passed as the last argument of sendTrap together with the host
        // and port fields.
        pRuleOwner.getSnmpService().sendTrap(host, port, pAlarm, pRule, pAlarm.getPrettyKey());
    }

    @Override
    public boolean isExecutedForEdition(final LicenseService pLicenseService) {
        // The only operation here gated by the product rather than always returning true; the
        // license service argument is not consulted.
        return Product.getProduct().isActionsAllowed();
    }

    @Override
    public boolean isContentSameImpl(final AbstractOperation pOtherAbstractOperation) {
        // Expects an SnmpOperation; host is compared null-safely and port exactly, so "h":162 and
        // "h":0 differ.
        final SnmpOperation other = (SnmpOperation) pOtherAbstractOperation;
        if (host == null) {
            if (other.host != null) {
                return false;
            }
        } else if (!host.equals(other.host)) {
            return false;
        }

        if (port != other.port) {
            return false;
        }
        return true;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Renders as (SnmpOperation host:port), for example (SnmpOperation null:0) when neither
        // attribute was set.
        return "(" + getClass().getSimpleName() + " " + host + ":" + port + ")";
    }
}
