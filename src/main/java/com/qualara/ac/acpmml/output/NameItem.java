/*
 * Defines the pieces that a parsed field-name pattern is made of. Each subclass reports a
 * NameItemType, which the name generator uses to find the sequence slot. Each also renders its
 * text from the score descriptor, the model and the current sequence number; literal text and the
 * sequence ignore the descriptor and model. The model piece also exposes getModelId, which maps
 * the model type to a short code, looking further at the concrete class, name or subtype for some
 * types.
 */
package com.qualara.ac.acpmml.output;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.cluster.AnomalyDetectionModel;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;
import com.qualara.ac.acpmml.model.cluster.KMeansModel;
import com.qualara.ac.acpmml.model.cluster.KohonenModel;
import com.qualara.ac.acpmml.model.cluster.TwostepClusterModel;
import com.qualara.ac.acpmml.model.generalregression.CoxRegressionModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralizedLinearModel;
import com.qualara.ac.acpmml.model.generalregression.RegressionModel;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.model.naivebayes.NaiveBayesModel;
import com.qualara.ac.acpmml.model.naivebayes.SelfLearningModel;

public abstract class NameItem {
	public abstract NameItemType getType();

	public abstract String getValue(ScoreResultDescriptor descriptor,
			ScoreModel model, int sequence);

	public static class NameText extends NameItem {
		private String text;

		public NameText(String text) {
			this.text = text;
		}

		@Override
		public NameItemType getType() {
			return NameItemType.Text;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			return text;
		}
	}

	public static class NameSequence extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.Sequence;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			// Renders the decimal form of the number the generator passes, which starts at 1 on
			// the first renaming attempt.
			return "" + sequence;
		}
	}

	/**
	 * {M} : M=Model T=TwoStep Cluster KM=K-means K=Kohonen O=Anomaly
	 * Detection L=Logistic Regression E=Linear Regression G=Generalized Linear
	 * Models N=Neural Networks B=Bayesian networks
	 * 
	 */
	public static class NameModel extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.Model;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			return getModelId(model);
		}

		// L=Logistic Regression E=Linear Regression G=Generalized Linear
		// Models
		private static String getGeneralRegressionModleId(
				GeneralRegressionModel model) {
			// The instanceof tests run in order, so the first matching class decides. Any other
			// class falls back to "L", the same code Cox models get.
			if (model instanceof CoxRegressionModel)
				return "L";
			if (model instanceof GeneralizedLinearModel)
				return "G";
			if (model instanceof RegressionModel)
				return "E";
			return "L";
		}

		// T=TwoStep Cluster KM=K-means K=Kohonen O=Anomaly Detection
		private static String getClusterModleId(ClusteringModel model) {
			// The tests run in order. A clustering model of none of these classes gets "T".
			if (model instanceof TwostepClusterModel)
				return "T";
			if (model instanceof KMeansModel)
				return "KM";
			if (model instanceof KohonenModel)
				return "K";
			if (model instanceof AnomalyDetectionModel)
				return "O";
			return "T";
		}

		private static String getMiningModelId(MiningModel model) {
			return model.getModelId();

		}

		/**
		 * Chooses by getType() and casts the model to the matching class, so each cast relies on
		 * the type agreeing with the class. Types with no case, and the unmatched branches under
		 * NaiveBayesModel and SpatialTemporalRegression, keep the empty string, and {M} then adds
		 * nothing. For example, "${M}{S}-{T}" with target Age renders as "$-Age".
		 */
		public static String getModelId(ScoreModel model) {

			String result = "";
			ModelType type = model.getType();
			switch (type) {
			case BayesNetModel:
				result = "B";
				break;
			case ClusteringModel:
				result = getClusterModleId((ClusteringModel) model);
				break;
			case DiscriminantModel:
				result = "discriminant-model";	
				break;
			case GeneralRegressionModel:
				result = getGeneralRegressionModleId((GeneralRegressionModel) model);
				break;
			case MiningModel:
				result = getMiningModelId((MiningModel) model);
				break;
			case NaiveBayesModel:
				// Within this type the class decides: NaiveBayesModel gives its full name,
				// SelfLearningModel gives "S", and anything else gives the empty string.
				if (model instanceof NaiveBayesModel)
					result = "NaiveBayesModel";
				else if (model instanceof SelfLearningModel)
					result = "S";
				break;
			case NearestNeighborModel:
				result = "KNN";
				break;
			case NeuralNetwork:
				result = "N";
				break;
			case RegressionModel:
				result = "RegressionModel";
				break;
			case RuleSetModel:
				result = "R";
				// A subtype of exactly "RULESET_DL" switches the code to "D"; any other subtype
				// keeps "R".
				if (model.getSubType().equals("RULESET_DL")) result = "D";
				break;
			case SpatialTemporalRegression:
				String modelName = model.getModelName();
				// compareTo returns 0 only for an exact, case-sensitive match of the model name.
				// Any other name leaves the code empty.
				if (modelName.compareTo("STP engine".toString()) == 0)
				{
					result = "STP";
				}
				else if (modelName.compareTo("PPM engine".toString()) == 0)
				{
					result = "PPM";			
				}
				break;
			case TreeModel:
				result = "R";
				break;
			default:
				break;
			}

			return result;
		}

	}

	/**
	 * {T} : The target field name
	 */
	public static class NameTarget extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.Target;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {

			// A target on the descriptor takes precedence. Otherwise the name of the model's
			// target variable is used.
			String target = descriptor.getTarget();
			if (target == null) {
				target = model.getTarget().getName();
			}
			return target;
		}
	}

	/**
	 * {R} : The result ID. P=predicted Probability C=Conf, S=Stderr
	 * D=clustering-affinity X/Y/XY=Kohonen I=entity id
	 */
	public static class NameResult extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.Result;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			return getResultId(descriptor);
		}

		private String getResultId(ScoreResultDescriptor descriptor) {
			String result = "";

			// Only the result types below can produce a code. PredictedValue, Propensity,
			// CumulativeHazard and all others give "", so {R} disappears. For example,
			// "${M}{R}{S}-{T}" then renders like "${M}{S}-{T}".
			switch (descriptor.getResultType()) {
			case Probability:
				result = "P";
				break;
			case Confidence:
				result = "C";
				break;
			case StandardError:
				result = "S";
				break;
			case ClusterId:
				// Only the three Kohonen tags produce a code. Anomaly tags and any other ClusterId
				// tags leave {R} empty.
				if (null != descriptor.getTag()) {
					String tag = descriptor.getTag();
					if (tag.equals("clustering-kohonen-x")) {
						result = "X";
					} else if (tag.equals("clustering-kohonen-y")) {
						result = "Y";
					} else if (tag.equals("clustering-kohonen-xy")) {
						result = "XY";
					}
				}
				break;
			case ClusterAffinity:
				result = "D";
				break;
			case Propensity:

				break;
			case EntityId:
				// The tags "tree-nodeid" and "ruleset-firstid" both produce "I". Any other
				// EntityId tag gives the empty string.
				if (descriptor.getTag().equals("tree-nodeid")||
						descriptor.getTag().equals("ruleset-firstid")) 
					result = "I";
				break;
			case CumulativeHazard:
			default:
				break;

			}

			return result;
		}

	}

	/**
	 * {C} : The category
	 */
	public static class NameCategory extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.Category;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			// Uses the category's toString, so a category of any object type renders.
			// getNamePattern chooses a {C} pattern only when the descriptor has a category.
			return descriptor.getCategory().toString();
		}
	}

	/**
	 * {G} : The group
	 */
	public static class NameGroup extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.Group;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			// Renders the group as set on the descriptor. {G} appears in the SelfLearningModel
			// patterns with a non-empty group and in the anomaly field patterns.
			return descriptor.getGroup();
		}
	}

	/**
	 * {N} : Model Name
	 */
	public static class NameModelName extends NameItem {
		@Override
		public NameItemType getType() {
			return NameItemType.ModelName;
		}

		@Override
		public String getValue(ScoreResultDescriptor descriptor,
				ScoreModel model, int sequence) {
			// Renders the model's own name, which the cluster id and cluster affinity patterns
			// place after the dash.
			return model.getModelName();
		}
	}

}
