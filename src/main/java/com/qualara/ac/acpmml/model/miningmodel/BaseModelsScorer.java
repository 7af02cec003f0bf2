/*
 * Scores each segment's model on the same input and joins their output fields into one record in
 * segment order. Descriptors are collected in that same order, so each field lines up with its
 * descriptor.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class BaseModelsScorer extends MultiModelScorer {

	/**
	 * Constructor for a scorer of the given mining model.
	 * 
	 * @param model
	 */
	public BaseModelsScorer(MiningModel model) {
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {

		// Unlike the other scorers, this does not call super.score; each segment model is scored
		// directly below.
		final OutputRecord record = getOutputRecord();
		final List<Segment> segments = ((SegmentationMiningModel) model).segmentation
				.getSegments();

		int index = 0;
		for (int i = 0; i < segments.size(); i++) {
			final Segment seg = segments.get(i);
			final ScoreModel baseModel = seg.getModelElement();

			final OutputRecord baseOutput = (OutputRecord) baseModel.score(
					inputRecord, isEncoded);

			for (int j = 0; j < baseModel.getResultDescriptors().size(); j++) {
				// index is the running offset: if the first segment model has 2 descriptors and
				// the second has 3, they fill fields 0-1 and 2-4.
				record.setField(index + j, baseOutput.getField(j));
			}
			index += baseModel.getResultDescriptors().size();
		}

		return record;
	}

	/**
	 * Get possible result descriptors by collecting those of the model of
	 * every segment.
	 * 
	 * @return Possible descriptors.
	 */
	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {

		List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();

		for (Segment seg : ((SegmentationMiningModel) model).getSegmentation()
				.getSegments()) {
			BaseModel baseModel = seg.getModelElement();
			List<ScoreResultDescriptor> d = baseModel.getResultDescriptors();

			// A segment whose model returns no descriptor list is skipped rather than adding
			// nulls.
			if (d != null) {
				descriptors.addAll(d);
			}
		}

		return descriptors;
	}

}
