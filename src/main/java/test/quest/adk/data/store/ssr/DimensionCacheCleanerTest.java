/*
 * Tests DimensionCacheCleaner: two tests only check that each constructor returns an object, and
 * one builds three dimension maps keyed by DimensionKey, runs one clean with a 1000 window at time
 * 3001, and checks which entries and inner maps remain. createDimension sets each last-access time
 * through the test accessor, so entry ages are fixed rather than taken from the clock.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.data.store.ssr.Dimension;
import com.raldaro.adk.data.store.ssr.DimensionCacheCleaner;
import com.raldaro.adk.data.store.ssr.DimensionMap;
import com.raldaro.adk.data.store.ssr.DimensionType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DimensionCacheCleanerTest extends MockBaseClass {

    @Test
    public void testDimensionCacheCleaner() {
        DimensionCacheCleaner dcc = new DimensionCacheCleaner();
        assertNotNull("DimensionCacheCleaner constructor failed", dcc);
    }

    @Test
    public void testDimensionCacheCleanerLong() {
        // Only checks that the long-argument constructor returns an object; no cleaning is run
        // here.
        DimensionCacheCleaner dcc = new DimensionCacheCleaner(3600000);
        assertNotNull("DimensionCacheCleaner constructor failed", dcc);
    }

    @Test
    public void testCleanDimensionCache() {

        Map<DimensionMap.DimensionKey, Map<String, Dimension>> valueMaps = new HashMap<DimensionMap.DimensionKey, Map<String, Dimension>>();
        DimensionMap.DimensionKey dimensionKey1 = new DimensionMap.DimensionKey(new long[] { 1, 2 });
        Map<String, Dimension> dimMap1 = new HashMap<String, Dimension>();
        Dimension dim11 = createDimension(1, "one", 2000);
        dimMap1.put("one", dim11);
        Dimension dim12 = createDimension(2, "two", 3000);
        dimMap1.put("two", dim12);
        valueMaps.put(dimensionKey1, dimMap1);
        
        Map<String, Dimension> dimMap2 = new HashMap<String, Dimension>();
        Dimension dim21 = createDimension(1, "one", 2500);
        dimMap2.put("one", dim21);
        Dimension dim22 = createDimension(2, "two", 2000);
        dimMap2.put("two", dim22);
        DimensionMap.DimensionKey dimensionKey2 = new DimensionMap.DimensionKey(new long[] { 2, 1 });
        valueMaps.put(dimensionKey2, dimMap2);
        
        Map<String, Dimension> dimMap3 = new HashMap<String, Dimension>();
        Dimension dim31 = createDimension(1, "one", 2000);
        dimMap3.put("one", dim31);
        Dimension dim33 = createDimension(3, "two", 2000);
        dimMap3.put("two", dim33);
        DimensionMap.DimensionKey dimensionKey3 = new DimensionMap.DimensionKey(new long[] { 3, 1 });
        valueMaps.put(dimensionKey3, dimMap3);

        // With a window of 1000 at time 3001, the assertions expect entries last accessed at 2000
        // (age 1001) to be removed and those at 2500 or 3000 (age 501 or 1) to stay.
        DimensionCacheCleaner dcc = new DimensionCacheCleaner(1000);
        dcc.cleanDimensionCache(DimensionType.STAT_KEY, 3001, valueMaps);
        // Both entries of dimMap3 are at 2000, so the test expects the emptied map's key
        // dimensionKey3 to be dropped from valueMaps as well.
        assertEquals("Wrong Map count", 2, valueMaps.size());
        assertTrue("Wrong Map deleted", valueMaps.containsKey(dimensionKey1));
        assertTrue("Wrong Map deleted", valueMaps.containsKey(dimensionKey2));
        // These checks read the same inner map objects that were put in, so entries must be
        // removed in place.
        assertEquals("Wrong Dimension count", 1, dimMap1.size());
        assertTrue("Wrong Dimension deleted", dimMap1.containsKey("two"));
        assertEquals("Wrong Dimension count", 1, dimMap2.size());
        assertTrue("Wrong Dimension deleted", dimMap2.containsKey("one"));
    }
 
    private Dimension createDimension(long id, Object value, long time) {
        // The cast passes null as the whole extra-values array rather than as one null element.
        Dimension dim = new Dimension(id, value, (Object[])null);
        dim.getTestAccessor().setTimeLastAccessed(time);
        return dim;
    }
    
}
