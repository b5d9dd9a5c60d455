/*
 * Wraps one cell of a JythonColumn as a Jython number, so expression scripts can read it, compare
 * it and do arithmetic on it at a given historical time. A row is addressed in one of two ways: by
 * a fixed row number when keyValue is null, or by a key. In key mode the key is resolved again
 * through jythonColumn.getRowNumberForKeyValue on every read, so the row follows its key if the
 * key changes position between snapshots. Each read fetches the column snapshot for the time with
 * getColumn or getPreviousColumn. It falls back to the default values when the snapshot or the key
 * row is missing. Delta and rate pair the current snapshot with the previous one.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;

import org.python.core.PyObject;

/**
 * Extends JythonNumber, so arithmetic falls through to the superclass once the row is known to
 * exist or a default exists.
 */
public class JythonRow extends JythonNumber
{
    // The row from the Jython Column that this PyDataType represents
    // indexed at 0.
    private int rowNumber=-1;
    /**
     * Null selects row-number mode. Any non-null value, even an empty one, selects key mode in
     * every accessor.
     */
    private String keyValue = null;
    /**
     * Returned by the numeric reads when no snapshot or key row is found. The four-argument
     * constructor sets it from the parsed default string.
     */
    protected double defaultNumValue = 0.0;
    /**
     * hasDefault treats an empty default as no default. So only a non-empty default keeps the
     * arithmetic operators working when the key is missing.
     */
    protected String defaultStringValue = "";
    // The Historical Time value for this Point-in-time calculation.
    private long historicalTime;
    private JythonColumn jythonColumn = null;
   
    public JythonRow(JythonColumn jc, long historicalTime, String keyValue)
    {
        super();
        this.rowNumber = -1;
        this.keyValue = keyValue;
        this.historicalTime = historicalTime;
        this.jythonColumn = jc;
    }

    /**
     * Keeps the default both as text and as JythonUtils.parseDouble of that text, so string reads
     * and numeric reads fall back together. For example, "5" is stored as "5" and 5.0.
     */
    public JythonRow(JythonColumn jc, long historicalTime, String keyValue, String defaultValue)
    {
        super();
        this.defaultStringValue = defaultValue;
        this.defaultNumValue = JythonUtils.parseDouble(defaultValue);
        this.rowNumber = -1;
        this.keyValue = keyValue;
        this.historicalTime = historicalTime;
        this.jythonColumn = jc;
    }

    /**
     * Row-number mode: the same fixed index is applied to whichever column snapshot is read.
     */
    public JythonRow(JythonColumn jc, long historicalTime, int rowNumber)
    {
        super();
        this.rowNumber = rowNumber;
        this.historicalTime = historicalTime;
        this.keyValue = null;
        this.jythonColumn = jc;
    }

	public long getTimeStamp()
	{
		return historicalTime;
	}
	
	/**
	 * Builds one row per column snapshot returned for the period, each pinned to that snapshot's
	 * timestamp and in the same mode as this row. Returns null rather than an empty array when
	 * there is no history. The copies come from constructors that take no default, so they fall
	 * back to 0.0 and the empty string.
	 */
	public JythonRow[] getRowHistoryForPeriod(long end, int period) {
		Column colHistory[] = jythonColumn.getColumnHistoryForPeriod(end, period);
		if (colHistory == null || colHistory.length == 0)
			return null;
		JythonRow[] ret = new JythonRow[colHistory.length];
		for (int i = 0; i < ret.length; i++)
		if (keyValue==null)
		{
		    ret[i] = new JythonRow(jythonColumn, colHistory[i].getTimeStamp(), rowNumber);
		}
		else
		{
		    ret[i] = new JythonRow(jythonColumn, colHistory[i].getTimeStamp(), this.keyValue);
		}
		return ret;
	}

        /**
         * Same as getRowHistoryForPeriod, except the history is chosen by sample count ending at
         * end rather than by period.
         */
        public JythonRow[] getRowHistoryForSamples(long end, int samples) {
                Column colHistory[] = jythonColumn.getColumnHistoryForSamples(end, samples);
                if (colHistory == null || colHistory.length == 0)
                        return null;
                JythonRow[] ret = new JythonRow[colHistory.length];
                for (int i = 0; i < ret.length; i++)
                        if (keyValue==null)
                        {
                            ret[i] = new JythonRow(jythonColumn, colHistory[i].getTimeStamp(), rowNumber);
                        }
                        else
                        {
                            ret[i] = new JythonRow(jythonColumn, colHistory[i].getTimeStamp(), this.keyValue);
                        }
                return ret;
        }

	
	/**
	 * Picks the snapshot for the given time, or the one before it, then reads the cell. A
	 * non-numeric column's text is converted with JythonUtils.parseDouble.
	 */
	private double getDoubleRowValueByRow(int rowNumber, long historicalTime, boolean getPreviousColumn)
	{
	      Column c  = null;  
	      
	      if (getPreviousColumn==true) {
	          c = jythonColumn.getPreviousColumn(historicalTime);
	      } else {
	          c = jythonColumn.getColumn(historicalTime);
	      }
	      
	      // Only a missing snapshot gives defaultNumValue. A present snapshot is read directly at
	      // rowNumber.
	      if (c==null)
	      {
	          return this.defaultNumValue;
	      }
	      if (jythonColumn.isNumeric())
	      {
                return c.getDoubleValue(rowNumber);
	      }
	      else
	      {
	          return JythonUtils.parseDouble(c.getStringValue(rowNumber));
	      }
	}

	/**
	 * Always reads the current snapshot for the time, never the previous one. A missing snapshot
	 * or a null cell both give defaultStringValue.
	 */
	private String getStringRowValueByRow(int rowNumber, long historicalTime)
	{
	      Column c  = null;  
           c = jythonColumn.getColumn(historicalTime);
          
          if (c==null)
          {
              return this.defaultStringValue;
          }
          else
          {
              String strValue = c.getStringValue(rowNumber);
              if (strValue==null)
              {
                  return this.defaultStringValue;
              }
              return strValue;
          }
	}

    public double getValue()
    {
        return getValue(this.historicalTime);
    }
    
	/**
	 * Key mode resolves the key against the current key column for the given time, not the
	 * previous one. An unresolved key (-1) falls through to defaultNumValue.
	 */
	public double getValue(long historicalTime)
	{
		// If we're in "rowNumber" mode, return this value
	    if (keyValue==null)
	    {
	    	return getDoubleRowValueByRow(rowNumber, historicalTime, false);	        
	    }
	    // If we're in a key mode, find the current row for this key
	    // in the original column, so we're not required by the user
	    // to provide the TS, we just use the one we've been given in the current time.
	    else
	    {
	        int keyRowNumber = jythonColumn.getRowNumberForKeyValue(keyValue, historicalTime, false);
	        if (keyRowNumber!=-1)
	        {
	        	return getDoubleRowValueByRow(keyRowNumber, historicalTime, false);
	        }
	    }
		return defaultNumValue;
	}

	/**
	 * 
	 * @param column		The column that you wish to check to see if this row exist in
	 * @param previous		true to look the key up in the previous key column
	 * @return				true if the row exist in the provided column, 
	 *                      or false if the row does NOT exist in the column.
	 */
	public boolean isRowInColumn(Column column, boolean previous)
	{
	    // If we're in "rowNumber" mode, return this value
	    if (keyValue==null)
	    {
	        // Row-number mode checks the given column directly and ignores previous, since the
	        // index does not depend on which key column is used.
	        return column.isNull(rowNumber)==false;
	    }
	    // If we're in a key mode, find the current row for this key
	    // in the original column, so we're not required by the user
	    // to provide the TS, we just use the one we've been given in the current time.
	    else
	    {
	    	// Try and find it - given the way we've found rows before.
	        int keyRowNumber = jythonColumn.getRowNumberForKeyValue(keyValue, historicalTime, previous);
	        // It didn't exist in the current 'historicalTime', so we must
	        // deem it non-existent.
	        if (keyRowNumber==-1)
	        {
	        	return false;
	        }
	        return (column.isNull(keyRowNumber)==false);
	    }		
	}
	
	

        public String getStringValue()
        {
            return getStringValue(this.historicalTime);
        }
        
        /**
         * Same lookup as getValue(long), but returns the cell's text or defaultStringValue.
         */
        public String getStringValue(long historicalTime)
        {
            // If we're in "rowNumber" mode, return this value
            if (keyValue==null)
            {
                return getStringRowValueByRow(rowNumber, historicalTime);
            }
            // If we're in a key mode, find the current row for this key
            // in the original column, so we're not required by the user
            // to provide the TS, we just use the one we've been given in the current time.
            else
            {
                int keyRowNumber = jythonColumn.getRowNumberForKeyValue(keyValue, historicalTime, false);
                if (keyRowNumber!=-1)
                {
                    return getStringRowValueByRow(keyRowNumber, historicalTime);
                }
            }
            return defaultStringValue;
        }

        public boolean isNumeric()
        {
        	return jythonColumn.isNumeric();
        }
        
	/**
	 * In key mode the index is recomputed from the key at this row's time. It is -1 when the key
	 * is absent.
	 */
	public int getRowNumber()
	{
	    return (keyValue==null) ? rowNumber : jythonColumn.getRowNumberForKeyValue(keyValue, historicalTime, false);
	}


        /**
         * Like getValue(long), but reads the snapshot before the given time. In key mode it
         * resolves the key in the previous key column, so a row that changed position between
         * snapshots still pairs with itself.
         */
        public double getPreviousValue(long historicalTime)
        {
            // If we're in "rowNumber" mode, return this value
            if (keyValue==null)
            {
                  
                return getDoubleRowValueByRow(rowNumber, historicalTime, true);
            }
            else // If we're in keyMode just go and find the row number that we should be using
                 // by offering up the keyValue to the underlying JythonColumn.
            {
                int keyRowNumber = jythonColumn.getRowNumberForKeyValue(keyValue, historicalTime, true);
                if (keyRowNumber!=-1)
                {
                      
                    return getDoubleRowValueByRow(keyRowNumber, historicalTime, true);                    
                }
            }    
            return defaultNumValue;
        }
        
        /**
         * Returns true if a previous column exists for this row's time (in keyMode
         * a previous key column must exist as well).
         */
        protected boolean hasPreviousValue()
        {
        	// Key mode also needs a previous key column, because getPreviousValue resolves the key
        	// there.
        	boolean ret = true;
        	if (keyValue==null)
        	{
        		ret = (jythonColumn.getPreviousColumn(historicalTime)!=null);
        	}
        	else
        	{
        		ret = (
        			   (jythonColumn.getPreviousKeyColumn(historicalTime)!=null) &&
        		 	   (jythonColumn.getPreviousColumn(historicalTime)!=null)
        		  );
        	}
        	return ret;
        }
        
        /**
         * Returns null unless both snapshots exist and the row is non-null in each. For example, a
         * current value of 30 and a previous value of 20 give 10.
         */
        public JythonNumber getDelta()
        {
        	// We can't calculate the delta unless this value actually occured in the previous time
        	// slice.
        	if (!hasPreviousValue())
        	{
        		return null;
        	}
  	
            Column current = jythonColumn.getColumn(historicalTime);
            Column prev = jythonColumn.getPreviousColumn(historicalTime);
            // The previous snapshot is checked with previous set to true, matching the key column
            // that getPreviousValue will use.
            if ((current==null) || (isRowInColumn(current, false)==false) || (prev==null) || (isRowInColumn(prev, true)==false))
            {
            	return null;
            }
            else
            {
          		double currentValue = getValue(historicalTime);
          		double previousValue = getPreviousValue(historicalTime);
          		return new JythonNumber(currentValue-previousValue);
            }
            
        }
        
        /**
         * Divides the delta by the gap between the two snapshot timestamps in seconds. For
         * example, 30 at 10000 ms and 20 at 5000 ms give (30-20)/5.0 = 2.0 per second.
         */
        public JythonNumber getRate()
        {
        	// We can't calculate the rate unless this value actually occured in the previous time
        	// slice.
        	if (!hasPreviousValue())
        	{
        		return null;
        	}
        	
            Column current = jythonColumn.getColumn(historicalTime);
            Column prev = jythonColumn.getPreviousColumn(historicalTime);
            if ((current==null) || (isRowInColumn(current, false)==false) || (prev==null) || (isRowInColumn(prev, true)==false))
            {
            	return null;
            }
            else
            {
          		double currentValue = getValue(historicalTime);
          		double previousValue = getPreviousValue(historicalTime);
          		double timeBetweenSamples = (current.getTimeStamp()-prev.getTimeStamp())/1000.0;
          		// Equal timestamps would divide by zero, so the gap is forced to one second and
          		// the rate equals the delta.
          		if (timeBetweenSamples==0.0)
          		{
          			timeBetweenSamples = 1.0;
          		}
          		return new JythonNumber((currentValue-previousValue)/timeBetweenSamples);
            }
        }        
		
        public JythonColumn getOriginatingColumn() {
        	return jythonColumn;
        }
    
	protected boolean hasDefault()
	{
		if (defaultStringValue!=null)
		{
			if (defaultStringValue.length()>0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Row-number mode checks the index against the column length. Key mode resolves the key at
	 * this row's time; an unresolved key returns -1, which fails the lower bound.
	 */
	protected boolean keyExists() {
                if( keyValue == null) {
                  
                        if( rowNumber < 0 || rowNumber >= jythonColumn.__len__() )  {                                   
                            return false;
                        }
                } else  { 
                    int keyRowNumber = jythonColumn.getRowNumberForKeyValue(keyValue, historicalTime, false);
                    if (keyRowNumber< 0 || keyRowNumber >= jythonColumn.__len__())
                    {
                          
                        return false;
                    }
                }
                    return true;
        }	
	
        /**
         * A missing row counts as null. Otherwise the text value, which may be the default, is
         * null when it is null, empty or the literal "null".
         */
        public boolean isNull()
        {
            if (keyExists() == false) {
              
                return true;
            } else {
                String v = getStringValue();                 
                return  (v == null || v.equals("null") || v.length() == 0);
            }            
        }

	/**
	 * Percentage of this row's value in the sum of the current snapshot. For example, 25 out of
	 * 200 gives 12.5; a zero sum gives 0.0 instead of dividing by zero.
	 */
	public double getPct() {
	      double sum = JythonUtils.columnSum(jythonColumn.getColumn(historicalTime));
	      return sum == 0.0 ? 0.0 : ( ( getValue() * 100 ) / sum);
	}
	
	public String toString() {
		return isNumeric() ? String.valueOf(getValue()) : getStringValue();
	}
      
	public int __len__() {
            // Numeric rows report length 0. Text rows report the length of their current string
            // value.
            return isNumeric() ? 0  : getStringValue(this.historicalTime).length();
	}
	
    /**
     * Non-numeric rows compare as strings with String.compareTo, so ordering is lexicographic
     * ("10" sorts before "9"). Numeric rows compare their value with other.__float__(). Every
     * comparison operator below uses the same split.
     */
    @Override
    public PyObject __eq__(PyObject other) {
        if (isNumeric() == false) {
            return getStringValue().compareTo(JythonUtils.getStringValue(other)) == 0 ? JythonUtils.TRUE : JythonUtils.FALSE;
        } else {
            return getValue() == other.__float__().getValue() ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
    }
    
    @Override
    public PyObject __ge__(PyObject other) {
        if (isNumeric() == false) {
            return getStringValue().compareTo(JythonUtils.getStringValue(other)) >= 0 ? JythonUtils.TRUE : JythonUtils.FALSE;
        } else {
            return getValue() >= other.__float__().getValue() ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
    }
    
    @Override
    public PyObject __gt__(PyObject other) {
        if (isNumeric() == false) {
            return getStringValue().compareTo(JythonUtils.getStringValue(other)) > 0 ? JythonUtils.TRUE : JythonUtils.FALSE;
        } else {
            return getValue() > other.__float__().getValue() ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
    }
    
    @Override
    public PyObject __le__(PyObject other) {
        if (isNumeric() == false) {
            return getStringValue().compareTo(JythonUtils.getStringValue(other)) <= 0 ? JythonUtils.TRUE : JythonUtils.FALSE;
        } else {
            return getValue() <= other.__float__().getValue() ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
    }

    @Override
    public PyObject __lt__(PyObject other) {
        if (isNumeric() == false) {
            return getStringValue().compareTo(JythonUtils.getStringValue(other)) < 0 ? JythonUtils.TRUE : JythonUtils.FALSE;
        } else {
            return getValue() < other.__float__().getValue() ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
    }
    
    @Override
    public PyObject __ne__(PyObject other) {
        if (isNumeric() == false) {
            return getStringValue().compareTo(JythonUtils.getStringValue(other)) != 0 ? JythonUtils.TRUE : JythonUtils.FALSE;
        } else {
            return getValue() != other.__float__().getValue() ? JythonUtils.TRUE : JythonUtils.FALSE;
        }
    }

    /**
     * When the row is missing and there is no non-empty default, the result is a new DOUBLE
     * JythonColumn on the column's dictionary rather than a number. Otherwise JythonNumber's
     * arithmetic applies. Every operator below except __pos__ makes the same test.
     */
    @Override
    public PyObject __add__(PyObject right) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__add__(right);
    }
    
    @Override
    public PyObject __sub__(PyObject right) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__sub__(right);
    }
    
    @Override
    public PyObject __rsub__(PyObject left) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE) 
                                                  : super.__rsub__(left);
    }
    
    @Override
    public PyObject __mul__(PyObject right) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__mul__(right);
    }
    
    @Override
    public PyObject __div__(PyObject right) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE) 
                                                  : super.__div__(right);
    }
    
    @Override
    public PyObject __rdiv__(PyObject left) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__rdiv__(left);
    }
    
    @Override
    public PyObject __mod__(PyObject right) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE) 
                                                  : super.__mod__(right);
    }
    
    @Override
    public PyObject __rmod__(PyObject left) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE) 
                                                  : super.__rmod__(left);
    }
    
    @Override
    public PyObject __divmod__(PyObject right) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__divmod__(right);
    }
    
    @Override
    public PyObject __rdivmod__(PyObject left) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__rdivmod__(left);
    }
    
    @Override
    public PyObject __pow__(PyObject right, PyObject modulo) { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__pow__(right, modulo);
    }
    
    @Override
    public PyObject __rpow__(PyObject left) { 
        return (keyExists() == false &&  hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__rpow__(left);
    }
    
    @Override
    public PyObject __neg__() { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__neg__();
    }
    
    /**
     * Returns the row itself without the existence test the other operators make.
     */
    @Override
    public PyObject __pos__() { 
        return this;
    }
    
    @Override
    public PyObject __abs__() { 
        return (keyExists() == false && hasDefault() == false) ? new JythonColumn(jythonColumn.getDictionary(), DataType.DOUBLE)
                                                  : super.__abs__();
    }
    
    /**
     * A case-insensitive "TimeStamp" name gives the originating column's timestamp as a PyDate,
     * not this row's historicalTime. Any other name goes to the superclass.
     */
    @Override
    public PyObject invoke(String name) {
        return "TimeStamp".equalsIgnoreCase(name) ?  new PyDate(jythonColumn.getTimestamp()) : super.invoke(name);
    }
    
        /**
         * Converts the row into a column of the same type holding this row's value. A missing row
         * with no default yields a zero-length double array, or a StringColumnImpl built without a
         * value.
         */
        public Column toColumn(String name, long timestamp) {
            
        if (!keyExists() && !hasDefault()) {             
            return isNumeric() ? new DoubleColumnImpl(name, timestamp, new double[0]) : new StringColumnImpl(name, timestamp);
        } else {
            double dValue = getValue();
            String sValue = getStringValue();
            return isNumeric() ? new DoubleColumnImpl(name, timestamp, dValue) : new StringColumnImpl(name, timestamp, sValue);
            }
    }
}
