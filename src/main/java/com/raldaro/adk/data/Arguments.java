package com.raldaro.adk.data;

import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Value object holding the value (instantiated from the default value) of procedure arguments
 * for a component or dataset.
 */
public class Arguments implements Serializable {

  private static final Log log = new Log(Arguments.class);
  
  /**
   * Both constants come from the same constructor with an empty unmodifiable map, so equals treats
   * them as equal and only a reference check tells them apart. putArgument or any put...Argument
   * method on either throws UnsupportedOperationException.
   */
  public static final Arguments EMPTY_ARGUMENTS = new Arguments(); 
  public static final Arguments ANY_ARGUMENTS = new Arguments();
  
  /**
   * Factory method for Arguments
   * @param basis a map "ArgumentName,ArgumentValue", must not be null 
   * @return Arguments
   */
  public static Arguments createArguments(Map<String,String> basis) {
    assert(basis != null) : "basis is a required parameter";
    return new Arguments(basis);
  }
  
  public static Arguments createEmptyArguments() {
    return new Arguments(new HashMap<String, String>());
  }

  /**
   * Factory method for Arguments
   * @param basis a map of ArgumentName,Argument, must not be null
   * @param dummy irrelevant, needed to differentiate between this and createArguments(Map<String,String> basis)
   * @return Arguments
   */
  public static Arguments createArguments(Map<String,Argument> basis, boolean dummy) {
    assert(basis != null) : "basis is a required parameter";
    // The 0.0 selects the double constructor, which drops names starting with _.
    return new Arguments(basis, 0.0);
  }

  /**
   * Factory method for Arguments that keeps all arguments of the "basis",
   * including those starting with _
   * @param basis a map "ArgumentName,ArgumentValue", must not be null
   * @return Arguments
   */
  public static Arguments createArgumentsWithAll(Map<String,String> basis) {
    assert(basis != null) : "basis is a required parameter";
    return new Arguments(basis, true);
  }

  /**
   * Returns a new Arguments instance holding only the system arguments of the "basis":
   * those whose name starts with _ and the procedure type arguments (SSR, health check
   * and mobile monitoring).
   * 
   * @param basis a map "ArgumentName,Argument", must not be null
   * @return Arguments
   */
  public static Arguments copySystemArguments(Map<String,Argument> basis) {
    assert(basis != null) : "basis is a required parameter";
    Map<String,Argument> revisedBasis = new HashMap<String, Argument>();
    String key;
    for (Map.Entry<String, Argument> entry : basis.entrySet()) {
      key = entry.getKey();
      // Keeps only names starting with _ and the three procedure-type names. The _ test is a plain
      // prefix check, while the procedure-type test ignores case.
      if( !key.startsWith("_") && !isProcedureTypeArg(key)) {
        continue;
      }
      revisedBasis.put(key, entry.getValue());
    }
    // The int 0 selects the constructor that keeps every name, including those starting with _.
    // Passing 0.0 instead would drop exactly the arguments this method selects.
    return new Arguments(revisedBasis, 0);
  }
  
  /**
   * Ignores case. A null name gives false.
   */
  public static boolean isProcedureTypeArg(String argumentName) {
    return (argumentName != null && (argumentName.equalsIgnoreCase("SSR_ARG")
        || argumentName.equalsIgnoreCase("HEALTH_CHECK_ARG")
        || argumentName.equalsIgnoreCase("MOBILE_MONITORING_ARG")));
  }
  
  // Mapping of argument name to argument value
  private final Map<String, String> argumentValues;
  
  // arguments that have no corresponding argument definition
  private final Map<String, String> undefinedArgumentValues;
  
  // has toArgumentsWithDefaults() been called
  private boolean defaultsAdded = false;
  
  /**
   * Cached hash. 0 means not yet computed, so a sum that happens to be 0 is recomputed on every
   * call. Every put method resets it. Mutating an instance held in a hash-based collection changes
   * its hash.
   */
  private int hashCode;
    
  private Arguments(Map<String, String> basis) {
    this(basis, false);
  }
  
  /**
   * Constructor.
   * @param basis a map "ArgumentName,ArgumentValue", must not be null
   * @param copyAllArgs true to also copy argument values starting with _
   */
  private Arguments(final Map<String, String> basis, final boolean copyAllArgs) {
    assert(basis != null) : "basis is a required parameter";
    undefinedArgumentValues = null;
    argumentValues = new CaseInsensitiveHashMap<String>(64, 0.5f);
    String key;
    for (Map.Entry<String, String> entry : basis.entrySet()) {
      key = entry.getKey();
      // Names starting with _ are skipped unless copyAllArgs is set, so createArguments drops them
      // and createArgumentsWithAll keeps them.
      if (copyAllArgs || !key.startsWith("_")) {
        argumentValues.put(key, entry.getValue());
      }
      // This runs for every entry, including skipped ones, and only when assertions are enabled.
      if (key.equalsIgnoreCase("SSR_ARG")) {
        assert("SSR_ARG".equals(entry.getValue())) : "SSR_ARG argument must have a value of SSR_ARG";
      }
    }
    if (log.isDebug()) {
      log.debug("Created " + this);
    }
  }

  /**
   * Constructor.
   * @param basis a map of ArgumentName,Argument, must not be null
   * @param dummy irrelevant, needed to differentiate between this and Arguments(Map<String, String> basis)
   */
  private Arguments(Map<String, Argument> basis, double dummy) {
    assert(basis != null) : "basis is a required parameter";
    undefinedArgumentValues = null; // all arguments are defined.
    argumentValues = new CaseInsensitiveHashMap<String>(64, 0.5f);
    String key;
    String value;
    for (Map.Entry<String, Argument> entry : basis.entrySet()) {
      key = entry.getKey();
      if (!key.startsWith("_")) {
        value = entry.getValue().getValue();
        if (key.equalsIgnoreCase("SSR_ARG")) {
          assert ("SSR_ARG".equals(value)) : "SSR_ARG argument must have a value of SSR_ARG"; 
        }
        // A null value falls back to the definition's default value.
        if(value == null) {
          argumentValues.put(key, entry.getValue().getDefaultValue());
        } else {
          argumentValues.put(key, value);
        }
      }
    }
    if (log.isDebug()) {
      log.debug("Created " + this);
    }    
  }

  /**
   * Constructor.
   * @param basis a map of ArgumentName,Argument, must not be null
   * @param dummy irrelevant, needed to differentiate between this and Arguments(Map<String, String> basis)
   *        and Arguments(Map<String, Argument> basis, double dummy)
   */
  private Arguments(Map<String, Argument> basis, int dummy) {
    assert (basis != null) : "basis is a required parameter";
    undefinedArgumentValues = null; // all arguments are defined.
    argumentValues = new CaseInsensitiveHashMap<String>(64, 0.5f);
    String key;
    String value;
    // Unlike the double constructor, this keeps names starting with _, skips the SSR_ARG check and
    // logs nothing.
    for (Map.Entry<String, Argument> entry : basis.entrySet()) {
      key = entry.getKey();
      value = entry.getValue().getValue();
      if(value == null) {
        argumentValues.put(key, entry.getValue().getDefaultValue());
      } else {
        argumentValues.put(key, value);
      }
    }
  }

  
  
  private Arguments() {
    this.undefinedArgumentValues = null;
    // Unmodifiable, so the shared constants cannot gain arguments.
    this.argumentValues = Collections.unmodifiableMap(new CaseInsensitiveHashMap<String>(0, 0.5f));
  }
  
  // used by toArgumentsWithDefaults() when there are undefined arguments
  private Arguments(Map<String, String> definedArguments, Map<String, String> undefinedArguments) {
    assert (definedArguments != null) : "definedArguments is a required parameter";
    assert (undefinedArguments != null) : "undefinedArguments is a required parameter";

    argumentValues = new CaseInsensitiveHashMap<String>(64, 0.5f);
    argumentValues.putAll(definedArguments);

    undefinedArgumentValues = new CaseInsensitiveHashMap<String>(undefinedArguments);
    if (argumentValues.containsKey("SSR_ARG")) {
      assert("SSR_ARG".equals(argumentValues.get("SSR_ARG"))) : "SSR_ARG argument must have a value of SSR_ARG";
    }
    if (undefinedArgumentValues.containsKey("SSR_ARG")) {
      assert("SSR_ARG".equals(undefinedArgumentValues.get("SSR_ARG"))) : "SSR_ARG argument must have a value of SSR_ARG";
    }
    
    if (log.isDebug()) {
      log.debug("Created " + this);
    }
  }
  
  
  /**
   * defaultsAdded and the cached hash are not carried over, so the copy starts unflagged and
   * recomputes its hash.
   */
  public Arguments(Arguments arguments) {
    argumentValues = new CaseInsensitiveHashMap<String>(64, 0.5f);
    argumentValues.putAll(arguments.argumentValues);

    // An empty undefined map is stored as null, so isEmpty, which tests for null, still reports an
    // empty copy as empty.
    if (arguments.undefinedArgumentValues == null || arguments.undefinedArgumentValues.size() == 0) {
      undefinedArgumentValues = null;
    } else {
      undefinedArgumentValues = new CaseInsensitiveHashMap<String>(arguments.undefinedArgumentValues);
      undefinedArgumentValues.putAll(arguments.undefinedArgumentValues);
    }
  }
  

  /**
   * Convert to an Arguments instance suitable for passing to a procedure when 
   * calling executeProcedure.
   * The defaultsAdded flag is used to prevent unnecessary copying when
   * toArgumentsWithDefaults is called several times with "this" as has already
   * been called without anything changing.
   * @param procedure the procedure, must not be null
   * @return Arguments suitable for passing to a procedure 
   *     - Arguments that start with _ are not passed to the procedure.
   *     - Non required arguments without a value get their default value.
   *     - Arguments that do not have a corresponding argument definition are moved to the 
   *       "undefined arguments" list and are not passed to the procedure.
   */
  public Arguments toArgumentsWithDefaults(Procedure procedure) {
    return toArgumentsWithDefaults(procedure.getArguments());
  }
  
  /**
   * A result built here is flagged. A flagged instance returns itself for any later definitions,
   * even different ones. This instance is never changed.
   */
  public Arguments toArgumentsWithDefaults(
      final Map<String, Argument> argumentDefinitions) {
    assert (argumentDefinitions != null) : "argumentDefinitions is a required parameter";

    // 1. nothing to do if the defaults have already been added
    if (defaultsAdded) {
      if (log.isDebug()) {
        log.debug(this + ".toArgumentsWithDefaults() - return this");
      }
      return this;
    }
        
    // Nothing to add or move, so this is returned without being flagged.
    if (argumentDefinitions.size() == 0 && this.argumentValues.size() == 0) {
      return this;
    }
    Map<String, String> modifiedValues = new HashMap<String, String>(16, 0.5f);
    modifiedValues.putAll(this.argumentValues);
    
    // 2. add defaults from the procedure
    String name;
    for (Argument argument : argumentDefinitions.values()) {
      name = argument.getName();
      // Required arguments never get a default, and a default is added even when it is null. The
      // test is on this instance's keys, so a supplied value, even null, is kept.
      if (!argument.isRequired() && !this.argumentValues.containsKey(name)) {
        modifiedValues.put(name, argument.getDefaultValue());
        if (log.isDebug()) {
          log.debug(this + ".toArgumentsWithDefaults() add default for " + name + "=" + argument.getDefaultValue());
        }
      }
    }

    // 3. add any undefined arguments from this Arguments
    Map<String, String> undefinedValues = null;
    
    if (this.undefinedArgumentValues != null) {
      undefinedValues = new HashMap<String, String>(16, 0.5f);
      for (Map.Entry<String, String> entry : this.undefinedArgumentValues.entrySet()) {
        undefinedValues.put(entry.getKey(), entry.getValue());
      }
    }
    
    // 4. move any "not defined at a procedure level" arguments to the undefined values
    for (Map.Entry<String, String> entry : argumentValues.entrySet()) {
      name = entry.getKey();
      // internal arguments must be undefined (in the argumentDefinitions) but left in argumentValues
      if (!argumentDefinitions.containsKey(name) && !isProcedureTypeArg(name)) {
        if (undefinedValues == null) {
          undefinedValues = new HashMap<String, String>(16, 0.5f);
        }
        undefinedValues.put(name, entry.getValue());
        modifiedValues.remove(name);
        if (log.isDebug()) {
          log.debug(this + ".toArgumentsWithDefaults() moved undefined " + name + "=" + entry.getValue());
        }
      }
    }
    Arguments defaultedArguments = null;
    if (undefinedValues == null) {
      // Without undefined values this goes through the constructor that drops names starting with
      // _.
      defaultedArguments = new Arguments(modifiedValues);
    } else {
      defaultedArguments = new Arguments(modifiedValues, undefinedValues);
    }
    // avoid copying around just to add defaults more than once.
    defaultedArguments.setDefaultsAdded(true);
    return defaultedArguments;
  }
  
  /**
   * @return a Map, the name is the key, the value is a string typed Argument with the single
   *    value held by this instance.
   */
  public Map<String, Argument> toArgumentMapWithoutDefaults() {

    // Every value becomes a STRING argument. An undefined value replaces a defined one with the
    // same name because it is put second.
    CaseInsensitiveHashMap<Argument> argumentsMap = new CaseInsensitiveHashMap<Argument>(64, 0.5f);
    String name;
    
    for (Map.Entry<String, String> argumentValue : this.argumentValues.entrySet()) {
      name = argumentValue.getKey();
      Argument copiedArgument = new ProcedureArgument(name, DataType.STRING, null, false, false);
      copiedArgument.setValue(argumentValue.getValue());
      argumentsMap.put(name, copiedArgument);
    }
    
    if (this.undefinedArgumentValues != null) {
      for (Map.Entry<String, String> argumentValue : this.undefinedArgumentValues.entrySet()) {
        name = argumentValue.getKey();
        ProcedureArgument undefinedArgument = new ProcedureArgument(name, DataType.STRING, null, false, false);
        undefinedArgument.setValue(argumentValue.getValue());
        
        argumentsMap.put(name, undefinedArgument);
      }
    }
    return argumentsMap;
  }
  
  /**
   * Generate a map of arguments for passing to server.executeProcedure().
   * Merges this Arguments with the supplied argument definitions from the procedure.
   * The map returned can not be updated.
   * @param argumentDefinitions the map of procedure to add defaults, must not be null
   * @return an immutable map of argument name to Argument instances suitable for passing to a procedure
   */
  public Map<String, Argument> toImmutableArgumentMap(final Map<String, Argument> argumentDefinitions) {
    return Collections.unmodifiableMap(toMutableArgumentMap(argumentDefinitions));
  }
  
  /**
   * Generate a map of arguments for passing to server.executeProcedure().
   * Merges this Arguments with the supplied argument definitions from the procedure.
   * The map returned can be “safely” updated.
   * @param argumentDefinitions the map of procedure to add defaults, must not be null
   * @return a  map of argument name to Argument instances suitable for passing to a procedure
   */
  public Map<String, Argument> toMutableArgumentMap(final Map<String, Argument> argumentDefinitions) {
    assert(argumentDefinitions != null) : "argumentDefinitions is a required parameter";
    Arguments basis = this;
    // Defaults are added only once. A flagged instance is used as is, even if it was built from
    // other definitions.
    if (!defaultsAdded) {
      basis = toArgumentsWithDefaults(argumentDefinitions);
    }

    // A fresh map on every call, so callers may modify it.
    if (argumentDefinitions.size() == 0 
        && basis.argumentValues.size() == 0 
        && basis.undefinedArgumentValues == null) {
      return new CaseInsensitiveHashMap<Argument>(64, 0.5f);
    }
    
    String name;
    Argument argument;
    CaseInsensitiveHashMap<Argument> argumentsWithDefaults = new CaseInsensitiveHashMap<Argument>(64, 0.5f);
    for (Map.Entry<String, String> argumentValue : basis.argumentValues.entrySet()) {
      name = argumentValue.getKey();
      argument = argumentDefinitions.get(name);
      // Names without a definition are dropped, except the procedure-type names, which pass
      // through as STRING arguments.
      if (argument == null) {
        if (isProcedureTypeArg(name)) {
          ProcedureArgument procedureTypeArg = new ProcedureArgument(name, DataType.STRING, null, false, false);
          procedureTypeArg.setValue(argumentValue.getValue());
          argumentsWithDefaults.put(name, procedureTypeArg);
        }
      } else {
        // The value is set on a new ProcedureArgument built from the definition, not on the
        // definition itself.
        Argument copiedArgument = new ProcedureArgument(argument);
        copiedArgument.setValue(argumentValue.getValue());
        argumentsWithDefaults.put(name, copiedArgument);
      }
    }
    
    if (basis.undefinedArgumentValues != null) {
      for (Map.Entry<String, String> argumentValue : basis.undefinedArgumentValues.entrySet()) {
        name = argumentValue.getKey();
        DataType type = DataType.STRING;
        // A name can be both undefined and defined when a flagged instance is reused with other
        // definitions. The definition's type then applies.
        if (argumentDefinitions.containsKey(name)) {    
           type = argumentDefinitions.get(name).getDataType();
        }
        ProcedureArgument undefinedArgument = new ProcedureArgument(name, type, null, false, false);
        /* These types we add a blank value for but there will be no param inputs
         * so it is never actually used in processing, it is just there so an argument exists
         * so that it will get copied along within Automation etc.
         */
        undefinedArgument.setValue(argumentValue.getValue());
        argumentsWithDefaults.put(name, undefinedArgument);
      }
    }
    
    return argumentsWithDefaults;
  }
  
  @Override
    public int hashCode() {
    if (argumentValues == null) {
      // weird, should not happen
      return 0;
    }
    if (hashCode == 0) {
      for (Map.Entry<String, String> entry : argumentValues.entrySet()) {
        // Matches equals: names starting with _ and undefined values are left out.
        if (!entry.getKey().startsWith("_") && entry.getValue() != null) { // exclude system arguments and null values
            hashCode = hashCode + entry.hashCode();
        }
      }
    }
    return hashCode;
  }

  /* equals
   * 
   * all arguments that start with _ are ignored
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    Arguments other = (Arguments) obj;
    if (this.argumentValues == null) {
      if (other.argumentValues != null) {
        return false;
      }
    } else {
      // Checked both ways because compareArguments only walks the keys of its first argument.
      return compareArguments(this, other) && compareArguments(other, this);
    }
    return true;
  }
  
  private boolean compareArguments(Arguments a1, Arguments a2) {
    String key;
    String a2Value;
    for (Map.Entry<String, String> entry : a1.argumentValues.entrySet()) {
      key = entry.getKey();
      if (key.startsWith("_")) {
        continue;
      }
      a2Value = a2.argumentValues.get(key);
      // A key with a null value and a missing key are treated as equal.
      if (a2Value == null) {
        if (entry.getValue() != null) {
          return false;
        }
        continue;
      }
      if (!a2Value.equals(entry.getValue())) {
        return false;
      }
    }
    return true;
    
  }
  
  /**
   * @param other the other Argument instances to check, must not be null
   * @param argumentsToIgnore set of argument names to ignore, must not be null
   * @return true if are equal
   */
  public boolean equalsIgnoring(final Arguments other, final Set<String> argumentsToIgnore) {
    if (this == other) {
      return true;
    }
    if(other == null) {
      return false;
    }
    if (argumentValues == null) {
      if (other.argumentValues != null) {
        return false;
      }
    } else {
      String value;
      String otherValue;
      // Unlike equals, names starting with _ are compared, and a missing key differs from a
      // present one even if its value is null. Only argumentsToIgnore is skipped.
      for (String argumentKey : argumentValues.keySet()) {
        if (!argumentsToIgnore.contains(argumentKey)) {
          if (!other.argumentValues.containsKey(argumentKey)) {
            return false;
          }
          value = argumentValues.get(argumentKey);
          otherValue = other.argumentValues.get(argumentKey);
          if (!Strings.isSame(value, otherValue)) {
            return false;
          }
        }
      }
      for (String argumentKey : other.argumentValues.keySet()) {
        if (!argumentsToIgnore.contains(argumentKey)) {
          if (!argumentValues.containsKey(argumentKey)) {
            return false;
          }
          otherValue = other.argumentValues.get(argumentKey);
          value = argumentValues.get(argumentKey);
          if (!Strings.isSame(value, otherValue)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * isEmpty
   * @return true if there are no arguments and no unknownArguments
   */
  public boolean isEmpty() {
    // An undefined map, even an empty one, makes the instance non-empty.
    return argumentValues.size() == 0 && undefinedArgumentValues == null;
  }
  
  /**
   * @return true if the SSR_ARG argument is set
   */
  public boolean hasSSR() {
    // The value must equal the name. getArgument also looks in the undefined values.
    return "SSR_ARG".equals(this.getArgument("SSR_ARG"));
  }
  public boolean hasHealthCheck() {
    return "HEALTH_CHECK_ARG".equals(this.getArgument("HEALTH_CHECK_ARG"));
  }
  public boolean hasMobileMonitoring() {
    return "MOBILE_MONITORING_ARG".equals(this.getArgument("MOBILE_MONITORING_ARG"));
  }

  public Arguments putSSRArgument() {
    // Checked only with assertions enabled. The value is always the name itself, which hasSSR
    // relies on.
    assert (!hasHealthCheck() && !hasMobileMonitoring()) : "SSR, HealthCheck and MobileMonitoring arguments are mutually exclusive";
    argumentValues.put("SSR_ARG", "SSR_ARG");
    // force the hash code to be recalculated
    this.hashCode = 0;
    return this;
  }
  public Arguments putHealthCheckArgument() {
    assert (!hasSSR() && !hasMobileMonitoring()) : "SSR, HealthCheck and MobileMonitoring arguments are mutually exclusive";
    argumentValues.put("HEALTH_CHECK_ARG", "HEALTH_CHECK_ARG");
    // force the hash code to be recalculated
    this.hashCode = 0;
    return this;
  }
  public Arguments putMobileMonitoringArgument() {
    assert (!hasSSR() && !hasHealthCheck()) : "SSR, HealthCheck and MobileMonitoring arguments are mutually exclusive";
    argumentValues.put("MOBILE_MONITORING_ARG", "MOBILE_MONITORING_ARG");
    // force the hash code to be recalculated
    this.hashCode = 0;
    return this;
  }
  
  /**
   * If the source carries more than one of the three, the second put fails its assertion when
   * assertions are enabled.
   */
  public void addSSRorLucyorMobileMonitoring(Arguments arguments) {
    if (arguments.hasSSR()) {
      putSSRArgument();
    }
    if (arguments.hasHealthCheck()) {
      putHealthCheckArgument();
    }
    if (arguments.hasMobileMonitoring()) {
      putMobileMonitoringArgument();
    }
  }

  private void setDefaultsAdded(boolean defaultsAdded) {
    this.defaultsAdded = defaultsAdded;
  }
  
  /**
   * getArgument
   * @param name must no be null
   * @return the value of the named argument
   */
  public String getArgument(String name) {
    String value = argumentValues.get(name);
    // A defined value wins. A null defined value falls through to the undefined values.
    if (value == null && this.undefinedArgumentValues != null) {
      value = this.undefinedArgumentValues.get(name);
    }
    return value;
  }
  
  @Override
  public String toString() {
    return "Arguments(" + argumentValues + "," + this.undefinedArgumentValues + ")";
  }
  
  /**
   * Return the arguments in a format suitable for including in a file name
   * @return String
   */
  public String toFileName() {
    // note arguments starting with _ are not dropped.
    if (hasSSR()) {
      // Undefined values are left out of the name.
      return this.argumentValues + ",SSR";
    } else if (hasHealthCheck()) {
        return this.argumentValues + ",Lucy";
    } else if (hasMobileMonitoring()) {
        return this.argumentValues + ",MobileMonitoring";
    }
    return this.argumentValues.toString();
  }
  
  public String toUserFriendlyString() {
    StringBuilder stringBuilder = new StringBuilder(200);
    boolean first = true;
    // Lists only defined values, including names starting with _. A null value prints as null.
    for (Map.Entry<String, String> argumentEntry : argumentValues.entrySet()) {
      if (first) {
        first = false;
      } else {
        stringBuilder.append(", ");
      }
      stringBuilder.append(argumentEntry.getKey());
      stringBuilder.append("='");
      stringBuilder.append(argumentEntry.getValue());
      stringBuilder.append("'");
    }
    return stringBuilder.toString();
  }
  
  public void putArgument(final String name, final String value) {
    assert (name != null) : "name is a required argument";
    // Enforced only with assertions enabled. SSR_ARG must go through putSSRArgument so that its
    // value stays SSR_ARG.
    assert (!name.equalsIgnoreCase("SSR_ARG")) : "must use putSSRArgument() to set the SSR_ARG argument";
    argumentValues.put(name, value);
    // force the hash code to be recalculated
    this.hashCode = 0;
  }

  /**
   * Checks that every required argument of the procedure has a non empty value,
   * after the defaults have been added.
   * 
   * @param argumentDefinitions the procedure definition for the dataset, must not be null
   * @throws DataMgmtException if the value has not been supplied
   */
  public void checkRequiredArgumentsSupplied(final Map<String, Argument> argumentDefinitions) throws DataMgmtException {
    // Defaults are added first, so only required arguments, which never get defaults, can be
    // missing. getArgument also finds values moved to the undefined list. An empty value counts as
    // missing.
    Arguments defaulted = toArgumentsWithDefaults(argumentDefinitions);
    
    for (Argument argument : argumentDefinitions.values()) {
      if (argument.isRequired()) {
        String suppliedArgument = defaulted.getArgument(argument.getName());
        if (Strings.isNullOrEmpty(suppliedArgument)) {
          throw new DataMgmtException("Value missing for required argument " + argument.getName());
        }
      }
    }
  }

    
  public Map<String, String> toStringStringMap() {
    // A new map the caller may change. Undefined values overwrite defined ones with the same name.
    Map<String, String> valueMap = new HashMap< String, String>(this.argumentValues);
    if (this.undefinedArgumentValues != null) {
      valueMap.putAll(this.undefinedArgumentValues);
    }
    return valueMap;
  }

}
