package com.qualara.ac.tree.chaid.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.tree.ChaidTree;
import com.qualara.ac.tree.chaid.tree.Node;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The mapper implementation. This class maintains the mapper processing logic.
 * 
 */
public class Mapper {
	/**
	 * Returns the copyright string.
	 * 
	 * @return The copyright string.
	 */
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final Logger log = Logger.getLogger(Mapper.class);
	private Settings setting = null;
	private VarList varList = null;
	private CancelInfo cancelInfo = null;
	private Encoder[] encoders = null;
	private ChaidTree tree = null;

	/**
	 * Stays false until processData sees at least one record. While false, getResult returns an
	 * empty map.
	 */
	private boolean hasRecordInIterator = false;

	/**
	 * Constructor.
	 * 
	 * @param setting
	 *            the parsed settings.
	 * @param varList
	 *            the encoders.
	 * @param cancelInfo
	 *            the cancel info.
	 */
	public Mapper(Settings setting, VarList varList, CancelInfo cancelInfo) {
		this.setting = setting;
		this.varList = varList;
		this.cancelInfo = cancelInfo;
	}

	/**
	 * Set input.
	 * 
	 * @param mapperSharedData
	 *            mapper shared data.
	 */
	public void setInput(RecordIterator mapperSharedData) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("setInput()");
		// setInput must run before processData, because the tree is null until then.
		Utility.checkCancel(cancelInfo);

		// Only the first shared-data record is read, and it must hold the serialized ChaidTree.
		tree = Utility.readObject(ChaidTree.class,
				mapperSharedData.next(), log);
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("setInput() end");
	}

	/**
	 * Processes data.
	 * 
	 * @param recordIterator
	 *            the record iterator.
	 */
	public void processData(RecordIterator recordIterator) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("processData()");
		if (!recordIterator.hasNext()) {
			hasRecordInIterator = false;
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("RECORD_NO_RECORD");
			return;
		} else
			hasRecordInIterator = true;

		List<Node> nonTerminalLeafNode = tree.getNonTerminalLeafNode();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug(nonTerminalLeafNode.size() + " non-terminal leaf nodes");
		for (Node node : nonTerminalLeafNode) {
			Predictor[] predictors = node.getPredictor();
			for (Predictor predictor : predictors) {
				// Every predictor on a non-terminal leaf is prepared before any row is seen. They
				// are finalized after the last row.
				predictor.prepareProcessData();
			}
		}

		final int numberOfVars = varList.size();
		// Encoders are indexed by position in varList, so the target, predictor and weight indexes
		// are both varList positions and record field positions.
		encoders = new Encoder[numberOfVars];
		for (int i = 0; i < numberOfVars; ++i) {
			encoders[i] = varList.getVar(i).getEncoder();
		}

		final int targetIndex = setting.getTargetIndex();
		final int[] predictorIndexes = Utility.listToIntArray(setting
				.getInputIndexList());
		final int frequencyWeightIndex = setting.getFrequencyWeightIndex();
		final int caseWeightIndex = setting.getCaseWeightIndex();

		double targetValue = 0;
		double frequencyWeight = 1.0;
		double caseWeight = 1.0;

		final int numberofPredictor = predictorIndexes.length;
		// A missing predictor is coded one past its last category. With 3 categories coded 0 to 2,
		// missing becomes 3.
		final int[] predictorMissingCatIndex = new int[numberofPredictor];
		for (int i = 0; i < numberofPredictor; ++i) {
			predictorMissingCatIndex[i] = varList.getVar(predictorIndexes[i])
					.getEncoder().getNumOfCategories();
		}

		long recordCount = 0;
		long validRecordCount = 0;

		int predictorValue[] = new int[numberofPredictor];
		while (recordIterator.hasNext()) {
			Utility.checkCancel(cancelInfo);
			recordCount++;

			Record record = recordIterator.next();
			// read target value
			targetValue = getRecordValue(record, targetIndex);
			// A row with a missing target counts in recordCount but not in validRecordCount.
			if (MissingValue.isMissing(targetValue))
				continue;

			// Rounds to the nearest whole count: 2.4 gives 2, and 0.4 gives 0, which drops the
			// row.
			frequencyWeight = (long) (getWeightFieldValue(record,
					frequencyWeightIndex) + 0.5);
			if (0 == frequencyWeight)
				continue;

			// Not rounded. A missing, zero or negative case weight drops the row.
			caseWeight = getWeightFieldValue(record, caseWeightIndex);
			if (0 == caseWeight) {
				continue;
			}

			for (int i = 0; i < numberofPredictor; ++i) {
				double v = getRecordValue(record, predictorIndexes[i]);
				if (MissingValue.isMissing(v)) {
					v = predictorMissingCatIndex[i];
				}
				// This buffer is reused across rows, and every slot is overwritten for each row.
				predictorValue[i] = (int) v;
			}

			// Each row descends from the root. The value passed at each split is the one for that
			// node's split variable.
			Node node = assignRecordToNode(tree.getRootNode(), predictorValue);
			// rows that reach no non-terminal leaf node are not processed
			if (node != null) {
				Predictor[] predictors = node.getPredictor();
				int numberOfPredictor = predictors.length;
				// predictorValue[i] goes to predictors[i], pairing them by position.
				for (int i = 0; i < numberOfPredictor; ++i) {
					predictors[i].processData(predictorValue[i], targetValue,
							frequencyWeight, caseWeight);
				}
			}

			// Counted even when the row reached no non-terminal leaf.
			++validRecordCount;
		}

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("record_count: " + recordCount + ", valid_record_count: "
					+ validRecordCount);

		for (Node node : tree.getNonTerminalLeafNode()) {
			Predictor[] predictors = node.getPredictor();
			for (Predictor predictor : predictors) {
				predictor.finalizeDataProcess();
			}
		}
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("processData() end");
	}

	/**
	 * Returns the map result.
	 * 
	 * @return map result.
	 */
	public Map<String, ACSerializable> getResult() {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("getResult()");
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		if (hasRecordInIterator) {
			List<Node> nodes = tree.getNonTerminalLeafNode();
			for (Node node : nodes) {
				for (Predictor predictor : node.getPredictor()) {
					// Entries are keyed by the predictor key's short string, so predictors with
					// equal short strings overwrite each other.
					String key = predictor.getKey().toShortString();
					MapperResult mapperResult = new MapperResult(predictor);
					result.put(key, mapperResult);
				}
			}
		}
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("getResult() end");
		return result;
	}

	/**
	 * Gets the record value in the specified index.
	 * 
	 * @param record
	 *            the data record
	 * @param index
	 *            the index of the field to be retrieved
	 * @return the values.
	 */
	private double getRecordValue(Record record, int index) {
		return encoders[index].encodeConst(record.getField(index));
	}

	/**
	 * If the weight variable index is -1, returns 1.0.
	 * 
	 * @param record
	 *            the data record.
	 * @param varIndex
	 *            the index of the weight variable. May be -1 if no weight
	 *            variable used.
	 * @return the value of the field if it's not missing or invalid; 0
	 *         otherwise.
	 */
	private double getWeightFieldValue(Record record, int varIndex) {
		// An index of -1 means no weight variable, so every row gets weight 1.0.
		double value = 1.0;
		if (varIndex != -1) {
			value = getRecordValue(record, varIndex);
			if (MissingValue.isMissing(value) || value <= 0) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Assigns the record to the node.
	 * 
	 * @param treeNode
	 *            the node to be considered.
	 * @param predictorValue
	 *            the predictors values of the record.
	 * @return the T_i node to which the record is assigned.
	 */
	private Node assignRecordToNode(Node treeNode, int[] predictorValue) {
		// Returns null when the path ends at a terminal leaf or at a missing child.
		Node ret = null;
		if (treeNode != null) {
			if (treeNode.isLeaf()) {
				if (treeNode.isNonTerminalLeaf()) {
					ret = treeNode;
				}
			} else {
				// getSplitVarIndex is used as a position in predictorValue, so it counts among the
				// predictors, not the record fields.
				Node child = treeNode
						.getChildNodeBySplitVarValue(predictorValue[treeNode
								.getSplitVarIndex()]);
				ret = assignRecordToNode(child, predictorValue);
			}
		}
		return ret;
	}

}
