/*
 * Copies model-selector settings from the framework parameters into a SummarySetting, checking
 * them on the way. fitStat, topType and value are required in that nested order, and the first one
 * missing throws ACException with SETTINGS_ERROR. The two optional integers are read only after
 * value has passed its check.
 */
package com.qualara.ac.tcm.summary.parameter;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.parameters.Parameters;

/** 
* @ClassName: ParametersParser 
* @Description: parser the parameter for model selector
*
*/
public class ParametersParser {
    public String copyright() { return "Copyright Example Vendor 2011"; }

	/**
	 * @Title: parse
	 * @Description: parser the parameter from the alg instance
	 * @param setting
	 * @param param
	 */
	public static void parse(SummarySetting setting, Parameters param) {
		ParamParser paramParser = ParamParser.getParser(param);
		if (paramParser.hasParam("fitStat")) {
			String fitstat = paramParser.getString("fitStat");
			// The setting is changed step by step, so a later failure leaves it partly filled.
			setting.setFitStatType(fitstat);

			if (paramParser.hasParam("topType")) {
				String tpytp = paramParser.getString("topType");
				setting.setTopType(tpytp);

				if (paramParser.hasParam("value")) {
					double value = paramParser.getDouble("value");
					// The match is case-sensitive. PCT needs 0 < value <= 100, so 100 passes while
					// 0 or 150 fail. Any other type, such as N, needs only value > 0.
					if (setting.getTopType().equals("PCT")) {
						if (value > 100 || value <= 0) {
							throw new ACException(ACMessages.SETTINGS_ERROR);
						}
					} else {
						if (value <= 0) {
							throw new ACException(ACMessages.SETTINGS_ERROR);
						}
					}
					setting.setTopValue(value);

					// If this option is absent, the default already held in SummarySetting stays
					// in place.
					if (paramParser.hasParam("minSelectModels")) {
						int minSelect4Map = paramParser.getInt("minSelectModels");
						setting.setMinMapSelectModels(minSelect4Map);
					}

					if (paramParser.hasParam("startMRJobThreshold")) {
						int mrThreshold = paramParser.getInt("startMRJobThreshold");
						setting.setThreshold4MR(mrThreshold);
					}

				} else {
					throw new ACException(ACMessages.SETTINGS_ERROR);
				}

			} else {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}

		} else {
			throw new ACException(ACMessages.SETTINGS_ERROR);
		}

	}
}
