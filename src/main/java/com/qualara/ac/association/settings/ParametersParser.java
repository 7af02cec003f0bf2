/*
 * Turns a framework Parameters object into AprioriSettings for association rule mining, checking
 * every named field against a VarList. The four-argument parse first reads the algorithm limits
 * and thresholds. It then resolves the frequency weight, same-encoding groups and the input,
 * output and both role lists to variable indices, dropping fields that cannot be used. After that
 * it prunes same-encoding groups to ones whose members share a role, and reads cutpoints, pairs to
 * exclude, event location fields, geographic context ids and reducer counts. Dropped fields and
 * warnings are appended to the three shared collections passed to the constructor, and hard errors
 * are logged and thrown as ACException.
 */
package com.qualara.ac.association.settings;

import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.association.wrapper.StarModel;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ParametersParser {
	public String copyright(){// {{AC_Generated
		return ("Copyright IBM Corp. 2011"); //$NON-NLS-1$
	}// }}AC_Generated

	// =========================================================================
	// Fields declaration Section
	// =========================================================================
	private static final Logger log = Logger.getLogger(StarModel.class);

	/**
	 * Warning ids gathered while fields are checked; as a HashSet it holds each id once however
	 * many fields raise it. It stays null with the no-argument constructor, and every add is
	 * guarded, so warnings are then dropped.
	 */
	HashSet<LocMsgId> warningMessages = null;
	/**
	 * Names of fields removed from modeling. Each add here is paired with an add to
	 * excludedReasons whenever both lists are non-null, so position i in the two lists describes
	 * the same field.
	 */
	ArrayList<String> excludedFields = null;
	ArrayList<LocMsgId> excludedReasons = null;

	// =========================================================================
	// Construction Section
	// =========================================================================
	public ParametersParser() {
		// Creates the exclusion lists but leaves warningMessages null, so this form keeps
		// exclusions and discards warnings.
		excludedFields = new ArrayList<String>();
		excludedReasons = new ArrayList<LocMsgId>();
	}

	/**
	 * The collections belong to the caller and are appended to without being cleared. Any of them
	 * may be null, and that kind of record is then skipped.
	 */
	public ParametersParser(HashSet<LocMsgId> warningMessages,
			ArrayList<String> excludedFields,
			ArrayList<LocMsgId> excludedReasons) {
		this.warningMessages = warningMessages;
		this.excludedFields = excludedFields;
		this.excludedReasons = excludedReasons;
	}

	// =========================================================================
	// Methods section
	// =========================================================================
	public void parse(Parameters parameters, VarList varList,
			AprioriSettings settings) {
		// Algorithm settings must be parsed first: checkField and checkSameEncodingFields, reached
		// below through addFields, read settings.getLimitNumOfCats4Nominal, which
		// parseAlgorithmSettings sets.
		ParamParser parser = ParamParser.getParser(parameters);
		parseAlgorithmSettings(parameters, parser, settings);
		/******************************************************************************************
		 * Frequency Weight
		 *****************************************************************************************/
		String freWeightField = parser.getString("FrequencyWeight");
		// A null or empty weight name means no frequency weight, and the metadata settings keep
		// their existing weight index.
		if (freWeightField != null && !freWeightField.isEmpty()) {
			int freqWeightIndex = varList.indexOf(freWeightField);
			if (freqWeightIndex == -1) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] frequency weight not found in data model");
				}
				// The checks run in a fixed order: name not found, then list-typed variable, then
				// non-numeric. The first one that matches decides which error is thrown.
				throw new ACException(
						Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
						new Object[] { freWeightField });
			} else if (varList.getVar(freqWeightIndex).isList()) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] list type varialbe is not supported by GSAR");
				}
				throw new ACException(
						ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
						new Object[] { freWeightField });
			} else if (!varList.getVar(freqWeightIndex).isNumeric()) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] Frequency weight not numeric");
				}
				throw new ACException(Messages.WEIGHT_FIELD_NOT_NUMERIC,
						new Object[0]);
			}

			settings.getMetadataSettings().setFreqWeightIndex(freqWeightIndex);
		}

		/******************************************************************************************
		 * Same Encoding
		 *****************************************************************************************/
		Parameter paramSameEncoding = parameters.getParameter("SameEncoding");
		// sameEncoding holds variable indices and sameEncodingFieldNames holds the matching names.
		// Both gain a group at the same moment, so group j of one matches group j of the other.
		ArrayList<ArrayList<Integer>> sameEncoding = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<String>> sameEncodingFieldNames = new ArrayList<ArrayList<String>>();
		if (paramSameEncoding != null) {
			ListParamValue listVarSets = (ListParamValue) paramSameEncoding
					.getValue();

			// Each entry is a struct whose "varSet" member is a list of field names that should
			// share one encoding.
			for (ParamValue varSet : listVarSets) {
				ArrayList<Integer> varIndices = new ArrayList<Integer>();
				ArrayList<String> varNames = new ArrayList<String>();

				StructParamValue structParamVal = (StructParamValue) varSet;
				Parameter paramVarSet = structParamVal.get("varSet");
				ListParamValue listParamVal = (ListParamValue) paramVarSet
						.getValue();

				for (ParamValue paramVal : listParamVal) {
					String varName = ((StringParamValue) paramVal)
							.getValue();
					// Blank names are skipped before lookup, so they neither fail nor count toward
					// the group size.
					if (varName == null || varName.isEmpty())
						continue;
					int varInd = varList.indexOf(varName);
					if (varInd == -1) {
						throw new ACException(
								Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
								new Object[] { varName });
					}

					varIndices.add(varInd);
					varNames.add(varName);

					// Each new member is compared only with the first member of its group. Flag
					// must pair with Flag and Continuous with Continuous, while Nominal and
					// Ordinal may be mixed. For example, in [A Nominal, B Ordinal, C Flag], B
					// passes and C throws SAME_ENC_DIFF_ML. A first member of any other level is
					// not checked.
					if (varIndices.size() >= 2) {
						int firstVarIndex = varIndices.get(0);
						int secondVarIndex = varInd;
						MeasureLevel ml1 = varList.getVar(firstVarIndex)
								.getMeasureLevel();
						MeasureLevel ml2 = varList.getVar(secondVarIndex)
								.getMeasureLevel();
						if ((ml1 == MeasureLevel.Flag && ml2 != MeasureLevel.Flag)
								|| (ml1 == MeasureLevel.Continuous && ml2 != MeasureLevel.Continuous)
								|| ((ml1 == MeasureLevel.Nominal || ml1 == MeasureLevel.Ordinal)
								&& ml2 != MeasureLevel.Nominal && ml2 != MeasureLevel.Ordinal)) {
							if (log.isEnabledFor(Level.ERROR)) {
								log.error("Same encoding specified for variables with different ML: "
										+ varList.getVar(firstVarIndex)
										.getName()
										+ ", "
										+ varList
										.getVar(secondVarIndex)
										.getName());
							}
							throw new ACException(
									Messages.SAME_ENC_DIFF_ML, new Object[0]);
						}
					}
				}

				// A group left with one valid name or none has nothing to share an encoding with,
				// so it is dropped.
				if (varIndices.size() > 1) {
					sameEncoding.add(varIndices);
					sameEncodingFieldNames.add(varNames);
				}
			}
		}

		/******************************************************************************************
		 * Antecedent fields
		 *****************************************************************************************/

		ArrayList<Integer> inputFields = new ArrayList<Integer>();
		ArrayList<Integer> outputFields = new ArrayList<Integer>();
		ArrayList<Integer> bothFields = new ArrayList<Integer>();

		ArrayList<String> inputFieldNames = (ArrayList<String>) parser
				.getStringList("InputFields");
		ArrayList<String> outputFieldNames = (ArrayList<String>) parser
				.getStringList("OutputFields");
		ArrayList<String> bothFieldNames = (ArrayList<String>) parser.getStringList("BothFields");

		// getFieldListSize counts only non-blank names. Fields in the both list can fill either
		// role, so each side fails only when its own list and the both list are empty.
		if (getFieldListSize(inputFieldNames) == 0
				&& getFieldListSize(bothFieldNames) == 0) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] No fields with role IN are specified.\n");
			}
			throw new ACException(Messages.NO_ANT_FIELDS, new Object[0]);
		}

		if (getFieldListSize(outputFieldNames) == 0
				&& getFieldListSize(bothFieldNames) == 0) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] No fields with role OUT are specified.\n");
			}
			throw new ACException(Messages.NO_CONS_FIELDS, new Object[0]);
		}

		// This catches a case the two role checks above allow. Input 0, output 0 and both 1 pass
		// both checks, because the single both field covers each side, but there is only one field
		// in total.
		if (getFieldListSize(inputFieldNames)
				+ getFieldListSize(outputFieldNames)
				+ getFieldListSize(bothFieldNames) < 2) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] At least two fields are required for analysis.\n");
			}
			throw new ACException(Messages.NOT_ENOUGH_FIELDS, new Object[0]);
		}

		// addFields appends the indices of fields that survive checkField or the same-encoding
		// checks. Excluded fields go to the exclusion lists instead of throwing.
		if (inputFieldNames != null && inputFieldNames.size() > 0) {
			addFields(varList, settings, sameEncodingFieldNames,
					inputFieldNames, inputFields);
		}

		if (outputFieldNames != null && outputFieldNames.size() > 0) {
			addFields(varList, settings, sameEncodingFieldNames,
					outputFieldNames, outputFields);
		}

		if (bothFieldNames != null && bothFieldNames.size() > 0) {
			addFields(varList, settings, sameEncodingFieldNames, bothFieldNames,
					bothFields);
		}

		// These three checks repeat the role and count checks after exclusions, because addFields
		// may have dropped every field of a role even though the names were given.
		if (inputFields.isEmpty() && bothFields.isEmpty()) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] All fields with role IN are excluded.\n");
			}
			throw new ACException(Messages.ALL_ANT_FIELDS_EXCLUDED,
					new Object[0]);
		}

		if (outputFields.isEmpty() && bothFields.isEmpty()) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] All fields with role OUT are excluded.\n");
			}
			throw new ACException(Messages.ALL_CONS_FIELDS_EXCLUDED,
					new Object[0]);
		}

		if (inputFields.size() + outputFields.size() + bothFields.size() < 2) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] The remaining fields are less than 2.\n");
			}
			throw new ACException(Messages.TOOLESS_INVALD_FIELDS,
					new Object[0]);
		}

		// The stored lists keep the order that addFields produced: ungrouped fields first, then
		// the fields of each same-encoding group.
		settings.getMetadataSettings().setInputFields(inputFields);
		settings.getMetadataSettings().setOutputFields(outputFields);
		settings.getMetadataSettings().setBothFields(bothFields);

		// Remove SE for variables with different roles
		ArrayList<ArrayList<Integer>> toRemoved = new ArrayList<ArrayList<Integer>>();
		// Each group loses any member that appears in no role list, for example a field that was
		// excluded or never given a role, and a group left with one member or none is dropped. The
		// remaining members must all share the role of the first. Example: group [3,5,7] with 7
		// excluded, 3 input and 5 output becomes [3,5], and since 5 is output while 3 is input it
		// throws SAME_ENC_DIFF_ROLE.
		for (int ind = 0; ind < sameEncoding.size(); ind++) {
			ArrayList<Integer> oneSameEncSet = sameEncoding.get(ind);
		
			ArrayList<Integer> leaveSE = new ArrayList<Integer>();
			for (Integer varInd : oneSameEncSet) {
				if (!inputFields.contains(varInd)
						&& !outputFields.contains(varInd)
						&& !bothFields.contains(varInd)) {
					leaveSE.add(varInd);
				}
			}

			// ArrayList.removeAll edits the group list stored in sameEncoding itself, so the
			// pruned group is what gets saved later.
			oneSameEncSet.removeAll(leaveSE);
			
			if (oneSameEncSet.size() <= 1) {
				toRemoved.add(oneSameEncSet);
			} else {
				if (inputFields.contains(oneSameEncSet.get(0))) {
					for (int i = 1; i < oneSameEncSet.size(); i++) {
						if (outputFields.contains(oneSameEncSet.get(i))
								|| bothFields.contains(oneSameEncSet.get(i))) {
							throw new ACException(
									Messages.SAME_ENC_DIFF_ROLE,
									new Object[0]);
						}
					}
				} else {
					if (outputFields.contains(oneSameEncSet.get(0))) {
						for (int i = 1; i < oneSameEncSet.size(); i++) {
							if (inputFields.contains(oneSameEncSet.get(i))
									|| bothFields.contains(oneSameEncSet.get(i))) {
								throw new ACException(
										Messages.SAME_ENC_DIFF_ROLE,
										new Object[0]);
							}
						}
					} else {
						if (bothFields.contains(oneSameEncSet.get(0))) {
							for (int i = 1; i < oneSameEncSet.size(); i++) {
								if (inputFields.contains(oneSameEncSet.get(i))
										|| outputFields.contains(oneSameEncSet
												.get(i))) {
									throw new ACException(
											Messages.SAME_ENC_DIFF_ROLE,
											new Object[0]);
								}
							}
						}
					}
				}
			}
		}
		// removeAll matches by list equality. Every removed group has at most one member and every
		// kept group has at least two, so no kept group is equal to a removed one and none is lost
		// here.
		sameEncoding.removeAll(toRemoved);
		settings.getMetadataSettings().setSameEncoding(sameEncoding);

		/******************************************************************************************
		 * Recode flags parameters
		 *****************************************************************************************/
		String strItemCreateType = parser.getString("ItemCreationFromFlag");
		// Only the exact strings ONLY_TRUE and BOTH are recognised. Any other value leaves the
		// item creation type as it was.
		if (strItemCreateType.equals("ONLY_TRUE")) {
			settings.getMetadataSettings().setItemCreationType(
					MetadataSettings.FlagItemCreationType.ONLY_TRUE);
		} else if (strItemCreateType.equals("BOTH")) {
			settings.getMetadataSettings().setItemCreationType(
					MetadataSettings.FlagItemCreationType.BOTH);
		}

		/******************************************************************************************
		 * Binning parameters
		 *****************************************************************************************/
		// Reading cutpoints values for continuous variables
		Map<Integer, ArrayList<Double>> binningInfo = new HashMap<Integer, ArrayList<Double>>();
		// Each BinningInfo entry is a struct holding ContVarName and a CutPoints list, and the
		// result is keyed by variable index.
		Parameter binningParam = parameters.getParameter("BinningInfo");
		if (binningParam != null) {
			ListParamValue listListParamVal = (ListParamValue) binningParam
					.getValue();
			for (ParamValue paramVal : listListParamVal) {
				StructParamValue structParamVal = (StructParamValue) paramVal;

				Parameter param1 = structParamVal
						.get("ContVarName");
				String conVarName = ((StringParamValue) param1
						.getValue()).getValue();
				if (conVarName == null || conVarName.isEmpty())
					continue;
				// checkBinningField throws for an unknown name and returns -1 for a field that is
				// neither Continuous nor Ordinal. Such entries are skipped, as are fields that
				// ended up in no role list.
				int varIndex = checkBinningField(varList, settings,
						conVarName);
				if (varIndex == -1
						|| (!inputFields.contains(varIndex)
						&& !outputFields.contains(varIndex) && !bothFields
						.contains(varIndex))) {
					// If binning field is excluded from the list of input
					// parameters, ignore
					// the corresponding field in binningInfo
					continue;
				}

				Parameter param2 = structParamVal
						.get("CutPoints");
				ListParamValue cutpointParamVals = (ListParamValue) param2
						.getValue();
				ArrayList<Double> cutpointValues = new ArrayList<Double>();

				RealParamType realType = new RealParamType();
				IntParamType intType = new IntParamType();

				for (ParamValue cutpointParamVal : cutpointParamVals) {
					ParamType type = cutpointParamVal.getType();
					// Integer cutpoints are widened to double. Values of any type other than int
					// or real are skipped without an error.
					if (intType.match(type)) {
						Long parVal = ((IntParamValue) cutpointParamVal)
								.getValue();
						Double cutpoint = new Double(parVal.doubleValue());
						cutpointValues.add(cutpoint);
					} else if (realType.match(type)) {
						cutpointValues
								.add(((RealParamValue) cutpointParamVal)
										.getValue());
					}
				}

				// Between 1 and 50 cutpoints are accepted. An empty list drops the entry, and 51
				// or more throws CUSTOM_BINNING_TOOMANY_CUTPOINTS naming the field.
				if (cutpointValues.size() < 1) {
					// an empty set of cutpoints is omitted
					continue;
				} else if (cutpointValues.size() > 50) {
					throw new ACException(
							Messages.CUSTOM_BINNING_TOOMANY_CUTPOINTS,
							new Object[] { conVarName });
				} else {
					binningInfo.put(varIndex, cutpointValues);
				}
			}
		}
		// The map is stored even when it is empty, which replaces any earlier binning info.
		settings.getMetadataSettings().setBinningInfo(binningInfo);

		// Reading the number of bins for continuous variables
		settings.getMetadataSettings()
		.setNBins(parser.getInt("NBins"));

		/******************************************************************************************
		 * Pairs to Exclude
		 *****************************************************************************************/
		Parameter param = parameters.getParameter("PairsToExclude");
		// Every pair is resolved by name before the exclusion filters run, so an unknown name
		// throws even when that pair would have been ignored.
		if (param != null) {
			ArrayList<IIPair> pairsToExclude = new ArrayList<IIPair>();
			ListParamValue listListParamVal = (ListParamValue) param
					.getValue();
			for (ParamValue paramVal : listListParamVal) {
				IIPair value = new IIPair();
				StructParamValue structParamVal = (StructParamValue) paramVal;

				// Each pair is a struct whose two members are named "0" and "1".
				Parameter param1 = structParamVal.get("0");
				Parameter param2 = structParamVal.get("1");

				String fieldname1 = ((StringParamValue) param1
						.getValue()).getValue();
				String fieldname2 = ((StringParamValue) param2
						.getValue()).getValue();
				if (fieldname1 == null || fieldname1.isEmpty())
					continue;
				if (fieldname2 == null || fieldname2.isEmpty())
					continue;

				value.first = varList.indexOf(fieldname1);
				if (value.first == -1) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error("[star parser] Field " + fieldname1
								+ " not found in data model.\n");
					}
					throw new ACException(
							Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
							new Object[] { fieldname1 });
				}

				value.second = varList.indexOf(fieldname2);
				if (value.second == -1) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error("[star parser] Field " + fieldname2
								+ " not found in data model.\n");
					}
					throw new ACException(
							Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
							new Object[] { fieldname2 });
				}

				// Ignore pairs with excluded fields
				if ((!inputFields.contains(value.first)
						&& !outputFields.contains(value.first) && !bothFields
						.contains(value.first))
						|| (!inputFields.contains(value.second)
						&& !outputFields.contains(value.second) && !bothFields
						.contains(value.second))) {
					continue;
				}

				// Ignore pairs with typeless variables
				if (varList.getVar(value.first).getMeasureLevel() == MeasureLevel.Typeless
						|| varList.getVar(value.second).getMeasureLevel() == MeasureLevel.Typeless) {
					// Pairs that involve a Typeless field are dropped. Because checkField excludes
					// Typeless fields, such a pair is normally already removed by the role check
					// above.
					continue;
				}

				pairsToExclude.add(value);
			}

			// The run fails when the exclusions leave no pair to mine. allFields lists input, then
			// output, then both indices, and each pair (allFields[i], allFields[j]) with i < j is
			// looked up once, in that order only, and the search stops at the first pair not
			// found. Example: fields [2,4,6] form (2,4), (2,6) and (4,6), and only if all three
			// are in the set does it throw ALL_PAIRS_EXCLUDED.
			if (pairsToExclude.size() > 0) {
				ArrayList<Integer> allFields = new ArrayList<Integer>();
				if(inputFields.size() > 0){
					allFields.addAll(inputFields);
				}
				if(outputFields.size() > 0){
					allFields.addAll(outputFields);
				}
				if(bothFields.size() > 0){
					allFields.addAll(bothFields);
				}
				HashSet<IIPair> pairsToExcludeSet = new HashSet<IIPair>();
				pairsToExcludeSet.addAll(pairsToExclude);
				boolean allPairsExcluded = true;

				for (int i = 0; i < allFields.size(); i++){
					for (int j = i + 1; j < allFields.size(); j++) {
						int first = allFields.get(i);
						int second = allFields.get(j);
						if (!pairsToExcludeSet.contains(new IIPair(first, second))) {
							allPairsExcluded = false;
							break;
						}
					}
					if (!allPairsExcluded) {
						break;
					}
				}
				if (allPairsExcluded) {
					throw new ACException(Messages.ALL_PAIRS_EXCLUDED,
							new Object[0]); // All pairs are excluded.
				}

				// The list is stored rather than the set, so duplicate pairs from the parameters
				// are kept. When no pair survives filtering, nothing is stored.
				settings.getMetadataSettings().setFieldPairsToExclude(
						pairsToExclude);
			}
		}

		/******************************************************************************************
		 * Both event coordinare and id
		 *****************************************************************************************/
		Parameter corParam = parameters.getParameter("EventCoordinates");
		// Coordinate fields get no list, type or role checks. If either name is not found, the
		// pair is quietly left unset.
		if (corParam != null) {
			StructParamValue structParamVal = (StructParamValue) corParam
					.getValue();
			Parameter param1 = structParamVal.get("EventLocX");
			Parameter param2 = structParamVal.get("EventLocY");

			IIPair coordinateVars = new IIPair();
			coordinateVars.first = varList.indexOf(((StringParamValue) param1
					.getValue()).getValue());
			coordinateVars.second = varList.indexOf(((StringParamValue) param2
					.getValue()).getValue());
			if (coordinateVars.first == -1 || coordinateVars.second == -1) {
				// ignored, no checking
			} else {
				settings.getMetadataSettings().setEventCoordinates(
						coordinateVars);
			}
		}

		// A location id field is read only when metadata settings still hold no event coordinates,
		// so valid coordinates take precedence and the id is then ignored.
		if (settings.getMetadataSettings().getEventCoordinates() == null) {
			String idVar = parser.getString("EventLocId");
			if (idVar != null && !idVar.isEmpty()) {
				// checkIDField throws for an unknown or list-typed field. It returns -1 with a
				// warning for an unusable one, which is then simply not set.
				int varInd = checkIDField(varList, settings,
						idVar);
				if (varInd != -1) {
					settings.getMetadataSettings().setEventLocationIdVar(
							varInd);
				}
			}
		}

		/******************************************************************************************
		 * GeoContextLocIds for geographical context
		 *****************************************************************************************/
		ArrayList<Integer> gcoIDFields = new ArrayList<Integer>();

		// Each geographic context id field goes through the same checkIDField checks. Blank names
		// and rejected fields are skipped, and the list is stored even when empty.
		ArrayList<String> gcoIDFieldNames = (ArrayList<String>) parser
				.getStringList("GeoContextLocIds");

		if (gcoIDFieldNames != null && gcoIDFieldNames.size() > 0) {
			for (int i = 0; i < gcoIDFieldNames.size(); i++) {
				String fieldName = gcoIDFieldNames.get(i);

				if (fieldName == null || fieldName.isEmpty())
					continue;

				int ind = checkIDField(varList, settings, fieldName);
				if (ind != -1) {
					gcoIDFields.add(ind);
				}
			}
		}
		settings.getMetadataSettings().setGeoContextIdVars(gcoIDFields);

		// The reducer and candidate settings are copied as given, without range checks.
		settings.setNumOfReducers(parser.getInt("NumOfReducers"));
		settings.setFlagOfMiningRuleInReducer(parser
				.getBool("MiningRulesInReducer"));
		settings.setFlagOfUseCandidateItemSets(parser
				.getBool("UseCandidateItemSets"));
		settings.setActualNumOfReducers(parser
				.getInt("ActualNumOfReducers"));
		settings.setFlagOfManageRN(parser
				.getBool("ManageReducersFlag"));
		settings.setCN(parser.getInt("CandidatesNum"));
		settings.setMaxCandidatesNum(parser
				.getInt("MaxCandidatesNum"));
	}

	/**
	 * This form reads only the algorithm thresholds and limits. It needs no VarList and does no
	 * field validation.
	 */
	public void parse(Parameters parameters, AprioriSettings settings) {
		ParamParser parser = ParamParser.getParser(parameters);
		parseAlgorithmSettings(parameters, parser, settings);

	}


	/**
	 * Copies rule-mining thresholds and limits into settings. It enforces two relations between
	 * them and maps the ranking criterion name to its enum.
	 */
	private void parseAlgorithmSettings(Parameters parameters,
			ParamParser parser, AprioriSettings settings) {

		/******************************************************************************************
		 * Algorithm Settings
		 *****************************************************************************************/
		int maxNRules4Map = parser
				.getInt("MaxNRules4Map");
		int maxUnusualRules = parser
				.getInt("MaxUnusualRules");
		// make sure MaxUnusualRules >= MaxNRules4Map
		if (maxNRules4Map > maxUnusualRules) {
			maxUnusualRules = maxNRules4Map;
		}
		settings.setMaxNRules4Map(maxNRules4Map);
		settings.setMaxUnusualRules(maxUnusualRules);

		settings.setCoeff4Unusual(parser
				.getDouble("Coeff4Unusual"));

		settings.setMinRuleSupport(parser
				.getDouble("MinSupport"));
		settings.setMinConfidence(parser
				.getDouble("MinConfidence"));
		settings.setMinAntSupport(parser
				.getDouble("MinAntSupport"));
		settings.setMinLift(parser
				.getDouble("MinLift"));

		settings.setMaxLengthSet(parser
				.getInt("MaxLength"));
		settings.setMaxAntItemNum(parser
				.getInt("MaxNAnt"));
		settings.setMaxConsItemNum(parser
				.getInt("MaxNCons"));
		// MaxSetLen_le_sum_MaxNAnt_and_MaxNCons
		int sumOfNAntandNCons = settings.getMaxAntItemNum()
				+ settings.getMaxConsItemNum();
		// A rule set cannot be longer than its antecedent plus consequent limits. Example: MaxNAnt
		// 3, MaxNCons 1 and MaxLength 6 clamp MaxLength to 4 and add MAXSET_GT_ANT_PLUS_CONS when
		// warnings are collected.
		if (settings.getMaxLengthSet() > sumOfNAntandNCons) {
			settings.setMaxLengthSet(sumOfNAntandNCons);
			if (warningMessages != null) {
				warningMessages
				.add(Messages.MAXSET_GT_ANT_PLUS_CONS);
			}
		}
		settings.setFlagOfEmptyAntecedentRule(parser
				.getBool("HasRuleWithEmptyAntecedent"));

		settings.setMaxNRules(parser.getInt("MaxNRules"));
		String ruleCriterion = parser.getString("RuleCriterion");
		// Only the five listed names set the criterion. Any other string leaves the criterion
		// already in settings unchanged.
		if (ruleCriterion.equals("Confidence")) {
			settings.setRuleCriterion(AssociationAlgorithmSettings.RuleCriterion.Confidence);
		} else if (ruleCriterion.equals("RuleSupport")) {
			settings.setRuleCriterion(AssociationAlgorithmSettings.RuleCriterion.RuleSupport);
		} else if (ruleCriterion.equals("Lift")) {
			settings.setRuleCriterion(AssociationAlgorithmSettings.RuleCriterion.Lift);
		} else if (ruleCriterion.equals("AntSupport")) {
			settings.setRuleCriterion(AssociationAlgorithmSettings.RuleCriterion.AntSupport);
		} else if (ruleCriterion.equals("Deployability")) {
			settings.setRuleCriterion(AssociationAlgorithmSettings.RuleCriterion.Deployability);
		}

		// These category limits are read later by checkField and checkSameEncodingFields, which is
		// why parse calls this method before any field is checked.
		settings.setLimitNumOfCats4Nominal(parser
				.getInt("LimitNumOfCats4Nominal"));
		settings.setLimitNumOfCats4Ordinal(parser
				.getInt("LimitNumOfCats4Ordinal"));
		settings.setHighestSupport4Item(parser
				.getDouble("HighestSupport4Item"));
	}

	/**
	 * Checks one field that belongs to no same-encoding group and returns its index, or -1 when it
	 * must be left out. Unknown and list-typed fields throw. Each exclusion adds TYPELESS_VAR to
	 * the warnings and records the field's name with a reason, and a field with a measure level
	 * not tested here is returned unchanged.
	 */
	private int checkField(VarList varList, AprioriSettings settings,
			String name) {
		int ind;
		ind = varList.indexOf(name);
		if (ind != -1) {

			Variable var = varList.getVar(ind);
			if (var.isList()) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] list type varialbe is not supported by GSAR");
				}
				throw new ACException(
						ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
						new Object[] { name });
			} else if (var.getMeasureLevel() == MeasureLevel.Typeless) {
				ind = -1;
				if (warningMessages != null) {
					warningMessages.add(Messages.TYPELESS_VAR);
				}
				if (excludedFields != null) {
					excludedFields.add(var.getName());
				}
				if (excludedReasons != null) {
					excludedReasons.add(Messages.EXCLUDEDINPUT_TYPELESS);
				}
			} else if (var.getMeasureLevel() == MeasureLevel.Flag) {
				// A Flag field with no categories has no values to build items from, so it is
				// excluded with EXCLUDEDINPUT_NOVALIDVALUE.
				int numOfCategories = var.getEncoder().getNumOfCategories();
				if (numOfCategories == 0) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
				}
			} else if (var.getMeasureLevel() == MeasureLevel.Nominal) {
				// A Nominal field is excluded when it has no categories, or when its category
				// count exceeds the nominal limit, in which case the reason is
				// EXCLUDEDINPUT_STRINGVAR_TOOMANYCATS.
				int numOfCategories = var.getEncoder().getNumOfCategories();
				if (numOfCategories == 0) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
				}

				if (numOfCategories > settings.getLimitNumOfCats4Nominal()) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_STRINGVAR_TOOMANYCATS);
					}
				}
			} else if (var.getMeasureLevel() == MeasureLevel.Ordinal) {
				int numOfCategories = var.getEncoder().getNumOfCategories();
				if (numOfCategories == 0) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
				}
				// For Ordinal fields the too-many-categories test applies only to string storage,
				// and the count is compared with the nominal category limit read from settings.
				if (var.getStorage() == VariableStorage.String) {
					if (numOfCategories > settings
							.getLimitNumOfCats4Nominal()) {
						ind = -1;
						if (warningMessages != null) {
							warningMessages.add(Messages.TYPELESS_VAR);
						}
						if (excludedFields != null) {
							excludedFields.add(var.getName());
						}
						if (excludedReasons != null) {
							excludedReasons
							.add(Messages.EXCLUDEDINPUT_STRINGVAR_TOOMANYCATS);
						}
					}
				}

			} else if (var.getMeasureLevel() == MeasureLevel.Continuous) {
				// The stats are cast to ContinuousStats, so a Continuous variable must carry that
				// stats type. An infinite maximum or minimum marks the field as having no valid
				// values.
				ContinuousStats varStat = (ContinuousStats) var.getStats();
				if (varStat.getMax() == Double.POSITIVE_INFINITY
						|| varStat.getMin() == Double.NEGATIVE_INFINITY) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
				}
			}
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] field " + name
						+ " not found in metadata.\n");
			}
			throw new ACException(Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
					new Object[] { name });
		}

		return ind;
	}

	/**
	 * Resolves a binning field name. Unknown names throw, and Continuous or Ordinal fields return
	 * their index. Any other level returns -1 without a warning or an exclusion record, so parse
	 * only skips the cutpoints for it.
	 */
	private int checkBinningField(VarList varList,
			AprioriSettings settings, String name) {
		int ind;
		ind = varList.indexOf(name);
		if (ind != -1) {

			Variable var = varList.getVar(ind);

			if (var.getMeasureLevel() == MeasureLevel.Continuous
					|| var.getMeasureLevel() == MeasureLevel.Ordinal) {
				// pass
			} else {
				ind = -1; // ignored
			}
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] field " + name
						+ " not found in metadata.\n");
			}
			throw new ACException(Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
					new Object[] { name });
		}

		return ind;
	}

	/**
	 * Splits one role's names into names in no group, which are appended to oriFields in order
	 * with duplicates kept, and one list per global same-encoding group. A name in several groups
	 * goes only to the first. Example: groups [[a,b],[c,d]] and fields [a,x,d,a] give oriFields
	 * [x] and locals [[a],[d]].
	 */
	private void groupFieldNames(ArrayList<String> fields,
			ArrayList<ArrayList<String>> sameEncodingFieldNames,
			ArrayList<String> oriFields,
			ArrayList<ArrayList<String>> localSameEncodingFields) {
		// One local list is created per global group, even an empty one, so local index j always
		// lines up with global group j.
		for (int i = 0; i < sameEncodingFieldNames.size(); i++) {
			localSameEncodingFields.add(new ArrayList<String>());
		}
		for (String field : fields) {
			boolean isSameEncoding = false;
			for (int j = 0; j < sameEncodingFieldNames.size(); j++) {
				if (sameEncodingFieldNames.get(j).contains(field)) {
					// Duplicate names within a group are added only once, so a repeated name is
					// not checked or modeled twice.
					if (!localSameEncodingFields.get(j).contains(field)) {
						localSameEncodingFields.get(j).add(field);
					}
					isSameEncoding = true;
					break;
				}
			}
			if (!isSameEncoding) {
				oriFields.add(field);
			}
		}
	}

	/**
	 * Checks the members of one same-encoding group that share a role and returns their indices,
	 * with -1 for each excluded member. Every name is resolved before any check, so an unknown
	 * name throws before anything is recorded. Failures that come from the shared encoding exclude
	 * every member still present, while other failures exclude only the member at hand.
	 */
	private int[] checkSameEncodingFields(VarList varList,
			AprioriSettings settings, ArrayList<String> sameEncodingFields) {
		int indices[] = new int[sameEncodingFields.size()];

		for (int i = 0; i < indices.length; i++) {
			String name = sameEncodingFields.get(i);
			indices[i] = varList.indexOf(name);
			if (indices[i] == -1) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] field " + name
							+ " not found in metadata.\n");
				}
				throw new ACException(
						Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
						new Object[] { name });
			}
		}

		for (int h = 0; h < indices.length; h++) {
			Variable var = varList.getVar(indices[h]);

			if (var.isList()) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] list type varialbe is not supported by GSAR");
				}
				throw new ACException(
						ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
						new Object[] { var.getName() });
			}
			if (var.getMeasureLevel() == MeasureLevel.Typeless) {
				if (warningMessages != null) {
					warningMessages.add(Messages.TYPELESS_VAR);
				}
				// exclude all fields since they have the same encoding
				for (int i = 0; i < indices.length; i++) {
					if (indices[i] >= 0) {
						Variable otherVar = varList.getVar(indices[i]);
						if (excludedFields != null) {
							excludedFields.add(otherVar.getName());
						}
						if (excludedReasons != null) {
							excludedReasons
							.add(Messages.EXCLUDEDINPUT_TYPELESS);
						}
						indices[i] = -1;
					}
				}
				break; // No need to check the remaining fields
			} else if (var.getMeasureLevel() == MeasureLevel.Flag) {
				int numOfCategories = var.getEncoder().getNumOfCategories();

				if (numOfCategories == 0) {
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
					indices[h] = -1;
				}
			} else if (var.getMeasureLevel() == MeasureLevel.Nominal) {
				int numOfCategories = var.getEncoder().getNumOfCategories();

				if (numOfCategories == 0) {
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
					indices[h] = -1;
				} else if (numOfCategories > settings
						.getLimitNumOfCats4Nominal()) {
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					// exclude the rest fields since they have the same
					// encoding
					for (int i = 0; i < indices.length; i++) {
						if (indices[i] >= 0) {
							Variable otherVar = varList.getVar(indices[i]);
							if (excludedFields != null) {
								excludedFields.add(otherVar.getName());
							}
							if (excludedReasons != null) {
								excludedReasons
								.add(Messages.EXCLUDEDINPUT_STRINGVAR_TOOMANYCATS);
							}
							indices[i] = -1;
						}
					}
					break; // No need to check the remaining fields

				}
			} else if (var.getMeasureLevel() == MeasureLevel.Ordinal) {
				int numOfCategories = var.getEncoder().getNumOfCategories();

				if (numOfCategories == 0) {
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}
					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
					indices[h] = -1;
				} else if (var.getStorage() == VariableStorage.String) {
					// As in checkField, only string-stored Ordinal members are tested against a
					// category limit, and it is the nominal one. Exceeding it drops the whole
					// group.
					if (numOfCategories > settings
							.getLimitNumOfCats4Nominal()) {
						if (warningMessages != null) {
							warningMessages.add(Messages.TYPELESS_VAR);
						}
						// exclude the rest fields since they have the same
						// encoding
						for (int i = 0; i < indices.length; i++) {
							if (indices[i] >= 0) {
								Variable otherVar = varList.getVar(indices[i]);
								if (excludedFields != null) {
									excludedFields.add(otherVar.getName());
								}
								if (excludedReasons != null) {
									excludedReasons
									.add(Messages.EXCLUDEDINPUT_STRINGVAR_TOOMANYCATS);
								}
								indices[i] = -1;
							}
						}
						break; // No need to check the remaining fields
					}
				}

			} else if (var.getMeasureLevel() == MeasureLevel.Continuous) {
				// An infinite bound excludes only this member. The rest of the group is still
				// checked and may stay.
				ContinuousStats varStat = (ContinuousStats) var.getStats();
				if (varStat.getMax() == Double.POSITIVE_INFINITY
						|| varStat.getMin() == Double.NEGATIVE_INFINITY) {
					if (warningMessages != null) {
						warningMessages.add(Messages.TYPELESS_VAR);
					}

					if (excludedFields != null) {
						excludedFields.add(var.getName());
					}
					if (excludedReasons != null) {
						excludedReasons
						.add(Messages.EXCLUDEDINPUT_NOVALIDVALUE);
					}
					indices[h] = -1;
				}

			}

		}

		return indices;
	}

	/**
	 * Resolves one role's names into indices appended to modelingFieldsList: ungrouped fields
	 * through checkField first, then each same-encoding group through checkSameEncodingFields, in
	 * global group order. The parameter named inputFieldNames carries the names of whichever role
	 * is being processed.
	 */
	private void addFields(VarList varList, AprioriSettings settings,
			ArrayList<ArrayList<String>> sameEncodingFieldNames,
			ArrayList<String> inputFieldNames, ArrayList<Integer> modelingFieldsList){

		ArrayList<String> oriFieldNames = new ArrayList<String>();

		boolean hasValidName = false;
		for (String name : inputFieldNames) {
			if (name == null || name.isEmpty()) {
				continue;
			} else {
				hasValidName = true;
				break;
			}
		}

		// A list made up only of blank names adds nothing. The role checks in parse then decide
		// whether that is an error.
		if (!hasValidName) {
			return;
		}

		ArrayList<ArrayList<String>> locSameEncodingNames = new ArrayList<ArrayList<String>>();
		groupFieldNames(inputFieldNames, sameEncodingFieldNames, oriFieldNames,
				locSameEncodingNames);


		for(int i = 0; i < oriFieldNames.size(); i++) {
			String fieldName = oriFieldNames.get(i);
			// groupFieldNames passes blank names through to oriFieldNames, so they are filtered
			// here before lookup.
			if (fieldName == null || fieldName.isEmpty()) {
				continue;
			}
			int ind = checkField(varList, settings, fieldName);
			// ind == -1 for excluded fields, which have already been recorded
			// in checkField()
			if (ind != -1) {
				modelingFieldsList.add(ind);
			}
		}

		for (int i = 0; i < locSameEncodingNames.size(); i++) {// i is index of
			// same encoding fields group
			ArrayList<String> oneLocSameEncodingNameset = locSameEncodingNames
					.get(i);
			// A group with no members in this role is skipped. A group whose members are spread
			// across roles is checked separately in each role's call.
			if (oneLocSameEncodingNameset.size() <= 0) {
				continue;
			}

			int[] indices = checkSameEncodingFields(varList, settings,
					locSameEncodingNames.get(i));
			for (int ind : indices) {
				if (ind != -1) {
					modelingFieldsList.add(ind);
				}
			}
		}
	}

	/**
	 * Validates an event location or geographic id field and returns its index, or -1 when it
	 * cannot be used. Unknown and list-typed fields throw. Continuous, Nominal and Ordinal fields
	 * must be numeric, otherwise ID_FIELD_ISNOT_NUMERIC is added, and any other level adds
	 * TYPELESS_VAR. Unlike checkField, it records nothing in the exclusion lists.
	 */
	private int checkIDField(VarList varList, AprioriSettings settings, String name){
		int ind;
		ind = varList.indexOf(name);
		if (ind != -1) {
			Variable var = varList.getVar(ind);
			if (var.isList()) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("[star parser] list type varialbe is not supported by GSAR");
				}
				throw new ACException(
						ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
						new Object[] { name });
			}
			if (var.getMeasureLevel() == MeasureLevel.Continuous) {
				if (!var.isNumeric()) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages
						.add(Messages.ID_FIELD_ISNOT_NUMERIC);
					}
				}
			} else if (var.getMeasureLevel() == MeasureLevel.Nominal
					|| var.getMeasureLevel() == MeasureLevel.Ordinal) {
				if (!var.isNumeric()) {
					ind = -1;
					if (warningMessages != null) {
						warningMessages
						.add(Messages.ID_FIELD_ISNOT_NUMERIC);
					}
				}
			} else {
				ind = -1;
				if (warningMessages != null) {
					warningMessages.add(Messages.TYPELESS_VAR);
				}
			}

		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("[star parser] field " + name
						+ " not found in metadata.\n");
			}
			throw new ACException(Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL,
					new Object[] { name });
		}
		return ind;
	}

	/**
	 * Counts the names that are neither null nor empty, and treats a null or empty list as 0.
	 * Example: [a, "", null, b] gives 2.
	 */
	private int getFieldListSize(ArrayList<String> fieldList) {
		int result = 0;
		int num = 0;

		if (fieldList == null) {
			result = 0;
		} else if (fieldList.isEmpty()) {
			result = 0;
		} else {
			for (String field : fieldList) {
				if (field != null && !field.isEmpty()) {
					num = num + 1;
				}
			}
			result = num;
		}
		return result;
	}
}
