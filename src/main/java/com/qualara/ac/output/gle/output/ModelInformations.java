/*
 * Builds a localized pivot-table summary of a fitted general regression model from the StatXML and
 * PMML data held in an InputContainer. extract reads both inputs and fills a TableCreator row by
 * row: target field, per-category percents for binomial or multinomial models, distribution, link
 * function, selection method, lambda, predictor counts and fit statistics. It then stores the
 * table JSON in a field. generate wraps whatever JSON that field holds in a LeafJson, adding a
 * localized message when msgKey is set, so extract has to finish successfully first for the table
 * to have content.
 */
package com.qualara.ac.output.gle.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.OutputJsonGenerator;
import com.qualara.ac.output.common.ResourceLoader;
import com.qualara.ac.output.gle.output.data.LocalizationProcessor;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.cluster.ClassLabels;
import com.qualara.ac.output.xmldata.pmml.common.Array;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataDictionary;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataField;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataFieldExtension;
import com.qualara.ac.output.xmldata.pmml.dictionary.Value;
import com.qualara.ac.output.xmldata.pmml.generalregression.GeneralRegressionModel;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.PredictiveModelQuality;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;
import com.qualara.ac.outputcommon.data.ContainerType;
import com.qualara.output.client.table.create.CellText;
import com.qualara.output.client.table.create.StringText;
import com.qualara.output.client.table.create.TableCreator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelInformations implements GeneratorBase {

	/**
	 * Table JSON, assigned only at the very end of extract; an early false return leaves it null
	 * or at the value from an earlier successful run.
	 */
	private String mJSON;
	/**
	 * Optional message key; when non-null, generate localizes it and attaches the text as a
	 * message map.
	 */
	private String msgKey;

	public ModelInformations() {

	}
	public String getMsgKey() {
		return msgKey;
	}

	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}
	/**
	 * Finds the value among the field's declared values and returns its display value when that is
	 * non-empty; otherwise returns the raw value, also when the field is unknown. For example,
	 * value "1" whose declared Value has display value "Yes" yields "Yes".
	 */
	private String getRelabel(DataDictionary dict, String variableName, String value) {
		String retval = value;
		DataField df = dict.getDataField(variableName);
		if (null != df) {
			Value val = df.getValueObject(value);
			if (null != val && null != val.getDisplayValue() && !val.getDisplayValue().isEmpty())
				retval = val.getDisplayValue();
		}

		return retval;
	}
	
	/**
	 * Returns the field's "flagTypeTrueValue" extension value, or "" when the field or extension
	 * is absent; extract uses it to decide which footnote each category label gets.
	 */
	private String getFlagTrueValue(DataDictionary dict, String variableName) {
		String retval = "";
		DataField df = dict.getDataField(variableName);
		if (null != df) {
			DataFieldExtension extension = df.getDataFieldExtension("flagTypeTrueValue");
			if (null != extension) {
				retval = extension.getValue();
			}
		}

		return retval;
	}

	@Override
	public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings,
			InputContainer inputContainer) {
		// Either missing container makes extract return false before any table is built, so mJSON
		// is left unchanged.
		StatXML statXML = (StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);
		if (statXML == null)
			return false;
		PMML pmml = (PMML) inputContainer.getContainerWhithoutException(ContainerType.PMML);
		if (pmml == null)
			return false;

		// Every model-diagnostics statistic shown below is read from the StatXML model with ID
		// "0".
		PMMLModel pmmlModel = statXML.getPMMLModelByID("0");
		if (pmmlModel == null)
			return false;

		LocalizationProcessorBase lp = new LocalizationProcessor(
				outputSettings.getClientLocale());

		TableCreator table = new TableCreator(lp);
		table.setTitle("Model_Informations");

		table.addRowDimension("Model_Informations").hideText();

		table.addRow("Target_Field");
		table.setRowString();
		String targetLabel = "";
		// Falls back to the field's internal name only when the display name is empty (a null
		// display name stays null); a missing dictionary, model or field leaves the label empty.
		if (pmml.getDataDictionary() != null && pmml.getGeneralRegressionModel() != null) {
			DataField df = pmml.getDataDictionary().getDataField(pmml.getGeneralRegressionModel().getTargetVariableName());
			if (df != null) {
				targetLabel = (df.getDisplayName());
				if (null != targetLabel && targetLabel.isEmpty()) {
					targetLabel = df.getName();
				}
			}
		}
		table.addCellU(targetLabel);
		
		// Checked after the target row was added, but the table is local, so returning false here
		// discards that partial table.
		GeneralRegressionModel grm = pmml.getGeneralRegressionModel();
		if (null == grm)
			return false;
		
		// The distribution name drives both the category-percent section and the Model_Type row
		// further down.
		String distribution = statXML.getParameterValue("distribution");
		
		
		// Category percents are shown only for BINOMIAL or MULTINOMIAL models whose confusion
		// matrix carries class labels.
		if ((distribution.equals("BINOMIAL") || distribution.equals("MULTINOMIAL")) && 
				null != grm.getModelExplanation() &&
				null != grm.getModelExplanation().getPredictiveModelQuality() && 
				null != grm.getModelExplanation().getPredictiveModelQuality().getConfusionMatrix() && 
				null != grm.getModelExplanation().getPredictiveModelQuality().getConfusionMatrix().getClassLabels()) {
			
			ClassLabels labels = grm.getModelExplanation().getPredictiveModelQuality().getConfusionMatrix().getClassLabels();
			
			if (labels != null && null != labels.getList() && null != labels.getArray()) {
				PredictiveModelQuality pmq = grm.getModelExplanation().getPredictiveModelQuality();
				String targetField = pmq.getTargetField();
				CellText cats = null;
				
				String trueValue = getFlagTrueValue(pmml.getDataDictionary(), targetField);
				int iLabel;
				double rLabel;

				// Walks catPercents in step with the labels that get a row, pairing the i-th shown
				// label with the percent of the i-th confusion-matrix row.
				int catPctIdx = 0;
				
				// category percents
				ArrayList<Double> catPercents = getCategoryPercents(pmml);
				
				// Labels may be stored as int, real or quoted strings; each branch turns a label
				// into text, relabels it and footnotes it the same way.
				Array.Array_Type type = labels.getArray().getType();
				if (Array.Array_Type._int == type) {
					int[] iLabels = labels.getArray().asIntArray();
					String iLabelStr;
					CellText child;
					for(int i = 0; i < iLabels.length; i++) {
						iLabel = iLabels[i];
						iLabelStr = Integer.toString(iLabel);
						// The Category_Percents row is created on the first label, so an empty
						// label array adds no such row.
						if (null == cats) {
							cats = table.addRow("Category_Percents");
						}
						child = cats.addChildU(getRelabel(pmml.getDataDictionary(), targetField, iLabelStr));
						// getFlagTrueValue gives "" when the field has no flag extension. As in
						// the string branch, no footnote is added then.
						if (null != trueValue && !trueValue.isEmpty()) {
							// Footnote_2 marks the label equal to the flag's true value,
							// Footnote_1 every other label.
							if (trueValue.equals(iLabelStr)) {
								child.addFootnote("Footnote_2");
							} else {
								child.addFootnote("Footnote_1");
							}
						}
						
						// Each category cell uses one decimal and a percent sign, so 37.5 shows as
						// 37.5%.
						table.setRowDecimals(1);
						table.addSuffix("%");
						table.addCell(catPercents.get(catPctIdx++));
					}
				} else if (Array.Array_Type.real == type) {
					double[] rLabels = labels.getArray().asDoubleArray();
					String rLabelStr;
					CellText child;
					for(int i = 0; i < rLabels.length; i++) {
						rLabel = rLabels[i];
						// Double.toString renders 1 as "1.0", so the flag true value and the
						// dictionary values must use that form to match for footnotes or
						// relabeling.
						rLabelStr = Double.toString(rLabel);
						if (null == cats) {
							cats = table.addRow("Category_Percents");
						}
						child = cats.addChildU(getRelabel(pmml.getDataDictionary(), targetField, rLabelStr));
						if (null != trueValue && !trueValue.isEmpty()) {
							if (trueValue.equals(rLabelStr)) {
								child.addFootnote("Footnote_2");
							} else {
								child.addFootnote("Footnote_1");
							}
						}
						
						table.setRowDecimals(1);
						table.addSuffix("%");
						table.addCell(catPercents.get(catPctIdx++));
					}
				} else {
					List<String> sLabels = labels.getList();
					for (String sLabel : sLabels) {
						// Quoted labels are split on the quote character: "\"yes\"" gives ["",
						// "yes"], length 2, so splits[1] is the bare label. Other shapes, such as
						// an unquoted label, are skipped and consume no percent.
						String[] splits = sLabel.split("\"");

						if (splits.length == 2) {
							if (null == cats) {
								cats = table.addRow("Category_Percents");
							}

							CellText child = cats.addChildU(getRelabel(pmml.getDataDictionary(), targetField, splits[1]));
							if (null != trueValue && !trueValue.isEmpty()) {
								if (trueValue.equals(splits[1])) {
									child.addFootnote("Footnote_2");
								} else {
									child.addFootnote("Footnote_1");
								}
							}
							table.setRowDecimals(1);
							table.addSuffix("%");
							table.addCell(catPercents.get(catPctIdx++));
						}
					}
				}
				
				
			}
		}
		
		
		
		// The row handle is kept so the ASE footnote can be attached to it once the link-function
		// row exists.
		CellText pd = table.addRow("Probability_Distribution");
		table.setRowString();
		
		table.addCell(distribution);
		
		OutputJsonGenerator generator = new OutputJsonGenerator(
				lp, new ResourceLoader());

		// Always prints three decimals with optional integer digits, so 0.1234 becomes ".123" and
		// 12.5 becomes "12.500".
		DecimalFormat f3 = new DecimalFormat("###.000");
		CellText lf = table.addRow("Link_Function");
		table.setRowString();
		
		// When ASE is present, one footnote text carrying the formatted value is shared by the
		// Probability_Distribution and Link_Function rows.
		Double ase = pmmlModel.getModelDiagnostics().getStatistic(StatisticName.ASEForModelSelection);
		if (ase != null) {
			String footer = generator.getProcessor().process("Footnote_3", 
					new String[] {f3.format(ase)});

			StringText stFooter = new StringText(table, footer);
			pd.addFootnote(stFooter);
			lf.addFootnote(stFooter);
		}
		
		table.addCell(statXML.getParameterValue("linkFunction"));
		
		table.addRow("Model_Building_Method");
		table.setRowString();
		// Only an explicit "false" shows FORCED_ENTRY; any other value, including an absent one,
		// shows the configured selection method.
		if (statXML.getParameterValue("useVariableSelection") != null && 
				statXML.getParameterValue("useVariableSelection").equals("false")) {
			table.addCell("FORCED_ENTRY");
		} else {
			table.addCell(statXML.getParameterValue("variableSelectionMethod"));
		}
		CellText lambda = table.addRow("Lambda");
		table.setRowDecimals(3);
		// Footnote7 is used when the penalty parameters were not user-specified; anything else,
		// including an absent parameter, gets Footnote6.
		boolean isAutoSelected = false;
		if (statXML.getParameterValue("userSpecPenaltyParams") != null && 
				statXML.getParameterValue("userSpecPenaltyParams").equals("false")) {
			isAutoSelected = true;
		}
		
		if (isAutoSelected) {
			lambda.addFootnote("Footnote7");
		}
		else {
			lambda.addFootnote("Footnote6");		
		}
		table.addCell(Double.valueOf(statXML.getParameterValue("lambda")));
		
		table.addRow("Number_of_Predictors_Input");
		table.setRowDecimals(0);
		
		// Counts the entries of the configured input field list, not the predictors kept by the
		// model.
		table.addCell(Integer.valueOf(statXML.getParameterListValue("inputFieldList").size()));
		
		table.addRow("Number_of_Predictors_in_Final_Model");
		table.setRowDecimals(0);
		// Predictors in the final model are the PMML model's factors plus its covariates.
		table.addCell(Integer.valueOf(grm.getFactorList().size() + grm.getCovariateList().size()));
		
		Double classAccuracy = pmmlModel.getModelDiagnostics().getStatistic(StatisticName.classificationAccuracy);
		if (null != classAccuracy) {
			table.addRow("Classification_Accuracy");
			table.setRowDecimals(2).addSuffix("%");
			// Accuracy arrives as a fraction, so 0.853 is shown as 85.30%.
			table.addCell(Double.valueOf(classAccuracy * 100.0));
		}
		
		table.addRow("Model_Type");
		table.setRowString();
		
		// A distribution not listed here still adds the Model_Type row, but with no cell.
		if (distribution.equals("BINOMIAL") || distribution.equals("MULTINOMIAL")) {
			table.addCell("Logistic_Regression");
		} else if (distribution.equals("GAMMA")) {
			table.addCell("Gamma_Regression");
		}
		else if (distribution.equals("INVERSE_GAUSS")) {
			table.addCell("INVERSE_GAUSS_REGRESSION");			
			}
		else if (distribution.equals("NORMAL")) {
			table.addCell("Linear_Regression");	
		}
		else if (distribution.equals("POISSON")) {
			table.addCell("Poisson_Regression");	
		}
		else if(distribution.equals("NEG_BINOMIAL")){
			table.addCell("Negative_Binomial_Regression");
		}
		else if (distribution.equals("TWEEDIE")){
			table.addCell("Tweedie_Regression");	
		}

		table.addRow("Log_Likelihood").addFootnote("Footnote_5");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.LogLikelihood));
		
		CellText deviance = table.addRow("Deviance");
		// Each sub-row sets its own format before its cell; the freedom statistic uses zero
		// decimals and is repeated under every chi-square and deviance block.
		deviance.addChild("Value");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.deviance));
		deviance.addChild("df");
		table.setRowDecimals(0);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.freedom));
		deviance.addChild("Value_df");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.devianceDivByFreedom));
		
		CellText scaledDeviance = table.addRow("Scaled_Deviance");
		scaledDeviance.addChild("Value");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.scaledDeviance));
		scaledDeviance.addChild("df");
		table.setRowDecimals(0);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.freedom));

		CellText pcs = table.addRow("Pearson_Chi_Square");
		pcs.addChild("Value");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.pearsonChiSquare));
		pcs.addChild("df");
		table.setRowDecimals(0);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.freedom));
		pcs.addChild("Value_df");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.pearsonDivByFreedom));

		CellText spcs = table.addRow("Scaled_Pearson_Chi_Square");
		spcs.addChild("Value");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.scaledPearsonChiSquare));
		spcs.addChild("df");
		table.setRowDecimals(0);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.freedom));
	
		table.addRow("AIC");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.AIC));
		
		table.addRow("BIC");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.BIC));
		
		// The F_AIC row displays the AICC statistic.
		table.addRow("F_AIC");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.AICC));
		
		table.addRow("CAIC");
		table.setRowDecimals(3);
		table.addCell(pmmlModel.getModelDiagnostics().getStatistic(StatisticName.CAIC));	
		
		mJSON = table.getJSON();
		
		return true;
	}

	@Override
	public Boolean validate() {
		// No checks are made; extract's return value is the only signal of missing input.
		return true;
	}

	/**
	 * Creates a fresh LocalizationProcessor for the client locale; with a message key, the map
	 * pairs the key with its localized text, otherwise the leaf carries only the table JSON.
	 */
	@Override
	public NodeBase generate(OutputSettingBase outputSettings) {

		LocalizationProcessorBase localizationProcessor = new com.qualara.ac.output.gle.output.data.LocalizationProcessor(
				outputSettings.getClientLocale());

		OutputJsonGenerator generator = new OutputJsonGenerator(
				localizationProcessor, new ResourceLoader());
		if (getMsgKey() != null) {
			Map<String, String> msgMap = new HashMap<>();

			msgMap.put(getMsgKey(),
					generator.getProcessor().process(getMsgKey()));
			return new LeafJson("ModelInformations", LeafJson.JSON_TYPE.pivotTable,
					"ModelInformations", mJSON, null, msgMap);
		} else {
			return new LeafJson("ModelInformations", LeafJson.JSON_TYPE.pivotTable,
					"ModelInformations", mJSON, null);
	
		}
	}
	
	
	/**
	 * Sums every confusion-matrix cell into a grand total, then turns each row's sum into a
	 * percent of it. Rows [30,10] and [20,40] give a total of 100 and percents 40.0 and 60.0. An
	 * all-zero matrix yields NaN for each row, and a null row list returns an empty list.
	 */
	private ArrayList<Double> getCategoryPercents(PMML pmml) {
		ArrayList<Double> retval = new ArrayList<Double>();
		
		List<Array> array = pmml.getGeneralRegressionModel().getModelExplanation().getPredictiveModelQuality().
				getConfusionMatrix().getMatrix().getArrayList();
		
		double total = 0;
		if (null != array) {
			for (int idx = 0; idx < array.size(); idx++) {
				double[] row = array.get(idx).asDoubleArray();
				for (int rIdx = 0; rIdx < row.length; rIdx++) {
					total += row[rIdx];
				}
			}
			
			for (int idx = 0; idx < array.size(); idx++) {
				double rowTotal = 0;
				double[] row = array.get(idx).asDoubleArray();
				for (int rIdx = 0; rIdx < row.length; rIdx++) {
					rowTotal += row[rIdx];
				}
				retval.add((rowTotal / total) * 100);
			}
		}
		
		return retval;
	}

}
