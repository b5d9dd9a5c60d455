/*
 * Defines the shared base for transaction records that carry a timestamp and a domain name and
 * move through DataOutputter and DataInputter streams. A static factory rebuilds a concrete
 * subclass from a stream by reading a class name, creating an instance by reflection and then
 * calling read() on it. Subclasses supply their SQL insert text and insert logic, closing and text
 * form. Equality and hashing use only the two base fields.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.EOFException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class AbstractTransaction implements Storable {

    /**
     * One shared instance that holds no state of its own; getStorableFactory hands it out.
     */
    private final static StorableFactory<AbstractTransaction> storableFactory = new AbstractTransactionFactory();

    /**
     * The stream holds the simple class name followed by the fields read by read(). The class must
     * exist in com.raldaro.adk.data and have a no-argument constructor.
     */
    private static class AbstractTransactionFactory implements StorableFactory<AbstractTransaction> {

        @Override
        public AbstractTransaction readStorable(final DataInputter dataInputter) throws IOException {
            try {
                String simpleClassName = dataInputter.readString();
                // only transaction classes may be instantiated from the stream
                Class<?> clazz = Class.forName("com.raldaro.adk.data." + simpleClassName).asSubclass(AbstractTransaction.class);
                AbstractTransaction transaction = (AbstractTransaction)clazz.newInstance();
                transaction.read(dataInputter);
                return transaction;
            } catch (EOFException eofException) {
                // An end of stream, whether before the name or partway through the fields, is
                // reported as null rather than as an error.
                return null;
            } catch (IOException ioException) {
                throw ioException;
            } catch (Exception exception) {
                // Reflection failures are wrapped so that callers only have to handle IOException,
                // for example an unknown name, a class that is not an AbstractTransaction, or a
                // class with no accessible no-argument constructor.
                throw new IOException(exception);
            }
        }
    }

    public static StorableFactory<AbstractTransaction> getStorableFactory() {
        return storableFactory;
    }

    private long timestamp;
    private String domainName;
    
    /**
     * The factory relies on this constructor; timestamp stays 0 and domainName stays null until
     * read() fills them.
     */
    public AbstractTransaction() {
        super();
    }
    
    public AbstractTransaction(long timestamp, String domainName) {
        super();
        this.timestamp = timestamp;
        this.domainName = domainName;
    }

    abstract public String getInsertSQL();

    abstract public <T extends Storable> void insert(StorableHandler<T> storableHandler, PreparedStatement statement, String canonicalName, int id)
            throws SQLException, IOException;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    abstract void close();

    @Override
    abstract public String toString();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + ((domainName == null) ? 0 : domainName.hashCode());
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low 32 bits.
        result = prime * result + (int)(timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because this is an instanceof check, two different subclasses with equal timestamp and
        // domainName compare equal.
        if (!(obj instanceof AbstractTransaction))
            return false;
        AbstractTransaction other = (AbstractTransaction)obj;
        if (timestamp != other.timestamp)
            return false;
        if (!ObjectUtil.equal(domainName, other.domainName))
            return false;
        return true;
    }

    @Override
    public void store(final DataOutputter dataOutputter) throws IOException {
        // Fields are written as timestamp then domainName, and read() must consume them in that
        // same order.
        dataOutputter.writeLong(timestamp);
        dataOutputter.writeString(domainName);
    }

    public void read(final DataInputter dataInputStream) throws IOException {
        timestamp = dataInputStream.readLong();
        domainName = dataInputStream.readString();
    }
}
