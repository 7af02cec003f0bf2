package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.componentapi.ComponentContext;

/**
 * Hands the settings of a model build from its director to the components of its plans: the
 * director adds the model kind to the parameters, each component makes settings of that kind and
 * parses them again.
 */
public class SettingUtils {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/** The parameter the model kind travels in. */
	public static final String MODEL_TYPE = "tsModelType";

	/**
	 * Adds the model kind of the settings to the parameters of the plan's components.
	 */
	public static void addModelType2Param(Settings settings, MutableParameters parameters) {
		parameters.setParameter(new Parameter(MODEL_TYPE, new StringParamValue(kindOf(settings))));
	}

	private static String kindOf(Settings settings) {
		if (settings instanceof ESSettings) {
			return TSModelType.ES.toString();
		}
		if (settings instanceof ArimaSettings) {
			return TSModelType.Arima.toString();
		}
		if (settings instanceof ExpertSettings) {
			return TSModelType.Expert.toString();
		}
		return "Reestimate";
	}

	/**
	 * Settings of the kind the parameters name, sending messages through the context.
	 */
	public static Settings createSettings(ComponentContext context, Parameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		String kind = parser.hasParam(MODEL_TYPE) ? parser.getString(MODEL_TYPE) : "";
		Settings settings;
		if (TSModelType.ES.toString().equals(kind)) {
			settings = new ESSettings();
		} else if (TSModelType.Arima.toString().equals(kind)) {
			settings = new ArimaSettings();
		} else if (TSModelType.Expert.toString().equals(kind)) {
			settings = new ExpertSettings();
		} else {
			settings = new Settings();
		}
		if (context != null) {
			settings.setMessageService(new ACMessageService(context.getMessageService(), true));
		}
		return settings;
	}

	/**
	 * The parameters a component of the kind of the settings takes: its director's and the kind.
	 */
	public static Parameters createSuppParams(Settings settings) {
		Parameters base;
		if (settings instanceof ESSettings) {
			base = SupportedParameters.getESSupportedParameters();
		} else if (settings instanceof ArimaSettings) {
			base = SupportedParameters.getArimaSupportedParameters();
		} else if (settings instanceof ExpertSettings) {
			base = SupportedParameters.getExpertSupportedParameters();
		} else {
			base = com.qualara.ac.tsc.reestimate.settings.SupportedParameters4Reest.getSupportedParameters();
		}
		MutableParameters result = new MutableParameters(base);
		result.setParameter(new Parameter(MODEL_TYPE, new StringParamValue(kindOf(settings))));
		return result;
	}

	/**
	 * Parses the parameters into the settings of their kind, against the series the TSDP output
	 * describes.
	 */
	public static void parseSettings(Settings settings, Parameters parameters, VarList varList, TSDPOutput tsdpOutput) {
		MutableParameters params = new MutableParameters(parameters);
		ParameterParser parser = new ParameterParser(varList, tsdpOutput);
		if (settings instanceof ESSettings) {
			parser.parseES((ESSettings) settings, params);
		} else if (settings instanceof ArimaSettings) {
			parser.parseArima((ArimaSettings) settings, params);
		} else if (settings instanceof ExpertSettings) {
			parser.parseExpert((ExpertSettings) settings, params);
		} else {
			ParamParser paramParser = ParamParser.getParser(params);
			parser.parseTSDPOutput(settings, tsdpOutput);
			parser.parseCommonParameters(settings, paramParser);
			parser.parseScoreSettings(params, paramParser, settings);
			parser.parseParallerMode(settings, paramParser);
		}
	}
}
