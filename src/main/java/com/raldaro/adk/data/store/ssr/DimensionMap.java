/*
 * Caches the rows of one DimensionType's database table in memory and creates missing rows in the
 * database, so that repeated lookups of the same value return a Dimension (id, value, extra column
 * values) without a query. The cache is two levels deep: the outer map is keyed by the tuple of
 * qualifier ids, and each inner map is keyed by the trimmed, lowercased value. Every public
 * getDimension overload ends in the general getDimension. On a cache miss it goes through
 * findOrInsertDimension, which selects, then inserts, then selects again after a duplicate-key
 * error. On a hit it issues an update when any supplied extra value differs from the cached one.
 * The select and insert statements are built from the DimensionType metadata on first use and then
 * reused. The delete methods first evict entries from the cache and then run fixed SQL, committing
 * once at the end.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.util.BoundedLinkedHashMap;
import com.raldaro.adk.util.log.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The name=value combinations of a stat (statistic_class_id, domain_id, technology_id) and
 * an id (e.g. statistic_name_id) for inserting into the SSR tables.
 *
 * Because we know the combination of (statistic_class_id, domain_id, technology_id)
 * must be unique we can store the name=value pairs in a Map for quick retrieval as the
 * vast majority will be repeatedly fetched.
 *
 * The map is stored within a map of the (statistic_class_id, domain_id, technology_id)
 */
public class DimensionMap {

    /** Used to limit the number of dimensions needed to be held in the cache. */
    private static final int MAX_DIMENSION_CACHE_SIZE = 5000;

    /**
     * Clears the parent link of every monitored object in the same domain whose parent is the
     * object being deleted; deleteMonitoredEntityDimension runs it before
     * DELETE_MONITORED_OBJECT_SQL so that no remaining row still points at the deleted id.
     */
    public static final String RESET_PARENT_ID_SQL = "update dbo.spotlight_monitored_objects "
            + "set parent_monitored_object_id = NULL where parent_monitored_object_id = ? and domain_id = ?";
    public static final String DELETE_MONITORED_OBJECT_SQL = "delete from dbo.spotlight_monitored_objects "
            + "where monitored_object_id = ? and domain_id = ?";
    /**
     * The three stat deletes below are bound as (procedure id, package id) by
     * deleteProcedureDimension, so the procedure id is matched against statistic_class_id and the
     * package id against datasource_id.
     */
    public static final String DELETE_STAT_CLASSES_SQL = "delete from dbo.spotlight_stat_classes "
            + "where statistic_class_id = ? and datasource_id = ?";
    public static final String DELETE_STAT_NAMES_SQL = "delete from dbo.spotlight_stat_names "
            + "where statistic_class_id = ? and datasource_id = ?";
    public static final String DELETE_STAT_KEY_SQL = "delete from spotlight_stat_keys "
            + "where statistic_class_id = ? and datasource_id = ?";

    private static final Log log = new Log(DimensionMap.class.getName());
    private final JDBCConnectionProvider databaseConnectionProvider;
    private final DimensionType dimensionType;
    /**
     * Outer cache level: one inner value map per distinct qualifier tuple, created on demand by
     * getValueMap; inner maps are built with the same size cap.
     */
    private final Map<DimensionKey,Map<String,Dimension>> valueMaps =
        new BoundedLinkedHashMap<DimensionKey,Map<String,Dimension>>(
                MAX_DIMENSION_CACHE_SIZE, true);
    /**
     * Both prepared statements are created once on first use and then reused with their parameters
     * cleared, so their SQL cannot change for the life of this object.
     */
    private PreparedStatement insertStatement;
    private PreparedStatement selectStatement;
    /**
     * The SQL texts are kept only so addRuntimeStatistics can report them; each stays null until
     * its statement or load has first been built.
     */
    private String insertSQL;
    private String loadSQL;
    private String selectSQL;
    /**
     * Call counters exposed through addRuntimeStatistics; the insert counter counts every
     * findOrInsertDimension call, including those resolved by the initial lookup without
     * inserting.
     */
    private final AtomicLong statInsertCount = new AtomicLong();
    private final AtomicLong statSelectCount = new AtomicLong();
    private final AtomicLong statUpdateCount = new AtomicLong();


    public DimensionMap( JDBCConnectionProvider pJDBCConnectionProvider, DimensionType pDimensionType )
        throws SQLException {
        databaseConnectionProvider = pJDBCConnectionProvider;
        dimensionType = pDimensionType;
        // Preloading happens during construction, so a failing load query makes the constructor
        // throw SQLException.
        loadDimensions();
    }


    /** Add runtime values to the specified map */
    public void addRuntimeStatistics( String pPrefix, Map<String,Object> pStats ) {
        // Keys are the prefix, a bullet separator, the dimension type name, another bullet, then
        // the statistic name; for example prefix "db" and type X give "db•X•size".
        final String prefix = pPrefix + "\u2022" + dimensionType.name() + "\u2022";

        long size = 0;
        // Size is the total number of cached values summed over all inner maps, not the number of
        // qualifier tuples.
        for( Map<?,?> valueMap : valueMaps.values() )
            size += valueMap.size();
        pStats.put( prefix + "size", size );

        pStats.put( prefix + "insertSQL", insertSQL );
        pStats.put( prefix + "loadSQL", loadSQL );
        pStats.put( prefix + "selectSQL", selectSQL );
        pStats.put( prefix + "preload", dimensionType.isPreLoad() );
        // The AtomicLong objects themselves are stored rather than their current values, so the
        // map reflects later increments.
        pStats.put( prefix + "insert count", statInsertCount );
        pStats.put( prefix + "select count", statSelectCount );
        pStats.put( prefix + "update count", statUpdateCount );
    }


    /**
     * If the dimension type is pre-loaded then query the database to obtain current values for populating
     * this dimension instance.
     *
     * @throws SQLException if the load query fails for any reason
     */
    private void loadDimensions()
        throws SQLException {
        if( !dimensionType.isPreLoad() )
            return;

        // Column order here (id, value, each qualifier id, each extra column) must match the index
        // order in which the result set is read below.
        final StringBuilder sql = new StringBuilder( "select " );
        sql.append( dimensionType.getIdColumnName() );
        sql.append( ", " ).append( dimensionType.getValueColumnName( true ) );

        final DimensionType[] qualifierTypes = dimensionType.getQualifierTypes();
        for( final DimensionType qualifierType : qualifierTypes )
            sql.append( ", " ).append( qualifierType.getIdColumnName() );

        for( final String extraColumnName : dimensionType.getExtraColumnNames() )
            sql.append( ", " ).append( extraColumnName );
        sql.append( " from " ).append( dimensionType.getTableName() );
        loadSQL = sql.toString();
        if( log.isDebug() )
            log.debug( this + ": load SQL: " + loadSQL );

        // Worked example: with two qualifier types and one extra column, column 1 is the id,
        // column 2 the value, columns 3 and 4 the qualifiers and column 5 the extra value.
        int rowsLoaded = 0;
        Statement statement = databaseConnectionProvider.getConnection().createStatement();
        ResultSet resultSet = statement.executeQuery( loadSQL );
        while( resultSet.next() ) {
            int paramNo = 1;
            final long id = resultSet.getLong( paramNo++ );
            final Object value = resultSet.getObject( paramNo++ );
            final long[] qualifiers = new long[qualifierTypes.length];
            for( int n = 0; n < qualifierTypes.length; n ++ )
                qualifiers[n] = resultSet.getLong( paramNo++ );

            final Object[] extraValues = new Object[dimensionType.getExtraColumnNames().length];
            for( int n = 0; n < dimensionType.getExtraColumnNames().length; n ++ )
                extraValues[n] = resultSet.getObject( paramNo++ );

            // Rows are grouped by their qualifier tuple, exactly as getDimension will look them up
            // later.
            final Map<String,Dimension> map = getValueMap( qualifiers );

            // Values are normalised with trim and lowercase so that "Foo " and "foo" share one
            // cache entry; getDimension applies the same normalisation, and the two must stay
            // identical or preloaded rows will be missed.
            final String valueStr = value.toString().trim().toLowerCase();
            map.put( valueStr, new Dimension( id, value, extraValues ));
            rowsLoaded ++;
        }
        statement.close();
        if( log.isDebug() )
            log.debug( this + " loaded " + rowsLoaded + " values" );
    }


    /**
     * Obtain a statement for selecting dimension ids.
     * Assume all parameters must be populated.
     */
    private PreparedStatement getSelectStatement( Object value, long... qualifiers )
        throws SQLException {
        if( log.isDebug() )
            log.debug( "getSelectStatement(" + value + ", " + Arrays.toString( qualifiers ) + ")" );
        assert value != null : "Dimension value must not be null";
        dimensionType.assertQualifiers( qualifiers );

        // The SQL places the value first and then one "= ?" condition per qualifier type, so
        // parameter 1 is the value and parameters 2 to n+1 are the qualifiers.
        if( selectStatement == null ) {
            final StringBuilder sql = new StringBuilder( "select " );
            sql.append( dimensionType.getIdColumnName() ).append( " from " );
            sql.append( dimensionType.getTableName() ).append( " where  " );
            sql.append( dimensionType.getValueColumnName( false ) ).append( " = ? " );
            for( final DimensionType qualifierType : dimensionType.getQualifierTypes() )
                sql.append( " and " ).append( qualifierType.getIdColumnName() ).append( " = ?" );
            selectSQL = sql.toString();
            if( log.isDebug() ) log.debug( this + ": select SQL: " + selectSQL );
            selectStatement =
                databaseConnectionProvider.getConnection().prepareStatement( selectSQL, Statement.RETURN_GENERATED_KEYS );
        } else selectStatement.clearParameters();

        selectStatement.setObject( 1, value );
        // Qualifier i-2 is bound to parameter i; for example, qualifiers [7, 3] bind 7 to
        // parameter 2 and 3 to parameter 3. A null qualifier array binds only the value.
        for( int i = 2; qualifiers != null && i < (dimensionType.getQualifierTypes().length + 2); i ++ )
            selectStatement.setLong( i, qualifiers[i - 2] );
        return selectStatement;
    }


    /**
     * Obtain the dimension id from the db using the supplied value.
     * Throw an exception if no/more-than-one entry was found.
     *
     * @param value value to search for
     * @param qualifiers qualifiers for search
     * @return the dimension id
     *
     * @throws SQLException on a database error
     */
    private long selectDimensionId( Object value, long... qualifiers )
        throws SQLException {
        if( log.isTrace() ) log.trace( this + ": selectDimensionId(" + value + ", " + Arrays.toString( qualifiers ) + ")" );
        statSelectCount.incrementAndGet();

        final PreparedStatement stmt = getSelectStatement( value, qualifiers );
        stmt.execute();
        final ResultSet result = stmt.getResultSet();
        // Strict variant: zero rows and more than one row both throw an ADKRuntimeException. It is
        // used only after a duplicate-key insert failure, where the row is expected to exist
        // exactly once.
        if( !result.next() )
            throw new ADKRuntimeException( "Unable to find dimension for value " +
                "[" + value + "] and qualifiers " + Arrays.toString( qualifiers ) + " using: " + selectSQL );

        final long id = result.getLong( 1 );
        if( result.next() )
            throw new ADKRuntimeException( "More then one dimension for value " +
                "[" + value + "] and qualifiers " + Arrays.toString( qualifiers ) + " using: " + selectSQL );
        return id;
    }


    /**
     * Find the dimension for the supplied value.
     * If it is not found then return the 'found' flag in false.
     *
     * Does not raise an exception if more than one matched - just uses the first.
     *
     * @param value value to search for
     * @param qualifiers qualifiers for search
     * @param found to return the 'found' flag
     * @return the dimension id
     *
     * @throws SQLException on a database error
     */
    private long findDimensionId( Object value, AtomicBoolean found, long... qualifiers )
        throws SQLException {
        if( log.isTrace() ) log.trace( this + ": findDimensionId(" + value + ", " + Arrays.toString( qualifiers ) + ")" );
        statSelectCount.incrementAndGet();

        final PreparedStatement stmt = getSelectStatement( value, qualifiers );
        stmt.execute();
        final ResultSet result = stmt.getResultSet();
        // Lenient variant: a miss returns -1 with found set to false, and on several matches the
        // first row's id is taken without checking further.
        if( !result.next() ) {
            found.set( false );
            return -1L;
        }
        final long id = result.getLong( 1 );
        found.set( true );
        return id;
    }


    /** Obtain a statement for inserting a dimension value */
    private PreparedStatement getInsertStatement( Object value, Object[] extraColumnValues, long... qualifiers )
        throws SQLException {
        if( log.isDebug() )
            log.debug( "getInsertStatement(" + value + ", " + Arrays.toString( extraColumnValues ) +  ", " + Arrays.toString( qualifiers ) + ")" );
        assert value != null : "Dimension value must not be null";
        dimensionType.assertExtraColumnValues( extraColumnValues );
        dimensionType.assertQualifiers( qualifiers );

        // The column list and the placeholder list are built side by side: value, then extra
        // columns, then qualifier id columns. This order must match the binding order below.
        if( insertStatement == null ) {
            final StringBuilder sql =
                new StringBuilder( "insert into " ).append( dimensionType.getTableName() )
                .append( " ( " ).append( dimensionType.getValueColumnName( false ));
            final StringBuilder values = new StringBuilder( "values ( ?" );
            for( final String colName : dimensionType.getExtraColumnNames() ) {
                sql.append( ", " ).append( colName );
                values.append( ", ?" );
            }
            for( final DimensionType qualifierType : dimensionType.getQualifierTypes() ) {
                sql.append( ", " ).append( qualifierType.getIdColumnName() );
                values.append( ", ?" );
            }
            values.append( " )" );
            sql.append( " ) " ).append( values );

            insertSQL = sql.toString();
            if( log.isDebug() ) log.debug( this + ": insert SQL: " + insertSQL );
            insertStatement =
                databaseConnectionProvider.getConnection().prepareStatement( insertSQL, Statement.RETURN_GENERATED_KEYS );
        } else insertStatement.clearParameters();

        // Example: value "x", extras ["disp", null] and qualifiers [7, 3] bind "x" to parameter 1,
        // "disp" to 2, SQL NULL typed INTEGER to 3, 7 to 4 and 3 to 5.
        int paramNo = 1;
        insertStatement.setObject( paramNo ++, value );
        // Each extra slot consumes a parameter even when its value is null, so later positions
        // stay aligned with the column list.
        if( extraColumnValues != null )
            for( final Object columnValue : extraColumnValues )
                if( columnValue != null )
                    insertStatement.setObject( paramNo ++, columnValue );
                else insertStatement.setNull( paramNo ++, Types.INTEGER );

        if( qualifiers != null )
            for( long qualifier : qualifiers )
                insertStatement.setLong( paramNo ++, qualifier );
        return insertStatement;
    }


    /** Add a dimension and return the new id */
    private long findOrInsertDimension( Object value, Object[] extraColumnValues, long... qualifiers )
        throws SQLException {
        if( log.isTrace() ) log.trace( this + ": insertDimension(" + value + ", " + Arrays.toString( qualifiers ) );
        // Counted before the lookup, so a value that is found without inserting still increments
        // the insert counter.
        statInsertCount.incrementAndGet();

        // An existing row is looked up first, so the insert is attempted only for values not yet
        // in the table.
        final AtomicBoolean found = new AtomicBoolean( false );
        long dimensionId = findDimensionId( value, found, qualifiers );
        if( found.get() )
            return dimensionId;

        final PreparedStatement stmt = getInsertStatement( value, extraColumnValues, qualifiers );
        try {
            stmt.executeUpdate();
        } catch( SQLException sqle ) {
            /** On duplicate entry insert select and use the existing row */
            if( databaseConnectionProvider.isDuplicateRowErrorCode( sqle.getErrorCode() )) {
                // A duplicate-key error means another writer inserted the same value between the
                // lookup and the insert; the strict select then returns that existing row's id
                // instead of failing.
                if( log.isTrace() )
                    log.trace( this + ": insertDimension(" + value + ", " + Arrays.toString( qualifiers ) + ") - duplicate" );
                return selectDimensionId( value, qualifiers );
            }

            throw sqle;
        }

        // The new id is read from the generated keys; an insert that produced no key is reported
        // as an SQLException.
        final ResultSet rs = stmt.getGeneratedKeys();
        if( !rs.next() )
            throw new SQLException( dimensionType + ": dimension insert failed to generate id" );

        dimensionId = rs.getLong( 1 );
        // The commit happens only after the new id has been read successfully.
        databaseConnectionProvider.getConnection().commit();
        return dimensionId;
    }


    /** Update extra column values for the dimension */
    private void updateDimension( Dimension dimension, Map<String,Object> changedValues )
        throws SQLException
    {
        if( log.isTrace() ) log.trace( this + ": updateDimension(" + dimension + ", " + changedValues + ")" );
        statUpdateCount.incrementAndGet();

        // One statement is built per call because the set of changed columns varies; it is
        // prepared, run and closed each time.
        final StringBuilder sql = new StringBuilder( "update " ).append( dimensionType.getTableName() )
            .append( " set " );
        int columnNo = 0;
        // Column names come from keySet and values from values() of the same map, so their
        // iteration orders must match. The LinkedHashMap built in getDimension keeps insertion
        // order.
        for( final String columnName : changedValues.keySet() ) {
            columnNo ++;
            if( columnNo > 1 ) sql.append( ", " );
            sql.append( columnName ).append( " = ?" );
        }
        sql.append( " where " ).append( dimensionType.getIdColumnName() ).append( " = ?" );
        if( log.isTrace() ) log.trace( "*** UPDATE " + dimensionType + ": " + sql );
        final PreparedStatement updateStatement = databaseConnectionProvider.getConnection().prepareStatement( sql.toString() );
        int paramNo = 0;
        for( final Object extraValue : changedValues.values() ) {
            paramNo ++;
            updateStatement.setObject( paramNo, extraValue );
        }
        // Example: changes {a=1, b=2} give "update T set a = ?, b = ? where <id column> = ?", with
        // 1 and 2 bound to parameters 1 and 2 and the dimension id bound to parameter 3.
        paramNo ++;
        updateStatement.setLong( paramNo, dimension.getId());
        updateStatement.executeUpdate();
        updateStatement.close();
        databaseConnectionProvider.getConnection().commit();
    }


    /** Obtain the dimension associated with the supplied MonitoredEntityDefinition */
    public Dimension getDimension( MonitoredEntityDefinition meDefn, Dimension meParent, long domainId, long technologyId )
        throws SQLException
    {
        // Extra values are the display name and the parent's id as an int, or null when there is
        // no parent. Qualifiers are (domainId, technologyId), so the domain is qualifier 0, which
        // is what deleteMonitoredEntityDimension matches on.
        final Object[] extraValues = { meDefn.getDisplayName(), null };
        if( meParent != null )
            extraValues[1] = meParent.getIdAsInt();
        return getDimension( meDefn.getName(), extraValues, domainId, technologyId );
    }


    /** Obtain the dimension associated with the supplied value and qualifiers */
    public Dimension getDimension( String statName, String dataTypeGuide, boolean wideString, long... qualifiers )
        throws SQLException {
        // Extra values are the data type guide, a fixed false, and the wide-string flag, in the
        // order of the dimension type's extra columns.
        Object[] extraValues = { dataTypeGuide, false, wideString };
        return getDimension( statName, extraValues, qualifiers );
    }


    /** Obtain the dimension associated with the supplied value and qualifiers */
    public Dimension getDimension( Object value, long... qualifiers )
        throws SQLException {
        // Passing null extras means a cached entry is never updated through this overload.
        return getDimension( value, null, qualifiers );
    }


    Map<DimensionKey,Map<String,Dimension>> getAllDimensions() {
        // Only the outer map is copied; the inner maps are the live cache maps shared with this
        // object.
        return new HashMap<DimensionKey, Map<String, Dimension>>( valueMaps );
    }

    /**
     * Obtain the dimension associated with the supplied value and qualifiers,
     * inserting it if unknown and updating any changed extra column values.
     */
    public Dimension getDimension( Object value, Object[] extraColumnValues, long... qualifiers )
        throws SQLException {

        assert value != null : "Dimension value must not be null";
        dimensionType.assertQualifiers( qualifiers );
        // Looking up the qualifier tuple creates an empty inner map if none exists, even when the
        // value is later found in the database instead.
        final Map<String,Dimension> map = getValueMap( qualifiers );
        final String stringValue = value.toString().trim().toLowerCase();
        Dimension dimension = map.get( stringValue );
        // On a cache miss the id comes from the database, inserting a row if needed, and the new
        // Dimension is cached under the normalised key.
        if( dimension == null ) {
            dimensionType.assertExtraColumnValues( extraColumnValues );
            final long id = findOrInsertDimension( value, extraColumnValues, qualifiers );
            dimension = new Dimension( id, value, extraColumnValues );
            map.put( stringValue, dimension );
        }
        /** Must update extra column values if any have changed */
        else if( extraColumnValues != null ) {
            final Object[] currentExtraValues = dimension.getExtraValues();
            final Map<String,Object> changedValues = new LinkedHashMap<String,Object>();

            // Only non-null incoming values that differ from the cached ones count as changes, so
            // passing null never clears a stored value. Nothing is compared when the cached
            // dimension has no extra values.
            for( int n = 0; n < extraColumnValues.length; n ++ )
                if( currentExtraValues != null &&
                    extraColumnValues[n] != null && !extraColumnValues[n].equals( currentExtraValues[n]) ) {
                    changedValues.put( dimensionType.getExtraColumnName( n ), extraColumnValues[n] );
                    dimension.setExtraValue( n, extraColumnValues[n] );
                }
            if( !changedValues.isEmpty() ) {
                updateDimension( dimension, changedValues );
                // After the database update succeeds, the supplied array replaces the cached extra
                // values as a whole.
                dimension.setExtraValues( extraColumnValues );
            }
        }
        return dimension;
    }


    /**
     * Obtain a map of string values to id for values with the supplied qualifiers.
     * Create the map and sub-map if it does not exist.
     */
    private Map<String,Dimension> getValueMap( long... qualifiers ) {
        // The key keeps a reference to the caller's qualifier array and its hash is computed once,
        // so that array must not be modified after it has been used as a key.
        final DimensionKey lookupKey = new DimensionKey( qualifiers );
        Map<String,Dimension> map = valueMaps.get( lookupKey );
        if( map == null ) {
            map = new BoundedLinkedHashMap<String, Dimension>( MAX_DIMENSION_CACHE_SIZE, true );
            valueMaps.put( lookupKey, map );
        }
        return map;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimensionType + "]";
    }


    /** Identifies a dimension map using qualifiers */
    public static class DimensionKey {
        /**
         * Qualifier ids in order; [5, 3] and [3, 5] produce the same hash but are different keys.
         */
        private final long[] qualifiers;
        private final int hashCode;

        public DimensionKey( long[] pQualifiers ) {
            qualifiers = pQualifiers;
            hashCode = calculateHashCode();
        }

        @Override
        public boolean equals( Object object ) {
            if( object == this )
                return true;
            else if( object == null || !(object instanceof DimensionKey) )
                return false;
            final DimensionKey other = (DimensionKey) object;
            // The cached hash codes are compared first as a cheap rejection, and then the arrays
            // are compared element by element.
            return hashCode == other.hashCode && sameQualifiers( other.qualifiers );
        }

        /** Compare two sets of qualifiers for equality */
        private boolean sameQualifiers( long[] pQualifiers ) {
            final int length = qualifiers.length;
            // Arrays of different length never match, even when their common prefix is identical.
            if( length != pQualifiers.length ) return false;

            for( int n = 0; n < length; n ++ )
                if( qualifiers[n] != pQualifiers[n] ) return false;
            return true;
        }

        private int calculateHashCode() {
            // XOR of 17 with the low 32 bits of each id: for [3, 5], 17^3 = 18 and 18^5 = 23.
            // Because XOR ignores order, order is checked only in equals.
            int hash = 17;

            for( long id : qualifiers )
                hash ^= (int) id;

            return hash;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        public boolean containsQualifier( int ndx, long pQualifier ) {
            // An index outside the array returns false instead of throwing, so keys with fewer
            // qualifiers are simply skipped.
            return ndx >= 0 && ndx < qualifiers.length && qualifiers[ndx] == pQualifier;
        }
    }


    /** Get the test accessor for this dimension map */
    public DimensionMapTestAccessor getDimensionMapTestAccessor() {
        return new DimensionMapTestAccessor();
    }


    /** Access dimension map properties for testing */
    public class DimensionMapTestAccessor {
        public void loadDimensions()
            throws SQLException {
            // Calling this again re-reads the table and puts the rows into the existing cache
            // maps, replacing entries that have the same normalised value.
            DimensionMap.this.loadDimensions();
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }
    }


    /**
     * Delete the supplied monitored entity from the agent dimension
     */
    public void deleteMonitoredEntityDimension( long meId, long agentId )
        throws SQLException {
        if( log.isDebug() ) log.debug( this + ": deleteMonitoredEntityDimension(" + meId + ", " + agentId + ")" );
        // Parent references are stored as Integer values (see getIdAsInt), so an id beyond the int
        // range could never match them and is rejected up front.
        if( meId > Integer.MAX_VALUE )
            throw new ADKRuntimeException( "meId is too large for int: " + meId );

        /** Remove the dimension from the cache and correct any parent references */
        final Integer parentId = (int) meId;
        for( final Map.Entry<DimensionKey, Map<String, Dimension>> o : valueMaps.entrySet() ) {
            // Only inner maps whose first qualifier equals the given domain id are scanned.
            if(o.getKey().containsQualifier( 0, agentId )) {

                final Iterator<Dimension> iter = o.getValue().values().iterator();
                while( iter.hasNext() ) {
                    final Dimension meDimension = iter.next();
                    if( meDimension.getId() == meId )
                        iter.remove();
                    else if( parentId.equals( meDimension.getExtraValue( 1 ))) {
                        meDimension.setExtraValue( 1, null );
                    }
                }
            }
        }

        /** First reset any parent pointers referencing this me */
        PreparedStatement stmt = databaseConnectionProvider.getConnection().prepareStatement( RESET_PARENT_ID_SQL );
        stmt.setLong( 1, meId );
        stmt.setLong( 2, agentId );
        stmt.executeUpdate();
        stmt.close();

        /** Next delete the monitored object row for this me */
        stmt = databaseConnectionProvider.getConnection().prepareStatement( DELETE_MONITORED_OBJECT_SQL );
        stmt.setLong( 1, meId );
        stmt.setLong( 2, agentId );
        stmt.executeUpdate();
        stmt.close();

        // A single commit covers both the parent reset and the row delete.
        databaseConnectionProvider.getConnection().commit();
    }


    /** Delete the supplied procedure from the procedure dimension */
    public void deleteProcedureDimension( long procedureId, long packageId )
        throws SQLException {
        if( log.isDebug() ) log.debug( this + ": deleteProcedureDimension(procedure id:" + procedureId + ", package id:" + packageId + ")" );

        /** Remove the dimension from the cache */
        for( final Map.Entry<DimensionKey, Map<String, Dimension>> dimensionMap : valueMaps.entrySet() ) {
            // Every inner map is scanned regardless of its key, and any cached entry whose id
            // equals the procedure id is removed.
            final Iterator<Dimension> iter = dimensionMap.getValue().values().iterator();
            while( iter.hasNext() ) {
                final Dimension statDimension = iter.next();
                if( statDimension.getId() == procedureId )
                    iter.remove();
            }
        }

        /** First delete spotlight_stat_keys row for this stat */
        PreparedStatement stmt = databaseConnectionProvider.getConnection().prepareStatement( DELETE_STAT_KEY_SQL );
        // The stat key rows are deleted first, then the stat names and then the stat classes, all
        // matched on the same id pair and committed together at the end.
        stmt.setLong( 1, procedureId );
        stmt.setLong( 2, packageId );
        stmt.executeUpdate();
        stmt.close();

        /** Next delete to the names table */
        stmt = databaseConnectionProvider.getConnection().prepareStatement( DELETE_STAT_NAMES_SQL );
        stmt.setLong( 1, procedureId );
        stmt.setLong( 2, packageId );
        stmt.executeUpdate();
        stmt.close();

        /** Next delete to the classes table */
        stmt = databaseConnectionProvider.getConnection().prepareStatement( DELETE_STAT_CLASSES_SQL );
        stmt.setLong( 1, procedureId );
        stmt.setLong( 2, packageId );
        stmt.executeUpdate();
        stmt.close();

        databaseConnectionProvider.getConnection().commit();
    }


    /** Allow removal from the dimension cache */
    public void cleanOutDimensionCache() {
        // The outer cache map itself is passed in, so the dimension type decides which entries are
        // removed.
        dimensionType.cleanDimensionCache( valueMaps );
    }
}
