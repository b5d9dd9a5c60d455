/*
 * Gathers historical table samples, either from messages delivered by a HistoricalDataRetriever
 * that is built with this object as its consumer or from procedure results, and renders them as
 * one JSON object with a "Data" array and, when references are on, a "Strings" table. Each sample
 * becomes a DataSet of DataColumns holding typed Value objects. Callers use the constructor, then
 * retrieveData (or handleProcedureResult followed by acquireProcedureResult), then write. The json
 * node, dataSetList, keyValues, the reference maps and the hash set are shared by the outer and
 * inner classes. Hash values only resolve to text if the normalised strings were fetched before
 * rendering.
 */
package com.raldaro.adk.runtime.service.web;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.HistoricalDataConsumer;
import com.raldaro.adk.data.HistoricalDataRetriever;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.jdom.Element;

public class HistoricalDataTransformer implements HistoricalDataConsumer, ProcedureResultHandler {
	private static final Log log = new Log(HistoricalDataTransformer.class);
	/**
	 * Output document built up across calls; every rendered DataSet appends one object to its
	 * "Data" array.
	 */
	private ObjectNode json = JSONUtil.mapper.createObjectNode();
	private boolean publishDownTime;
	private List<DataSet> dataSetList = new ArrayList<>();
	/**
	 * Union of key texts over all accepted data sets. It is used as the key list when no top
	 * column is requested.
	 */
	private Set<String> keyValues = new HashSet<>();
	/**
	 * Stays true once any accepted data set has a key column, so a single keyed sample switches
	 * every data set to keyed rendering.
	 */
	private boolean keyedData;
	private HistoricalDataRetriever historicalDataRetriever;

	private String topColumnName;
	private int top;
	private String[] columns;
	/**
	 * Starts with no permits; handleProcedureResult releases one and acquireProcedureResult waits
	 * for it.
	 */
	private Semaphore availableProcedureResult = new Semaphore(0);

	private boolean useReferences;
	/**
	 * These two maps exist only when useReferences was true at construction, and lookupString
	 * relies on them.
	 */
	private Map<String, Integer> stringToRefMap;
	private Map<Integer, String> refToStringMap;
	private Map<String, String> normalisedStringMap;
	private Set<String> normalisedStringHashSet;
	private int nextReferenceNumber;
	private boolean allowSizeVariations;
	private MutableIdentifier id;
	private String errorMsg;
	private Exception exception;

	/**
	 * Stores the output options, creates the reference maps if needed, and prepares a retriever
	 * for one table with one empty argument map.
	 */
	public HistoricalDataTransformer(DataService dataService, String meName, String packageName, String tableName, long pStartTime, long endTime, boolean publishLatestOnly, boolean publishDownTime,
									 int pTop, String pTopColumnName, String[] pColumns, boolean useReferences, boolean allowSizeVariations) throws ADKException {
		this.publishDownTime = publishDownTime;
		this.useReferences = useReferences;
		this.allowSizeVariations = allowSizeVariations;

		if (useReferences) {
			stringToRefMap = new HashMap<>();
			refToStringMap = new HashMap<>();
		}

		top = pTop;
		topColumnName = pTopColumnName;
		columns = pColumns;

		List<Map<String, String>> argumentList = new ArrayList<>();
		argumentList.add(new HashMap<String, String>());
		long startTime = pStartTime;
		// A negative start is an offset back from now; for example, -60000 means one minute ago.
		if (startTime < 0) startTime = System.currentTimeMillis() + startTime;

		id = new MutableIdentifier();
		id.setPackageName(packageName);
		id.setTableName(tableName);
		// The column lookup runs before the monitored entity name is set on the id, so an unknown
		// package or table is rejected with a bad request before any retrieval.
		if (dataService.getTableColumnNames(id).isEmpty()) {
			throw new WebException(HTTPError.HTTP_BAD_REQUEST, "No data available for " + packageName + '$' + tableName);
		}
		id.setMonitoredEntityName(meName);

		historicalDataRetriever = new HistoricalDataRetriever(this, dataService, meName, packageName,
															  CollectionUtils.createList(new String[]{tableName}), argumentList, startTime, endTime, publishLatestOnly, publishDownTime);

		if (log.isDebug()) log.debug(this + ".init(" + TimeUtils.toDebugString(startTime) + " " + TimeUtils.toDebugString(endTime) + ")");
	}

	/**
	 * Retrieves a data set and transforms it to JSON format.
	 *
	 * @throws ADKException if anything goes wrong
	 */
	public void retrieveData() throws ADKException {
		if (log.isDebug()) log.debug(this + ".retrieveData()");
		// Parsing into data sets happens through the consumer callbacks; rendering below only uses
		// what was collected.
		historicalDataRetriever.retrieveData();

		if (keyedData) {
			List<String> requiredKeyValues = new ArrayList<>();
			// Top values come from the newest data set only. Without a top column, every key ever
			// seen is used, in the set's iteration order.
			if (Strings.isNotEmpty(topColumnName) && !dataSetList.isEmpty()) {
				//Use the column as the criteria to get the top values
				requiredKeyValues = dataSetList.get(dataSetList.size() - 1).findTopKeyValues();
			} else {
				//Get all the key values
				requiredKeyValues.addAll(keyValues);
			}
			for (DataSet dataSet : dataSetList) {
				dataSet.addDataSetToJSON(requiredKeyValues);
			}
		} else {
			// A top-N request needs a key column, so unkeyed data cannot satisfy it.
			if (Strings.isNotEmpty(topColumnName)) {
				throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Data has no key; can't get top values");
			}

			for (DataSet dataSet : dataSetList) {
				dataSet.addDataSetToJSON(null);
			}
		}

		// References were handed out as 0, 1, 2 and so on, so sorting by reference number makes
		// each string's position in the "Strings" array equal its reference.
		if (useReferences) {
			//Sort the map of strings into the order of the references
			List<Map.Entry<String, Integer>> list = new ArrayList<>();
			list.addAll(stringToRefMap.entrySet());
			Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
				@Override
				public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
					return e1.getValue().compareTo(e2.getValue());
				}
			});

			for (Map.Entry<String, Integer> entry : list) {
				json.withArray("Strings").add(entry.getKey());
			}
		}

		if (log.isDebug()) log.debug(this + ".retrieveData() - JSON = " + json.toString());
	}

   /* ------------------- start HistoricalDataConsumer -----------------------------------------*/

	@Override
	public void consumeMessage(Message message) {
		// Any failure while parsing is logged and swallowed, so one bad message does not stop the
		// rest of the retrieval.
		try {
			switch (message.getMessageType()) {
				case HISTORICAL_SNAPSHOT:
					consumeHistoricalSnapshot(message);
					break;

				case HISTORICAL_SEQUENCE:
					// The sequence message triggers a single bulk lookup of every hash collected
					// from the snapshots parsed so far.
					retrieveNormalisedStrings();
					break;
			}
		} catch (Exception exception) {
			log.error("Consuming a message failed: " + ADKException.getUserFriendlyMessage(exception), exception);
		}
	}

	private void retrieveNormalisedStrings() {
		// With no hash values seen, no lookup is made and lookupNormalisedString keeps returning
		// null.
		if (normalisedStringHashSet != null) {
			normalisedStringMap = historicalDataRetriever.retrieveNormalisedStrings(normalisedStringHashSet);
		}
	}

	/* ------------------- end HistoricalDataConsumer -----------------------------------------*/

	@Override
	public void consumeErrorMessage(Message pErrorMsg, Exception pException) {
		// Only the first error text and the first exception are kept; later ones are ignored.
		if (errorMsg == null) errorMsg = pErrorMsg.getProperty("ErrorDetails");
		if (exception == null) exception = pException;
	}

	/* ----------------------- Called from the inner classes ------------------------- */
	String lookupNormalisedString(String hashKey) {
		// Before the lookup has run, or when no hashes were stored, every hash resolves to null.
		if (normalisedStringMap == null) {
			if (log.isDebug()) log.debug(this + ".lookupNormalisedString - no string for hash " + hashKey);
			return null;
		}
		return normalisedStringMap.get(hashKey);
	}

	void storeHashValue(String hashKey) {
		if (normalisedStringHashSet == null) {
			//Takes a power of 2 values, so this is 2^10
			normalisedStringHashSet = new HashSet<>(1024);
		}

		normalisedStringHashSet.add(hashKey);
	}

	@Override
	public String toString() {
		return "HistoricalDataTransformer(" + id + " " + historicalDataRetriever.toShortString() + ")";
	}

	private void consumeHistoricalSnapshot(Message message) throws ADKException {
		if (log.isDebug()) log.debug(this + ".consumeHistoricalSnapshot(" + Strings.shortenedString(message.toCompleteString(), 100) + ")");
		Element element = message.toXMLElement();
		Element adkData = element.getChild("ADK.Data");

		// A message without an "ADK.Data" child carries no samples and can only become a down-time
		// record.
		if (adkData == null) {
			//Only do this if publishDownTime has been requested
			if (publishDownTime) {
				// A status that is missing or false marks a disconnected period, which is kept as
				// an error DataSet.
				boolean status = Boolean.parseBoolean(message.getProperty("status", GeneralConstants.BOOLEAN_FALSE));
				if (!status) {
					dataSetList.add(new DataSet(message));
				}
			}
		} else {
			DataSet dataSet = new DataSet(adkData);
			// Samples with mismatched column lengths cannot be aligned row by row, so they are
			// logged and dropped rather than rendered.
			if (dataSet.isAnyColumnADifferentSize()) {
				log.error("Sample has different column sizes " + dataSet);
			} else {
				if (dataSet.isKeyed()) keyedData = true;
				dataSet.collectKeyValues(keyValues);
				dataSetList.add(dataSet);
			}
		}
	}

	Integer lookupString(String string) {
		// Assigns references in order of first use. For example, "a", then "b", then "a" again
		// gives 0, 1 and 0.
		Integer referenceInteger = stringToRefMap.get(string);
		if (referenceInteger == null) {
			//Create a string for this new reference
			referenceInteger = nextReferenceNumber++;
			stringToRefMap.put(string, referenceInteger);
			refToStringMap.put(referenceInteger, string);
		}
		return referenceInteger;
	}

	public void write(PrintWriter printWriter) throws Exception {
		// The JSON is always written first, so the client receives whatever was collected even
		// when an error is thrown afterwards.
		JSONUtil.mapper.writeValue(printWriter, json);
		if (errorMsg != null) {
			// A retriever timeout message is matched case-insensitively and mapped to a
			// client-timeout HTTP error.
			if (errorMsg.toLowerCase().contains("the query has timed out")) {
				throw new WebException(HTTPError.HTTP_CLIENT_TIMEOUT, errorMsg);
			} else if (exception != null) {
				throw exception;
			} else {
				throw new ADKException(errorMsg);
			}
		}
	}

	public boolean isEmptyData() {
		// dataSetList is empty
		if (null == dataSetList || dataSetList.isEmpty()) {
			return true;
		}
		// if not empty, then check if dataColumnMap is also empty
		else if (dataSetList.size() == 1) {
			return dataSetList.get(0).isEmptyDataColumnMap();
		}
		else {
			return false;
		}
	}


	/* -------------------- start ProcedureResultHandler interface ---------------------------- */

	@Override
	public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult, Arguments arguments, Procedure procedure) {
		// Each result is parsed and filtered like a snapshot, and then every data set held so far
		// is rendered again into the same json node.
		DataSet dataSet = new DataSet(procedureResult);
		if (dataSet.isAnyColumnADifferentSize()) {
			log.error("Sample has different column sizes " + dataSet);
		} else {
			if (dataSet.isKeyed())
				keyedData = true;

			dataSet.collectKeyValues(keyValues);
			dataSetList.add(dataSet);
		}
		
		try {
			if (keyedData) {
				List<String> requiredKeyValues = new ArrayList<String>();
				// Same key selection as retrieveData: the top keys of the newest data set, or else
				// every key seen.
				if (Strings.isNotEmpty(topColumnName) && !dataSetList.isEmpty()) {
					//Use the column as the criteria to get the top values
					requiredKeyValues = dataSetList.get(dataSetList.size() - 1).findTopKeyValues();
				} else {
					//Get all the key values
					requiredKeyValues.addAll(keyValues);
				}

				for (DataSet tmpdataSet : dataSetList) {
					tmpdataSet.addDataSetToJSON(requiredKeyValues);
				}
			} else {
				if (Strings.isNotEmpty(topColumnName)) {
					throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Data has no key; can't get top values");
				}

				for (DataSet tmpdataSet : dataSetList) {
					tmpdataSet.addDataSetToJSON(null);
				}
			}
		} catch (Exception e) {
			// Errors are only logged, and the permit below is still released, so a waiting caller
			// is not left blocked by a failed render.
			log.error("HistoricalDataTransformer.handleProcedureResult(): ", e);
		}
		// Wakes acquireProcedureResult; the return value is constant.
		availableProcedureResult.release();
		return false;
	}

	/* ---------------------- end ProcedureResultHandler interface ---------------------------- */
	
	/*
	 * Wait max 15 seconds for the ProcedureResultHandler interface's implementation to release the data into JSON
	 */
	public void acquireProcedureResult() {
		try {
			final int MAX_TIMES = 3;
			// Tries up to three times, sleeping five seconds after each failed try, for about
			// fifteen seconds in all. A permit released during the last sleep is not taken, and a
			// timeout is not reported to the caller.
			for (int i = 0; i < MAX_TIMES && !availableProcedureResult.tryAcquire();i++) {
				Thread.sleep(5000);
			}
		} catch (InterruptedException e) {
			log.error("HistoricalDataTransformer.acquireProcedureResult(): ", e);			
		}
	}

	public void setUseReferences(boolean pUseReferences) {
		useReferences = pUseReferences;
	}

	/**
	 * DataSet contains the data for one point in time.
	 */
	class DataSet {
		private CaseInsensitiveHashMap<DataColumn> dataColumnMap = new CaseInsensitiveHashMap<>();
		private DataColumn keyColumn = null;
		private long time;
		private String error;

		public DataSet(Element adkData) throws ADKException {
			// Stays -1 when there is no "_errorcode" column or its "t" attribute cannot be read as
			// a number.
			time = -1;
			//Retrieve the _errorcode column first to get the timestamp
			for (Element columnElement : XMLHelper.cast(adkData.getChildren("c"))) {
				String name = columnElement.getAttributeValue("n");
				if (name.equals("_errorcode")) {
					time = NumberUtils.parseLong(columnElement.getAttributeValue("t"), -1);
					break;
				}
			}

			for (Element columnElement : XMLHelper.cast(adkData.getChildren("c"))) {
				String name = columnElement.getAttributeValue("n");
				// Standard columns are skipped by name before any DataColumn is built. If several
				// columns carry the key flag, the last one becomes the key.
				if (AbstractColumn.isStandardColumn(name))
					continue;

				DataColumn dataColumn = new DataColumn(columnElement);
				if (dataColumn.isNotStandardColumn()) {
					dataColumnMap.put(dataColumn.getName(), dataColumn);
					if (dataColumn.isKeyColumn()) keyColumn = dataColumn;
				}
			}
		}

		public DataSet(Message message) {
			time = NumberUtils.parseLong(message.getProperty("TimeStamp", "-1"), -1);
			// The description defaults to an empty string, so the error is never null here and the
			// set always renders as disconnected.
			error = message.getProperty("description", "");
		}

		public DataSet(ProcedureResult procedureReslut) {
			time = -1;

			//Retrieve the _errorcode column first to get the timestamp
			Collection<Column> columns = procedureReslut.getOutputColumns();
			for (Column column : columns) {
				String name = column.getName();
				if (name.equals("_errorcode")) {
					time = column.getTimeStamp();
					break;
				}
			}

			// Key membership is decided by comparing each column's name case-insensitively with
			// this unqualified name.
			String keyColumnName = procedureReslut.getUnqualifiedKeyColumnName();			
			for (Column column : columns) {
				DataColumn dataColumn = new DataColumn(column, keyColumnName);
				if (dataColumn.isNotStandardColumn()) {
					dataColumnMap.put(dataColumn.getName(), dataColumn);
					if (dataColumn.isKeyColumn())
						keyColumn = dataColumn;
				}
			}
		}
		
		public List<String> findTopKeyValues() throws ADKException {
			// Looks the column up case-insensitively, then ranks its rows and reads the matching
			// keys from the key column.
			DataColumn topColumn = dataColumnMap.get(topColumnName);
			if (topColumn == null) {
				throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Top column " + topColumnName + " does not exist");
			}
			if (keyColumn == null) throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Data has no key; can't get top values");
			return topColumn.findTopKeyValues(keyColumn);
		}

		public boolean isKeyed() {
			return keyColumn != null;
		}

		public void collectKeyValues(Set<String> keySet) {
			if (keyColumn != null) {
				keyColumn.addKeyValues(keySet);
			}
		}

		public void addDataSetToJSON(List<String> keyValues) throws ADKException {
			if (isKeyed() && (keyColumn == null)) throw new ADKException("Missing key column");
			ObjectNode data = JSONUtil.mapper.createObjectNode();
			// Every entry gets a "Time", which may be -1 when no timestamp was found.
			data.put("Time", time);

			if (error == null) {
				// The columns filter is applied here, at render time. A null key list selects the
				// single-row unkeyed form.
				for (DataColumn dataColumn : dataColumnMap.values()) {
					if (isRequiredColumn(dataColumn.getName())) {
						dataColumn.addDataToJSON(data, keyValues, keyColumn);
					}
				}
			} else {
				data.put("Message", error);
				data.put("Disconnected", true);
			}

			json.withArray("Data").add(data);
		}

		private boolean isRequiredColumn(String pName) {
			//If this is null or empty it means that all columns are to be output
			if (columns == null || columns.length == 0) return true;

			for (String requiredColumnName : columns) {
				if (requiredColumnName.equalsIgnoreCase(pName)) return true;
			}

			return false;
		}

		public boolean isAnyColumnADifferentSize() {
			int size = -1;

			for (DataColumn dataColumn : dataColumnMap.values()) {
				// Empty columns are ignored, and the first non-empty column sets the expected
				// length. For example, lengths 3, 0, 3 pass, while 3 then 2 fail.
				if (dataColumn.size() > 0) {
					if ((size > 0) && (size != dataColumn.size())) return true;
					if (size < 0) size = dataColumn.size();
				}
			}

			return false;
		}

		@Override
		public String toString() {
			if (error == null) {
				StringBuilder sb = new StringBuilder();
				for (DataColumn dataColumn : dataColumnMap.values()) {
					sb.append(dataColumn.getName());
					sb.append(",");
				}
				return "DataSet(@ " + TimeUtils.toDeveloperDateTimeString(time) + ", columns=" + sb + ")";
			} else {
				return "DataSet(@ " + TimeUtils.toDeveloperDateTimeString(time) + ", error " + error + ")";
			}
		}
		
		public boolean isEmptyDataColumnMap() {
			// A map whose columns all have zero rows also counts as empty.
			if (null == dataColumnMap || dataColumnMap.isEmpty()) {
				return true;
			}
			for (DataColumn dataColumn : dataColumnMap.values()) {
				if (dataColumn.size() != 0) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Sorting a list of these orders rows by numeric value, highest first, because compareTo
	 * compares the other value against this one.
	 */
	class SortableValue implements Comparable<SortableValue> {
		double value;
		int index;

		public SortableValue(Object pValue, int pIndex) {
			index = pIndex;
			if (pValue != null) {
				// The number is parsed from the object's toString text, and a null object leaves
				// the value at 0.
				value = NumberUtils.parseDouble(pValue.toString(), 0);
			}
		}

		@Override
		public int compareTo(SortableValue otherValue) {
			double other = otherValue.value;
			if (other > value) return 1;
			if (other < value) return -1;
			return 0;
		}

		public int getIndex() {
			return index;
		}

		public String toString() {
			return "SortableValue(" + value + " @ " + index + ")";
		}
	}

	/**
	 * DataColumn contains the data for one column in a sequence of values.
	 */
	class DataColumn {
		/**
		 * Column name as reported by the source.
		 */
		private String name;
		private List<Value> values = new ArrayList<>();
		/**
		 * Numeric type code; 1 selects reference encoding when references are on, and it is -1
		 * when the "tn" attribute is missing or unreadable.
		 */
		private int type;
		private boolean keyColumn;
		/**
		 * Maps each key text to its row, so other columns can be aligned by key. A duplicate key
		 * keeps the later row.
		 */
		private Map<Object, Integer> keyLookupMap;

		public DataColumn(Element columnElement) throws ADKException {
			name = columnElement.getAttributeValue("n");
			if (XMLHelper.isAttributeTrue(columnElement, "kc")) {
				keyColumn = true;
				keyLookupMap = new HashMap<>();
			}
			type = NumberUtils.parseInt(columnElement.getAttributeValue("tn"), -1);

			// The row counter advances for every child, including null and hash entries, so key
			// rows stay aligned with the values list.
			int v = 0;
			List<Element> elementsList = XMLHelper.cast(columnElement.getChildren());
			for (Element valuesElement : elementsList) {
				switch (valuesElement.getName()) {
					case "v":
						String value = valuesElement.getText();
						if (useReferences && (type == 1)) {
							values.add(new ReferenceValue(value));
						} else {
							values.add(new StringValue(value));
						}
						// The raw text is stored even when the value is kept as a reference, so
						// lookups by key string still work.
						if (keyColumn) keyLookupMap.put(value, v);
						break;

					case "vn":
						values.add(new NullValue());
						break;

					case "h":
						values.add(new HashValue(valuesElement.getText()));
						break;

					default:
						throw new ADKException("Unknown value attribute (" + valuesElement.getName() + ")");
				}
				v++;
			}
		}

		/**
		 * Constructor used for procedure results
		 * 
		 * @param column the procedure result column
		 * @param keyColumnName the name of the key column
		 */
		public DataColumn(Column column, String keyColumnName) {
			name = column.getName();
			keyColumn = name.equalsIgnoreCase(keyColumnName);
			if (keyColumn)
				keyLookupMap = new HashMap<>();

			type = column.getDataTypeAsInt();

			for (int row=0; row<column.size(); row++) {
				String value = column.getStringValue(row);
				// Null rows never enter the key lookup map, so such a row cannot be found by key.
				if (value == null || column.isNull(row)) {
					values.add(new NullValue());
					continue;
				}

				if (useReferences && (type == 1)) {
					values.add(new ReferenceValue(value));
				} else {
					values.add(new StringValue(value));
				}

				if (keyColumn) keyLookupMap.put(value, row);
			}
		}

		public boolean isKeyColumn() {
			return keyColumn;
		}

		public void addDataToJSON(ObjectNode jsonNode, List<String> pKeyValues, DataColumn pKeyColumn) {
			ObjectNode columnNode = JSONUtil.mapper.createObjectNode();
			columnNode.put("Name", name);
			columnNode.put("Type", type);

			// A null key list means unkeyed data, and only the first row is emitted.
			if (pKeyValues == null) {
				addUnKeyedDataToJSON(columnNode);
			} else {
				addKeyedDataToJSON(pKeyValues, pKeyColumn, columnNode);
			}

			jsonNode.withArray("Columns").add(columnNode);
		}

		private void addUnKeyedDataToJSON(ObjectNode columnNode) {
			// A missing or null first value becomes an empty string flagged in "IsNull".
			if (values.size() == 0 || values.get(0).isNull()) {
				columnNode.withArray("Value").add("");
				columnNode.withArray("IsNull").add(Boolean.TRUE);
			} else {
				values.get(0).addJSON(columnNode);
			}
		}

		private void addKeyedDataToJSON(List<String> requiredKeys, DataColumn keyColumn, ObjectNode columnNode) {
			BitSet nullFlags = new BitSet();
			boolean hasNulls = false;

			// With size variations allowed, the required keys are ignored and every stored row is
			// emitted in order. An "IsNull" array is added only when some row is null.
			if (allowSizeVariations) {
				int index = 0;
				for (Value value : values) {
					if (value.isNull()) {
						nullFlags.set(index, true);
						hasNulls = true;
					}
					value.addJSON(columnNode);
					index++;
				}
				if (hasNulls) {
					for (int i = 0; i < values.size(); i++) {
						columnNode.withArray("IsNull").add(nullFlags.get(i));
					}
				}
			} else if (isKeyColumn()) {
				// The key column emits the requested keys themselves, in request order, rather
				// than its stored rows.
				if (useReferences) {
					for (String key : requiredKeys) {
						columnNode.withArray("Refs").add(lookupString(key));
					}
				} else {
					for (String key : requiredKeys) {
						columnNode.withArray("Value").add(key);
					}
				}
			} else {
				// Other columns are aligned to the requested keys. For example, with keys [A, B],
				// where A is row 0 holding "x" and B is absent, this gives Value ["x", ""] and
				// IsNull [false, true].
				int keyNumber = 0;
				for (String key : requiredKeys) {
					Value value = null;
					int index = keyColumn.lookupKey(key);
					if (index >= 0 && index < values.size()) {
						value = values.get(index);
					}
					if (value == null || value.isNull()) {
						nullFlags.set(keyNumber, true);
						hasNulls = true;
						columnNode.withArray("Value").add("");
					} else {
						value.addJSON(columnNode);
					}
					keyNumber++;
				}
				if (hasNulls) {
					for (int i = 0; i < keyNumber; i++) {
						columnNode.withArray("IsNull").add(nullFlags.get(i));
					}
				}
			}
		}

		private int lookupKey(Object key) {
			// Returns -1 when called on a column that is not the key, or when the key is unknown;
			// callers treat -1 as a null cell.
			if (!keyColumn) return -1;
			Integer index = keyLookupMap.get(key);
			if (index == null) return -1;

			return index;
		}

		public List<String> findTopKeyValues(DataColumn keyColumn) {
			//First sort the values by descending order
			List<SortableValue> sortedValues = new ArrayList<>();
			int index = 0;
			// Rows are Value objects, so each one is ranked by the number parsed from its toString
			// text.
			for (Object value : values) {
				sortedValues.add(new SortableValue(value, index++));
			}
			// Collections.sort is stable, so rows with equal values keep their original row order.
			Collections.sort(sortedValues);

			//Now get the key values for the top - this is automatically sorted
			List<String> topKeys = new ArrayList<String>();
			int count = 0;
			for (SortableValue sortableValue : sortedValues) {
				Object value = keyColumn.keyTextAt(sortableValue.getIndex());
				if (value != null) topKeys.add(value.toString());
				// The count includes rows whose key is null, so fewer than top keys may be
				// returned. When top is 0 or less, at most one key is returned.
				count++;
				if (count >= top) break;
			}

			return topKeys;
		}

		private Object valueAt(int index) {
			if (index < 0 || index >= values.size()) return null;
			return values.get(index);
		}

		private String keyTextAt(int index) {
			Object value = valueAt(index);
			if (value == null || ((Value) value).isNull()) return null;
			// Reference values are turned back into their original strings through the shared
			// reverse map.
			if (value instanceof ReferenceValue) return refToStringMap.get(((ReferenceValue) value).referenceNo);
			return value.toString();
		}

		public boolean isNotStandardColumn() {
			return !AbstractColumn.isStandardColumn(name);
		}

		public String getName() {
			return name;
		}

		public void addKeyValues(Set<String> keySet) {
			// Only a key column contributes; null rows are skipped.
			if (keyColumn) {
				for (int i = 0; i < values.size(); i++) {
					String value = keyTextAt(i);
					if (value != null) keySet.add(value);
				}
			}
		}

		public int size() {
			return values.size();
		}

		public String toString() {
			return "DataColumn(" + name + ", " + keyColumn + ")";
		}
	}

	/**
	 * Implemented by the various column classes.
	 */
	abstract class Value {
		public abstract void addJSON(ObjectNode pColumnNode);

		public boolean isNull() {
			return false;
		}
	}

	/**
	 * Implementation for when no conversion is required.
	 */
	class StringValue extends Value {
		private String value;

		public StringValue(String pValue) {
			value = pValue;
		}

		public void addJSON(ObjectNode pColumnNode) {
			pColumnNode.withArray("Value").addPOJO(value);
		}

		public String toString() {
			return value;
		}
	}

	/**
	 * Implementation for use when String columns have been converted to references.
	 */
	class ReferenceValue extends Value {
		private Integer referenceNo;

		public ReferenceValue(String string) {
			// Registers the string while parsing, so reference numbers follow the order in which
			// strings are first met.
			referenceNo = lookupString(string);
		}

		public void addJSON(ObjectNode pColumnNode) {
			// The reference number is added as text, not as a JSON number.
			pColumnNode.withArray("Refs").addPOJO(Integer.toString(referenceNo));
		}

		public String toString() {
			return "Ref " + referenceNo + " -> " + refToStringMap.get(referenceNo);
		}
	}

	/**
	 * Implementation for use when the column values have been hashed.
	 */
	class HashValue extends Value {
		private String hash;

		public HashValue(String pHash) {
			hash = pHash;
			// Records the hash at construction so that the sequence message can fetch its text in
			// bulk.
			storeHashValue(pHash);
		}

		public void addJSON(ObjectNode pColumnNode) {
			if (useReferences) {
				Integer ref = null;
				String normalisedString = lookupNormalisedString(hash);
				// An unresolved hash is still given a reference, which points at a placeholder
				// string naming the hash.
				if (normalisedString == null) {
					ref = lookupString("Unable to find string with hash " + hash);
				} else {
					ref = lookupString(normalisedString);
				}
				pColumnNode.withArray("Refs").addPOJO(Integer.toString(ref));
			} else {
				// Without references, an unresolved hash is added as a null element.
				pColumnNode.withArray("Value").addPOJO(lookupNormalisedString(hash));
			}
		}

		public String toString() {
			return "Hash " + hash;
		}
	}

	/**
	 * Implementation for when column values are Null.
	 */
	class NullValue extends Value {
		NullValue() {
		}

		public boolean isNull() {
			return true;
		}

		public void addJSON(ObjectNode pColumnNode) {
			// Writes an empty string; whether the cell counts as null is carried separately
			// through isNull and the "IsNull" arrays.
			pColumnNode.withArray("Value").addPOJO("");
		}

		public String toString() {
			return "<Null>";
		}
	}

	/**
	 * This class enables accessing the inner class called TestAccessor.
	 *
	 * @return a test accessor
	 */
	public TestAccessor getTestAccessor() {
		return new TestAccessor();
	}

	/**
	 * Lets tests replace the retriever and read the JSON as it is built.
	 */
	public class TestAccessor {
		public void setHistoricalDataRetriever(HistoricalDataRetriever pHistoricalDataRetriever) {
			historicalDataRetriever = pHistoricalDataRetriever;
		}

		public ObjectNode getJSON() {
			return json;
		}
	}
}
