/*
 * Produces the stats JSON for the linear SVM model by plugging SVM-specific pieces into
 * AbstractStatsJsonGenerator. These are its output settings, a data model built from the StatXML
 * container, a localization processor for the client locale, and the generator for each output
 * widget. Widget generators are created by reflection from the widget name. Records summary,
 * predictor importance, observed by predicted and confusion matrix come from the shared
 * outputcommon package, and every other generator comes from the svm package.
 */
package com.qualara.ac.output.svm;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.impl.OutputParamUtil;
import com.qualara.ac.output.common.DataModel;
import com.qualara.ac.output.common.DataModelHelper;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.common.settings.ParameterNamesHelper;
import com.qualara.ac.output.publicapi.AbstractStatsJsonGenerator;
import com.qualara.ac.output.publicapi.StatsJsonGeneratorInput;
import com.qualara.ac.output.svm.output.data.LocalizationProcessor;
import com.qualara.ac.output.svm.settings.SVMOutputSettings;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.datamodel.Field;
import com.qualara.ac.output.xmldata.statxml.datamodel.FieldFormats;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SVMStatsJsonGenerator extends AbstractStatsJsonGenerator{
	
	/**
	 * Bare class names of the generators served from the shared outputcommon package; the
	 * comparisons against them are exact and case-sensitive.
	 */
	private static final String RECORDS_SUMMARY = "RecordsSummary";
	private static final String PREDICTOR_IMPORTANCE = "PredictorImportance";
	private static final String OBSERVED_BY_PREDICTED = "ObservedByPredicted";
	private static final String CONFUSION_MATRIX = "ConfusionMatrix";
	
	/**
	 * Package prefixes joined to a bare class name to form the fully qualified name passed to
	 * Class.forName; the trailing dot is required for that join.
	 */
	private final static String CLAZZPATH = "com.qualara.ac.output.svm.output.";
	private final static String COMMON_CLAZZPATH = "com.qualara.ac.outputcommon.output.";
	
	public SVMStatsJsonGenerator(StatsJsonGeneratorInput input) throws OutputMessageException {
		super(input);
	}
	
	@Override
	public OutputSettingBase generateSetting() {
		return new SVMOutputSettings();
	}

	@Override
	public DataModel getOutputStatJsonDataModel(InputContainer inputContainer) {
		// Without a StatXML container both values stay null, and the data model is built from
		// nulls rather than the method failing.
		List<Field> fieldList = null;
        FieldFormats fieldFormats = null;
        StatXML statxml = (StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);
        if(statxml != null){
            fieldList = statxml.getDataModel().getFieldList();
            fieldFormats = statxml.getDataModel().getFieldFormats();
        }
        return DataModelHelper.createDataModel(fieldList, fieldFormats, null, null, null);
	}

	@Override
	public LocalizationProcessorBase getLocalizationProcessor() {
		// Uses the client locale from the outputSettings held by the base class.
		return new LocalizationProcessor(super.outputSettings.getClientLocale());
		
	}

	@Override
	public InputContainer getInputContainer() throws OutputMessageException {
		// Returns null rather than throwing when no generator input was supplied.
		if (statsJsonGeneratorInput == null){
			return null;
		}
		return this.statsJsonGeneratorInput.getInputContainer();
	}

	@Override
	public GeneratorBase getGeneratorByOutputWidgetName(String outputWidgetName)
			throws IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException {
		String className = OutputParamUtil.getClassName(outputWidgetName);
		// The bare class name selects the package. RecordsSummary, ConfusionMatrix, and both the
		// plain and JS forms of PredictorImportance and ObservedByPredicted resolve under
		// outputcommon. Any other name resolves under the svm output package; for example,
		// ModelInformation becomes com.qualara.ac.output.svm.output.ModelInformation.
		String vizClassName = ParameterNamesHelper.parserVizClass(className);
		//Shared generators live in the common package, the rest in the svm package
		if(vizClassName.equals(RECORDS_SUMMARY) || vizClassName.equals(PREDICTOR_IMPORTANCE) || vizClassName.equals(PREDICTOR_IMPORTANCE+"JS") ||
				vizClassName.equals(OBSERVED_BY_PREDICTED) || vizClassName.equals(OBSERVED_BY_PREDICTED + "JS") || vizClassName.equals(CONFUSION_MATRIX)){
			vizClassName = COMMON_CLAZZPATH + vizClassName;
		} else {
			vizClassName = CLAZZPATH + vizClassName;
		}
		// The resolved class needs a no-argument constructor and must implement GeneratorBase. A
		// missing class, a missing constructor or a failed construction surfaces as one of the
		// declared reflective exceptions, and a class of the wrong type surfaces as a
		// ClassCastException.
		GeneratorBase generator =  (GeneratorBase) Class.forName(vizClassName).getDeclaredConstructor().newInstance();
		return generator;
	}

	@Override
	public String componentName() {
		// This is the same constant that OutputModel_SVM.getModelId returns, which ties this
		// generator to that model.
		return OutputModel_SVM.SPSS_SVM_LINEAR;
	}

}
