/*
 * Describes the linear SVM output model to the shared two-input model base. It declares which
 * tables and charts can be produced, the identifiers and type by which the model is known, and the
 * fixed list of items placed on the canvas. The constructor fills mModelSpecifications with six
 * shared specifications, each paired with an item type and its default format list.
 * buildListOfRequestItemsForCanvas requests the same six items in the same order, so adding or
 * removing an output means changing both places. Model-specific specifications go in the nested
 * enum, which findFromSpecificModelSpecification searches.
 */
package com.qualara.ac.output.svm;

import com.qualara.ac.output.common.ModelType;
import com.qualara.ac.output.publicapi.RequestResponseObjects;
import com.qualara.ac.outputcommon.model.AbstractOutputModelTwoInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * getModelId returns SPSS_SVM_LINEAR and SVMStatsJsonGenerator.componentName returns the same
 * constant, so the model and its generator share a single id string.
 */
public class OutputModel_SVM extends AbstractOutputModelTwoInputs {
    
    //Model ID
    public static final String SPSS_SVM_LINEAR = "svm";
    
    /**
     * Each entry binds this model to a shared specification, an item type and a format list.
     * Tables use Default_Table_Formats and charts use Default_Chart_Formats, so a new entry must
     * pair its item type with the matching list. The entries are copied into a new ArrayList, so
     * the list can grow or shrink later, unlike the fixed-size view that Arrays.asList returns.
     */
    public OutputModel_SVM( ) {
        //The full set of tables and charts that can be generated for this model
        mModelSpecifications = new ArrayList<ModelSpecification>(Arrays.asList( 
                new ModelSpecification(this,SHARED_MODEL_SPECIFICATIONS.table_ModelInformation,                 RequestResponseObjects.ITEM_TYPES.TABLE,    Default_Table_Formats), 
                new ModelSpecification(this,SHARED_MODEL_SPECIFICATIONS.table_RecordsSummary,                   RequestResponseObjects.ITEM_TYPES.TABLE,    Default_Table_Formats), 
                new ModelSpecification(this,SHARED_MODEL_SPECIFICATIONS.chart_PredictorImportance,              RequestResponseObjects.ITEM_TYPES.CHART,    Default_Chart_Formats), 
                new ModelSpecification(this,SHARED_MODEL_SPECIFICATIONS.chart_ObservedByPredicted,              RequestResponseObjects.ITEM_TYPES.CHART,    Default_Chart_Formats),
                new ModelSpecification(this,SHARED_MODEL_SPECIFICATIONS.table_ConfusionMatrix,                  RequestResponseObjects.ITEM_TYPES.TABLE,    Default_Table_Formats), 
                new ModelSpecification(this,SHARED_MODEL_SPECIFICATIONS.table_ParameterEstimates,               RequestResponseObjects.ITEM_TYPES.TABLE,    Default_Table_Formats) 
                ));
    }

/**
     * Specifications of this model that are not among the shared specifications
     * 
     */
    public static enum SVM_MODEL_SPECIFICATIONS implements MODEL_SPECIFICATIONS  {           
        /**
         * The enum declares no constants, so values() is empty; a model-specific specification is
         * added here as a constant carrying its id and its localization key.
         */
        ;               
        
        /**
         * Identifier that findFromSpecificModelSpecification compares against a requested
         * specification id.
         */
        private final String  mSpecification;
        /**
         * Resource key for the specification's localized label, returned by getLocalizationKey.
         */
        private final String  mLocalizationKey;
        
        private SVM_MODEL_SPECIFICATIONS(String vizSpecification, String vizLocalizationKey){
                this.mSpecification = vizSpecification;
                this.mLocalizationKey = vizLocalizationKey;
        }
        
        @Override
        public String getSpecificationId() {
                return mSpecification;
        }       
        @Override
        public String getLocalizationKey() {
                return mLocalizationKey;
        }       
    }   
    
    @Override
    public String getModelDisplayNameID() {
        //The value is the resource bundle ID for the locale-specific display title of the model
        return "IDS_SVM_LINEAR_ENGINE"; //$NON-NLS-1$
    }

    @Override
    public String getModelId() {
        //The value is the name that uniquely identifies the model
        return SPSS_SVM_LINEAR; 
    }

    @Override
    public ModelType getModelType() {
        //The value is the model type associated with the model
        return ModelType.SVM;
    }   

    /**
     * Given the String value of the specification identifier, find the matching model specific specification, or null if there is none.
     */
    @Override
    public SVM_MODEL_SPECIFICATIONS findFromSpecificModelSpecification(String theSpecificationID) {
        // Compares each constant's id with equals in declaration order and returns the first
        // match. A null argument matches nothing, because each id is the receiver of equals. With
        // no constants declared, every call reaches the null return.
        for (SVM_MODEL_SPECIFICATIONS vizIndex:SVM_MODEL_SPECIFICATIONS.values())
            if (vizIndex.getSpecificationId().equals(theSpecificationID)) return vizIndex;
        
        return null;
    }

    /**
     * Builds the canvas request in display order: model information, records summary, predictor
     * importance, observed by predicted, confusion matrix, parameter estimates. Each item gets its
     * own freshly built format options object, so changing one item's options does not affect the
     * others.
     */
    @Override
    protected List<RequestResponseObjects._RequestedItem> buildListOfRequestItemsForCanvas(Locale locale) {
        //Generate the list of visualization specifications that are needed for this model on the canvas
        List<RequestResponseObjects._RequestedItem> theRequestedItems = new ArrayList<>(); 
    
        //Table Model Information
        RequestResponseObjects._FormatOptions theModelInformationFormatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
        // All six items set HTML page elements to "no"; a new item should follow the same pattern
        // to be rendered like the existing ones.
        theModelInformationFormatOptions.setHtmlPageElements("no");
        // The request is keyed by the same shared specification id that the constructor registers,
        // which links this canvas item to its declared table.
        RequestResponseObjects._RequestedItem theModelInformationItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.table_ModelInformation.getSpecificationId(), theModelInformationFormatOptions);
        theRequestedItems.add(theModelInformationItem);
        
        //Table Records Summary
        RequestResponseObjects._FormatOptions theRecordsSummaryFormatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
        theRecordsSummaryFormatOptions.setHtmlPageElements("no");
        RequestResponseObjects._RequestedItem theRecordsSummaryItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.table_RecordsSummary.getSpecificationId(), theRecordsSummaryFormatOptions);
        theRequestedItems.add(theRecordsSummaryItem);
        
        //Chart PredictorImportance
        RequestResponseObjects._FormatOptions thePredictorImportanceFormatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
        // Charts differ from tables here only in the format constant: the interactive JS format is
        // used in place of HTML_TABLE.
        thePredictorImportanceFormatOptions.setHtmlPageElements("no");
        RequestResponseObjects._RequestedItem thePredictorImportanceItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.chart_PredictorImportance.getSpecificationId(), thePredictorImportanceFormatOptions);
        theRequestedItems.add(thePredictorImportanceItem);
        
        //Chart ObservedByPredictedItem
        RequestResponseObjects._FormatOptions theObservedByPredictedItemFormatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
        theObservedByPredictedItemFormatOptions.setHtmlPageElements("no");
        RequestResponseObjects._RequestedItem theObservedByPredictedItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.chart_ObservedByPredicted.getSpecificationId(), theObservedByPredictedItemFormatOptions);
        theRequestedItems.add(theObservedByPredictedItem);
        
        //Table Confusion Matrix
        RequestResponseObjects._FormatOptions theConfusionMatrixFormatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
        theConfusionMatrixFormatOptions.setHtmlPageElements("no");
        RequestResponseObjects._RequestedItem theConfusionMatrixItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.table_ConfusionMatrix.getSpecificationId(), theConfusionMatrixFormatOptions);
        theRequestedItems.add(theConfusionMatrixItem);   
        
        //Table Parameter Estimates
        RequestResponseObjects._FormatOptions theParameterEstimatesFormatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
        theParameterEstimatesFormatOptions.setHtmlPageElements("no");
        RequestResponseObjects._RequestedItem theParameterEstimatesItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.table_ParameterEstimates.getSpecificationId(), theParameterEstimatesFormatOptions);
        theRequestedItems.add(theParameterEstimatesItem);   
        
        //Return the items for the canvas
        return theRequestedItems;
    }

}
