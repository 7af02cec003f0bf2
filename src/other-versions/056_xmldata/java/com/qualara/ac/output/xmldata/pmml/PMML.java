/*
 * Root object of a parsed PMML document. It holds the data and transformation dictionaries, a
 * model explanation, and at most one clustering, tree and association model each. Every member is
 * a plain field with a getter and setter, so any model that is never set stays null. Of these
 * setters, only setModelExplanation carries a path.
 */
package com.qualara.ac.output.xmldata.pmml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.association.AssociationModel;
import com.qualara.ac.output.xmldata.pmml.cluster.ClusteringModel;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataDictionary;
import com.qualara.ac.output.xmldata.pmml.dictionary.TransformationDictionary;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmldata.pmml.tree.TreeModel;
import com.qualara.ac.output.xmlhelper.annotation.Path;

@Copyright
public class PMML {
    private DataDictionary dataDictionary;
    private TransformationDictionary transformationDictionary;
    private ClusteringModel clusteringModel;
    private ModelExplanation modelExplanation;
    private TreeModel treeModel;
    private AssociationModel associationModel;

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    public void setDataDictionary(DataDictionary pDataDictionary) {
        this.dataDictionary = pDataDictionary;
    }

    public ClusteringModel getClusteringModel() {
        return clusteringModel;
    }

    public void setClusteringModel(ClusteringModel pConstellationMap) {
        this.clusteringModel = pConstellationMap;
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
     * The xpath places ModelExplanation inside the PMML Extension element rather than directly
     * under PMML.
     */
    @Path(xpath = "Extension/ModelExplanation")
    public void setModelExplanation(ModelExplanation pModelExplanation) {
        this.modelExplanation = pModelExplanation;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void setAssociationModel(AssociationModel pModel) {
        this.associationModel = pModel;
    }

    public AssociationModel getAssociationModel() {
        return associationModel;
    }

}
