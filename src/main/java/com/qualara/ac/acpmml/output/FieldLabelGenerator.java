/*
 * Builds the display label for one scoring output field. A label already set on the descriptor is
 * returned as is. Otherwise a localized message is chosen by result type and filled with the
 * target, category or predictor number. Every message goes through getLocalMsg, which turns a
 * numeric code into a bundle key and falls back to a fixed text when the lookup fails. The
 * generator keeps only the model, which it reads for its type and confidence policy.
 */
package com.qualara.ac.acpmml.output;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreLocMsgUtils;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Locale;
import java.util.MissingResourceException;

public class FieldLabelGenerator {
	private static String UNDEFINED_LABEL = "Undefined Label";
	private ScoreModel model;

	public static FieldLabelGenerator getGenerator(ScoreModel model) {
		return new FieldLabelGenerator(model);
	}

	protected FieldLabelGenerator(ScoreModel model) {
		this.model = model;
	}

	public String createFieldLabel(ScoreResultDescriptor descriptor) {

		if (descriptor.getLabel() != null)
			return descriptor.getLabel();

		// Code 1 is the fallback. Result types with no case below, such as StandardError or
		// Propensity, keep it. So do Extended types other than Predictor and Contribution.
		String result = getLocalMsg(1);

		ScoreResultType resultType = descriptor.getResultType();
		switch (resultType) {
		case PredictedValue:
			result = getLocalMsg(2);
			break;
		case Probability:
			// Clustering models pass the literal "Cluster" instead of the target. A null category
			// is passed as an empty string.
			if (model.getType() == ModelType.ClusteringModel)
				result = getLocalMsg(3, "Cluster", (descriptor.getCategory() != null?descriptor.getCategory().toString():""));
			else
				result = getLocalMsg(3, descriptor.getTarget(), (descriptor.getCategory() != null?descriptor.getCategory().toString():""));
			break;
		case Confidence:
			// The confidence policy picks the code: onProbability selects 4, and any other policy
			// selects 5.
			result =  getLocalMsg(model.getSettings().getConfidencePolicy() == ConfidencePolicy.onProbability?4:5);
			break;
		case ClusterId:
			result = getLocalMsg(2);
			break;
		case CumulativeHazard:
			result = getLocalMsg(8);
			break;
		case Extended:
			String type = descriptor.getExtendedType();
			if (type.equals("Predictor")) {
				result = getLocalMsg(6, descriptor.getPredictorNo());
			}
			else if (type.equals("Contribution")) {
				result = getLocalMsg(7, descriptor.getPredictorNo());
			}
			break;
		default:
			break;
		}

		return result;
		

	}	
	
	/**
	 * Formats the message for the default JVM locale with params substituted. Any
	 * MissingResourceException raised while building or localizing the message yields
	 * UNDEFINED_LABEL instead of propagating.
	 */
	public String getLocalMsg(int code, Object... params) {
		try {
			LocMsg localeObj = new LocMsg(ScoreLocMsgUtils.mapCode2InfoKey(code),
					"com.qualara.ac.acpmml.i18n.Messages", this
					.getClass().getClassLoader(), params);
			return localeObj.getLocalizedMessage(Locale.getDefault());
		}
		catch(MissingResourceException e) {
			// fall back to the undefined label
		}
		return UNDEFINED_LABEL;	
	}
}
