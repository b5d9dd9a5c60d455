package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Iterator;
import java.util.Map;

/**
 * Helper class that looks through a dimension cache and removes items that haven't been accessed
 * for a while.
 *
 */
public class DimensionCacheCleaner {
    
    private static final Log log = new Log(DimensionCacheCleaner.class);
    
    /** The default lifetime for a Dimension is 25 hours */
    private static final long DEFAULT_LIFETIME_MS = 25 * 60 * 60 * 1000L;
    
    private final long lifetime;
    
    /** Uses the normal Dimension lifetime */
    public DimensionCacheCleaner() {
        this.lifetime = DEFAULT_LIFETIME_MS;
    }

    /**
     * Creates a DimensionCacheCleaner with an explicit lifetime in milliseconds
     * @param pLifetime the lifetime, in milliseconds, for items to stay in the cache
     */
    public DimensionCacheCleaner(final long pLifetime) {
        this.lifetime = pLifetime;
    }

    /**
     * Cleans out a dimension cache map. Calling this on the Dimension cache in SSR should make
     * that Dimension cache stay reasonably fresh without burning up memory.
     * <p>Note that <b>this method accesses a Dimension map, removing items</b>. So wrap any
     * calls to here in a monitor or be doomed to ConcurrentModificationExceptions.
     * @param dimensionType the type of the dimension type being cleaned 
     * @param now the current time as far as the call is concerned
     * @param valueMaps the map of Dimension maps. For instance, this may be the
     * {@code hostValue -> (HostID -> Dimension)} map in the Host dimension. {@code HostID -> Dimension}
     * is what is manipulated directly, but {@code hostValue} keys also need to be removed when
     * their {@code HostId -> Dimension} maps are empty.
     */
    public void cleanDimensionCache(
        final DimensionType dimensionType, 
        final long now,
        final Map<DimensionMap.DimensionKey, Map<String, Dimension>> valueMaps) {
        
        int count = 0;
        // With the default lifetime and now = 100,000,000, cutoff is 10,000,000, so anything last
        // read before that is dropped. A lifetime of 0 evicts everything read before now.
        final long cutoffTime = now - this.lifetime;
        
        final Iterator<Map<String, Dimension>> allDimIterator = valueMaps.values().iterator();
        while (allDimIterator.hasNext()) {
            final Map<String, Dimension> dimensionMap = allDimIterator.next();
            final Iterator<Dimension> dimIterator = dimensionMap.values().iterator();
            while (dimIterator.hasNext()) {
                final Dimension dimension = dimIterator.next();
                if (dimension.isTooOld(cutoffTime)) {
                    // Removing through the iterator is what allows changes during the walk.
                    // Map.remove here would throw ConcurrentModificationException.
                    dimIterator.remove();
                    count++;
                }
            }
            
            // remove the key if that dimension is now empty
            if (dimensionMap.isEmpty()) {
                allDimIterator.remove();
            }
        }
        
        // The guard skips building the message and formatting the date when debug is off.
        if (log.isDebug()) {
            log.debug(
                "DimensionCacheCleaner.cleanDimensionCache - removed " 
                + count + " Dimensions for " 
                + dimensionType
                + " not accessed since " 
                + TimeUtils.toDeveloperDateTimeString(cutoffTime));
        }
    }

}
