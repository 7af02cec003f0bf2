/*
 * Builds the localized label for each score output field. createFieldLabel picks a message code
 * from the descriptor's result type, also consulting the model type for probabilities and the
 * model's confidence policy for confidence. getLocalMsg resolves that code, with any parameters,
 * from the acpmml Messages bundle in the default locale. A missing bundle or key yields a fixed
 * placeholder label instead of an exception. Each generator is bound to the single model passed to
 * getGenerator.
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
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/**
	 * Returned by getLocalMsg whenever the message lookup throws MissingResourceException.
	 */
	private static String UNDEFINED_LABEL = "Undefined Label";
	
	/**
	 * Get a FieldLabelGenerator
	 * @param model - ScoreModel 
	 */
	public static FieldLabelGenerator getGenerator(ScoreModel model) {
		return new FieldLabelGenerator(model);
	}
	
	private ScoreModel model;
	
	/**
	 * constructor
	 * @param model - ScoreModel 
	 */
	protected FieldLabelGenerator(ScoreModel model) {
		this.model = model;
	}
	
	/**
	 * Create output field Label
	 * @param descriptor - ScoreResultDescriptor
	 * @return Label
	 */
	public String createFieldLabel(ScoreResultDescriptor descriptor) {
		
		// Code 1 is the label for result types the switch does not handle, such as StandardError,
		// ClusterAffinity, EntityId and Extended; this lookup runs even when a case below replaces
		// the result.
		String result = getLocalMsg(1);
		
		ScoreResultType resultType = descriptor.getResultType();
		switch(resultType) {
		case PredictedValue:
			result = getLocalMsg(2);
			break;
		case Probability:
			// Clustering probabilities pass the literal word "Cluster" where other models pass the
			// target name; a null category becomes an empty string in both branches.
			if (model.getType() == ModelType.ClusteringModel) {
				result = getLocalMsg(3,"Cluster", descriptor.getCategory() != null ? 
						descriptor.getCategory().toString() : ""); 
			} else {
				result = getLocalMsg(3, descriptor.getTarget(), descriptor.getCategory() != null ? 
						descriptor.getCategory().toString() : "");
			}
			break;
		case Confidence:
			// Code 4 is used when confidence is derived from probability, and code 5 for any other
			// policy.
			result = getLocalMsg(model.getSettings().getConfidencePolicy() == ConfidencePolicy.onProbability ? 4 : 5);
			break;
		case ClusterId:
			// Cluster ids share message code 2 with predicted values.
			result = getLocalMsg(2);
			break;
		}
		return result;
	}
	
	/** 
	 * Get localized message
	 * @param code - message code
	 * @param params - message parameters
	 * @return localized message
	 */
	public String getLocalMsg(int code, Object... params) {
		try {
			// The numeric code is mapped to a bundle key by ScoreLocMsgUtils, and the bundle is
			// resolved through this class's own class loader; the varargs params fill the
			// message's placeholders.
			return (new LocMsg(ScoreLocMsgUtils.mapCode2InfoKey(code),
					"com.qualara.ac.acpmml.i18n.Messages", this.getClass().getClassLoader(), params))
					.getLocalizedMessage(Locale.getDefault());
		} catch (MissingResourceException e) {
		}

		return UNDEFINED_LABEL;
	}	
}
