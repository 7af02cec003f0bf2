package com.qualara.ac.output.xmldata.pmml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.adp.AutomatedDataPreparation;
import com.qualara.ac.output.xmldata.pmml.association.AssociationModel;
import com.qualara.ac.output.xmldata.pmml.baseline.BaselineModel;
import com.qualara.ac.output.xmldata.pmml.bayesiannetwork.BayesianNetworkModel;
import com.qualara.ac.output.xmldata.pmml.bayesnetmodel.BayesNetModel;
import com.qualara.ac.output.xmldata.pmml.cluster.ClusteringModel;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataDictionary;
import com.qualara.ac.output.xmldata.pmml.dictionary.TransformationDictionary;
import com.qualara.ac.output.xmldata.pmml.gaussianprocess.GaussianProcessModel;
import com.qualara.ac.output.xmldata.pmml.generalregression.GeneralRegressionModel;
import com.qualara.ac.output.xmldata.pmml.generalregression.RegressionModel;
import com.qualara.ac.output.xmldata.pmml.mining.MiningModel;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmldata.pmml.naivebayes.NaiveBayesModel;
import com.qualara.ac.output.xmldata.pmml.nearestneighbor.NearestNeighborModel;
import com.qualara.ac.output.xmldata.pmml.neuralnetwork.NeuralNetwork;
import com.qualara.ac.output.xmldata.pmml.scorecard.Scorecard;
import com.qualara.ac.output.xmldata.pmml.supportvectormachine.SupportVectorMachineModel;
import com.qualara.ac.output.xmldata.pmml.text.TextModel;
import com.qualara.ac.output.xmldata.pmml.timeseries.TimeSeriesModel;
import com.qualara.ac.output.xmldata.pmml.tree.TreeModel;
import com.qualara.ac.output.xmldata.ruleset.RuleSetModel;
import com.qualara.ac.output.xmldata.sequence.SequenceModel;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

/**
 * Root of a PMML document, holding the header, the data and transformation dictionaries, one field
 * per model type, and the document-level extension. Setters store values as given. Nothing here
 * checks that only one model field is set, so readers test each getter for null.
 */
@Copyright
public class PMML {
	
	/**
	 * Stored and returned as given, and no other field is derived from it.
	 */
	private String mPMML;

	private Header header;
	
	private DataDictionary dataDictionary;

	private TransformationDictionary transformationDictionary;
	
	private AssociationModel associationModel;
	
	/**
	 * BayesianNetworkModel is held directly here. BayesNetModel, a separate type, is only reached
	 * through the extension.
	 */
	private BayesianNetworkModel bayesianNetworkModel;
	
	private BaselineModel baselineModel;

	private ClusteringModel clusteringModel;
	
	private GaussianProcessModel gaussianProcessModel;
	
	private GeneralRegressionModel generalRegressionModel;
	
	private MiningModel miningModel;
	
	private ModelExplanation modelExplanation;
	
	private NaiveBayesModel naiveBayesModel;
	
	private NearestNeighborModel nearestNeighborModel;
	
	private NeuralNetwork neuralNetwork;
	
	private RegressionModel regressionModel;
	
	private RuleSetModel ruleSetModel;
	
	private SequenceModel sequenceModel;
	
	private Scorecard scorecard;
	
	private SupportVectorMachineModel supportVectorMachineModel;
	
	private TextModel textModel;
	
	private TimeSeriesModel timeSeriesModel;

	/**
	 * A single tree model, kept separate from treeModelList. Setting one never fills or clears the
	 * other, so readers must check both.
	 */
	private TreeModel treeModel;

    /**
     * Document-level extension. Data preparation and the Bayes net model are read through it, so
     * both are null while it is unset.
     */
    private Extension extension;
    
    /**
     * The build task carries its own Extension, separate from the document-level one. Its Bayes
     * net settings come from that copy.
     */
    private MiningBuildTask miningBuildTask;
    
    private List<TreeModel> treeModelList;
    
    /**
     * Set independently of ruleSetModel, the same way treeModelList is kept apart from treeModel.
     */
    private List<RuleSetModel> ruleSetModelList;
	
	public String getPMML() {
		return mPMML;
	}
	public void setPMML(String pPMML) {
		mPMML = pPMML;
	}
	
	/**
	 * @return the dataDictionary
	 */
	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}
	
	
	/**
	 * @return the baselineModel
	 */
	public BaselineModel getBaselineModel() {
		return baselineModel;
	}
	/**
	 * @param pBaselineModel the baselineModel to set
	 */
	public void setBaselineModel(BaselineModel pBaselineModel) {
		baselineModel = pBaselineModel;
	}
	/**
	 * @return the gaussianProcessModel
	 */
	public GaussianProcessModel getGaussianProcessModel() {
		return gaussianProcessModel;
	}
	/**
	 * @param pGaussianProcessModel the gaussianProcessModel to set
	 */
	public void setGaussianProcessModel(GaussianProcessModel pGaussianProcessModel) {
		gaussianProcessModel = pGaussianProcessModel;
	}
	/**
	 * @return the naiveBayesModel
	 */
	public NaiveBayesModel getNaiveBayesModel() {
		return naiveBayesModel;
	}
	/**
	 * @param pNaiveBayesModel the naiveBayesModel to set
	 */
	public void setNaiveBayesModel(NaiveBayesModel pNaiveBayesModel) {
		naiveBayesModel = pNaiveBayesModel;
	}
	/**
	 * @return the nearestNeighborModel
	 */
	public NearestNeighborModel getNearestNeighborModel() {
		return nearestNeighborModel;
	}
	/**
	 * @param pNearestNeighborModel the nearestNeighborModel to set
	 */
	public void setNearestNeighborModel(NearestNeighborModel pNearestNeighborModel) {
		nearestNeighborModel = pNearestNeighborModel;
	}
	
	/**
	 * @param pDataDictionary the dataDictionary to set
	 */
	public void setDataDictionary(DataDictionary pDataDictionary) {
		dataDictionary = pDataDictionary;
	}
	
	
	
	
	/**
	 * @return the clusteringModel
	 */
	public ClusteringModel getClusteringModel() {
		return clusteringModel;
	}
	/**
	 * @param pClusteringModel the clusteringModel to set
	 */
	public void setClusteringModel(ClusteringModel pClusteringModel) {
		clusteringModel = pClusteringModel;
	}
	
	
	/**
	 * @return the transformationDictionary
	 */
	public TransformationDictionary getTransformationDictionary() {
		return transformationDictionary;
	}
	/**
	 * @param pTransformationDictionary the transformationDictionary to set
	 */
	public void setTransformationDictionary(
			TransformationDictionary pTransformationDictionary) {
		transformationDictionary = pTransformationDictionary;
	}
	
	
	/**
	 * @return the modelExplanation
	 */
	public ModelExplanation getModelExplanation() {
		return modelExplanation;
	}
	/**
	 * @param pModelExplanation the modelExplanation to set
	 */
	@Path(xpath="Extension/ModelExplanation")
	public void setModelExplanation(ModelExplanation pModelExplanation) {
		modelExplanation = pModelExplanation;
	}
	/**
	 * @return the treeModel
	 */
	public TreeModel getTreeModel() {
		return treeModel;
	}
	/**
	 * @param pTreeModel the treeModel to set
	 */
	public void setTreeModel(TreeModel pTreeModel) {
		treeModel = pTreeModel;
	}
	/**
	 * @return the treeModelList
	 */
	public List<TreeModel> getTreeModelList() {
		return treeModelList;
	}
	/**
	 * @param pTreeModelList the treeModelList to set
	 */
	public void setTreeModelList(List<TreeModel> pTreeModelList) {
		treeModelList = pTreeModelList;
	}
	/**
	 * @param pAssociationModel the associationModel to set
	 */
	public void setAssociationModel(AssociationModel pAssociationModel) {
		associationModel = pAssociationModel;
	}
	/**
	 * @return the associationModel
	 */
	public AssociationModel getAssociationModel() {
		return associationModel;
	}
	/**
	 * @return the generalRegressionModel
	 */
	public GeneralRegressionModel getGeneralRegressionModel() {
		return generalRegressionModel;
	}
	/**
	 * @param pGeneralRegressionModel the generalRegressionModel to set
	 */
	public void setGeneralRegressionModel(GeneralRegressionModel pGeneralRegressionModel) {
		generalRegressionModel = pGeneralRegressionModel;
	}
	/**
	 * @return the regressionModel
	 */
	public RegressionModel getRegressionModel() {
		return regressionModel;
	}
	
	/**
	 * @param pRegressionModel the regressionModel to set
	 */
	public void setRegressionModel(RegressionModel pRegressionModel) {
		regressionModel = pRegressionModel;
	}
	
	/**
	 * @return the timeSeriesModel
	 */
	public TimeSeriesModel getTimeSeriesModel() {
		return timeSeriesModel;
	}
	/**
	 * @param pTimeSeriesModel the timeSeriesModel to set
	 */
	public void setTimeSeriesModel(TimeSeriesModel pTimeSeriesModel) {
		timeSeriesModel = pTimeSeriesModel;
	}
	/**
	 * @return the miningModel
	 */
	public MiningModel getMiningModel() {
		return miningModel;
	}
	/**
	 * @param pMiningModel the miningModel to set
	 */
	public void setMiningModel(MiningModel pMiningModel) {
		miningModel = pMiningModel;
	}
	/**
	 * @return the neuralNetwork
	 */
	public NeuralNetwork getNeuralNetwork() {
		return neuralNetwork;
	}
	/**
	 * @param pNeuralNetwork the neuralNetwork to set
	 */
	public void setNeuralNetwork(NeuralNetwork pNeuralNetwork) {
		neuralNetwork = pNeuralNetwork;
	}

	public void setBayesianNetworkModel(BayesianNetworkModel pBayesianNetworkModel) {
		bayesianNetworkModel = pBayesianNetworkModel;		
	}
	public BayesianNetworkModel getBayesianNetworkModel() {
		return bayesianNetworkModel;
	}

	/**
	 * @return the ruleSetModel
	 */
	public RuleSetModel getRuleSetModel() {
		return ruleSetModel;
	}
	/**
	 * @param pRuleSetModel the ruleSetModel to set
	 */
	public void setRuleSetModel(RuleSetModel pRuleSetModel) {
		ruleSetModel = pRuleSetModel;
	}
	/**
	 * @return the sequenceModel
	 */
	public SequenceModel getSequenceModel() {
		return sequenceModel;
	}
	
	/**
	 * @return the ruleSetModelList
	 */
	public List<RuleSetModel> getRuleSetModelList() {
	    return ruleSetModelList;
	}
	
	/**
	 * @param pRuleSetModelList the ruleSetModelList to set
	 */
	public void setRuleSetModelList(List<RuleSetModel> pRuleSetModelList) {
		this.ruleSetModelList = pRuleSetModelList;	
	}
	
	
	/**
	 * @param pSequenceModel the sequenceModel to set
	 */
	public void setSequenceModel(SequenceModel pSequenceModel) {
		sequenceModel = pSequenceModel;
	}
	/**
	 * @return the scorecard
	 */
	public Scorecard getScorecard() {
		return scorecard;
	}
	/**
	 * @param pScorecard the scorecard to set
	 */
	public void setScorecard(Scorecard pScorecard) {
		scorecard = pScorecard;
	}
	/**
	 * @return the textModel
	 */
	public TextModel getTextModel() {
		return textModel;
	}
	/**
	 * @param pTextModel the textModel to set
	 */
	public void setTextModel(TextModel pTextModel) {
		textModel = pTextModel;
	}
	
	/**
	 * @return the supportVectorMachineModel
	 */
	public SupportVectorMachineModel getSupportVectorMachineModel() {
		return supportVectorMachineModel;
	}
	/**
	 * @param pSupportVectorMachineModel the supportVectorMachineModel to set
	 */
	public void setSupportVectorMachineModel(
			SupportVectorMachineModel pSupportVectorMachineModel) {
		supportVectorMachineModel = pSupportVectorMachineModel;
	}

    /**
     * @param pExtension the extension to set
	 */
    public void setExtension(Extension pExtension) {
        extension = pExtension;
    }
	
	/**
	 * @return the extension
	 */
	public Extension getExtension() {
		return extension;
	}

    /**
     * Returns null when no extension is set. Otherwise returns whatever the extension holds, which
     * may itself be null.
     */
    public AutomatedDataPreparation getAutomatedDataPreparation() {
        if(extension != null) {
            return extension.getAutomatedDataPreparation();
        }
        return null;
    }
	
	/**
	 * Returns null when no extension is set. This is not the bayesianNetworkModel field, which
	 * holds a different type.
	 */
	public BayesNetModel getBayesNetModel() {
		if(extension != null) {
			return extension.getBayesNetModel();
		}
		
		return null;
	}
	
	/**
	 * Bayes net settings are read from here, not from the document-level extension.
	 */
	public MiningBuildTask getMiningBuildTask() {
		return miningBuildTask;
	}
	public void setMiningBuildTask(MiningBuildTask miningBuildTask) {
		this.miningBuildTask = miningBuildTask;
	}
	public Header getHeader() {
		return header;
	}
	public void setHeader(Header header) {
		this.header = header;
	}
}
