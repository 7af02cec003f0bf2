package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.modeltests.EffectAnalysisType;
import com.qualara.ac.acregres.modeltests.ModelEffectTest;
import com.qualara.ac.acregres.modeltests.ModelTestStats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The Type III tests of some model effects, as one mapper computes them from the shared model
 * data, and the merge of the mappers' results. Each effect is kept once, by its index, so
 * getTypeIIITestStats lists the tests in the order of the model's effects.
 */
public class ModelTestTypeIIIMRResult implements ACSerializable {

	private ModelTestTypeIIISharedData sharedData = null;
	private ModelEffectsTypeIIIList effects = null;
	/** The test of each effect index; the value holds exactly one test. */
	private TreeMap<Integer, ModelTestStats> tests = new TreeMap<Integer, ModelTestStats>();

	public ModelTestTypeIIIMRResult() {
	}

	public ModelTestTypeIIIMRResult(ModelTestTypeIIISharedData sharedData, ModelEffectsTypeIIIList effects) {
		this.sharedData = sharedData;
		this.effects = effects;
	}

	/**
	 * Reads the shared data the mapper was sent.
	 */
	public ModelTestTypeIIIMRResult(DataInput sharedDataInput, ModelEffectsTypeIIIList effects) {
		try {
			this.sharedData = (ModelTestTypeIIISharedData) new ModelTestTypeIIISharedData().readObject(sharedDataInput);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		this.effects = effects;
	}

	/**
	 * Runs the Type III tests of this result's effects, F tests on the degrees of freedom the
	 * settings carry (as the directors set them) unless the settings ask for chi-square tests.
	 */
	public boolean testModelEffect() {
		if (sharedData == null || effects == null) {
			return false;
		}
		ModelEffectTest test = new ModelEffectTest(sharedData.getRegSettings(), sharedData.getModelEffect(),
				sharedData.getParamEstim(), sharedData.getFirstParams(), sharedData.getNParams(),
				EffectAnalysisType.TYPEIII, sharedData.getmPECovMatrix(), sharedData.getmXPrimeXInv(),
				sharedData.getRedundancy(), sharedData.getRegSettings().getDistributionType(),
				sharedData.getNTargetCats(), sharedData.getRedundancyXX(), sharedData.getRegSettings().getDF());
		if (sharedData.getCenteringVals() != null || sharedData.getScalingVals() != null) {
			test.setScaleValues(sharedData.getCenteringVals(), sharedData.getScalingVals());
		}
		ArrayList<Integer> indexes = new ArrayList<Integer>(effects.getModelEffectsList());
		test.setIndexOfModelEffect(indexes);
		boolean done = test.testModelEffectTypeIII();
		if (done) {
			ModelTestStats stats = test.getTypeIIITestStats();
			for (int i = 0; i < indexes.size() && i < stats.getNumberOfTests(); i++) {
				ModelTestStats one = new ModelTestStats();
				one.addTestStatsAndLMatrix(stats.getTestStats(i), stats.getLMatrix(i));
				one.addRowIndices(stats.getRowIndices(i));
				tests.put(indexes.get(i), one);
			}
		}
		return done;
	}

	/**
	 * Adds the tests of another result; an effect both hold (the intercept every mapper tests) is
	 * kept once.
	 */
	public void merge(ModelTestTypeIIIMRResult other) {
		for (Integer index : other.tests.keySet()) {
			if (!tests.containsKey(index)) {
				tests.put(index, other.tests.get(index));
			}
		}
	}

	/**
	 * Completes the tests once the mappers' results are merged in: when an effect of this result's
	 * list has no test yet, the tests are run here from the shared data.
	 */
	public boolean computeAfterMR() {
		if (effects == null || tests.keySet().containsAll(effects.getModelEffectsList())) {
			return true;
		}
		return testModelEffect();
	}

	/**
	 * The tests of all effects held, by increasing effect index.
	 */
	public ModelTestStats getTypeIIITestStats() {
		ModelTestStats all = new ModelTestStats();
		for (ModelTestStats one : tests.values()) {
			all.merge(one);
		}
		return all;
	}

	public void writeObject(DataOutput output) throws IOException {
		output.writeInt(tests.size());
		for (Integer index : tests.keySet()) {
			output.writeInt(index);
			tests.get(index).writeObject(output);
		}
	}

	public Object readObject(DataInput input) throws IOException {
		tests = new TreeMap<Integer, ModelTestStats>();
		int n = input.readInt();
		for (int i = 0; i < n; i++) {
			int index = input.readInt();
			tests.put(index, (ModelTestStats) new ModelTestStats().readObject(input));
		}
		return this;
	}
}
