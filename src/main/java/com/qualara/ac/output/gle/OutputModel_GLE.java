/*
 * Describes the generalized linear engine output model: its id "gle", its display name key, its
 * model type and the items it can produce. Three GLE-specific items are defined in
 * GLE_MODEL_SPECIFICATIONS. The constructor joins them with five shared specifications into a list
 * of eight entries, with table formats for tables and chart formats for charts.
 * buildListOfRequestItemsForCanvas requests the same eight items in the same order, tables as HTML
 * tables and charts as interactive Brunel output.
 */
package com.qualara.ac.output.gle;

import com.qualara.ac.output.common.ModelType;
import com.qualara.ac.output.publicapi.RequestResponseObjects;
import com.qualara.ac.outputcommon.model.AbstractOutputModel;
import com.qualara.ac.outputcommon.model.AbstractOutputModelTwoInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OutputModel_GLE extends AbstractOutputModelTwoInputs {
	
	/**
	 * GLEStatsJsonGenerator.componentName returns this same constant, so the model and its
	 * generator report one id.
	 */
	public static final String SPSS_GENERALIZED_LINEAR_ENGINE = "gle";
	
	@Override
	public String getModelDisplayNameID() {
		return "IDS_GENERALIZED_LINEAR_MODEL";
	}
	
	@Override
	public String getModelId() {
		return OutputModel_GLE.SPSS_GENERALIZED_LINEAR_ENGINE;
	}

	@Override
	public ModelType getModelType() {
		return ModelType.GLE;
	}

	/**
	 * Each constant pairs a specification id, which is the value lookups compare against, with a
	 * localization key for its display text.
	 */
	public enum GLE_MODEL_SPECIFICATIONS implements AbstractOutputModel.MODEL_SPECIFICATIONS {

		table_ModelInformations("table.ModelInformations", "Model_Informations"),
		chart_ResidualByPredicted("chart.ResidualsByPredictedJS", "Residuals_By_Predicted"),
		chart_ROCCurveChart("chart.ROCCurveChart","roc_curve_chart");
		
		private final String mSpecification;
		private final String mLocalizationKey;

		private GLE_MODEL_SPECIFICATIONS(String specification,String localizationKey) {
			mSpecification = specification;
			mLocalizationKey = localizationKey;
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
	
	/**
	 * Fills the inherited mModelSpecifications with an ArrayList copy of the fixed array, so the
	 * list can grow or shrink, which the fixed-size view from Arrays.asList alone cannot. Entry
	 * order matches the canvas request list below.
	 */
	public OutputModel_GLE() {
		mModelSpecifications = new ArrayList<ModelSpecification>( Arrays.asList(new ModelSpecification[] {
				new ModelSpecification(this, GLE_MODEL_SPECIFICATIONS.table_ModelInformations, RequestResponseObjects.ITEM_TYPES.TABLE, Default_Table_Formats), 
				new ModelSpecification(this, SHARED_MODEL_SPECIFICATIONS.table_RecordsSummary, RequestResponseObjects.ITEM_TYPES.TABLE, Default_Table_Formats),
				new ModelSpecification(this, SHARED_MODEL_SPECIFICATIONS.chart_PredictorImportance, RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats),
				new ModelSpecification(this, SHARED_MODEL_SPECIFICATIONS.table_ParameterEstimates, RequestResponseObjects.ITEM_TYPES.TABLE, Default_Table_Formats), 
				new ModelSpecification(this, SHARED_MODEL_SPECIFICATIONS.table_TestsofModelEffectsTable, RequestResponseObjects.ITEM_TYPES.TABLE, Default_Table_Formats), 
				new ModelSpecification(this, GLE_MODEL_SPECIFICATIONS.chart_ResidualByPredicted, RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats),
				new ModelSpecification(this, SHARED_MODEL_SPECIFICATIONS.chart_ResidualHistogram, RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats),
				new ModelSpecification(this, GLE_MODEL_SPECIFICATIONS.chart_ROCCurveChart, RequestResponseObjects.ITEM_TYPES.CHART, Default_Chart_Formats)
		}));
	}

	/**
	 * Searches only the three GLE-specific constants, so a shared specification id, an unknown id
	 * or null all give null. A null argument does not throw, because String.equals(null) returns
	 * false.
	 */
	@Override
	public GLE_MODEL_SPECIFICATIONS findFromSpecificModelSpecification(final String specification) {
		for (GLE_MODEL_SPECIFICATIONS s : GLE_MODEL_SPECIFICATIONS.values()) {
			if (s.getSpecificationId().equals(specification) ) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Builds one request for each canvas item, each with its own new format options object whose
	 * HTML page elements are set to "no". The format follows the item kind: HTML_TABLE for the
	 * four tables and INTERACTIVE_JS_BRUNEL for the four charts.
	 */
	@Override
	protected List<RequestResponseObjects._RequestedItem> buildListOfRequestItemsForCanvas(Locale locale) {
		List<RequestResponseObjects._RequestedItem> requestedItems = new ArrayList<RequestResponseObjects._RequestedItem>();

		RequestResponseObjects._FormatOptions formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
		formatOptions.setHtmlPageElements("no");
		RequestResponseObjects._RequestedItem requestedItem = new RequestResponseObjects._RequestedItem(GLE_MODEL_SPECIFICATIONS.table_ModelInformations.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);
		
		formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
		formatOptions.setHtmlPageElements("no");
		requestedItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.table_RecordsSummary.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);

		// Predictor importance is the first chart and sits between the tables, matching its place
		// in the constructor list.
		formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
		formatOptions.setHtmlPageElements("no");
		requestedItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.chart_PredictorImportance.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);

		formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
		formatOptions.setHtmlPageElements("no");
		requestedItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.table_ParameterEstimates.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);
		
		formatOptions = new RequestResponseObjects._FormatOptions( RequestResponseObjects.VISUALIZATION_FORMATS.HTML_TABLE.toString());
		formatOptions.setHtmlPageElements( "no" );
		requestedItem = new RequestResponseObjects._RequestedItem( SHARED_MODEL_SPECIFICATIONS.table_TestsofModelEffectsTable
				.getSpecificationId(), formatOptions );
		requestedItems.add( requestedItem );
		
		formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
		formatOptions.setHtmlPageElements("no");
		requestedItem = new RequestResponseObjects._RequestedItem(GLE_MODEL_SPECIFICATIONS.chart_ResidualByPredicted.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);
		
		formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
		formatOptions.setHtmlPageElements("no");
		requestedItem = new RequestResponseObjects._RequestedItem(SHARED_MODEL_SPECIFICATIONS.chart_ResidualHistogram.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);
		
		formatOptions = new RequestResponseObjects._FormatOptions(RequestResponseObjects.VISUALIZATION_FORMATS.INTERACTIVE_JS_BRUNEL.toString());
		formatOptions.setHtmlPageElements("no");
		// The ROC curve is the last item here, as it is in the constructor list.
		requestedItem = new RequestResponseObjects._RequestedItem(GLE_MODEL_SPECIFICATIONS.chart_ROCCurveChart.getSpecificationId(), formatOptions);
		requestedItems.add(requestedItem);

		return requestedItems;
	}
}
