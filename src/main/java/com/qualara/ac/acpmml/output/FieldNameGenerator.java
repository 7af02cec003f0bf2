/*
 * Produces a unique output field name for each score result descriptor. A name set on the
 * descriptor is used as is. Otherwise a pattern such as "${M}{R}{S}-{T}" is chosen by result type,
 * parsed into NameItem pieces and rendered. A name that clashes with an input variable, or with an
 * output already created, is renamed: the {S} slot is numbered when the pattern has one, and "
 * (n)" is appended otherwise. The model and input list are fixed per generator, while the output
 * list is passed on each call so that earlier names in a batch are avoided.
 */
package com.qualara.ac.acpmml.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.naivebayes.SelfLearningModel;

import java.util.ArrayList;
import java.util.List;

public class FieldNameGenerator {

	private ScoreModel model;
	private VarList inputVarList;

	public static FieldNameGenerator getGenerator(ScoreModel model,
			VarList inputVarList) {
		return new FieldNameGenerator(model, inputVarList);
	}

	protected FieldNameGenerator(ScoreModel model, VarList inputVarList) {
		this.model = model;
		this.inputVarList = inputVarList;
	}

	public String createFieldName(ScoreResultDescriptor descriptor,
			VarList outputVarList) {

		// descriptor has an explicitly defined name
		String result = descriptor.getName();
		// This stays true for explicit names, empty patterns and patterns without {S}. It turns
		// false only after the numbering loops below have run, so the two renaming styles are
		// never combined.
		boolean handleConflict = true;
		int sequence = 1;

		if (result == null) {
			// get the pattern from descriptor
			String pattern = getNamePattern(descriptor);

			if (pattern != null && !pattern.isEmpty()) {
				List<NameItem> nameItems = parseNamePattern(pattern);

				// Sequence is included in the named
				boolean hasSequence[] = new boolean[] { false };

				// Generate regular name
				result = getName(nameItems, descriptor, model, sequence,
						hasSequence, false);

				// Example: the items "$", M, R, S, "-", T for a Confidence field of a neural
				// network with target Age render "$NC-Age". If that clashes, sequence 1 gives
				// "$NC1-Age", then "$NC2-Age", and so on until the name is free.
				if (hasSequence[0]) {
					// need to handle sequence number
					while (inputVarList != null
							&& inputVarList.contains(result)) {
						result = getName(nameItems, descriptor, model,
								sequence, hasSequence, true);
						sequence++;
					}

					// This loop checks the input names again, so a number chosen to escape an
					// output clash cannot land back on an input name.
					while ((outputVarList != null
							&& outputVarList.contains(result))
							|| (inputVarList != null && inputVarList.contains(result))) {
						result = getName(nameItems, descriptor, model,
								sequence, hasSequence, true);
						sequence++;
					}
					handleConflict = false;
				}
			} else {
				result = descriptor.getResultType().toString();
			}
		}

		// Sequence is still 1 here, because the numbered path turns this block off. A clash on
		// "$CumHazard" gives "$CumHazard (1)", then "$CumHazard (2)".
		if (handleConflict) {
			String textName = result;
			while (inputVarList != null && inputVarList.contains(result)) {
				result = textName + " (" + sequence + ")";
				sequence++;
			}

			while ((outputVarList != null && outputVarList.contains(result))
					|| (inputVarList != null && inputVarList.contains(result))) {
				result = textName + " (" + sequence + ")";
				sequence++;
			}
		}

		return result;
	}

	/**
	 * Get name pattern Default: "${M}{R}{S}-{T}" M: Model Type R: Result ID S:
	 * Sequence T: Target C: Category G: Group N: Model Name
	 */
	public String getNamePattern(ScoreResultDescriptor descriptor) {
		// This default pattern is kept by Confidence, StandardError and any result type with no
		// case below. A SelfLearningModel with a non-empty group adds "-{G}". The leading "$" is
		// literal text.
		String result = "${M}{R}{S}-{T}";
		String group = descriptor.getGroup();
		if((model instanceof SelfLearningModel) && (null != group) && (!group.equals("")))
		{
			result = "${M}{R}{S}-{T}-{G}";
		}

		switch (descriptor.getResultType()) {
		case PredictedValue:
			result = "${M}{S}-{T}";
			if((model instanceof SelfLearningModel) && (null != group) && (!group.equals("")))
			{
				result = "${M}{S}-{T}-{G}";
			}
			break;
		case Probability:
			// A Probability without a category keeps the default pattern.
			if (descriptor.getCategory() != null)
				result = "${M}{R}{S}-{C}";
			break;
		case Confidence:
			//Default
			break;
		case StandardError:
			//Default
			break;
		case CumulativeHazard:
			result = "$CumHazard";
			break;
		case ClusterId:
			result = "${M}{R}-{N}";
			// Kohonen tags, and tags not listed here, keep "${M}{R}-{N}". For Kohonen tags, {R}
			// renders as X, Y or XY.
			if (null != descriptor.getTag()) {
				String cTag = descriptor.getTag();
				if (cTag.equals("clustering-kohonen-x")
						|| cTag.equals("clustering-kohonen-y")
						|| cTag.equals("clustering-kohonen-xy")) {
					break;
				}else if (cTag.equals("anomaly-flag")) {
					result = "${M}{S}-Anomaly";
				}else if (cTag.equals("anomaly-index")) {
					result ="${M}{S}-AnomalyIndex";
				}else if (cTag.equals("anomaly-clusterid")) {
					result ="${M}{S}-PeerGroup";
				}else if (cTag.equals("anomaly-varname")) {
					result ="${M}{S}-Field-{G}";
				}else if (cTag.equals("anomaly-avrimpact")) {
					result ="${M}{S}-FieldImpact-{G}";
				}
			} 
			break;
		case ClusterAffinity:
			result = "${M}{R}{S}-{N}";
			break;
		case Propensity:
			String tag = descriptor.getTag();
			// A Propensity with any other tag keeps the default pattern.
			if (tag.equals("rawpropensity")) {
				result = "$RP-{T}";
			}
			break;
		case Extended:
			if ("VAR".equals(descriptor.getExtendedType())) {
				result ="${M}{S}VAR-{T}";
			} else if ("LCI".equals(descriptor.getExtendedType())) {
				result = "${M}{S}LCI-{T}";
			} else if ("UCI".equals(descriptor.getExtendedType())) {
				result = "${M}{S}UCI-{T}";
			}
			break;
		case EntityId:
			result = "${M}{R}{S}-{T}";
			break;
		default:
			//Default
			break;

		}

		return result;
	}

	/**
	 * Splits a pattern into literal text and placeholder items, left to right. A '{' opens a
	 * placeholder and the next '}' closes it. A second '{' before the '}' restarts it, and a '}'
	 * with no open '{' stays in the text. Text between placeholders is added only when it is
	 * non-empty, and the tail after the last placeholder is added at the end. Example: "$RP-{T}"
	 * yields the text "$RP-" followed by a target item.
	 */
	public static List<NameItem> parseNamePattern(String pattern) {
		ArrayList<NameItem> result = new ArrayList<NameItem>();
		int nLen = pattern.length();
		int n = 0, nStart = -1;
		for (int i = 0; i < nLen; i++) {
			char c = pattern.charAt(i);
			if (c == '{') {
				nStart = i;
			} else if (c == '}' && nStart >= 0) {
				String value = pattern.substring(nStart + 1, i);
				NameItem nameItem = parseNameItem(value);

				if (nameItem != null) {
					if (nStart - n > 0) {
						result.add(new NameItem.NameText(pattern.substring(n, nStart)));
					}

					result.add(nameItem);
					n = i + 1;

				}

				nStart = -1;
			}
		}

		if (nLen - n > 0) {
			result.add(new NameItem.NameText(pattern.substring(n, nLen)));
		}

		return result;
	}

	/**
	 * The letters S, M, T, R, C, G and N map to their items. Any other content becomes literal
	 * text without its braces, so "{X}" renders as "X". No branch returns null.
	 */
	public static NameItem parseNameItem(String value) {
		NameItem result = null;

		if ("S".equals(value)) {
			result = new NameItem.NameSequence();
		}else if ("M".equals(value)) {
			result = new NameItem.NameModel();
		} else if ("T".equals(value)) {
			result = new NameItem.NameTarget();
		} else if ("R".equals(value)) {
			result = new NameItem.NameResult();
		} else if ("C".equals(value)) {
			result = new NameItem.NameCategory();
		} else if ("G".equals(value)) {
			result = new NameItem.NameGroup();
		}else if ("N".equals(value)) {
			result = new NameItem.NameModelName();	
		} else {
			result = new NameItem.NameText(value);
		}

		return result;

	}

	/**
	 * Get field name based on name elements and score descriptor
	 */
	private static String getName(List<NameItem> nameItems,
			ScoreResultDescriptor descriptor, ScoreModel model, int sequence,
			boolean[] hasSequence, boolean useSequence) {
		// Renders the items in order. hasSequence is an out flag: it is reset here and set when
		// any Sequence item is present, even one that is skipped because useSequence is false.
		StringBuffer result = new StringBuffer();

		hasSequence[0] = false;
		for (int i = 0; i < nameItems.size(); i++) {
			// Record if Sequence is used in the gnerating name.
			if (hasSequence[0] == false
					&& nameItems.get(i).getType() == NameItemType.Sequence) {
				hasSequence[0] = true;
			}

			// Skip sequence item if use sequence is not set
			if (!useSequence && nameItems.get(i).getType() == NameItemType.Sequence) {
				continue;
			}

			result.append(nameItems.get(i).getValue(descriptor, model, sequence));
		}
		return result.toString();
	}
}
