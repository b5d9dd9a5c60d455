package com.raldaro.adk.data;

import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Hasher;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

/**
 * Class to construct a data message from an ADK procedure result or a set of columns.
 * 
 */
public class DataSetMessageContent {
    /**
     * Instances are not synchronized; only reading each column holds a lock.
     */
    private static final Log log = new Log(DataSetMessageContent.class.getName());

    private Locale locale;

    private EnhancedElement adkDataElement;
    /**
     * Only the first column added carries the "t" timestamp attribute. The flag is never reset, so
     * later columns never get one.
     */
    private boolean firstColumn = true;
    private Hasher hasher;
    /**
     * Maps each hash to the original long string. It stays null until the first string is hashed
     * and is shared by all columns.
     */
    private Map<String, String> hashedValues;
    private boolean allowNormalisation;

    /**
     * Create a new empty data set message content object
     * 
     * @param tLocale
     *            locale
     */
    public DataSetMessageContent(String tLocale, boolean pAllowNormalisation) {
        this.allowNormalisation = pAllowNormalisation;
        locale = LocaleManager.getLocale(tLocale);

        // Each addColumn appends one "c" child to this root, in call order.
        adkDataElement = new EnhancedElement("ADK.Data");
    }

    /**
     * Build the data set message content from the columns of a procedure result
     * 
     * @param localeName_
     *            locale name
     * @param result
     *            procedure result
     */
    public DataSetMessageContent(String localeName_, ProcedureResult result, boolean pAllowNormalisation) {
        this(localeName_, pAllowNormalisation);

        for (Column c : result.getOutputColumns()) {
            addColumn(c.getName(), c);
        }
    }

    /**
     * Build the data set message content from the columns of a procedure result
     * 
     * @param localeName_
     *            locale name
     * @param result
     *            procedure result
     * @param columnNames_
     *            names of the columns that we want in the message content
     */
    public DataSetMessageContent(String localeName_, ProcedureResult result, Map<String, String> columnNames_,
            boolean pAllowNormalisation) {

        this(localeName_, pAllowNormalisation);

        // only add columns that have been asked for.
        for (Column c : result.getOutputColumns()) {
            // A name counts as requested only when its map value is non-null. A key mapped to null
            // skips the column.
            if (columnNames_.get(c.getName()) != null) {
                addColumn(c.getName(), c);
            }
        }
    }

    /**
     * Set the locale
     * 
     * @param tLocale
     *            locale name
     */
    public void setLocale(String tLocale) {
        locale = LocaleManager.getLocale(tLocale);
    }

    /**
     * Add a column to the data set message content
     * 
     * @param name_
     *            column name
     * @param col
     *            column
     */
    public void addColumn(String name_, Column col) {
        if (col == null) {
            return;
        }

        // Uses the column's own timestamp and never marks it as the key.
        addColumn(name_, col, col.getTimeStamp(), false);
    }

    /**
     * Add a column to the data set message content
     * 
     * @param name_
     *            column name
     * @param col
     *            column
     * @param timestamp
     *            timestamp written on the first column added
     */
    public void addColumn(String name_, Column col, long timestamp, boolean isKey) {
        if (col == null) {
            return;
        }

        // add the column
        EnhancedElement columnElm = adkDataElement.createChildElement("c");
        columnElm.setAttribute("n", name_); // for name
        columnElm.setAttribute("tn", col.getDataTypeAsInt()); // for type
        if (firstColumn) {
            columnElm.setAttribute("t", timestamp); // for timestamp
            firstColumn = false; // unset the flag
        }

        if (isKey) {
            columnElm.setAttribute("kc", Boolean.TRUE.toString());
        }

        // Holds the column's monitor so size() and the values are read together. This only
        // excludes other code that also locks on the column.
        synchronized (col) {
            // Hashing applies only to plain STRING columns marked normalised, and only when this
            // instance allows it. I18N strings always take the next branch.
            if (allowNormalisation && col.isNormalised() && col.getDataType() == DataType.STRING) {
                boolean normalised = false;
                for (int i = 0; i < col.size(); i++) {
                    if (col.isNull(i)) {
                        columnElm.createChildElement("vn");
                    } else {
                        String value = col.getStringValue(i);
                        if (value == null) {
                            columnElm.createChildElement("vn");
                        } else {
                            // Strings up to and including the limit stay inline as "v". Longer
                            // ones are written as an "h" hash, and the text goes into hashedValues
                            // for separate storage.
                            if (value.length() <= DataServiceImpl.getMaxNormalisedStringLength()) {
                                EnhancedElement valueElm = columnElm.createChildElement("v");
                                valueElm.setText(value);
                            } else {
                                if (hasher == null) {
                                    hasher = new Hasher();
                                    // Capacity is sized from the first column that needs hashing.
                                    // Later columns reuse the same map.
                                    hashedValues = new HashMap<String, String>(col.size() * 2);
                                }
                                try {
                                    String hash = hasher.hash(value);
                                    // A repeated hash keeps the value stored first.
                                    if (!hashedValues.containsKey(hash)) {
                                        hashedValues.put(hash, value);
                                    }
                                    EnhancedElement valueElm = columnElm.createChildElement("h");
                                    valueElm.setText(hash);
                                    normalised = true;
                                } catch (IOException e) {
                                    columnElm.createChildElement("vn");
                                    log.error("Hashing column value failed " + e, e);
                                }
                            }
                        }
                    }
                }
                // "z" marks a column holding at least one hash. It is absent when every value
                // fitted inline.
                if (normalised) {
                    columnElm.setAttribute("z", "true");
                }
            } else if (col.getDataType() == DataType.I18N_STRING || col.getDataType() == DataType.I18N_COMPRESSED_STRING) {
                // Every row yields exactly one element. Empty parameters, a null localized text or
                // any exception all produce "vn".
                for (int i = 0; i < col.size(); i++) {
                    if (col.isNull(i)) {
                        columnElm.createChildElement("vn");
                    } else {
                        try {
                            // Bad XML characters are stripped before parsing, so the localized
                            // text cannot carry them.
                            Object[] params = I18n.toArray(XMLHelper.stripBadXMLChars(col.getValue(i).toString()));
                            if (params != null && params.length > 0) {
                                String text = null;
                                if (col.getDataType() == DataType.I18N_STRING) {
                                    text = I18n.toLocalizedString(locale, params); // for value
                                } else {
                                    text = I18n.toLocalizedDelimitedString(locale, params); // for value
                                }
                                if (text != null) {
                                    EnhancedElement valueElm = columnElm.createChildElement("v");
                                    valueElm.setText(text);
                                } else {
                                    columnElm.createChildElement("vn");
                                }
                            } else {
                                columnElm.createChildElement("vn");
                            }
                        } catch (Exception e) {
                            columnElm.createChildElement("vn");
                            log.error(e);
                        }
                    }
                }
            } else {
                for (int i = 0; i < col.size(); i++) {
                    if (col.isNull(i)) {
                        columnElm.createChildElement("vn");
                    } else {
                        // A null result after stripping is written as "vn", the same as a null
                        // cell.
                        String valueString = XMLHelper.stripBadXMLChars(col.getStringValue(i));
                        if (valueString == null) {
                            columnElm.createChildElement("vn");
                        } else {
                            EnhancedElement valueElm = columnElm.createChildElement("v");
                            valueElm.setText(valueString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the XML element for this data set
     * 
     * @return XML element
     */
    public Element getXML() {
        return adkDataElement;
    }

    /**
     * Get the map of the hashed strings
     * 
     * @return a map of the hashed strings
     */
    public Map<String, String> getHashedStrings() {
        // Returns null when no value needed hashing. Otherwise the live map is returned.
        return hashedValues;
    }

    /**
     * Get the data set as a string limiting the size of the string to a given length.
     * 
     * @param sizeLimit_
     *            size limit
     * @return data set as a string
     * @throws IOException
     *             failed to convert
     */
    public String getXMLAsString(int sizeLimit_) throws IOException {
        if (adkDataElement == null) {
            return null;
        }

        // DataTransaction treats an ADKRuntimeException from here as the XML exceeding sizeLimit_.
        return XMLHelper.toBoundedString(adkDataElement, sizeLimit_);
    }

}
