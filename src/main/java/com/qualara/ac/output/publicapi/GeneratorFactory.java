/*
 * Creates the generator for a model type by picking a fully qualified class name, loading it by
 * reflection and calling its constructor that takes a `StatsJsonGeneratorInput`. It returns null
 * for a null input, for an unsupported type, and for any exception during loading or construction,
 * which is logged.
 */
package com.qualara.ac.output.publicapi;

import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.common.ModelType;

public class GeneratorFactory {
	/**
	 * Creates the generator for the model type of the input; null if the
	 * type is not supported or the generator cannot be instantiated.
	 */
	public static AbstractStatsJsonGenerator createStatJsonGenerator(
            StatsJsonGeneratorInput statJsonGeneratorInput) {
		if (null == statJsonGeneratorInput)
			return null;

		try {
			// The type is read once, and every branch below compares against this local value.
			ModelType modelType = statJsonGeneratorInput.getModelType();
			// Only the branches using += build on this prefix, e.g. LE gives
			// "com.qualara.ac.output.linear.LEStatsJsonGenerator"; the others assign a full name.
			String clazzName = "com.qualara.ac.output";
			// Branches are tested in order and the first match wins. A null type matches none and
			// reaches the final else, returning null. Several types share one class:
			// `SUPPORT_VECTOR_MACHINE` with `ONE_CLASS_SVM`, and `LOGISTIC_REGRESSION` with
			// `NOMINAL_REGRESSION` and `REGRESSION`. `TIME_SERIES` and `TS` load different classes
			// from the same timeseries package.
			if (modelType == ModelType.UNKNOWN)
				clazzName = "com.qualara.ac.output.generic.UnknownModelStatsJsonGenerator";
			else if (modelType == ModelType.LE)
				clazzName += ".linear.LEStatsJsonGenerator";
			else if (modelType == ModelType.GLE)
				clazzName += ".gle.GLEStatsJsonGenerator";
			else if (modelType == ModelType.SVM)
				clazzName += ".svm.SVMStatsJsonGenerator";
			else if (modelType == ModelType.TREE)
				clazzName += ".tree.TreeStatsJsonGenerator";
			else if (modelType == ModelType.RANDOM_TREES)
				clazzName += ".rf.RTStatsJsonGenerator";
            else if (modelType == ModelType.TIME_SERIES)
                clazzName += ".timeseries.TSStatsJsonGenerator";
            else if (modelType == ModelType.EBTS)
				clazzName = "com.qualara.ac.output.ebts.EBTSStatsJsonGenerator";
            else if (modelType == ModelType.LTA)
                clazzName = "com.qualara.ac.output.lta.LTAStatsJsonGenerator";
            else if (modelType == ModelType.ADP)
                clazzName = "com.qualara.ac.output.adp.ADPStatsJsonGenerator";
            else if (modelType == ModelType.ANOMALY_DETECTION)
				clazzName = "com.qualara.ac.output.anomalydetection.ADStatsJsonGenerator";
			else if (modelType == ModelType.ASSOCIATION_RULES)
				clazzName = "com.qualara.ac.output.associationrules.ARStatsJsonGenerator";
			else if (modelType == ModelType.GENERIC_ASSOCIATION)
				clazzName = "com.qualara.ac.output.generic.GenericAssociationStatsJsonGenerator";
			else if (modelType == ModelType.GENERIC_CLUSTER)
				clazzName = "com.qualara.ac.output.generic.GenericClusterStatsJsonGenerator";
			else if (modelType == ModelType.GENERIC_GENREG)
				clazzName = "com.qualara.ac.output.generic.GenericGenRegStatsJsonGenerator";
			else if (modelType == ModelType.GENERIC_TREE)
				clazzName = "com.qualara.ac.output.generic.GenericTreeStatsJsonGenerator";
			else if (modelType == ModelType.GENERIC_NNET)
                clazzName = "com.qualara.ac.output.generic.GenericNNetStatsJsonGenerator";
			else if (modelType == ModelType.COX_REG)
				clazzName = "com.qualara.ac.output.coxreg.CoxRegStatsJsonGenerator";
            else if (modelType == ModelType.PCA_FACTOR)
                clazzName = "com.qualara.ac.output.pcafactor.PCA_FactorStatsJsonGenerator";
            else if (modelType == ModelType.DECISION_LIST)
                clazzName = "com.qualara.ac.output.decisionlist.DLStatsJsonGenerator";
            else if (modelType == ModelType.DISCRIMINANT)
                clazzName = "com.qualara.ac.output.discriminant.DSCStatsJsonGenerator";
            else if (modelType == ModelType.KNN)
                clazzName = "com.qualara.ac.output.knn.KNNStatsJsonGenerator";
            else if (modelType == ModelType.BAYES_NET)
                clazzName = "com.qualara.ac.output.bayesnet.BNStatsJsonGenerator";
            else if (modelType == ModelType.SEQUENCE)
                clazzName = "com.qualara.ac.output.sequence.SequenceStatsJsonGenerator";
            else if (modelType == ModelType.TS)
                clazzName = "com.qualara.ac.output.timeseries.STSStatsJsonGenerator";
            else if (modelType == ModelType.SUPPORT_VECTOR_MACHINE || modelType == ModelType.ONE_CLASS_SVM)
                clazzName = "com.qualara.ac.output.supportvectormachine.SupportVectorMachineStatsJsonGenerator";
            else if (modelType == ModelType.LOGISTIC_REGRESSION || modelType == ModelType.NOMINAL_REGRESSION || modelType == ModelType.REGRESSION)
                clazzName = "com.qualara.ac.output.lgreg.LGREGStatsJsonGenerator";
            else if (modelType == ModelType.TCM)
                clazzName = "com.qualara.ac.output.tcm.TCMStatsJsonGenerator";
            else if (modelType == ModelType.STP)
                clazzName = "com.qualara.ac.output.stp.STPStatsJsonGenerator";
            else if (modelType == ModelType.SLRM)
                clazzName = "com.qualara.ac.output.slrm.SLRMStatsJsonGenerator";
            else if (modelType == ModelType.GENERIC_SIMEVAL)
                clazzName = "com.qualara.ac.output.generic.GenericSimeEvalStatsJsonGenerator";
            else
                return null;
            // `Class.forName` throws `ClassNotFoundException` for a name that is not on the
            // classpath, so a missing class ends in the catch below rather than in the null
            // branch.
            Class<?> jsonGenearator = Class.forName(clazzName);
            if (jsonGenearator == null)
                return null;
            else
                return (AbstractStatsJsonGenerator) Class.forName(clazzName).getDeclaredConstructor(StatsJsonGeneratorInput.class).newInstance(statJsonGeneratorInput);
		} catch ( Exception e )	{
			// The model type is logged through `toString()`. This line is reached only after a
			// non-null type matched a branch, because a null type has already returned.
			LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("modelType",statJsonGeneratorInput.getModelType().toString()).
			        logError("exception");
		}

		return null;
	}
}
