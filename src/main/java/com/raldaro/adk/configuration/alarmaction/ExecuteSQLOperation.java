/*
 * Runs a stored SQL template for a matched alarm. Alarm variables are substituted into the
 * template when it executes, single quotes are stripped from each substituted variable value, and
 * the resulting text goes to the rule owner to execute along with the alarm's pretty key.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.VariablePreprocessor;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Element;

/**
 * An operation to execute some SQL with variable substitution for the alarm.
 */
public class ExecuteSQLOperation extends AbstractOperation
   {
   /**
    *  Element that is the sql text. It is not escaped, so requires a CDATA block. Variable substitution is
    *  done when the operation is executed. 
    */
   @Element(data = true, required = false)
   @JsonProperty("SQL")
   private String sql;

   /**
    * Strips single quotes from substituted variable values.
    */
   private static final VariablePreprocessor REMOVE_SINGLE_QUOTES_PREPROCESSOR = new VariablePreprocessor()
     {

    @Override
    public String preprocessVariable(String variable)
       {
       // Removes every single quote from a substituted value, so a value such as O'Brien is
       // inserted as OBrien and cannot end a quoted literal in the template.
       return variable.replace("'", "");
       }
     };


   /**
    * Explicit default constructor required for De-Serialization.
    */
   public ExecuteSQLOperation()
     {
     }

   
   /**
    * Construct the operation
    * @param pSql The SQL to be executed
    */
   public ExecuteSQLOperation(String pSql)
      {
      sql = pSql;
      }
   

   /**
    * Get the sql string
    * @return the sql property
    */
   public String getSql()
      {
      return sql;
      }

   
   @Override
   public boolean isContentSameImpl(AbstractOperation otherAbstractOperation)
     {
     // Assumes the other operation is an ExecuteSQLOperation; other types would throw
     // ClassCastException.
     ExecuteSQLOperation other = (ExecuteSQLOperation)otherAbstractOperation;

     // Null-safe comparison, so two operations with no SQL count as the same.
     if (sql == null)
       {
       if (other.sql != null)
         {
         return false;
         }
       }
     else
       if (!sql.equals(other.sql))
         {
         return false;
         }

     return true;
     }

   
   @Override
   public void execute(ActionInterface actionInterface, Alarm alarm, Rule rule, RuleOwner ruleOwner, KeyPair operationalRuleKey,
                       AtomicBoolean stopOperations) throws ADKException
      {
      // The preprocessor is handed to the substitution, so the quote stripping applies to the
      // variable values. The stored template keeps its own quotes.
      ruleOwner.executeSQL(alarm.substituteVariablesInText(rule, sql, REMOVE_SINGLE_QUOTES_PREPROCESSOR), alarm.getPrettyKey());
      }


   @Override
   public boolean isExecutedForEdition(LicenseService licenseService)
     {
     // Available in every edition.
     return true;
     }
   
   
   @Override
   public String toString()
     {
     // The SQL is cut to 50 characters so that long statements stay readable in logs.
     return getClass().getSimpleName() + "(" + Strings.shortenedString(sql, 50) + ")";
     }
   }
