/*
 * Builds the output variable list for a model from its score result descriptors. createOutput
 * walks the descriptors in order, gets a unique name from FieldNameGenerator and a label from
 * FieldLabelGenerator, chooses a measure level and storage from the result type and tag, and
 * appends the variable made by createVariable. createVariable sets storage and role, attaches the
 * descriptor, and either copies the target's encoder or sets a 0-to-1 range, depending on the
 * result type.
 */
package com.qualara.ac.acpmml.output;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.List;

public class OutputUtils {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	public static VarList createOutput(ScoreModel model, List<ScoreResultDescriptor> descriptors, VarList inputVarList) {
		
		// The list being filled is also passed to createFieldName, so each later descriptor avoids
		// names taken here; descriptor order decides which one receives a suffix.
		VarList result = new VarList();

		// These live outside the loop: a descriptor left unhandled by the switch (such as an
		// EntityId without the tree node tag) keeps the previous descriptor's values, or Unknown
		// if it comes first.
		MeasureLevel measure = MeasureLevel.Unknown;	
		VariableStorage storage = VariableStorage.Unknown;
		
		FieldNameGenerator nameGenerator = FieldNameGenerator.getGenerator(model, inputVarList);
		FieldLabelGenerator labelGenerator = FieldLabelGenerator.getGenerator(model);
		
		for (ScoreResultDescriptor descriptor : descriptors) {
			String name = nameGenerator.createFieldName(descriptor, result);
			String label = labelGenerator.createFieldLabel(descriptor);
						
			ScoreResultType resultType = descriptor.getResultType();
			// get target variable
			Variable target = model.getVar(descriptor.getTarget());

			switch (resultType) {
			case PredictedValue:
				// The prediction takes its target's measure level. A continuous integer target
				// gets Real storage; for example, a nominal string target keeps String.
				measure = target.getMeasureLevel();
				
				// target is continuous and integer, output variable storage is changed to Real
				if (measure == MeasureLevel.Continuous && target.getStorage() == VariableStorage.Integer) {					
					storage = VariableStorage.Real;
				} else {
					storage = target.getStorage(); 
				}
				
				break;
			case Probability:
				measure = MeasureLevel.Continuous;
				storage = VariableStorage.Real;
				break;
			case Confidence:
				measure = MeasureLevel.Continuous;
				storage = VariableStorage.Real;
				break;
			case StandardError:
				measure = MeasureLevel.Continuous;
				storage = VariableStorage.Real;
				break;
			case ClusterId:
                // Kohonen X and Y coordinates are integers, while the combined XY value is a
                // nominal string. Each anomaly tag has its own type. Null or other tags fall back
                // to a nominal string.
                String cTag = descriptor.getTag();
                // kohonen cluster id value can only be integer
                if (null != cTag) {
                    if (cTag.equals(ScoreResultTags.Clustering_KohonenX) 
                            || cTag.equals(ScoreResultTags.Clustering_KohonenY)) {
                        measure = MeasureLevel.Continuous;
                        storage = VariableStorage.Integer;
                    } else if (cTag.equals(ScoreResultTags.Clustering_KohonenXY)) {
                        measure = MeasureLevel.Nominal;
                        storage = VariableStorage.String;
                    } else if(cTag.equals(ScoreResultTags.Clustering_AD_Flag)) {
                        measure = MeasureLevel.Flag;
                        storage = VariableStorage.String;
                    } else if(cTag.equals(ScoreResultTags.Clustering_AD_Index)) {
                        measure = MeasureLevel.Continuous;
                        storage = VariableStorage.Real;
                    } else if(cTag.equals(ScoreResultTags.Clustering_AD_ClusterId)) {
                        measure = MeasureLevel.Continuous;
                        storage = VariableStorage.Integer;
                    } else if(cTag.equals(ScoreResultTags.Clustering_AD_VarName)) {
                        measure = MeasureLevel.Nominal;
                        storage = VariableStorage.String;
                    } else if(cTag.equals(ScoreResultTags.Clustering_AD_VarImpact)) {
                        measure = MeasureLevel.Continuous;
                        storage = VariableStorage.Real;
                    } else {
                    	measure = MeasureLevel.Nominal;
                        storage = VariableStorage.String;
                    }
                } else {
                    measure = MeasureLevel.Nominal;
                    storage = VariableStorage.String;
                }
                break;
			case ClusterAffinity:
			    measure = MeasureLevel.Continuous;
			    storage = VariableStorage.Real;
				break;
			case EntityId:
			    String tag = descriptor.getTag();
			    // only the tree node id entity is given an output type
			    if (ScoreResultTags.TREE_NODE_ID.equals(tag)) {
			        measure = MeasureLevel.Nominal;
	                storage = VariableStorage.String;			        
			    }
			    break;
			case Extended:
				String type = descriptor.getExtendedType();
				if (type.equals("VAR") || type.equals("LCI") || type.equals("UCI")) {
				    // For VAR, LCI and UCI outputs the generated field name replaces the localized
				    // label, whose lookup falls back to message code 1 for Extended results.
				    label = name;
					measure = MeasureLevel.Continuous;
					storage = VariableStorage.Real;
				}
				break;
			}
			// Every descriptor produces exactly one variable, appended in descriptor order.
			result.addVar(createVariable(name, label, measure, storage, descriptor, model));
		}

		return result;
	}

	public static Variable createVariable(String name, String label, MeasureLevel measure, VariableStorage stroage, ScoreResultDescriptor descriptor, ScoreModel model) {
		// The variable is given no modelling role, which keeps score outputs separate from the
		// model's inputs and targets.
		Variable result = new Variable(name, label, measure);
		result.setStorage(stroage);
		result.setRole(VariableRole.None);
		// set ScoreResultDescriptor
		result.setScoreResultDescriptor(descriptor);
		// copy measurement encoding if is possible
		ScoreResultType resultType = descriptor.getResultType();
		// The target's encoder is copied only for predicted values that name a target.
		// Probabilities instead get continuous statistics spanning 0.0 to 1.0, and every other
		// result type gets neither.
		if (resultType == ScoreResultType.PredictedValue && descriptor.getTarget() != null) {
			result.setEncoder(model.getVar(descriptor.getTarget()).getEncoder());
		} else if (resultType == ScoreResultType.Probability) {
			result.setStats(new ContinuousStats(0.0, 1.0));
		}
		return result;
	}
}
