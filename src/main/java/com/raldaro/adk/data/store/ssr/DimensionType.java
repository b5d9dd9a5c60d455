package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.util.TimeUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * Represents the dimension types we store in our schema.
 */
public enum DimensionType
{
  /**
   * Constants are ordered so that every qualifier type is declared above the types that name it,
   * because a later constant cannot be referenced in these arguments.
   */
  DOMAIN(
    "spotlight_domains",
    "domain_id",
    "domain_description",
    new String[] {}),
  DATASOURCE(
    "spotlight_datasources",
    "datasource_id",
    "datasource_name",
    new String[] { "technology_id" }),
  TECHNOLOGY(
    "spotlight_technologies",
    "technology_id",
    "technology_name",
    new String[] {}),
  MONITORED_OBJECT(
    "spotlight_monitored_objects",
    "monitored_object_id",
    "monitored_object_name",
    new String[] { "monitored_object_display_name",
                   "parent_monitored_object_id" },
    DOMAIN, TECHNOLOGY),
  STAT_CLASS(
    "spotlight_stat_classes",
    "statistic_class_id",
    "statistic_class_name",
    new String[] {},
    DATASOURCE),
  STAT_NAME(
    "spotlight_stat_names",
    "statistic_name_id",
    "statistic_name",
    new String[] { "datatype_guide",
                   "derived",
                   "using_wide_string" },
    DATASOURCE, STAT_CLASS),
  /**
   * STAT_KEY passes false, so its values are not preloaded.
   */
  STAT_KEY(
    "spotlight_stat_keys",
    "statistic_key_id",
    "statistic_key_value",
    new String[] {},
    false,
    DATASOURCE, STAT_CLASS, STAT_NAME),
  /**
   * TIMESTAMP is not preloaded and is the only type given its own cache cleaner, built with
   * 3600000L; every other type gets a default cleaner.
   */
  TIMESTAMP(
    "spotlight_timestamps",
    "timestamp_id",
    "timecollected",
    new String[] {},
    false,
    new DimensionCacheCleaner(TimeUtils.HOUR_MS),
    DOMAIN, MONITORED_OBJECT, STAT_CLASS);
  
  private final String tableName;
  private final String idColumnName;
  private final String valueColumnName;
  private final String[] extraColumnNames;
  private final DimensionType[] qualifierTypes;
  private final boolean preLoad;
  private final DimensionCacheCleaner dimensionCacheCleaner;
  
  DimensionType(String tableName,
                String idColumnName,
                String valueColumnName,
                String[] extraColumnNames,
                DimensionType... qualifierTypes)
  {
    // With no preLoad argument, the type is preloaded.
    this(tableName, idColumnName, valueColumnName, extraColumnNames, true, qualifierTypes);
  }
  
  DimensionType(String tableName,
                String idColumnName,
                String valueColumnName,
                String[] extraColumnNames,
                boolean preLoad,
                DimensionType... qualifierTypes)
  {
    this(tableName, idColumnName, valueColumnName, extraColumnNames, preLoad, null, qualifierTypes);
  }

  DimensionType(String tableName,
                String idColumnName,
                String valueColumnName,
                String[] extraColumnNames,
                boolean preLoad,
                DimensionCacheCleaner pDimensionCacheCleaner,
                DimensionType... qualifierTypes)
  {
    this.tableName = tableName;
    this.idColumnName = idColumnName;
    this.valueColumnName = valueColumnName;
    this.extraColumnNames = extraColumnNames;
    this.qualifierTypes = qualifierTypes;
    this.preLoad = preLoad;
    // A null cleaner is replaced with a default one, so dimensionCacheCleaner is never null and
    // cleanDimensionCache needs no check.
    if (pDimensionCacheCleaner == null)
    {
      dimensionCacheCleaner = new DimensionCacheCleaner();
    }
    else
    {
      dimensionCacheCleaner = pDimensionCacheCleaner;
    }
  }
  
  /**
   * @return Dimension types that qualify this dimension type
   */
  public DimensionType[] getQualifierTypes()
  {
    // This returns the enum's own array, so changes made by a caller are seen by every user of
    // this constant.
    return qualifierTypes;
  }
  
  /**
   * @return The name of the table for this dimension.
   */
  public String getTableName()
  {
    return tableName;
  }
  
  /**
   * @return The name of the ID column for this dimension.
   */
  public String getIdColumnName()
  {
    return idColumnName;
  }
  
  /**
   * @param convert whether the dimension value needs to be converted to be used in a query
   * @return The name of the value column for this dimension.
   */
  public String getValueColumnName(boolean convert)
  {
    // With convert, the column is wrapped for the query, e.g. TIMESTAMP gives
    // "convert(varchar(1024), timecollected)".
    if (convert)
    {
      return "convert(varchar(1024), " + valueColumnName + ")";
    }
    else
    {
      return valueColumnName;
    }
  }
  
  /**
   * Fetch one of the additional columns.
   */
  public String getExtraColumnName(int index)
  {
    // An index outside extraColumnNames throws ArrayIndexOutOfBoundsException. DOMAIN, TECHNOLOGY,
    // STAT_CLASS, STAT_KEY and TIMESTAMP have no extra columns.
    return extraColumnNames[index];
  }
  
  /**
   * @return the names of all additional columns
   */
  public String[] getExtraColumnNames()
  {
    return extraColumnNames;
  }
  
  /**
   * @return Whether we should preload all dimension values of this type
   */
  public boolean isPreLoad()
  {
    return preLoad;
  }
  
  /**
   * Assert that the array of qualifiers supplied is valid for the type.
   */
  public void assertQualifiers(long[] qualifiers)
  {
    // This only runs when assertions are enabled. A type without qualifiers accepts any array,
    // including null.
    assert (qualifiers != null && qualifiers.length == qualifierTypes.length) || 
           (qualifierTypes.length == 0) : 
           "Invalid qualifiers " + Arrays.toString(qualifiers) + " for qualifier types: " + Arrays.toString(qualifierTypes);
  }

  /**
   * Assert that the array of column values for additional columns are valid for the type.
   */
  public void assertExtraColumnValues(Object[] extraColumnValues)
  {
    assert (extraColumnValues != null && extraColumnValues.length == extraColumnNames.length) || 
      (extraColumnNames.length == 0) : 
        "Invalid extra column values " + Arrays.toString(extraColumnValues) + " for extra column names: " + Arrays.toString(extraColumnNames);
  }
  
  /**
   * Clean the Dimension cache for this dimension type.
   */
  public void cleanDimensionCache(Map<DimensionMap.DimensionKey, Map<String, Dimension>> valueMaps)
  {
    // The cleaner is given the current time as its reference point.
    dimensionCacheCleaner.cleanDimensionCache(this, System.currentTimeMillis(), valueMaps);
  }
  
  public static void main(String[] args)
  {
    for (DimensionType dimType : values())
    {
      System.out.println(java.util.Arrays.toString(dimType.getQualifierTypes()));
    }
    // A varargs call with no arguments receives an empty array, so this prints 0.
    test();
  }
  
  private static void test(long... qualifiers)
  {
    System.out.println(qualifiers.length);
  }
}
