/*
 * Parses a PMML stream once and walks every Segment element in document order. Each segment's
 * TimeSeriesModel child becomes a scoring model filed under the segment's id, and the segment's
 * weight is filed under the same id in a third map. A model whose bestFit is ARIMA goes to the
 * ARIMA map; any other goes to the exponential smoothing map.
 */
package com.qualara.ac.tsc.score.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.settings.ScoreSettings;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The models kept for one series, read from a MiningModel whose weighted segments each hold a
 * TimeSeriesModel: exponential smoothing and ARIMA models by segment id, with their weights.
 */
public class TSMiningModel {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Keyed by segment id; LinkedHashMap keeps the segments' document order when the maps are
	 * iterated.
	 */
	private final Map<String, ESScoreModel> esModels = new LinkedHashMap<String, ESScoreModel>();
	private final Map<String, AMScoreModel> amModels = new LinkedHashMap<String, AMScoreModel>();
	private final Map<String, Double> modelsWeight = new LinkedHashMap<String, Double>();

	public TSMiningModel(InputStream inputStream, ScoreSettings scoreSettings, String targetName) {
		// getElementsByTagName searches the whole document, so Segment elements at any depth are
		// taken.
		NodeList segments = ESScoreModel.parse(inputStream).getElementsByTagName("Segment");
		if (segments.getLength() == 0) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
		for (int i = 0; i < segments.getLength(); i++) {
			Element segment = (Element) segments.item(i);
			String id = segment.getAttribute("id");
			Element model = ESScoreModel.child(segment, "TimeSeriesModel");
			// Anything but an exact ARIMA bestFit, including an absent attribute read as an empty
			// string, is built as exponential smoothing.
			if ("ARIMA".equals(model.getAttribute("bestFit"))) {
				amModels.put(id, new AMScoreModel(model, scoreSettings, targetName));
			} else {
				esModels.put(id, new ESScoreModel(model, scoreSettings));
			}
			// number gives NaN when the weight attribute is missing or empty; a repeated id
			// overwrites the earlier weight.
			modelsWeight.put(id, ESScoreModel.number(segment, "weight"));
		}
	}

	public Map<String, ESScoreModel> getESMOdels() {
		return esModels;
	}

	public Map<String, AMScoreModel> getAMScoreModels() {
		return amModels;
	}

	public Map<String, Double> getModelsWeight() {
		return modelsWeight;
	}

	/**
	 * The number of models.
	 */
	public int getMingModelNum() {
		// Counts distinct segment ids, so it is less than the number of Segment elements when ids
		// repeat.
		return modelsWeight.size();
	}
}
