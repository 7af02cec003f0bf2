/*
 * Supplies the generalized linear engine pieces that AbstractStatsJsonGenerator asks for: its
 * output settings, a data model built from the StatXML container, a localization processor for the
 * client locale, the input container and the component id "gle". Generators for single widgets are
 * created by reflection from a widget name. Three shared widget classes are looked up in the
 * common output package and every other name in the GLE output package.
 */
package com.qualara.ac.output.gle;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.impl.OutputParamUtil;
import com.qualara.ac.output.common.DataModel;
import com.qualara.ac.output.common.DataModelHelper;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.common.settings.ParameterNamesHelper;
import com.qualara.ac.output.gle.output.data.LocalizationProcessor;
import com.qualara.ac.output.gle.settings.GLEOutputSettings;
import com.qualara.ac.output.publicapi.AbstractStatsJsonGenerator;
import com.qualara.ac.output.publicapi.StatsJsonGeneratorInput;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.datamodel.Field;
import com.qualara.ac.output.xmldata.statxml.datamodel.FieldFormats;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class GLEStatsJsonGenerator extends AbstractStatsJsonGenerator {
	
	// Constants
	private static final String RECORDS_SUMMARY = "RecordsSummary";
	private static final String PREDICTOR_IMPORTANCE = "PredictorImportance";
	private static final String PREDICTOR_IMPORTANCE_JS = "PredictorImportanceJS";
	
	private static final String CLAZZPATH = "com.qualara.ac.output.gle.output.";
	private static final String COMMON_CLAZZPATH = "com.qualara.ac.outputcommon.output.";
	
	public GLEStatsJsonGenerator( final StatsJsonGeneratorInput input ) throws OutputMessageException {
		super(input);
	}
	
	@Override
	public OutputSettingBase generateSetting() {
		return new GLEOutputSettings();
	}
	
	/**
	 * Reads the field list and field formats from the StatXML container when one is present.
	 * Without a container both stay null, so the helper gets nulls for them as well as for its
	 * last three arguments.
	 */
	@Override
	public DataModel getOutputStatJsonDataModel( final InputContainer container ) {
		List<Field> statxmlFields = null;
		FieldFormats fieldFormats = null;
		StatXML statXml = (StatXML) container.getContainerWhithoutException( ContainerType.STATXML );
		if ( statXml != null ){
			statxmlFields = statXml.getDataModel().getFieldList();
			fieldFormats = statXml.getDataModel().getFieldFormats();
		}
		return DataModelHelper.createDataModel(
				statxmlFields, 
				fieldFormats,
				null, null,
				null);
	}

	/**
	 * Takes the client locale from the settings object the base class keeps, so localized text
	 * follows that locale.
	 */
	@Override
	public LocalizationProcessorBase getLocalizationProcessor() {
		return new LocalizationProcessor(super.outputSettings.getClientLocale());
	}

	/**
	 * Returns the container carried by the input given to the constructor, or null when that input
	 * is null, so callers must be ready for a null container.
	 */
	@Override
	public InputContainer getInputContainer() throws OutputMessageException {
		
		if (statsJsonGeneratorInput!=null){
			return (statsJsonGeneratorInput.getInputContainer());
		}
		
		return null;
	}

	/**
	 * The resolved class must have a no-argument constructor and must be a GeneratorBase. A
	 * missing class, a missing constructor or a constructor that throws surfaces as one of the
	 * declared exceptions. A class of the wrong type ends in a ClassCastException.
	 */
	@Override
	public GeneratorBase getGeneratorByOutputWidgetName(String outputWidgetName)  
			throws IllegalArgumentException, SecurityException, InstantiationException, 
			IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		// The three shared widget names load from the common package. Every other name loads from
		// the GLE package, e.g. "PredictorImportance" becomes
		// "com.qualara.ac.outputcommon.output.PredictorImportance".
		String clazzName = ParameterNamesHelper.parserVizClass(OutputParamUtil.getClassName(outputWidgetName));
		// String.equals is case-sensitive, so only the exact spellings of the three constants go
		// to the common package.
		if( clazzName.equals(RECORDS_SUMMARY) ||
			clazzName.equals(PREDICTOR_IMPORTANCE) ||
			clazzName.equals(PREDICTOR_IMPORTANCE_JS) ){
			clazzName = COMMON_CLAZZPATH + clazzName;
		} else {
			clazzName = CLAZZPATH + clazzName;
		}
		
		GeneratorBase generator = (GeneratorBase) Class.forName(clazzName).getDeclaredConstructor().newInstance();
		return generator;
	}

	@Override
	public String componentName() {
		return OutputModel_GLE.SPSS_GENERALIZED_LINEAR_ENGINE;
	}
}
