/*
 * Holds the top-level sections of a PMML document: a data dictionary, a transformation dictionary,
 * a model explanation, and one slot for each model kind (clustering, mining, tree, association,
 * general regression, time series). Every section is a plain getter and setter pair over a private
 * field, with no validation, copying or checks across fields. Every field starts null, so a
 * section never set reads back as null, and nothing stops several model slots from being filled at
 * once.
 */
package com.qualara.ac.output.xmldata.pmml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.association.AssociationModel;
import com.qualara.ac.output.xmldata.pmml.cluster.ClusteringModel;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataDictionary;
import com.qualara.ac.output.xmldata.pmml.dictionary.TransformationDictionary;
import com.qualara.ac.output.xmldata.pmml.generalregression.GeneralRegressionModel;
import com.qualara.ac.output.xmldata.pmml.mining.MiningModel;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmldata.pmml.timeseries.TimeSeriesModel;
import com.qualara.ac.output.xmldata.pmml.tree.TreeModel;
import com.qualara.ac.output.xmlhelper.annotation.Path;

@Copyright
public class PMML {
	/**
	 * Starts null like every field here, and setDataDictionary stores whatever it is given, null
	 * included.
	 */
	private DataDictionary dataDictionary;
	private TransformationDictionary transformationDictionary;
	/**
	 * The model fields are independent, so setting one leaves the others as they were.
	 */
	private ClusteringModel clusteringModel;
	private MiningModel miningModel;
	private ModelExplanation modelExplanation;
	private TreeModel treeModel;
	private AssociationModel associationModel;
	private GeneralRegressionModel generalRegressionModel;
	private TimeSeriesModel timeSeriesModel;

	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}

	public void setDataDictionary(DataDictionary dataDictionary) {
		this.dataDictionary = dataDictionary;
	}

	public ClusteringModel getClusteringModel() {
		return clusteringModel;
	}

	public void setClusteringModel(ClusteringModel clusteringModel) {
		this.clusteringModel = clusteringModel;
	}

	public TransformationDictionary getTransformationDictionary() {
		return transformationDictionary;
	}

	public void setTransformationDictionary(TransformationDictionary transformationDictionary) {
		this.transformationDictionary = transformationDictionary;
	}

	public ModelExplanation getModelExplanation() {
		return modelExplanation;
	}

	/**
	 * This is the only member in the class with an explicit path, Extension/ModelExplanation,
	 * which differs from the field's plain name.
	 */
	@Path(xpath="Extension/ModelExplanation")
	public void setModelExplanation(ModelExplanation modelExplanation) {
		this.modelExplanation = modelExplanation;
	}

	public TreeModel getTreeModel() {
		return treeModel;
	}

	public void setTreeModel(TreeModel treeModel) {
		this.treeModel = treeModel;
	}

	public void setAssociationModel(AssociationModel associationModel) {
		this.associationModel = associationModel;
	}

	public AssociationModel getAssociationModel() {
		return associationModel;
	}

	public GeneralRegressionModel getGeneralRegressionModel() {
		return generalRegressionModel;
	}

	public void setGeneralRegressionModel(GeneralRegressionModel generalRegressionModel) {
		this.generalRegressionModel = generalRegressionModel;
	}

	public TimeSeriesModel getTimeSeriesModel() {
		return timeSeriesModel;
	}

	public void setTimeSeriesModel(TimeSeriesModel timeSeriesModel) {
		this.timeSeriesModel = timeSeriesModel;
	}

	/**
	 * Returns null until setMiningModel has stored a value.
	 */
	public MiningModel getMiningModel() {
		return miningModel;
	}

	public void setMiningModel(MiningModel miningModel) {
		this.miningModel = miningModel;
	}
}
