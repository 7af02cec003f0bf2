package com.qualara.ac.acpmml.common;

public enum ModelType
{
	Unknown,
	AssociationModel,
	BaselineModel,
	ClusteringModel,
	GeneralRegressionModel,
	MiningModel,
	NaiveBayesModel,
	NearestNeighborModel,
	NeuralNetwork,
	RegressionModel,
	RuleSetModel,
	SequenceModel,
	Scorecard,
	SupportVectorMachineModel,
	SpatialTemporalRegression,
	TemporalCausalModeling,
	TextModel,
	TimeSeriesModel,
	TreeModel,
	DiscriminantModel,
	
	/**
	 * fromString stops at this constant, so these extension types and any added below always
	 * resolve to Unknown; add PMML types above this line.
	 */
	Ext_Transformations,
	Ext_TSCXML,
	Ext_SplitModels,
	Ext_MultiModels,
	
	/** The Bayesian network models (self-learning and Bayes net kinds of the NaiveBayesModel tag). */
	BayesNetModel,
	/** The model that holds the PMML header and dictionaries for the top-level model. */
	RootModel;
	
	// only the PMML model types (those before Ext_Transformations) can be resolved by name
	public static ModelType fromString(String value) {
		for (ModelType t :ModelType.values()) {
			if (t == Ext_Transformations) {
				break;
			}
			if (t.name().equals(value)) {
				return t;
			}
		}
		return Unknown;
	}
}
