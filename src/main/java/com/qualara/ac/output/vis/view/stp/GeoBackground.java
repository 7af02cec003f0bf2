/*
 * Holds two data sets for a map view, point rows and fields and background rows and fields keyed
 * by geographic feature, and currentRequestType picks which one getRows and getFields return.
 * Background data needs two calls in order: initMapDataSource stores one template data set's field
 * specs and values, then processMapData reads a per-feature key from an external source and joins
 * it with those values. Subclasses fill the point data through processData.
 */
package com.qualara.ac.output.vis.view.stp;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vis.engine.internal.nativeImpl.BasicFactory;
import com.ibm.vis.interaction.SceneItem;
import com.qualara.output.spec.generated.TemplateFieldSpec;
import com.qualara.output.vis.common.dataprovider.OutPutDataProviderField;
import com.qualara.output.vis.common.view.ViewDataDriver;
import com.qualara.output.vis.common.view.ViewInteractivityResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * GeoBackground acts as a data provider of map connecting to the nativeMap visualization.
 **/
public class GeoBackground extends ViewDataDriver {

	/**
	 * Values for currentRequestType: GEOKEY selects the background data set, LOCATION the point
	 * data set.
	 */
	public static enum ClusterDataTypes {
		GEOKEY, LOCATION
	}

	/**
	 * Tell the data provider which kind data will be requested. GeoKey means request the data for nativeMap,
	 * and LOCATION means request the data for simple cluster view.
	 */
	protected ClusterDataTypes currentRequestType = ClusterDataTypes.LOCATION;

	// data for UI
	protected List<List<Number>> bgRows;
	/**
	 * Set by createDataFields; null until processMapData has run.
	 */
	protected List<OutPutDataProviderField> bgfields;

	// data for SPD
	protected List<List<Number>> rows;
	protected List<OutPutDataProviderField> fields;

	// raw data from SPD
	protected TemplateFieldSpec[] dataFields = null;
	/**
	 * Set by initMapDataSource: column 0 holds geographic keys, column 1 the values joined to
	 * them.
	 */
	protected JSONArray dataValues = null;

	protected TemplateFieldSpec[] bgDataFields = null;

	/**
	 * A caller must set currentRequestType first, since the set not chosen may be stale or still
	 * null.
	 */
	@Override
	public List<List<Number>> getRows() {
		if (currentRequestType == ClusterDataTypes.GEOKEY)
			return this.bgRows;
		else
			return this.rows;
	}

	@Override
	public List<OutPutDataProviderField> getFields() {
		if (currentRequestType == ClusterDataTypes.GEOKEY)
			return this.bgfields;
		else
			return this.fields;
	}

	/*
	 * Override for not implementing from parent's abstract method. (non-Javadoc)
	 * @see com.qualara.output.vis.common.view.ViewDataDriver#processData(java.lang.String, java.lang.Object)
	 */
	@Override
	public void processData(String sourceID, Object param) {

	}

	/*
	 * Override for not implementing from parent's abstract method. (non-Javadoc)
	 * @see com.qualara.output.vis.common.view.ViewDataDriver#getEventRawData(java.lang.String,
	 * com.ibm.vis.interaction.SceneItem[])
	 */
	@Override
	public ViewInteractivityResult getEventRawData(String event, SceneItem[] items) {
		return null;
	}

	/**
	 * Must run before processMapData, which reads both bgDataFields and dataValues; an index past
	 * the template array throws.
	 */
	public void initMapDataSource(int dataArrayIndex) {
		bgDataFields = this.templateDataArray[dataArrayIndex].fields;
		dataValues = (JSONArray) templateDataArray[dataArrayIndex].values;
	}

	/**
	 * Reads "sourceId", "dataKey" and "externalSourceId" from param. With no external source the
	 * map stays null, so fields are rebuilt but bgRows keeps its previous content.
	 */
	public void processMapData(String sourceID, Object param) {
		String sourceId = (String) BasicFactory.getItem(param, "sourceId");
		String dataKey = (String) BasicFactory.getItem(param, "dataKey");
		String externalSourceId = (String) BasicFactory.getItem(param, "externalSourceId");
		JSONObject externalSource = this.extSourceProvider.getExternalSource(externalSourceId);
		String externalDataKey = null;

		Map<Integer, Object> externalDataValues = null;
		if (externalSource != null) {
			externalDataKey = (String) BasicFactory.getItem(externalSource, "key");
			externalDataValues = readGeoKeyPropertiesFromExternalSource(externalSource, externalDataKey);
		}

		createDataFields(sourceId, dataKey, externalDataValues);
		createDataRows(sourceId, externalDataValues);
	}

	/**
	 * Maps each feature's position in the "features" array of the source's "value" object to that
	 * feature's property named geoKey; without a features array the map is empty.
	 */
	private Map<Integer, Object> readGeoKeyPropertiesFromExternalSource(JSONObject externalSource, String geoKey) {

		Map<Integer, Object> geoKeyProperties = new HashMap<Integer, Object>();
		JSONArray geoFeatures = (JSONArray) BasicFactory.getItem(BasicFactory.getItem(externalSource, "value"), "features");
		if (geoFeatures != null) {
			for (int i = 0; i < BasicFactory.getJSONArraySize(geoFeatures); i++) {
				Object value = BasicFactory.getItem(BasicFactory.getItem(BasicFactory.getArrayItem(geoFeatures, i), "properties"), geoKey);

				geoKeyProperties.put(i, value);
			}
		}
		return geoKeyProperties;
	}

	/**
	 * One row per feature: its key as a double, then the value found for it. Example: feature keys
	 * 11 and 12 with column 0 [12] and column 1 [7] give rows [11, NaN] and [12, 7].
	 */
	private void createDataRows(String sourceId, Map<Integer, Object> externalDataValues) {
		if (null != externalDataValues) {
			List<List<Number>> tmpRows = new ArrayList<List<Number>>();

			Iterator<Entry<Integer, Object>> propertieskeys = externalDataValues.entrySet().iterator();
			while (propertieskeys.hasNext()) {

				Boolean geoKeyMatched = false;
				Entry<Integer, Object> entry = propertieskeys.next();
				Double geoKeyMatchId = parseObjectAsDouble(entry.getValue());
				Integer geoKeyMatchValue = null;

				List<Number> tmpRow = new ArrayList<Number>();
				JSONArray sourceKeys = (JSONArray) BasicFactory.getArrayItem(dataValues, 0);
				JSONArray sourceValues = (JSONArray) BasicFactory.getArrayItem(dataValues, 1);
				for (int i = 0; i < BasicFactory.getJSONArraySize(sourceKeys); i++) {

					Double sourceKey = parseObjectAsDouble(BasicFactory.getArrayItem(sourceKeys, i));
					// Exact double comparison; the first matching key is used.
					if (geoKeyMatchId.doubleValue() == sourceKey.doubleValue()) {

						geoKeyMatchValue = parseObjectAsInt(BasicFactory.getArrayItem(sourceValues, i));
						geoKeyMatched = true;
						break;
					}
				}
				if (geoKeyMatched) {
					tmpRow.add(geoKeyMatchId);
					tmpRow.add(geoKeyMatchValue);
				} else {
					tmpRow.add(geoKeyMatchId);
					// NaN marks a feature with no value in the source data.
					tmpRow.add(Double.NaN);
				}
				tmpRows.add(tmpRow);
			}
			bgRows = tmpRows;
		}
	}

	private void createDataFields(String sourceId, String dataKey, Map<Integer, Object> externalDataValues) {

		List<OutPutDataProviderField> tempFields = new ArrayList<OutPutDataProviderField>();
		// Only the first field spec is read; its children, in order, name the background fields,
		// and without children the list is empty.
		if (bgDataFields[0] != null && bgDataFields[0].children != null) {
			TemplateFieldSpec[] sourceFields = bgDataFields[0].children;
			for (int i = 0; i < sourceFields.length; i++) {
				TemplateFieldSpec field = sourceFields[i];
				OutPutDataProviderField dpField = new OutPutDataProviderField(field.name);
				tempFields.add(dpField);
			}
		}

		bgfields = tempFields;
	}
}
