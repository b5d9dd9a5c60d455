/*
 * Holds one alarm's state as a transaction that can be written to a binary stream, read back from
 * one, and inserted as a row of the playback alarm table. The static initializer builds one
 * parameterized insert statement from the PlaybackAlarmColumn enum. insert then binds each field
 * to the placeholder whose index is that column's ordinal, so the SQL text and the bindings both
 * follow enum order. store and read handle the same fields in the same order after the
 * superclass's own fields, guarded by a version number. The short rule name is never written out;
 * it is recomputed from the alarm name whenever the name is set or read.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable.PlaybackAlarmColumn;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Transaction for serialization of alarms.
 *
 */
public class AlarmTransaction extends AbstractTransaction {
    /*
     * Constants
     */

    // Separator that ends the rule name within an alarm name, so the rule
    // name can be retrieved from the alarm name
    public static final String KEY_DELIMITER = "@";

    /**
     * Built once by the static initializer below and returned by getInsertSQL; its placeholders
     * carry no names, so insert must bind them by position.
     */
    public static final String INSERT_SQL;

    static {
        // For a table T and columns ALARM_ID, A, B in enum order, this yields "insert into T (A,
        // B) values (?, ?)", with each name taken from getColumnName; ALARM_ID is left out because
        // the database generates it.
        StringBuilder sql = new StringBuilder("insert into ");
        sql.append(PlaybackAlarmTable.getName()).append(" (");

        //note id is auto generated
        for (PlaybackAlarmColumn column : PlaybackAlarmColumn.values()) {
            if (!column.equals(PlaybackAlarmColumn.ALARM_ID)) {
                // The comma goes before every column past ordinal 1, so no comma precedes the
                // first written column only while ALARM_ID is ordinal 0 and the next column is
                // ordinal 1; reordering the enum changes this output.
                if (column.ordinal() > 1) sql.append(", ");
                sql.append(column.getColumnName());                
            }
        }
        sql.append(") values (");
        // The second pass applies the same filter and comma rule, which gives exactly one
        // placeholder per listed column and keeps both lists the same length.
        for (PlaybackAlarmColumn column : PlaybackAlarmColumn.values()) {
            if (!column.equals(PlaybackAlarmColumn.ALARM_ID)) {
                if (column.ordinal() > 1)sql.append(", ");
                sql.append('?');                
            }
        }
        sql.append(')');
        INSERT_SQL = sql.toString();
    }

    /**
     * Written by store right after the superclass fields and checked by read, which throws
     * IOException on any other value; the field order in store and read is tied to this number.
     */
    public static final int ALARM_TRANSACTION_VERSION = 1;

    /*
     * Static
     */

    private static final Log log = new Log(AlarmTransaction.class);

    /*
     * Instance fields
     */

    /** Name of package which issued this alarm */
    private String packageName = null;

    /** Name of monitored entity which issued this alarm */
    private String meName = null;

    /** Unique name of the alarm */
    private String alarmName = null;

    /** Type of alarm */
    private AlarmType alarmType = AlarmType.ALARM;

    /** String of key values */
    private String key;

    /**
     * Pretty string of key values.
     */
    private String prettyKey;

    /** Severity of the alarm */
    private Severity severity = Severity.NORMAL;

    /** Textual error message from the rule */
    private String errorText = null;

    /** Optional code for this alarm */
    private String errorCode = null;

    /** Is the alarm snoozed?  */
    private boolean snoozed;

    /** Who snoozed the alarm */
    private String snoozedBy = null;

    /** Time until the alarm is snoozed */
    private long snoozedUntil;

    /** When the alarm was first raised. */
    private long firstRaised;

    /** When the alarm was last raised. */
    private long lastRaised;

    /** How many times the alarm occured */
    private int occurences = 0;

    /** Unique ID assigned by database */
    private long id;

    /** (Short) name of the rule which generated the alarm, derived from the alarm name */
    private String ruleName;

    /** Has the alarm been acknowledged by a user */
    private boolean acknowledged;

    /** Who acknowledged the alarm */
    private String acknowledgedBy;

    /** When the alarm was acknowledged */
    private long timeAcknowledged;

    /** User comment for the alarm */
    private String acknowledgedComment;

    /** Whether the alarm requires acknowledgement */
    private boolean requiringAcknowledgement;

    /** Date/time from epoch in milliseconds when the alarm condition was cleared */
    private long timeConditionCleared;

    /*
     * Constructors
     */

    /**
     * Creates new alarm transaction object
     * @param timestamp
     *            current time in milliseconds
     * @param domainName
     *            name of the domain
     * @param packageName
     *            name of package
     * @param meName
     *            name of monitored entity
     * @param alarmName
     *            name of the alarm
     * @param alarmType
     *            type of the alarm
     * @param key
     *            string of key values
     * @param prettyKey
     *            string of key values in a human-readable format
     * @param severity
     *            severity of the alarm
     * @param errorText
     *            textual error message from the rule
     * @param snoozed
     *            is the alarm snoozed
     * @param snoozedBy
     *            who snoozed the alarm
     * @param snoozedUntil
     *            time until the alarm is snoozed
     * @param acknowledged
     *            has the alarm been acknowledged by a user
     * @param acknowledgedBy
     *            who acknowledged the alarm
     * @param timeAcknowledged
     *            when the alarm was acknowledged
     */
    public AlarmTransaction(long timestamp,
                            String domainName,
                            String packageName,
                            String meName,
                            String alarmName,
                            AlarmType alarmType,
                            String key,
                            String prettyKey,
                            Severity severity,
                            String errorText,
                            String errorCode,
                            boolean snoozed,
                            String snoozedBy,
                            long snoozedUntil,
                            long firstRaised,
                            long lastRaised,
                            int occurences,
                            boolean requiringAcknowledgement,
                            boolean acknowledged,
                            String acknowledgedBy,
                            long timeAcknowledged,
                            String acknowledgedComment,
                            long timeConditionCleared) {
        // The superclass keeps the timestamp and domain name, and each other argument goes into
        // the field of the same name; alarmName must be non-null because setRuleName is then
        // called on it, and indexOf on null throws NullPointerException.
        super(timestamp, domainName);
        this.packageName = packageName;
        this.meName = meName;
        this.alarmName = alarmName;
        this.alarmType = alarmType;
        this.key = key;
        this.prettyKey = prettyKey;
        this.severity = severity;
        this.errorText = errorText;
        this.errorCode = errorCode;
        this.snoozed = snoozed;
        this.snoozedBy = snoozedBy;
        this.snoozedUntil = snoozedUntil;
        this.firstRaised = firstRaised;
        this.lastRaised = lastRaised;
        this.occurences = occurences;
        this.acknowledged = acknowledged;
        this.acknowledgedBy = acknowledgedBy;
        this.timeAcknowledged = timeAcknowledged;
        this.acknowledgedComment = acknowledgedComment;
        this.requiringAcknowledgement = requiringAcknowledgement;
        this.timeConditionCleared = timeConditionCleared;

        // Split out the rule name from the alarmName
        setRuleName(this.alarmName);
    }

    /**
     * Leaves every field at its default (type ALARM, severity NORMAL, ruleName null, id 0) so read
     * can fill the object from a stream.
     */
    public AlarmTransaction() {
        super();
    }

    /*
     * Methods
     */

    @Override
    void close() {
    }

    /**
     * Returns the shared string built in the static initializer, so every instance gives the same
     * text.
     */
    @Override
    public String getInsertSQL() {
        return INSERT_SQL;
    }

    /**
     * Two transactions are equal when the superclass state matches and every alarm field matches;
     * id and ruleName are not compared, the first because the database assigns it and the second
     * because it follows from alarmName.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass check runs first, and the instanceof test after it guards the cast below.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof AlarmTransaction)) {
            return false;
        }
        AlarmTransaction other = (AlarmTransaction) obj;

        // Primitive and enum fields are compared with !=, which is enough for enums since each
        // constant is a single instance.
        if (firstRaised != other.firstRaised) {
            return false;
        }
        if (lastRaised != other.lastRaised) {
            return false;
        }
        if (occurences != other.occurences) {
            return false;
        }
        if (severity != other.severity) {
            return false;
        }
        if (snoozed != other.snoozed) {
            return false;
        }
        if (snoozedUntil != other.snoozedUntil) {
            return false;
        }
        if (alarmType != other.alarmType) {
            return false;
        }
        if (!ObjectUtil.equal(errorCode, other.errorCode)) {
            return false;
        }
        if (!ObjectUtil.equal(errorText, other.errorText)) {
            return false;
        }
        if (!ObjectUtil.equal(key, other.key)) {
            return false;
        }
        if (!ObjectUtil.equal(prettyKey, other.prettyKey)) {
            return false;
        }
        if (!ObjectUtil.equal(meName, other.meName)) {
            return false;
        }
        if (!ObjectUtil.equal(packageName, other.packageName)) {
            return false;
        }
        if (!ObjectUtil.equal(alarmName, other.alarmName)) {
            return false;
        }
        if (!ObjectUtil.equal(snoozedBy, other.snoozedBy)) {
            return false;
        }
        if (!ObjectUtil.equal(acknowledgedBy, other.acknowledgedBy)) {
            return false;
        }
        if (acknowledged != other.acknowledged) {
            return false;
        }
        if (requiringAcknowledgement != other.requiringAcknowledgement) {
            return false;
        }
        if (!ObjectUtil.equal(acknowledgedBy, other.acknowledgedBy)) {
            return false;
        }
        if (!ObjectUtil.equal(acknowledgedComment, other.acknowledgedComment)) {
            return false;
        }
        if (timeAcknowledged != other.timeAcknowledged) {
            return false;
        }
        if (timeConditionCleared != other.timeConditionCleared) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same fields that equals compares, also skipping id and ruleName, so equal objects
     * give equal hashes; booleans add 1231 or 1237 as Boolean.hashCode does, and null references
     * add 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (acknowledged ? 1231 : 1237);
        result = prime * result
                + ((acknowledgedBy == null) ? 0 : acknowledgedBy.hashCode());
        result = prime
                * result
                + ((acknowledgedComment == null) ? 0 : acknowledgedComment
                        .hashCode());
        result = prime * result
                + ((alarmName == null) ? 0 : alarmName.hashCode());
        result = prime * result
                + ((alarmType == null) ? 0 : alarmType.hashCode());
        result = prime * result
                + ((errorCode == null) ? 0 : errorCode.hashCode());
        result = prime * result
                + ((errorText == null) ? 0 : errorText.hashCode());
        // Each long is folded to an int by XOR of its high and low 32 bits, as Long.hashCode does:
        // for firstRaised = 4294967297 (2^32 + 1), the high half 1 XOR the low half 1 gives 0.
        result = prime * result + (int) (firstRaised ^ (firstRaised >>> 32));
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + (int) (lastRaised ^ (lastRaised >>> 32));
        result = prime * result + ((meName == null) ? 0 : meName.hashCode());
        result = prime * result + occurences;
        result = prime * result
                + ((packageName == null) ? 0 : packageName.hashCode());
        result = prime * result
                + ((prettyKey == null) ? 0 : prettyKey.hashCode());
        result = prime * result + (requiringAcknowledgement ? 1231 : 1237);
        result = prime * result
                + ((severity == null) ? 0 : severity.hashCode());
        result = prime * result + (snoozed ? 1231 : 1237);
        result = prime * result
                + ((snoozedBy == null) ? 0 : snoozedBy.hashCode());
        result = prime * result
                + (int) (snoozedUntil ^ (snoozedUntil >>> 32));
        result = prime * result
                + (int) (timeAcknowledged ^ (timeAcknowledged >>> 32));
        result = prime
                * result
                + (int) (timeConditionCleared ^ (timeConditionCleared >>> 32));
        return result;
    }

    /**
     * Binds every field to the prepared insert statement and runs it, writing one row; the
     * statement is expected to have been prepared from getInsertSQL, whose placeholder order this
     * method follows.
     */
    @Override
    public <T extends Storable> void insert(StorableHandler<T> storableHandler,
                                            PreparedStatement insertStatement,
                                            String domainName,
                                            int databaseMajorVersion)
                                                    throws SQLException, IOException {
        // The assert is checked only when assertions are enabled; otherwise a null statement fails
        // at clearParameters.
        assert (insertStatement != null) : "Insert statement cannot be null";
        // The domain passed in replaces the one the object holds, so the row and any later use of
        // this object carry the same domain.
        setDomainName(domainName);
        // The check avoids building the long toString text when debug output is off.
        if (log.isDebug()) {
            log.debug("writing playback alarm " + this);
        }
        // Clears values left from an earlier row when the same statement is reused for several
        // alarms.
        insertStatement.clearParameters();
        // JDBC parameter indexes start at 1, and each column's ordinal is used as its index: with
        // ALARM_ID at ordinal 0 and absent from the SQL, ordinal 1 lands on the first placeholder,
        // ordinal 2 on the second, and so on.
        for (PlaybackAlarmColumn col : PlaybackAlarmColumn.values()) {
            switch(col) {
                case DOMAIN_NAME :
                    // A null domain is written as a fixed marker string instead of SQL NULL.
                    insertStatement.setString(col.ordinal(), (domainName == null) ? "<no domain name>" : domainName);
                    break;
                case ERROR_CODE :
                    insertStatement.setString(col.ordinal(), errorCode);
                    break;
                case ERROR_TEXT :
                    insertStatement.setString(col.ordinal(), errorText);
                    break;
                case FIRST_RAISED :
                    // Millisecond fields become Timestamps; a field left at 0 is written as the
                    // epoch instant, not as NULL.
                    insertStatement.setTimestamp(col.ordinal(),
                            new Timestamp(firstRaised));
                    break;
                case KEY :
                    insertStatement.setString(col.ordinal(), key);
                    break;
                case PRETTY_KEY :
                    insertStatement.setString(col.ordinal(), prettyKey);
                    break;
                case LAST_RAISED :
                    insertStatement.setTimestamp(col.ordinal(),
                            new Timestamp(lastRaised));
                    break;
                case ME_NAME :
                    insertStatement.setString(col.ordinal(), meName);
                    break;
                case ALARM_NAME :
                    insertStatement.setString(col.ordinal(), alarmName);
                    break;
                case OCCURENCES :
                    insertStatement.setInt(col.ordinal(), occurences);
                    break;
                case PACKAGE_NAME :
                    insertStatement.setString(col.ordinal(), packageName);
                    break;
                case SEVERITY :
                    // Severity is stored as its enum ordinal, the same number read decodes, so
                    // reordering the Severity constants changes the meaning of rows already
                    // stored.
                    insertStatement.setInt(col.ordinal(), severity.ordinal());
                    break;
                case SNOOZED :
                    insertStatement.setBoolean(col.ordinal(), snoozed);
                    break;
                case SNOOZED_BY :
                    insertStatement.setString(col.ordinal(), snoozedBy);
                    break;
                case SNOOZED_UNTIL :
                    insertStatement.setTimestamp(col.ordinal(),
                            new Timestamp(snoozedUntil));
                    break;
                case TIMESTAMP :
                    insertStatement.setTimestamp(col.ordinal(), new Timestamp(
                            getTimestamp()));
                    break;
                case TYPE :
                    // The alarm type is stored by ordinal as well, and must be non-null here since
                    // its ordinal is taken directly.
                    insertStatement.setInt(col.ordinal(), alarmType.ordinal());
                    break;
                case ACKNOWLEDGED :
                    insertStatement.setBoolean(col.ordinal(), acknowledged);
                    break;
                case ACKNOWLEDGED_BY :
                    insertStatement.setString(col.ordinal(), acknowledgedBy);
                    break;
                case ACKNOWLEDGED_COMMENT :
                    insertStatement.setString(col.ordinal(), acknowledgedComment);
                    break;
                case REQUIRES_ACKNOWLEDGEMENT :
                    insertStatement.setBoolean(col.ordinal(), requiringAcknowledgement);
                    break;
                case TIME_ACKNOWLEDGED :
                    insertStatement.setTimestamp(col.ordinal(), new Timestamp(timeAcknowledged));
                    break;
                case TIME_CONDITION_CLEARED :
                    insertStatement.setTimestamp(col.ordinal(), new Timestamp(timeConditionCleared));
                    break;
                // ALARM_ID reaches this branch; it has no placeholder, so nothing is bound for it.
                default :
                    break;
            }
        }
        // Runs the single-row insert; any SQLException from the driver propagates to the caller.
        insertStatement.executeUpdate();
    }

    /**
     * Reads fields in exactly the order store writes them, after the superclass's fields; the
     * stream must already be past the class simple name that store writes first, since read does
     * not consume it.
     */
    @Override
    public void read(DataInputter dataInputter) throws IOException {
        super.read(dataInputter);
        int version = dataInputter.readInt();
        // A stream with a different version is rejected before any alarm field is read, so those
        // fields keep their earlier values.
        if (version != ALARM_TRANSACTION_VERSION) {
            throw new IOException(
                    "Invalid AlarmTransaction version; expected " + ALARM_TRANSACTION_VERSION
                            + " but got " + version);
        }
        packageName = dataInputter.readString();
        meName = dataInputter.readString();
        alarmName = dataInputter.readString();
        // ruleName is rebuilt only when a name was read; with a null name, ruleName keeps whatever
        // value it had before.
        if (alarmName != null) {
            setRuleName(alarmName);
        }
        // Enum values come back by indexing values() with the stored ordinal; a number outside the
        // range throws ArrayIndexOutOfBoundsException rather than IOException.
        alarmType = AlarmType.values()[dataInputter.readInt()];
        key = dataInputter.readString();
        prettyKey = dataInputter.readString();
        severity = Severity.values()[dataInputter.readInt()];
        errorText = dataInputter.readString();
        errorCode = dataInputter.readString();
        snoozed = dataInputter.readBoolean();
        snoozedBy = dataInputter.readString();
        snoozedUntil = dataInputter.readLong();
        firstRaised = dataInputter.readLong();
        lastRaised = dataInputter.readLong();
        occurences = dataInputter.readInt();
        acknowledged = dataInputter.readBoolean();
        acknowledgedBy = dataInputter.readString();
        acknowledgedComment = dataInputter.readString();
        requiringAcknowledgement = dataInputter.readBoolean();
        timeAcknowledged = dataInputter.readLong();
        timeConditionCleared = dataInputter.readLong();
    }

    /**
     * Writes the class simple name, then the superclass fields, the version and the alarm fields;
     * any field added or moved here must be added or moved at the same place in read.
     */
    @Override
    public void store(DataOutputter dataOutputter) throws IOException {
        dataOutputter.writeString(this.getClass().getSimpleName());
        super.store(dataOutputter);
        dataOutputter.writeInt(ALARM_TRANSACTION_VERSION);
        // id and ruleName are not written: a reader gets ruleName back from alarmName, and id
        // stays 0 until setId is called.
        dataOutputter.writeString(packageName);
        dataOutputter.writeString(meName);
        dataOutputter.writeString(alarmName);
        // alarmType and severity must be non-null, since their ordinals are taken directly.
        dataOutputter.writeInt(alarmType.ordinal());
        dataOutputter.writeString(key);
        dataOutputter.writeString(prettyKey);
        dataOutputter.writeInt(severity.ordinal());
        dataOutputter.writeString(errorText);
        dataOutputter.writeString(errorCode);
        dataOutputter.writeBoolean(snoozed);
        dataOutputter.writeString(snoozedBy);
        dataOutputter.writeLong(snoozedUntil);
        dataOutputter.writeLong(firstRaised);
        dataOutputter.writeLong(lastRaised);
        dataOutputter.writeInt(occurences);
        dataOutputter.writeBoolean(acknowledged);
        dataOutputter.writeString(acknowledgedBy);
        dataOutputter.writeString(acknowledgedComment);
        dataOutputter.writeBoolean(requiringAcknowledgement);
        dataOutputter.writeLong(timeAcknowledged);
        dataOutputter.writeLong(timeConditionCleared);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMonitoredEntityName(String meName) {
        this.meName = meName;
    }

    /**
     * Keeps ruleName in step with the new name; the name must be non-null since setRuleName calls
     * indexOf on it.
     */
    public void setName(String name) {
        this.alarmName = name;
        setRuleName(name);
    }

    public void setAlarmType(AlarmType alarmType) {
        this.alarmType = alarmType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPrettyKey(String prettyKey) {
        this.prettyKey = prettyKey;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Only this setter changes id; insert, store and read leave it as it is.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setSnoozed(boolean snoozed) {
        this.snoozed = snoozed;
    }

    public void setSnoozedBy(String snoozedBy) {
        this.snoozedBy = snoozedBy;
    }

    public void setSnoozedUntil(long snoozedUntil) {
        this.snoozedUntil = snoozedUntil;
    }

    public void setFirstRaised(long firstRaised) {
        this.firstRaised = firstRaised;
    }

    public void setLastRaised(long lastRaised) {
        this.lastRaised = lastRaised;
    }

    public void setOccurences(int occurences) {
        this.occurences = occurences;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMonitoredEntityName() {
        return meName;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public AlarmType getAlarmType() {
        return alarmType;
    }

    public String getKey() {
        return key;
    }

    public String getPrettyKey() {
        return prettyKey;
    }

    /**
     * Sets only ruleName, never the alarmName field, taking the text between the first '$' and the
     * first '@' after it. For "pkg$myRule@k1", '$' is at 3 and '@' at 10, giving "myRule"; with no
     * '$' the search starts at 0, and with no '@' the rest of the name is kept, so "myRule" alone
     * gives "myRule".
     */
    public void setRuleName(String alarmName) {
        final int ndxPackage = alarmName.indexOf('$');
        // Starting the search after the '$' ignores any '@' before it: for "a@b$c", '$' is at 3,
        // no '@' follows, and the result is "c".
        final int ndxKey = alarmName.indexOf(KEY_DELIMITER, ndxPackage + 1); // skips '$'
        ruleName = (ndxKey == -1) ? alarmName.substring(ndxPackage + 1) : // Skips $ also
            alarmName.substring(ndxPackage + 1, ndxKey);
    }

    /**
     * Null until a name has been set through the constructor, setName or read.
     */
    public String getRuleName() {
        return ruleName;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isSnoozed() {
        return snoozed;
    }

    public long getId() {
        return id;
    }

    public String getSnoozedBy() {
        return snoozedBy;
    }

    public long getSnoozedUntil() {
        return snoozedUntil;
    }

    public long getFirstRaised() {
        return firstRaised;
    }

    public long getLastRaised() {
        return lastRaised;
    }

    public int getOccurences() {
        return occurences;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public void setAcknowledgedBy(String acknowledgedBy) {
        this.acknowledgedBy = acknowledgedBy;
    }

    public long getTimeAcknowledged() {
        return timeAcknowledged;
    }

    public void setTimeAcknowledged(long timeAcknowledged) {
        this.timeAcknowledged = timeAcknowledged;
    }

    public String getAcknowledgedComment() {
        return acknowledgedComment;
    }

    public void setAcknowledgedComment(String acknowledgedComment) {
        this.acknowledgedComment = acknowledgedComment;
    }

    public long getTimeConditionCleared() {
        return timeConditionCleared;
    }

    public void setTimeConditionCleared(long timeConditionCleared) {
        this.timeConditionCleared = timeConditionCleared;
    }

    public boolean isRequiringAcknowledgement() {
        return requiringAcknowledgement;
    }

    public void setRequiringAcknowledgement(boolean stipulateAcknowledgement) {
        requiringAcknowledgement = stipulateAcknowledgement;
    }

    /**
     * Builds one line of debug text: firstRaised and lastRaised go through TimeUtils, while
     * snoozedUntil, timeAcknowledged and timeConditionCleared appear as raw milliseconds; id and
     * the superclass fields are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append("[alarmName=").append(alarmName);
        builder.append(", errorCode=").append(errorCode).append(", errorText=");
        builder.append(errorText).append(", firstRaised=");
        builder.append(TimeUtils.toDeveloperDateTimeString(firstRaised)).append(", key=").append(key);
        builder.append(", prettyKey=").append(prettyKey).append(", lastRaised=");
        builder.append(TimeUtils.toDeveloperDateTimeString(lastRaised)).append(", meName=").append(meName);
        builder.append(", occurences=").append(occurences).append(", packageName=");
        builder.append(packageName).append(", ruleName=").append(ruleName).append(", severity=");
        builder.append(severity).append(", snoozed=").append(snoozed).append(", snoozedBy=");
        builder.append(snoozedBy).append(", snoozedUntil=").append(snoozedUntil);
        builder.append(", alarmType=").append(alarmType).append(", acknowledged=");
        builder.append(acknowledged).append(", acknowledgedBy=").append(acknowledgedBy);
        builder.append(", acknowledgedComment=").append(acknowledgedComment);
        builder.append(", requiringAcknowledgement=").append(requiringAcknowledgement);
        builder.append(", timeAcknowledged=").append(timeAcknowledged);
        builder.append(", timeConditionCleared=").append(timeConditionCleared).append("]");
        return builder.toString();
    }
}
