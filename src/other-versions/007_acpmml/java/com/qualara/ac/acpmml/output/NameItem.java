/*
 * Models the tokens that a field name pattern is split into. Each subclass reports a NameItemType
 * and renders its piece of the name from the score result descriptor, the model and the current
 * sequence number, and FieldNameGenerator joins the pieces in order. Literal text and the sequence
 * ignore the descriptor and model. The other tokens read the model kind, target, result type,
 * category, group or model name.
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
import com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralizedLinearModel;

public abstract class NameItem {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/**
	 * getName checks this type to find Sequence tokens and to skip them when no number should be
	 * shown.
	 */
	public abstract NameItemType getType();

	/**
	 * Renders this token; each subclass uses only the arguments it needs and ignores the rest.
	 */
	public abstract String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence);
    
    /**
     * Literal text from the pattern, returned unchanged whatever the descriptor, model or
     * sequence.
     */
    public static class NameText extends NameItem   {
        private String text;

        @Override
        public String copyright() {
        	return "Copyright Example Vendor 2011";
        }
        
        public NameText(String text) {
            this.text = text;
        }

        public NameItemType getType() {
            return NameItemType.Text;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence){
            return text;
        }
    }

    public static class NameSequence extends NameItem {
        @Override
        public String copyright() {
        	return "Copyright Example Vendor 2011";
        }
        
        public NameItemType getType()  {
            return NameItemType.Sequence;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
            // The counter is rendered in decimal, so a sequence of 3 adds "3" to the name.
            return "" + sequence;
        }
    }

    public static class NameModel extends NameItem {
    	
		@Override
		public String copyright() {
			return "Copyright Example Vendor 2011";
		}
		
        public NameItemType getType() {
            return NameItemType.Model;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
            // Renders a short code for the kind of model, such as "R" for a tree, so names reveal
            // which model produced them.
            return getModelId(model);
        }

		private String getGeneralRegressionModleId(GeneralRegressionModel model) {
			// Generalized linear models give "G"; every other general regression model gives "L".
			if (model instanceof GeneralizedLinearModel) {
				return "G";
			} else{
				return "L";
			}
		}

		private String getClusterModleId(ClusteringModel model) {
			// The instanceof checks run in order, and any clustering model not listed falls back
			// to "T", the same code as two-step.
			if (model instanceof TwostepClusterModel) {
				return "T";
			} else if (model instanceof KMeansModel) {
				return "KM";
			} else if (model instanceof KohonenModel) {
				return "K";
			} else if (model instanceof AnomalyDetectionModel) {
				return "O";
			} else
				return "T";
		}

		private String getModelId(ScoreModel model) {
			// Model types the switch does not handle render as an empty code, so a pattern such as
			// "${M}{S}-{T}" begins with "$-".
			String result = "";

	        ModelType type = model.getType();
			switch (type) {
			case TreeModel:
				result = "R";
				break;
			case NeuralNetwork:
				result = "N";
				break;
			case GeneralRegressionModel:
				result = getGeneralRegressionModleId((GeneralRegressionModel)model);
				break;
			case ClusteringModel:
				result = getClusterModleId((ClusteringModel)model);
				break;
			case SpatialTemporalRegression:
				// Only the exact names "STP engine" and "PPM engine" give a code; any other
				// spatial-temporal model name gives an empty code.
				String modelName = model.getModelName();
				if (modelName.compareTo("STP engine") == 0) {
					result = "STP";
				} else if (modelName.compareTo("PPM engine") == 0) {
					result = "PPM";
				}
				break;
			default:
				break;
			}
			return result;
		}
    }

    public static class NameTarget extends NameItem {
    	
    	@Override
		public String copyright() {
			return "Copyright Example Vendor 2011";
		}
    	
        public NameItemType getType() {
            return NameItemType.Target;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
        	// The descriptor's target takes precedence; the model's own target variable name is
        	// used only when the descriptor has none.
        	String target = descriptor.getTarget();
            if (target == null) {
            	target = model.getTarget().getName();
            }
            return target;
        }
    }

    public static class NameResult extends NameItem {
    	
    	@Override
		public String copyright() {
			return "Copyright Example Vendor 2011";
		}
    	
        public NameItemType getType() {
            return NameItemType.Result;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
            return getResultId(descriptor);
        }
        
        private String getResultId(ScoreResultDescriptor descriptor) {
            // Result types not handled here, such as PredictedValue, render as an empty code. A
            // KMeans cluster id without a tag turns "${M}{R}-{N}" into "$KM-" plus the model name.
            String result = "";
            switch(descriptor.getResultType()) {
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
                String tag = descriptor.getTag();
                if (null != tag) {
                    if (tag.equals(ScoreResultTags.Clustering_KohonenX)) {
                        result = "X";
                    } else if (tag.equals(ScoreResultTags.Clustering_KohonenY)) {
                        result = "Y";
                    } else if (tag.equals(ScoreResultTags.Clustering_KohonenXY)) {
                        result = "XY";
                    }
                }
                break; 
            case ClusterAffinity: 
                result = "D"; 
                break; 
            case EntityId: 
                // Entity ids get "I" only for the tree node id tag; other entity ids contribute
                // nothing.
                if (ScoreResultTags.TREE_NODE_ID.equals(descriptor.getTag())) {
                    result = "I";
                }
                break; 
            }
            return result;
        }
    }

    public static class NameCategory extends NameItem {
    	
    	@Override
		public String copyright() {
			return "Copyright Example Vendor 2011";
		}
    	
        public NameItemType getType() {
            return NameItemType.Category;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
            // getNamePattern places {C} only for probability descriptors whose category is
            // non-null, so the category is present whenever this runs from that pattern.
            return descriptor.getCategory().toString();
        }
    }

    public static class NameGroup extends NameItem {
    	
    	@Override
		public String copyright() {
			return "Copyright Example Vendor 2011";
		}
       
        public NameItemType getType() {
            return NameItemType.Group;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
            // The group string is inserted exactly as the descriptor holds it.
            return descriptor.getGroup();
        }
    }

    public static class NameModelName extends NameItem {
    	
    	@Override
		public String copyright() {
			return "Copyright Example Vendor 2011";
		}
    	
        public NameItemType getType() {
            return NameItemType.ModelName;
        }

        public String getValue(ScoreResultDescriptor descriptor, ScoreModel model, int sequence) {
            return model.getModelName();
        }
    }
}
