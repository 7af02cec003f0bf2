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
import com.qualara.ac.acpmml.settings.ScoreSettings;

import java.util.List;

/**
 * Gerenate output from scoring model
 * 
 * 
 */
public class OutputUtils {
	/**
	 * Builds one output variable per descriptor, in descriptor order.
	 */
	public static VarList createOutput(ScoreModel model, List<ScoreResultDescriptor> descriptors, VarList inputVarList) {
		VarList result = new VarList();

		ScoreSettings settings = model.getSettings();

		// Loop each score result item
		MeasureLevel measure = MeasureLevel.Unknown;
		VariableStorage storage = VariableStorage.Unknown;
		FieldNameGenerator nameGenerator = FieldNameGenerator.getGenerator(model, inputVarList);
		FieldLabelGenerator labelGenerator = FieldLabelGenerator.getGenerator(model);

		for (ScoreResultDescriptor descriptor : descriptors) {
			// Passing result means each new name is also checked against the outputs already
			// created in this loop.
			String name = nameGenerator.createFieldName(descriptor, result);
			String label = labelGenerator.createFieldLabel(descriptor);

			// Get measure level and variable storage
			ScoreResultType resultType = descriptor.getResultType();
			measure = descriptor.getMearureLevel();
			storage = descriptor.getStorage();

			// If the mearure level and variable storage are not set, get
			// default value.
			if (measure == MeasureLevel.Unknown || storage == VariableStorage.Unknown) {
				switch (resultType) {
				case PredictedValue:
					// Predicted value is adjusted to target
					Variable target = model.getTarget();
					measure = target.getMeasureLevel();
					// A continuous target stored as integer gets real storage for its prediction.
					// Other targets keep their own storage.
					if (measure == MeasureLevel.Continuous
							&& target.getStorage() == VariableStorage.Integer)
						storage = VariableStorage.Real;
					else
						storage = target.getStorage();
					break;
				case Probability:
					// Probability is continuous and storage is real
					measure = MeasureLevel.Continuous;
					storage = VariableStorage.Real;
					break;
				case Confidence:
					// Confidence is continuous and storage is real
					measure = MeasureLevel.Continuous;
					storage = VariableStorage.Real;
					break;
				case StandardError:
					measure = MeasureLevel.Continuous;
					storage = VariableStorage.Real;
					break;
				case ClusterId:
					// kohonen:X/Y measureLevel is Continuous, storage_type is Integer 
					// kohonen:XY measure_level is Nominal and Storage_type is String 
					// anomaly-flag:measure_level="Flag" storage_type="String"
					// anomaly-index:measure_level="Continuous" storage_type="Real"
					// anomaly-clusterid:measure_level="Continuous" storage_type="Integer"
					// anomaly-varname:measure_level="Nominal" storage_type="String"
					// anomaly-avrimpact:measure_level="Continuous" storage_type="Real"
					// otherwise: measure_level is Nominal and Storage_type is String
					String cTag = descriptor.getTag();
					if (null != cTag) {
						if (cTag.equals("clustering-kohonen-x") || cTag.equals("clustering-kohonen-y")) {
							measure = MeasureLevel.Continuous;
							storage = VariableStorage.Integer;
						}else if (cTag.equals("clustering-kohonen-xy")) {
							measure = MeasureLevel.Nominal;
							storage = VariableStorage.String;
						}else if (cTag.equals("anomaly-flag")) {
							measure = MeasureLevel.Flag;
							storage = VariableStorage.String;
						}else if (cTag.equals("anomaly-index")) {
							measure = MeasureLevel.Continuous;
							storage = VariableStorage.Real;
						}else if (cTag.equals("anomaly-clusterid")) {
							measure = MeasureLevel.Continuous;
							storage = VariableStorage.Integer;
						}else if (cTag.equals("anomaly-varname")) {
							measure = MeasureLevel.Nominal;
							storage = VariableStorage.String;
						}else if (cTag.equals("anomaly-avrimpact")) {
							measure = MeasureLevel.Continuous;
							storage = VariableStorage.Real;
						}else {
							measure = MeasureLevel.Nominal;
							storage = VariableStorage.String;	
						}
					} else{
						measure = MeasureLevel.Nominal;
						storage = VariableStorage.String;
					}
					break;
				case ClusterAffinity:
					// Cluster affinity: measureLevel is Continuous, storage_type is Real
					measure = MeasureLevel.Continuous;
					storage = VariableStorage.Real;
					break;
				case EntityId:
					{
					String tag = descriptor.getTag();
					if ("tree-nodeid".equals(tag)) {
						measure = MeasureLevel.Nominal;
						// Node ids are stored as integers only when settings exist and ask for
						// integer node ids. Otherwise they are stored as strings.
						storage = (settings != null && settings.isOutputIntNodeID()) ?
							VariableStorage.Integer : VariableStorage.String;
					}else if (tag.equals("ruleset-firstid")) {
						// For ruleset first ids, the field name replaces the generated label.
						// EntityId tags other than these two keep the descriptor values.
						label = name;
						measure = MeasureLevel.Nominal;
						storage = VariableStorage.String;
					}
					}
					break;
				case Propensity:
						measure = MeasureLevel.Continuous;
						storage = VariableStorage.Real;
					break;
				case CumulativeHazard:
					// Cumulative Hazard: measureLevel is Nominal, storage_type is Real 
					measure = MeasureLevel.Nominal;
					storage = VariableStorage.Real;
					break;
				// The measure level is left as the descriptor gave it, which may be Unknown.
				case Derived:
					// For derived field, use the target storage
					storage = descriptor.getTargetStorage();
					break;
				case Extended:
					// For Extende value, define correct measure level and
					// variable storage
					String type = descriptor.getExtendedType();
					if (type.equals("VAR") || type.equals("LCI")
							|| type.equals("UCI")) {
						// Label is set to be name for these fields
						label = name;
						measure = MeasureLevel.Continuous;
						storage = VariableStorage.Real;
					} else if (type.equals("Predictor")) {
						measure = MeasureLevel.Nominal;
						storage = VariableStorage.String;
					} else if (type.equals("Contribution")) {
						measure = MeasureLevel.Continuous;
						storage = VariableStorage.Real;
					} else {
						// Other extended types keep the descriptor values unchanged.
						storage = descriptor.getStorage();
						measure = descriptor.getMearureLevel();
					}
					break;
				default:
					break;
				}
			}

			// Create variable
			result.addVar(createVariable(name, label, measure, storage,
					descriptor, model));
		}

		return result;
	}

	/**
	 * Create new variable based on specified variable format
	 */
	public static Variable createVariable(String name, String label,
			MeasureLevel measure, VariableStorage stroage,
			ScoreResultDescriptor descriptor, ScoreModel model) {
		Variable result = new Variable(name, label, measure);
		result.setStorage(stroage);
		result.setRole(VariableRole.None);

		result.setScoreResultDescriptor(descriptor);

		ScoreResultType resultType = descriptor.getResultType();
		// The target encoder is copied only for predicted values whose descriptor names a target.
		if (resultType == ScoreResultType.PredictedValue
				&& descriptor.getTarget() != null) {
			result.setEncoder(model.getTarget().getEncoder());
		} else if (resultType == ScoreResultType.Probability) {
			// Probabilities get a fixed range of 0.0 to 1.0.
			result.setStats(new ContinuousStats(0.0, 1.0));
		}

		return result;
	}

}
