/*
 * Catalogs the message kinds exchanged over the communication layer. Each constant pairs a numeric
 * code and a readable description with a direction, the property names it requires or permits, and
 * whether read-only users may send it. Callers map a received code back to a constant with
 * findMessageType and ask isProhibitedForReadOnlyUser for access checks. They can also ask
 * validateMessageProperties to check a message's property map, though only the three types
 * switched on in the static block actually check anything. Each constant keeps usage, exception
 * and processing-time counters in atomic fields, fed by addProcessingTime and addException, which
 * addRuntimeStatistics rolls up per direction and per type.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;
import com.raldaro.adk.util.TimeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Constants are singletons, so their counters and validate flag are process-wide state shared by
 * every caller. values() and ordinal() follow declaration order, which is not sorted by code: 67
 * follows 68, 110 precedes 109, and 1200 sits among the 2000s.
 */
public enum MessageType
{

    /**
     * Sentinel with code -1 and an explicitly empty mandatory set, built by toSet with no
     * arguments; being INTERNAL, its counters are grouped under that direction in
     * addRuntimeStatistics.
     */
    UNDEFINED("Undefined Message", -1,
            Direction.INTERNAL, toSet(), ReadOnlyUsage.ALLOWED),
    LOGIN_TOKEN("Login Token", 1,
            Direction.OUTGOING,
            toSet("loginToken"), ReadOnlyUsage.ALLOWED),
    /**
     * Passing null as the first set makes no name mandatory; the constructor turns it into an
     * empty set, so these four names live only in optionalPropertyNames.
     */
    DATASET("DataSet", 3,
            Direction.OUTGOING,
            null,
            toSet("dataSetName", "monitoredEntity", "newData", "SequenceNumber"), ReadOnlyUsage.ALLOWED),
    HISTORICAL_DATA_REQUEST("Historical Data Request", 5,
            Direction.INCOMING,
            toSet("SequenceNumber", "StartTime", "EndTime", "PublishDownTime", "PublishLatest", "PublishRate"), ReadOnlyUsage.ALLOWED),
    HISTORICAL_SNAPSHOT("Historical Snapshot", 6,
            Direction.OUTGOING,
            toSet("SequenceNumber", "TableName", "PackageName", "monitoredEntity", "TimeStamp", "status", "description"), ReadOnlyUsage.ALLOWED),
    HISTORICAL_SEQUENCE("Historical Sequence", 7,
            Direction.OUTGOING,
            toSet("SequenceNumber", "status"), ReadOnlyUsage.ALLOWED),
    HISTORICAL_INDEX_REQUEST("Historical Index Request", 8,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "showAvailability"), ReadOnlyUsage.ALLOWED),
    HISTORICAL_INDEX_REPLY("Historical Index Reply", 9,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    HISTORICAL_KILL_REQUEST("Historical Kill Request", 10,
            Direction.INCOMING,
            null,
            toSet("JobSequenceId", "SequenceNumber"), ReadOnlyUsage.ALLOWED),
    CONFIGURATION_REQUEST("Configuration Request", 11,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "XPath"), ReadOnlyUsage.ALLOWED),
    CONFIGURATION_VALUE("Configuration Value", 12,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "XPath"), ReadOnlyUsage.ALLOWED),
    CONFIGURATION_UPDATE("Configuration Update", 13,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "XPath", "Action", "index"), ReadOnlyUsage.PROHIBITED),
    /**
     * One of the three types whose validate flag the static block turns on, so
     * validateMessageProperties rejects a message lacking subject or carrying any name other than
     * subject and the six common names.
     */
    DATASET_SUBSCRIBE("DataSet Subscribe", 14,
            Direction.INCOMING,
            toSet("subject"), ReadOnlyUsage.ALLOWED),
    DATASET_UNSUBSCRIBE("DataSet unsubscribe", 15,
            Direction.INCOMING,
            toSet("subject"), ReadOnlyUsage.ALLOWED),
    INTERACTIVE_PROCEDURE("Interactive Procedure", 20,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "Command"), ReadOnlyUsage.ALLOWED),
    ARBITRARY_PROCEDURE("Arbitrary Procedure", 21,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),
    INTERACTIVE_PROCEDURE_RESPONSE("Interactive Procedure Response", 22,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "success"), ReadOnlyUsage.ALLOWED),
    DATASTORE_CONTENTS_REQUEST("DataStore Contents Request", 30,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    DATASTORE_CONTENTS_REPLY("DataStore Contents Reply", 31,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    DATASTORE_COLUMN_HISTORY_REQUEST("DataStore Column History Request", 32,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "monitoredEntity", "Package", "TableName", "Column"), ReadOnlyUsage.ALLOWED),
    DATASTORE_COLUMN_HISTORY_REPLY("DataStore Column History Reply", 33,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    DATASTORE_COLUMN_DATA_REQUEST("DataStore Column Data Request", 34,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "monitoredEntity", "Package", "TableName", "Column", "TimeStamp"), ReadOnlyUsage.ALLOWED),
    DATASTORE_COLUMN_DATA_REPLY("DataStore Column Data Reply", 35,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    /**
     * Uses both sets: top must be present while monitoredEntity and ruleName may be, though with
     * validate left false nothing enforces this and the sets only feed getPropertyNames.
     */
    STATUS_CURRENT_REQUEST("Status Current Request", 40,
            Direction.INCOMING,
            toSet("top"),
            toSet("monitoredEntity", "ruleName"), ReadOnlyUsage.ALLOWED),
    STATUS_HISTORY_REQUEST("Status History Request", 42,
            Direction.INCOMING,
            toSet("SequenceNumber", "mode", "monitoredEntity"), toSet("includeAlarms", "EndTime"), ReadOnlyUsage.ALLOWED),
    STATUS_DATASET("Status DataSet", 47,
            Direction.OUTGOING,
            null,
            toSet("dataSetName", "SequenceNumber"), ReadOnlyUsage.ALLOWED),
    STATUS_SUBSCRIBE("Status Subscribe", 48,
            Direction.INCOMING,
            toSet("subject"), toSet("includeAlarms", "monitoredEntity", "ruleName"), ReadOnlyUsage.ALLOWED),
    STATUS_UNSUBSCRIBE("Status Unsubscribe", 49,
            Direction.INCOMING,
            toSet("subject"), ReadOnlyUsage.ALLOWED),
    SIMPLE_RESPONSE("Simple Response", 50,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "success", "exitStatus"), ReadOnlyUsage.ALLOWED),
    SIMPLE_MESSAGE("Simple Message", 51,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "Message"), ReadOnlyUsage.ALLOWED),
    SNOOZE_REQUEST("Snooze Request", 60,
            Direction.INCOMING,
            toSet("SequenceNumber", "monitoredEntity", "SnoozedUntil", "snoozed"), ReadOnlyUsage.PROHIBITED),
    ACKNOWLEDGEMENT_REQUEST("Acknowledgement Request", 61,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),
    ERROR_RESPONSE("Error Response", 66,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "ErrorInformation", "ErrorMessageKey",
                    "ErrorDetails", "ErrorCategory", "ErrorCodeInternal",
                    "ErrorExceptionName", "ErrorStackTrace"), ReadOnlyUsage.ALLOWED),
    /**
     * Both sets are null, so getPropertyNames yields only the six common names for this type.
     */
    INTERNAL_ERROR_MESSAGE("Internal Error Message", 68,
            Direction.INTERNAL,
            null,
            null, ReadOnlyUsage.ALLOWED),
    /**
     * Declared after code 68 although its code is 67; findMessageType compares codes rather than
     * positions, so lookups do not depend on this order.
     */
    INSUFFICIENT_PRIVILEGES_RESPONSE("Insufficient privileges Response", 67,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "ErrorInformation"), ReadOnlyUsage.ALLOWED),
    PACKAGE_DETAIL_REQUEST("Package Detail Request", 70,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "Package"), ReadOnlyUsage.ALLOWED),
    PACKAGE_DETAIL_RESPONSE("Package Detail Response", 71,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "success"), ReadOnlyUsage.ALLOWED),
    EXPRESSION_EXECUTION_REQUEST("Expression Execution Request", 72,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    CONTROL_COMMAND("Control Command", 90,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "Command", "options"), ReadOnlyUsage.ALLOWED),
    IMMEDIATE_SSR_EXECUTE("SSR Execute Now", 91,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "monitoredEntity", "procedure"), ReadOnlyUsage.PROHIBITED),
    CLIENT_STATUS_UPDATE("Client Status Update", 95,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "status"), ReadOnlyUsage.ALLOWED),
    GET_KEYS_REQUEST("Get Keys Request", 96,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "status"), ReadOnlyUsage.ALLOWED),
    GET_KEYS_RESPONSE("Get Keys Response", 97,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "status"), ReadOnlyUsage.ALLOWED),
    AGENT_STATUS_UPDATE("Agent Status Update", 100,
            Direction.OUTGOING,
            null,
            toSet("status"), ReadOnlyUsage.ALLOWED),
    TEST_CLIENT("Test client", 101,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),
    TEST_EMAIL("Test Email", 102,
            Direction.INCOMING,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    LUCY_CONFIGURATION_REQUEST("Lucy configuration request", 103,
            Direction.INCOMING,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    LUCY_CONFIGURATION_REPLY("Lucy configuration reply", 104,
            Direction.OUTGOING,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    /**
     * Validated via the static block: all five names in the first set must be present, and
     * LucyLandingPageDate is the only extra name allowed beyond the common ones; PROHIBITED keeps
     * read-only users from sending it.
     */
    LUCY_CONFIGURATION_UPDATE("Lucy configuration update", 105,
            Direction.INCOMING,
            toSet("SequenceNumber", "LucyUserToken", "enabled", "LucyLandingPageDisplayed", "LucyMobileMonitoringEnabled"),
            toSet("LucyLandingPageDate"), ReadOnlyUsage.PROHIBITED),
    LUCY_CONFIGURATION_TEST("Lucy configuration test", 106,
            Direction.INCOMING,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    LUCY_UPLOAD_NOW("Lucy upload now", 107,
            Direction.INCOMING,
            toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),
    ALARM_ACTION_REQUEST("Alarm action request", 108,
            Direction.INCOMING,
            toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),
    ALARM_ACTION_REPLY("Alarm action reply", 110,
            Direction.OUTGOING,
            toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),
    /**
     * Code 109 is declared after 110; only values() and ordinal() see declaration order.
     */
    TEST_SNMP("Test SNMP", 109,
            Direction.INCOMING,
            toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),

    CUSTOMEROBJECT_CONFIGURATION_REQUEST("CustomerObject Configuration Request", 200, Direction.INCOMING,
            null, toSet("SequenceNumber", "name", "ProductId"), ReadOnlyUsage.ALLOWED),
    CUSTOMEROBJECT_CONFIGURATION_RESPONSE("CustomerObject Configuration Response", 201, Direction.OUTGOING,
            null, toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),

    GET_CONFIGURATION_LIST_REQUEST("Get Configuration List Request", 210, Direction.INCOMING,
            null, toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    GET_CONFIGURATION_LIST_RESPONSE("Get Configuration List Response", 211, Direction.OUTGOING,
            null, toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),
    SET_CONFIGURATION_LIST_REQUEST("Set Configuration List Request", 215, Direction.INCOMING,
            null, toSet("SequenceNumber"), ReadOnlyUsage.PROHIBITED),

    BINARY_LOAD("Binary Load", 1000,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "ObjectAddress"), ReadOnlyUsage.ALLOWED),

    // GCS messages
    CREATE_CUSTOMER_OBJECT("Create Customer Object", 2000,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "technologyPath"), true, ReadOnlyUsage.PROHIBITED),

    /**
     * First set is null, so address, protocol and technologyPath are optional rather than
     * required; PROHIBITED bars read-only users.
     */
    TEST_CUSTOMER_OBJECT("Test Customer Object", 2004,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "technologyPath"), true, ReadOnlyUsage.PROHIBITED),

    CREATE_CUSTOMER_OBJECT_REPLY("Create Customer Object Reply", 2001,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "name"), true, ReadOnlyUsage.ALLOWED),

    TEST_CUSTOMER_OBJECT_REPLY("Test Customer Object Reply", 2005,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "Message"), true, ReadOnlyUsage.ALLOWED),

    /**
     * Code 1200 sits among the 2000-range entries; findMessageType matches on value, so its
     * position here does not affect lookup.
     */
    ENABLE_CUSTOMER_OBJECT("Enable GCS customer object", 1200, Direction.INCOMING,
            null, toSet("SequenceNumber", "name", "ProductId", "waitForEnablement"), true, ReadOnlyUsage.PROHIBITED),

    UPDATE_CUSTOMER_OBJECT("GCS Update Customer Object", 2002,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "name", "technologyPath", "clusterHostIsDynamic", "retriesBeforeOutage"),
            true, ReadOnlyUsage.PROHIBITED),

    UPDATE_CUSTOMER_OBJECT_REPLY("GCS Update Customer Object Reply", 2003,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "name"), true, ReadOnlyUsage.ALLOWED),

    UPDATE_APPLICATION_ELEMENT("Update Application Element", 2010,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "path"), true, ReadOnlyUsage.PROHIBITED),

    APPLICATION_CONFIGURATION_REQUEST("Application Configuration Request", 2011,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "path", "availabilityOnly", "childrenOnly", "getProperties"), true, ReadOnlyUsage.ALLOWED),
    APPLICATION_CONFIGURATION_VALUE("Application Configuration Value", 2012,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber", "path"), true, ReadOnlyUsage.ALLOWED),
    REMOVE_APPLICATION_ELEMENT("Remove Application Element", 2013,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "path"), true, ReadOnlyUsage.PROHIBITED),

    RENAME_APPLICATION_ELEMENT("Rename Application Element", 2014,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "parentPath", "oldName", "newName"), true,
            ReadOnlyUsage.PROHIBITED),

    LIST_CUSTOMER_OBJECTS("List Customer Objects", 2020,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "technologyPath", "getProperties", "applicationSubPath"), true, ReadOnlyUsage.ALLOWED),

    LIST_CUSTOMER_OBJECTS_REPLY("List Customer Objects Reply", 2021,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber"), true, ReadOnlyUsage.ALLOWED),

    GET_CUSTOMER_OBJECT("Get Customer Object", 2022,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "name", "getProperties", "applicationSubPath"), true, ReadOnlyUsage.ALLOWED),

    DELETE_CUSTOMER_OBJECT("Delete Customer Object", 2030,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol", "name"), true, ReadOnlyUsage.PROHIBITED),

    DELETE_CUSTOMER_OBJECTS("Delete Customer Objects", 2031,
            Direction.INCOMING,
            null,
            toSet("SequenceNumber", "address", "protocol"), true, ReadOnlyUsage.PROHIBITED),

    DELETE_CUSTOMER_OBJECTS_REPLY("Delete Customer Objects Reply", 2032,
            Direction.OUTGOING,
            null,
            toSet("SequenceNumber"), true, ReadOnlyUsage.ALLOWED),

    /**
     * The boolean overload stores SequenceNumber and path as mandatory and leaves the optional set
     * empty, unlike most neighbouring entries that pass null first.
     */
    TECHNOLOGY_DEFINITION_REQUEST("Technology definition request", 2040,
            Direction.INCOMING,
            toSet("SequenceNumber", "path"), true, ReadOnlyUsage.ALLOWED),

    TECHNOLOGY_DEFINITION_REPLY("Technology definition reply", 2041,
            Direction.OUTGOING,
            toSet("SequenceNumber", "path"), true, ReadOnlyUsage.ALLOWED),

    /**
     * Same names as the definition request, passed explicitly as mandatory with a null optional
     * set, which the constructor replaces with an empty set.
     */
    TECHNOLOGY_PROPERTY_REQUEST("Technology property request", 2042,
            Direction.INCOMING,
            toSet("SequenceNumber", "path"), null, true, ReadOnlyUsage.ALLOWED),

    TECHNOLOGY_PROPERTY_REPLY("Technology property reply", 2043,
            Direction.OUTGOING,
            null, toSet("SequenceNumber", "path"), true, ReadOnlyUsage.ALLOWED),

    /**
     * Subscribe is mandatory here; SequenceNumber is listed as optional and is in
     * commonPropertyNames as well.
     */
    CO_CHANGED_SUBSCRIPTION_REQUEST("CO Changed Subscription Request", 2055, Direction.INCOMING,
            toSet("Subscribe"), toSet("SequenceNumber"), true, ReadOnlyUsage.ALLOWED),

    CO_CHANGED_NOTIFICATION("CO changed notification", 2056, Direction.OUTGOING,
            toSet("monitoredEntity", "status"), toSet("product"), true, ReadOnlyUsage.ALLOWED),

    VIEW_CHANGED_NOTIFICATION("Views changed notification", 2100, Direction.OUTGOING,
            null, toSet("viewPath"), ReadOnlyUsage.ALLOWED),

    LICENSE_REQUEST("License request", 2200, Direction.INCOMING,
            null, toSet("SequenceNumber"), ReadOnlyUsage.ALLOWED),

    LICENSE_UPDATE("License update", 2201, Direction.INCOMING,
            null, toSet("SequenceNumber", "licenseText"), ReadOnlyUsage.PROHIBITED),

    LICENSE_REPLY("License reply", 2202, Direction.OUTGOING,
            null, toSet("SequenceNumber", "licenseText", "remoteConnection"), ReadOnlyUsage.ALLOWED),

    LICENSE_CHANGED_NOTIFICATION("License changed", 2204, Direction.OUTGOING,
            toSet("licenseText"), ReadOnlyUsage.ALLOWED),

    CONFIG_DOCUMENT_REQUEST("Configuration Document Request", 2210, Direction.INCOMING,
            toSet("SequenceNumber", "File"), ReadOnlyUsage.ALLOWED),

    CONFIG_DOCUMENT_REPLY("Configuration Document Reply", 2211, Direction.OUTGOING,
            toSet("SequenceNumber", "File"), ReadOnlyUsage.ALLOWED);

    /**
     * Numeric code returned by getType and matched by findMessageType; UNDEFINED uses -1 and every
     * other constant a positive value.
     */
    private final int type;
    /**
     * Human-readable label, returned by getDescription and turned into getNativeName.
     */
    private final String description;
    /**
     * Never null after construction because the constructor substitutes an empty set; it holds the
     * set built by toSet for this constant, not a copy.
     */
    private final Set<String> optionalPropertyNames;
    /**
     * Same null rule as the optional set; validateMessageProperties requires a non-null value for
     * every name here when validation is on.
     */
    private final Set<String> mandatoryPropertyNames;
    /**
     * Left non-final so the static block can switch it on after the constants exist; while false,
     * validateMessageProperties returns null without looking at the message.
     */
    private boolean validate = false;
    /**
     * Groups the type in addRuntimeStatistics, which also omits processing-time figures for
     * OUTGOING.
     */
    private final Direction direction;
    private final ReadOnlyUsage readOnlyUsage;

    /**
     * numUsages counts every recorded processing, failed ones included, because addException
     * delegates to addProcessingTime after bumping numExceptions.
     */
    private final AtomicLong numExceptions = new AtomicLong(0), numUsages = new AtomicLong(0);
    /**
     * minProcessingTime starts at Long.MAX_VALUE so the first recorded duration always replaces
     * it; getMinProcessingTime reports that untouched sentinel as 0.
     */
    private final AtomicLong minProcessingTime = new AtomicLong(Long.MAX_VALUE), maxProcessingTime = new AtomicLong(0),
            totalProcessingTime = new AtomicLong(0);


    /**
     * Runs after every constant has been constructed, since enum constants are initialized before
     * the other static members; only these three types get property validation.
     */
    static
    {
        DATASET_SUBSCRIBE.setValidate(true);
        DATASET_UNSUBSCRIBE.setValidate(true);
        LUCY_CONFIGURATION_UPDATE.setValidate(true);
    }

    /**
     * Names accepted on every type: added by getPropertyNames and never reported as unexpected. It
     * is initialized after the constants, so it is still null while constructors run; only
     * instance methods called later read it.
     */
    private static Set<String> commonPropertyNames = new HashSet<String>(toSet("Sender", "SenderHost",
            "role", "username", "Locale",
            "SequenceNumber"));


    /**
     * Overload for types declaring both a mandatory and an optional set; it delegates with the
     * flag false.
     */
    MessageType(final String pDescription, final int pType, final Direction direction,
            final Set<String> mandatoryPropertyNames, final Set<String> optionalPropertyNames, ReadOnlyUsage pReadOnlyUsage)
    {
        this(pDescription, pType, direction, mandatoryPropertyNames, optionalPropertyNames, false, pReadOnlyUsage);
    }

    /**
     * Overload for types with only mandatory names; the optional set ends up empty.
     */
    MessageType(final String pDescription, final int pType, final Direction direction,
            final Set<String> mandatoryPropertyNames, final ReadOnlyUsage pReadOnlyUsage)
    {
        this(pDescription, pType, direction, mandatoryPropertyNames, null, false, pReadOnlyUsage);
    }

    /**
     * Overload for entries declaring only mandatory names plus the trailing boolean, forwarding a
     * null optional set.
     */
    MessageType(final String pDescription, final int pType, final Direction direction,
            final Set<String> mandatoryPropertyNames, final boolean wasGCSMessage, ReadOnlyUsage pReadOnlyUsage)
    {
        this(pDescription, pType, direction, mandatoryPropertyNames, null, wasGCSMessage, pReadOnlyUsage);
    }

    /**
     * Canonical constructor that every overload delegates to; all seven fields it sets come
     * straight from the arguments apart from the null handling below.
     */
    MessageType(final String pDescription, final int pType, final Direction direction,
            final Set<String> mandatoryPropertyNames, final Set<String> optionalPropertyNames, boolean wasGCSMessage,
            ReadOnlyUsage pReadOnlyUsage)
    {
        this.description = pDescription;
        this.type = pType;
        this.direction = direction;
        // Replacing null with the immutable empty set lets contains calls and loops in
        // validateMessageProperties run without null checks.
        if (mandatoryPropertyNames == null)
        {
            this.mandatoryPropertyNames = Collections.emptySet();
        }
        else
        {
            this.mandatoryPropertyNames = mandatoryPropertyNames;
        }
        if (optionalPropertyNames == null)
        {
            this.optionalPropertyNames = Collections.emptySet();
        }
        else
        {
            this.optionalPropertyNames = optionalPropertyNames;
        }
        this.readOnlyUsage = pReadOnlyUsage;
    }

    @CSharpCommonFileGenerator.CommonEnumGetStringVal
    public String getDescription()
    {
        return description;
    }

    /**
     * Builds a fresh HashSet on each call from mandatory, optional and common names, so duplicates
     * collapse, iteration order is unspecified and removals through the iterator touch only the
     * copy. For LOGIN_TOKEN that is loginToken plus the six common names, seven in all.
     */
    public Iterator<String> getPropertyNames()
    {
        final Set<String> names = new HashSet<String>(this.mandatoryPropertyNames);
        names.addAll(optionalPropertyNames);
        names.addAll(commonPropertyNames);
        return names.iterator();
    }
    
    @CSharpCommonFileGenerator.CommonEnumGetNumVal
    public int getType()
    {
        return type;
    }
    
    /**
     * Replaces spaces with underscores and upper-cases the description, so it can differ from
     * name(): "SSR Execute Now" gives SSR_EXECUTE_NOW, while the constant is
     * IMMEDIATE_SSR_EXECUTE.
     */
    public String getNativeName()
    {
        return getDescription().replace(" ", "_").toUpperCase();
    }

    public Direction getDirection()
    {
        return direction;
    }

    private void setValidate(final boolean validate)
    {
        this.validate = validate;
    }
    
    /**
     * Returns null when the message passes or when validation is off for this type, otherwise a
     * message describing the first problem found. All mandatory names are checked before any
     * unexpected name, and which missing name is reported first follows HashSet order.
     */
    public String validateMessageProperties(final Message message)
    {
        if (validate)
        {
            final Map<String, String> properties = message.getProperties();
            for (final String mandatoryPropertyName : mandatoryPropertyNames)
            {
                // Map.get returns null both for an absent key and for a key mapped to null, so
                // either counts as missing.
                final String propertyValue = properties.get(mandatoryPropertyName);
                if (propertyValue == null)
                {
                    return "Mandatory property " + mandatoryPropertyName + " is missing from message of type " + this;
                }
            }
            // Every key must be in one of the three sets. Example: a DATASET_SUBSCRIBE message
            // with subject, Sender and foo returns "Unexpected property foo in message of type
            // DATASET_SUBSCRIBE (14)".
            for (final String propertyName : properties.keySet())
            {
                if (!mandatoryPropertyNames.contains(propertyName) && !optionalPropertyNames.contains(propertyName) &&
                        !commonPropertyNames.contains(propertyName))
                {
                    return "Unexpected property " + propertyName + " in message of type " + this;
                }
            }
        }
        return null;
    }

    /**
     * Records one handled message: the usage count and running total grow first, then min and max
     * widen when the new duration lies outside them. Durations 5, 3 and 9 leave usages 3, total
     * 17, min 3 and max 9.
     */
    public void addProcessingTime(final long duration)
    {
        numUsages.incrementAndGet();
        totalProcessingTime.addAndGet(duration);
        if (duration < minProcessingTime.get())
        {
            minProcessingTime.set(duration);
        }
        if (duration > maxProcessingTime.get())
        {
            maxProcessingTime.set(duration);
        }
    }

    /**
     * Counts a failed handling and still records its duration, so exceptions are a subset of
     * usages and their time is part of the totals and averages.
     */
    public void addException(final long duration)
    {
        numExceptions.incrementAndGet();
        addProcessingTime(duration);
    }

    private long getNumUsages()
    {
        return numUsages.get();
    }

    /**
     * Maps the Long.MAX_VALUE starting value to 0 so a type with no recorded duration reports zero
     * instead of the sentinel.
     */
    private long getMinProcessingTime()
    {
        return minProcessingTime.get() == Long.MAX_VALUE ? 0 : minProcessingTime.get();
    }

    private long getMaxProcessingTime()
    {
        return maxProcessingTime.get();
    }

    private long getTotalProcessingTime()
    {
        return totalProcessingTime.get();
    }

    private long getNumExceptions()
    {
        return numExceptions.get();
    }

    /**
     * Total over all recorded usages, exceptions included; addRuntimeStatistics calls it only for
     * types whose usage count is nonzero.
     */
    private double getAverageProcessingTime()
    {
        return (double) totalProcessingTime.get() / numUsages.get();
    }
    
    /**
     * True only for PROHIBITED; ALLOWED types return false.
     */
    public boolean isProhibitedForReadOnlyUser()
    {
        return readOnlyUsage == ReadOnlyUsage.PROHIBITED;
    }

    /**
     * Uses the constant name and code, giving for example "DATASET_SUBSCRIBE (14)";
     * validateMessageProperties embeds this form in its messages.
     */
    @Override
    public String toString()
    {
        return name() + " (" + type + ")";
    }

    /**
     * Linear scan over values() returning the first constant whose code matches; an unknown code
     * yields null, not UNDEFINED, so callers must handle null.
     */
    public static MessageType findMessageType(final int type)
    {
        for (final MessageType messageType : values())
        {
            if (messageType.getType() == type)
            {
                return messageType;
            }
        }
        return null;
    }

    /**
     * Returns a new mutable HashSet of the arguments; with none it yields an empty set, as
     * UNDEFINED uses.
     */
    private static Set<String> toSet(final String... values)
    {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * Writes aggregate counters for every Direction constant, then detail for each type used at
     * least once, into the caller's map; existing keys with the same name are overwritten by put.
     */
    public static void addRuntimeStatistics(final Map<String, Object> stats)
    {
        for (final Direction direction : Direction.values())
        {
            // Keys are joined with a bullet character, giving for example
            // "Messages•INCOMING•Usages".
            String dirPrefix = "Messages\u2022" + direction.name() + "\u2022";
            stats.put(dirPrefix + "Usages", getTotalUsages(direction));
            stats.put(dirPrefix + "Exceptions", getTotalExceptions(direction));

            // Processing-time figures are written for every direction except OUTGOING; usage and
            // exception counts are written for all.
            if (direction != Direction.OUTGOING)
            {
                stats.put(dirPrefix + "Processing Time - Total", TimeUtils.toPrettyDuration(getTotalProcessingTime(direction), true));
                // The cast truncates the average; for a direction with no usages the quotient is
                // 0.0/0, which is NaN, and casting NaN to long gives 0.
                stats.put(dirPrefix + "Processing Time - Average",
                        TimeUtils.toPrettyDuration((long) getAverageProcessingTime(direction), true));
            }
        }

        for (final MessageType messageType : values())
        {
            // Types never used are left out entirely, which also keeps their averages from
            // dividing by zero.
            if (messageType.getNumUsages() != 0)
            {
                // Per-type keys insert the constant name after the direction, as in
                // "Messages•INCOMING•DATASET_SUBSCRIBE•Usages".
                String prefix = "Messages\u2022" + messageType.getDirection().name() + "\u2022"
                        + messageType.name() + "\u2022";
                stats.put(prefix + "Usages", messageType.getNumUsages());
                stats.put(prefix + "Exceptions", messageType.getNumExceptions());
                if (messageType.getDirection() != Direction.OUTGOING)
                {
                    // Appending the shared prefix once gives keys ending in "Processing Time -
                    // Max", "Min", "Total" and "Average".
                    prefix += "Processing Time - ";
                    stats.put(prefix + "Max", TimeUtils.toPrettyDuration(messageType.getMaxProcessingTime(), true));
                    stats.put(prefix + "Min", TimeUtils.toPrettyDuration(messageType.getMinProcessingTime(), true));
                    stats.put(prefix + "Total", TimeUtils.toPrettyDuration(messageType.getTotalProcessingTime(), true));
                    stats.put(prefix + "Average", TimeUtils.toPrettyDuration((long) messageType.getAverageProcessingTime(), true));
                }
            }
        }
    }

    /**
     * Sums the per-type usage counts for one direction; it is used only as the divisor of the
     * per-direction average.
     */
    private static long getNumUsages(final Direction direction)
    {
        long usages = 0;
        for (final MessageType messageType : values())
        {
            if (direction == messageType.getDirection())
            {
                usages += messageType.getNumUsages();
            }
        }
        return usages;
    }

    /**
     * Sums per-type totals for one direction; failed handlings are included because addException
     * also records their duration.
     */
    private static long getTotalProcessingTime(final Direction direction)
    {
        long totalDuration = 0;
        for (final MessageType messageType : values())
        {
            if (direction == messageType.getDirection())
            {
                totalDuration += messageType.getTotalProcessingTime();
            }
        }
        return totalDuration;
    }

    /**
     * Divides the direction total by its usage count; the result is NaN when nothing in that
     * direction has been used yet.
     */
    private static double getAverageProcessingTime(final Direction direction)
    {
        return (double) getTotalProcessingTime(direction) / getNumUsages(direction);
    }

    /**
     * Sums per-type usage counts for one direction, the figure reported under the "Usages" key.
     */
    private static long getTotalUsages(final Direction direction)
    {
        long totalUsages = 0;
        for (final MessageType messageType : values())
        {
            if (direction == messageType.getDirection())
            {
                totalUsages += messageType.getNumUsages();
            }
        }
        return totalUsages;
    }

    /**
     * Sums per-type exception counts for one direction, reported under the "Exceptions" key.
     */
    private static long getTotalExceptions(final Direction direction)
    {
        long totalExceptions = 0;
        for (final MessageType messageType : values())
        {
            if (direction == messageType.getDirection())
            {
                totalExceptions += messageType.getNumExceptions();
            }
        }
        return totalExceptions;
    }
}
