package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.ResultFields;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * EmbeddedMiningModel represents a mining model with embedded models in a
 * PMML file.
 * 
 */

public class EmbeddedMiningModel extends MiningModel {

	// Embedded models of this mining model.
	private EmbeddedModels embeddedModels = null;

	@Override
	public BaseModel getBaseModel() {

		// The first embedded model stands in as the base model.
		return getEmbeddedModels().get(0);
	}

	/**
	 * Constructor for an embedded model.
	 * 
	 * @param model
	 */
	public EmbeddedMiningModel(MiningModel model) {
		// Uses an empty name and takes the variables, transformations and targets of the given
		// model, so fields resolve the same way.
		super("", model.getFunctionName(), model.getAlgorithmName(), model
				.getScorable(), model.getParent());

		this.varList = model.getVarList();
		this.transDict = model.getTransformations();
		this.parsingTransDict = model.getParsingTransformations();
		this.localTransDict = model.getLocalTransformations();
		this.target = model.getTarget();
		this.targets = model.getTargets();

	}

	/**
	 * Return a string representation of the model.
	 * 
	 * @return String representation.
	 */
	@Override
	public String toString() {
		String ret = "MiningModel [embeddedModels=, isScorable=" + isScorable
				+ "]";
		return ret;
	}

	/**
	 * Get possible result descriptors from the model depending on which models
	 * are embedded.
	 * 
	 * @return Possible descriptors.
	 */
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> descriptors = null;

		// Both branches do the same thing. The first non-null list becomes the accumulator and
		// later lists are appended to it. If every model returns null, the result is null.
		if (getEmbeddedModels().getMultipleModelMethod() == MultipleModelMethod.modelChain) {
			for (BaseModel baseModel : getEmbeddedModels()) {
				if (descriptors == null) {
					descriptors = baseModel.getResultDescriptors();
				} else {
					List<ScoreResultDescriptor> d = baseModel
							.getResultDescriptors();

					if (d != null) {
						descriptors.addAll(d);
					}
				}
			}
		} else {
			for (BaseModel baseModel : getEmbeddedModels()) {
				if (descriptors == null) {
					descriptors = baseModel.getResultDescriptors();
				} else {
					List<ScoreResultDescriptor> d = baseModel
							.getResultDescriptors();

					if (d != null) {
						descriptors.addAll(d);
					}
				}
			}

		}

		return descriptors;
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {

		// The record returned by the parent replaces the input for all later steps.
		inputRecord = super.score(inputRecord, isEncoded);

		encodedRecord.encode(inputRecord, isEncoded);

		if (getEmbeddedModels() != null) {

			// A single embedded model's output is returned as is, without the chain or select
			// field mapping.
			if (getEmbeddedModels().size() == 1) {
				BaseModel baseModel = getEmbeddedModels().get(0);
				return baseModel.score(inputRecord, isEncoded);
			} else {

				MultipleModelMethod multipleModelMethod = this
						.getEmbeddedModels().getMultipleModelMethod();

				switch (multipleModelMethod) {
				case modelChain:
					return scoreModelChain(inputRecord, getEmbeddedModels(),
							isEncoded);
				// Any method other than modelChain is scored as a selection.
				default:
					return scoreModelSelect(inputRecord, getEmbeddedModels(),
							isEncoded);

				}
			}
		} else {

			// setEmbeddedModels must be called before scoring.
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

	}

	private OutputRecord scoreModelChain(Record inputRecord,
			EmbeddedModels embeddedModels, boolean isEncoded) {

		OutputRecord record = getOutputRecord();

		List<BaseModel> models = embeddedModels.getEmbeddedModels();

		// The chained record grows with each model's output, so later models can read earlier
		// results.
		ChainedRecord chainedRecord = new ChainedRecord(inputRecord);

		for (BaseModel model : models) {

			OutputRecord modelOutputRecord = (OutputRecord) model.score(
					chainedRecord, isEncoded);

			// Captured before the append, this is the position of this model's first result field.
			// Example: with 5 input fields, the first model's 2 results sit at 5 and 6, and the
			// next model starts at 7.
			int index = chainedRecord.getNumFields();
			chainedRecord.addRecord(modelOutputRecord);

			ResultFields resultFields = model.getResultFields();
			if (null != resultFields) {
				for (Variable field : model.getResultFields()) {
					// Points each result field at its place in the chained record so later models
					// read it from there.
					field.setValueIndex(index++);
				}
			}

		}

		for (ScoreResultDescriptor d : desiredDescriptors) {
			// Descriptor indexes count from the end of the input fields. Example: with 5 input
			// fields, descriptor index 1 reads chained field 6.
			DataVal val = chainedRecord.getField(d.getIndex()
					+ inputRecord.getNumFields());

			record.setField(d.getIndex(), val);

		}

		return record;
	}

	private OutputRecord scoreModelSelect(Record inputRecord,
			EmbeddedModels embeddedModels, boolean isEncoded) {

		OutputRecord record = getOutputRecord();

		List<BaseModel> models = embeddedModels.getEmbeddedModels();

		for (ScoreModel model : models) {

			// Each model is prepared with this model's inputVarList, so preScore must have run
			// first.
			model.preScore(inputVarList);

			OutputRecord modelOutputRecord = (OutputRecord) model.score(
					inputRecord, isEncoded);

			// i is the position in the model's own output; d.getIndex() is the position in the
			// combined record.
			int i = 0;
			for (ScoreResultDescriptor d : modelOutputRecord
					.getResultDescriptors()) {

				DataVal val = modelOutputRecord.getField(i);
				record.setField(d.getIndex(), val);
				i++;
			}

		}

		return record;
	}

	/**
	 * Method to execute once the setup step has been finished.
	 * 
	 * @return True for success.
	 */
	@Override
	public boolean finishSetup() {

		// Asks each embedded model for its descriptors before the parent setup. The returned lists
		// are not used here.
		for (BaseModel model : embeddedModels) {
			model.getResultDescriptors();
		}

		super.finishSetup();

		return true;
	}

	/**
	 * Get the model type.
	 * 
	 * @return Model type.
	 */
	@Override
	public ModelType getType() {
		return ModelType.MiningModel;
	}

	/**
	 * Get the mining model sub type.
	 * 
	 * @return Model sub type.
	 */
	@Override
	public MiningModelType getMiningModelType() {
		return MiningModelType.embeddedModel;
	}

	/**
	 * Get the model sub type.
	 * 
	 * @return Model sub type.
	 */
	@Override
	public String getSubType() {

		// A chain reports itself as a mining model; otherwise the first embedded model's type is
		// reported.
		if (getEmbeddedModels().getMultipleModelMethod() == MultipleModelMethod.modelChain) {
			return ModelType.MiningModel.toString();
		} else {

			BaseModel baseModel = getEmbeddedModels().get(0);
			return baseModel.getType().toString();
		}

	}

	/**
	 * Perform any setup operations required before scoring, including the
	 * setting of both input and output order and descriptors.
	 * 
	 * @param inputVarList
	 *            Input variable list.
	 * @return True for success.
	 */
	@Override
	public boolean preScore(VarList inputVarList) {

		// Set up common items.
		this.inputVarList = inputVarList;

		// inputVarList is stored above so the selection scorer can pass it on. Setup stops at the
		// first embedded model that fails, leaving later ones unprepared.
		if (super.preScore(inputVarList)) {
			final EmbeddedModels models = getEmbeddedModels();

			if (null != models) {
				for (BaseModel model : models) {
					if (!model.preScore(inputVarList)) {
						return false;
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * @return the embeddedModels
	 */
	public EmbeddedModels getEmbeddedModels() {
		return embeddedModels;
	}

	/**
	 * @param embeddedModels
	 *            the embeddedModels to set
	 */
	public void setEmbeddedModels(EmbeddedModels embeddedModels) {
		this.embeddedModels = embeddedModels;
	}

	@Override
	public EncodedRecord getEncodedRecord() {
		return encodedRecord;
	}

	@Override
	public void setEncodedRecord(EncodedRecord encodedRecord) {
		this.encodedRecord = encodedRecord;
	}

}
