package com.raldaro.adk.runtime.service.snmp;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

/**
 * Service for issuing SNMP traps
 */
public interface SnmpService {

    /**
     * Sends a trap for the alarm and rule to the given ip and port, carrying the key value
     * supplied.
     */
    public void sendTrap(String ip, int port, Alarm alarm, Rule rule, String prettyKey) throws ADKException;

    public String testSnmpTrap(Message pMessage);

}
