/*
 * Reads a PMML GeneralRegression element from a StAX reader and builds one of four regression
 * score models: multinomial logistic, ordinal multinomial, general linear or generalized linear.
 * parseModel first checks the element's attributes. That step picks the model subclass and sets
 * the link, distribution, trials and offset settings. It then walks the child elements and hands
 * each one to a handler. ParameterList fills a parameter-name-to-index map, and the later
 * PPMatrix, PCovMatrix and ParamMatrix handlers resolve names through it; FactorList and
 * CovariateList supply the factor and covariate positions the PPMatrix parse needs. Overloads
 * chosen by the model's runtime type place covariance cells and coefficients in the layout that
 * type expects, and every stream error is logged and rethrown as an ACException carrying the PMML
 * parse-error message.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralLinearModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModelType;
import com.qualara.ac.acpmml.model.generalregression.GeneralizedLinearModel;
import com.qualara.ac.acpmml.model.generalregression.MultinomialLogisticModel;
import com.qualara.ac.acpmml.model.generalregression.OrdinalMultinomialModel;
import com.qualara.ac.acpmml.model.generalregression.XBasisRow;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class GeneralRegressionModelTranslator extends PMMLTranslator {

	/**
	 * Maps PMML linkFunction values to link types. The name negbin appears here and also in
	 * distributionMapper, because it names both a link and a distribution.
	 */
	private static Map<String, LinkFunctionType> linkFuncMapper;
	/**
	 * Kept apart from linkFuncMapper because the same name maps to a different type here: logit
	 * gives CUMUL_LOGIT in this map but LOGIT in the plain one.
	 */
	private static Map<String, LinkFunctionType> cumulativeLinkFuncMapper;
	/**
	 * Maps PMML distribution names to distribution types. Only generalized linear models use the
	 * result.
	 */
	private static Map<String, DistributionType> distributionMapper;
	private static final Logger LOGGER = Logger.getLogger(GeneralRegressionModelTranslator.class);

	static {
		// Filled once at class load and only read afterwards. Lookups are exact and
		// case-sensitive, so the three converter methods return null for any key not put here, and
		// the callers turn that null into an error.
		linkFuncMapper = new HashMap<String, LinkFunctionType>();
		cumulativeLinkFuncMapper = new HashMap<String, LinkFunctionType>();
		distributionMapper = new HashMap<String, DistributionType>();

		cumulativeLinkFuncMapper.put("logit", LinkFunctionType.CUMUL_LOGIT);
		cumulativeLinkFuncMapper.put("probit", LinkFunctionType.CUMUL_PROBIT);
		cumulativeLinkFuncMapper.put("cloglog", LinkFunctionType.CUMUL_COMPL_LOG_LOG);
		cumulativeLinkFuncMapper.put("loglog", LinkFunctionType.CUMUL_NEG_LOG_LOG);
		cumulativeLinkFuncMapper.put("cauchit", LinkFunctionType.CUMUL_CAUCHIT);

		linkFuncMapper.put("cloglog", LinkFunctionType.COMPL_LOG_LOG);
		linkFuncMapper.put("identity", LinkFunctionType.IDENTITY);
		linkFuncMapper.put("log", LinkFunctionType.LOG);
		linkFuncMapper.put("logc", LinkFunctionType.LOG_COMPL);
		linkFuncMapper.put("logit", LinkFunctionType.LOGIT);
		linkFuncMapper.put("loglog", LinkFunctionType.NEG_LOG_LOG);
		linkFuncMapper.put("negbin", LinkFunctionType.NEG_BINOMIAL);
		linkFuncMapper.put("oddspower", LinkFunctionType.ODDS_POWER);
		linkFuncMapper.put("power", LinkFunctionType.POWER);
		linkFuncMapper.put("probit", LinkFunctionType.PROBIT);

		distributionMapper.put("binomial", DistributionType.BINOMIAL);
		distributionMapper.put("gamma", DistributionType.GAMMA);
		distributionMapper.put("igauss", DistributionType.INVERSE_GAUSS);
		distributionMapper.put("negbin", DistributionType.NEG_BINOMIAL);
		distributionMapper.put("normal", DistributionType.NORMAL);
		distributionMapper.put("poisson", DistributionType.POISSON);
		distributionMapper.put("tweedie", DistributionType.TWEEDIE);
	}
	
	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Holds the model being built. handleAttributes replaces it on each parseModel call, and the
	 * non-static handlers read and fill it.
	 */
	protected GeneralRegressionModel model = null;

	/**
	 * Store one PCovCell of a multinomial logistic model; the matrix is laid
	 * out in blocks of parameters per target category.
	 */
	private static void handlePCovCell(int pRowIndex, int pColIndex,
			String tRow, String tCol, double value, MultinomialLogisticModel model) {
		double tRowIndex, tColIndex;
		int row, col;
		int paramCount = model.getParameterCount();
		Variable target = model.getTarget();
		Encoder targetEncoder = target.getEncoder();
		DenseSymMatrix PCovMatrix = model.getPCovMatrix();

		// Both target values are encoded: encodeConst is used when the encoder already has a fixed
		// value list, and encode is used otherwise.
		tRowIndex = -1;
		tColIndex = -1;
		if (targetEncoder.hasValueList()) {
			tRowIndex = targetEncoder.encodeConst(target.toDataVal(tRow));
			tColIndex = targetEncoder.encodeConst(target.toDataVal(tCol));
		} else {
			tRowIndex = targetEncoder.encode(target.toDataVal(tRow));
			tColIndex = targetEncoder.encode(target.toDataVal(tCol));
		}
		// A target value that does not encode has no block in the matrix, so the cell is rejected.
		if (MissingValue.isMissing(tRowIndex)
				|| MissingValue.isMissing(tColIndex)) {
			LOGGER.error("score parse: ordinalMultinomial Model, but in PCovCell tRow or tCol is invalid.");
			throw new ACException(Messages.INVALID_P_COV_CELL);
		}

		// Parameter p of category c sits at c * paramCount + p. With 3 parameters, tRow coding to
		// 1 and pRow index 2, the row is 1*3+2 = 5. parsePCovMatrix sized the matrix as parameters
		// times categories so that these blocks fit.
		row = (int) tRowIndex * paramCount + pRowIndex;
		col = (int) tColIndex * paramCount + pColIndex;
		PCovMatrix.setElem(row, col, value);

	}

	/**
	 * Store one PCovCell of an ordinal multinomial model; the target
	 * category intercepts come before the parameters.
	 */
	private static void handlePCovCell(int pRowIndex, int pColIndex,
			String tRow, String tCol, double value,
			OrdinalMultinomialModel model) {
		double tColIndex, tRowIndex;
		int row, col;

		DenseSymMatrix PCovMatrix = model.getPCovMatrix();
		// Parameter positions are shifted by countOfTargetCategory - 2 to leave room for the
		// category intercepts, which are addressed by their encoded target codes.
		int countOfTargetCategory = model.getTargetCategoryCount();
		Variable target = model.getTarget();
		Encoder targetEncoder = target.getEncoder();

		row = col = 0;
		tRowIndex = tColIndex = -1;

		DataVal dvTRow = null;
		DataVal dvTCol = null;

		// A target value on the row side is allowed only together with the intercept parameter,
		// which must have index 0 in the parameter map.
		if (tRow != null && 0 != pRowIndex) {
			LOGGER
					.error("Score parse: Both pRow and tRow are presented in PCovCell for ordinalMultinomial mode, but prow is not Itercept.");
			throw new ACException(Messages.PROW_NOT_INTERCEPT_FOR_ORDINAL_MULTINOMIAL_MODEL);
		}

		// With no target values, both indexes are shifted parameter positions. With 3 categories,
		// pRow index 2 and pCol index 1 land at (3, 2).
		if (null == tRow && null == tCol) {
			row = pRowIndex + countOfTargetCategory - 2;
			col = pColIndex + countOfTargetCategory - 2;
		} else if (null != tRow && null != tCol) {
			dvTRow = target.toDataVal(tRow);
			dvTCol = target.toDataVal(tCol);
			if (targetEncoder.hasValueList()) {
				tRowIndex = targetEncoder.encodeConst(dvTRow);
				tColIndex = targetEncoder.encode(dvTCol);
			} else {
				tRowIndex = targetEncoder.encode(dvTRow);
				tColIndex = targetEncoder.encode(dvTCol);
			}
			// An unencodable category on either side is rejected here; the one-sided branches
			// below do no such check.
			if (MissingValue.isMissing(tRowIndex)
					|| MissingValue.isMissing(tColIndex)) {
				LOGGER
						.error("score parse: ordinalMultinomial Model, but in PCovCell tRow or tCol is invalid.");
				throw new ACException(Messages.INVALID_P_COV_CELL);
			}
			row = (int) tRowIndex;
			col = (int) tColIndex;
		} else if (null != tRow) {
			dvTRow = target.toDataVal(tRow);
			tRowIndex = targetEncoder.encodeConst(dvTRow);
			row = (int) tRowIndex;
			col = pColIndex + countOfTargetCategory - 2;
		} else {
			row = pRowIndex + countOfTargetCategory - 2;
			dvTCol = target.toDataVal(tCol);
			tColIndex = targetEncoder.encode(dvTCol);
			col = (int) tColIndex;
		}

		PCovMatrix.setElem(row, col, value);
	}

	private static void handlePCovCell(int pRowIndex, int pColIndex,
			String tRow, String tCol, double value, GeneralLinearModel model) {

		// A general linear model has a single coefficient set, so a cell naming a target category
		// is rejected. Otherwise the parameter indexes are the matrix indexes.
		if (null == tRow && null == tCol) {
			DenseSymMatrix PCovMatrix = model.getPCovMatrix();
			PCovMatrix.setElem(pRowIndex, pColIndex, value);
		} else {
			LOGGER
					.error("score parse: generalLinear Model, but in PCovCell tRow or tCol is presented.");
			throw new ACException(Messages.INVALID_P_COV_CELL);
		}
	}

	private static void handlePCovCell(int pRowIndex, int pColIndex,
			String tRow, String tCol, double value,
			GeneralizedLinearModel model) {

		// Any tRow or tCol is ignored, and the cell is placed by its parameter indexes alone.
		DenseSymMatrix PCovMatrix = model.getPCovMatrix();
		PCovMatrix.setElem(pRowIndex, pColIndex, value);
	}

	/**
	 * 
	 * @param xmlReader
	 *            - reference to XML stream reader
	 * @param model
	 *            - reference to the GeneralRegressionModel
	 * @param nameToIndexMap
	 *            - reference to the HashMap<String,Integer>
	 */
	public static void parsePCovMatrix(XMLStreamReader xmlReader,
			GeneralRegressionModel model, HashMap<String, Integer> nameToIndexMap) {
		String tag;
		int rowCount, pRowIndex, pColIndex, numberOfCategories;

		Variable target = model.getTarget();
		Encoder targetEncoder = target.getEncoder();
		GeneralRegressionModelType modelType = model.getModelType();

		// The dimension starts at the parameter count from ParameterList, so that list must be
		// parsed before PCovMatrix. Multinomial logistic gets one block per target category (3
		// parameters and 4 categories give 12). Ordinal multinomial adds one slot per category (3
		// + 4 = 7). The two linear types keep the plain parameter count.
		rowCount = nameToIndexMap.size();
		if (GeneralRegressionModelType.multinomialLogistic == modelType) {
			numberOfCategories = targetEncoder.getNumOfCategories();
			rowCount *= numberOfCategories;
		} else if (GeneralRegressionModelType.ordinalMultinomial == modelType) {
			numberOfCategories = targetEncoder.getNumOfCategories();
			rowCount += numberOfCategories;
		}

		// The matrix is attached to the model before any cell is read, so the model holds it even
		// when the element has no cells.
		DenseSymMatrix PCovMatrix = new DenseSymMatrix(rowCount);
		model.setPCovMatrix(PCovMatrix);
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				// The loop ends on the PCovMatrix end tag. Extension children are skipped whole,
				// and any other event, including PCovCell end tags, just continues the loop.
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("PCovMatrix")) {
					break;
				}
				if (event == XMLStreamConstants.START_ELEMENT) {
					if (tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if (tag.equals("PCovCell")) {
						double value;
						String pRow, pCol, tRow, tCol;

						// value, pRow and pCol are required and are read through the forced
						// getters. tRow and tCol are optional and come back null when absent.
						value = getDoubleAttributeForced(xmlReader, "value");
						pRow = getAttributeForced(xmlReader, "pRow");
						pCol = getAttributeForced(xmlReader, "pCol");
						tRow = getAttribute(xmlReader, "tRow");
						tCol = getAttribute(xmlReader, "tCol");

						// pRow and pCol are parameter names, resolved through the ParameterList
						// map into 0-based indexes.
						pRowIndex = nameToIndexMap.get(pRow);
						pColIndex = nameToIndexMap.get(pCol);

						// Picks the overload whose layout matches the model type. The cast holds
						// because handleAttributes created the subclass for that type; any other
						// type stores nothing.
						switch (modelType) {
						case multinomialLogistic:
							handlePCovCell(pRowIndex, pColIndex, tRow, tCol,
									value, (MultinomialLogisticModel) model);
							break;
						case ordinalMultinomial:
							handlePCovCell(pRowIndex, pColIndex, tRow, tCol,
									value, (OrdinalMultinomialModel) model);
							break;
						case generalLinear:
							handlePCovCell(pRowIndex, pColIndex, tRow, tCol,
									value, (GeneralLinearModel) model);
							break;
						case generalizedLinear:
							handlePCovCell(pRowIndex, pColIndex, tRow, tCol,
									value, (GeneralizedLinearModel) model);
							break;

						default:
							break;
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			// Stream errors are logged and rethrown as an ACException with the generic PMML
			// parse-error message, the same handling every reader loop in this class uses.
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	@Override
	public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
		// Attributes must be handled first, because handleAttributes creates the model field that
		// handleElements and all its handlers read and fill.
		handleAttributes(xmlReader, parent);
		handleElements(xmlReader);
		return model;
	}

	private void handleAttributes(XMLStreamReader xmlReader, ScoreModel parent) {
		// This is the parent's list and is used only to check the target name. Further down it is
		// replaced by the new model's own list.
		VarList varList = parent.getVarList();

		String strTargetVariableName = getAttribute(xmlReader,
				"targetVariableName");
		int targetVariableIndex = -1;
		if (null != strTargetVariableName) {
			targetVariableIndex = varList.indexOf(strTargetVariableName);
			if (-1 == targetVariableIndex) {
				LOGGER
						.error("score parse: targetVariableName is not in the data dictionary.");
				throw new ACException(Messages.INVALID_TARGET_VARIABLE_NAME);
			}
		} else {
			// A missing target name is an error only for versions 2.1, 2.0 and 1.1. Any other
			// version string accepts the omission.
			String ver = parent.getVersion();
			if (ver.equals("2.1") || ver.equals("2.0") || ver.equals("1.1")) {
				LOGGER
						.error("score parse: targetVariableName is not presented in version:"
								+ ver);
				throw new ACException(Messages.TARGET_VARIABLE_NAME_NOT_PRESENTED);
			}
		}

		// fromString gives null for an unknown or absent modelType, which is rejected. The switch
		// default then rejects any type, such as CoxRegression, that has no model class here.
		String strModelType = getAttribute(xmlReader, "modelType");
		GeneralRegressionModelType modelType = GeneralRegressionModelType
				.fromString(strModelType);
		if (null == modelType) {
			LOGGER.error("Score parse: Model(" + strModelType
					+ ") is nor supported!");
			throw new ACException(Messages.NOT_SUPPORTED_MODEL_TYPE);
		}

		switch (modelType) {
		case multinomialLogistic:
			model = new MultinomialLogisticModel(parent);
			break;
		case ordinalMultinomial:
			model = new OrdinalMultinomialModel(parent);
			break;
		case generalLinear:
			model = new GeneralLinearModel(parent);
			break;
		case generalizedLinear:
			model = new GeneralizedLinearModel(parent);
			break;
		default:
			LOGGER.error("Score parse: Model(" + strModelType
					+ ") is nor supported!");
			throw new ACException(Messages.NOT_SUPPORTED_MODEL_TYPE);
		}
		// From here varList is the new model's list. The trialsVariable and offsetVariable indexes
		// below are positions in that list, which handleElements later remaps.
		model.setModelType(modelType);
		varList = model.getVarList();

		handleModelAttributes(xmlReader, model);
		
		// For an ordinal model whose name, as left by handleModelAttributes, is GZLM or GLMM, the
		// sign flag is cleared, so handleParamMatrix will negate the non-intercept betas. An
		// Extension read later in handleElements can still set the flag again.
		if (GeneralRegressionModelType.ordinalMultinomial == modelType) {
			String name = model.getModelName();
			if ("GZLM".equals(name) || "GLMM".equals(name)) {
				OrdinalMultinomialModel orModel = (OrdinalMultinomialModel) model;
				orModel.setOrdinalSignChanged(false);
			}
		}

		// The value is stored as read, possibly null, and is not checked against the target's
		// categories here.
		String strCategory = getAttribute(xmlReader, "targetReferenceCategory");
		model.setTargetReferenceCategory(strCategory);

		/* cumulativeLink is required by OrdinalMultinomialModel */
		String cumulativeLink = getAttribute(xmlReader, "cumulativeLink");
		// An unknown cumulativeLink value is rejected for every model type. A missing one is
		// rejected only for ordinal multinomial models.
		if (null != cumulativeLink) {
			LinkFunctionType cumulativeLinkFuncType = toACRegressCumulativeLinkFuncType(cumulativeLink);
			if (null == cumulativeLinkFuncType) {
				LOGGER.error("Score parse: cumulativeLink("
						+ cumulativeLink + ") is not supported!");
				throw new ACException(Messages.NOT_SUPPORTED_CUMULATIVE_FUNC);
			}
			model.setCumulativeLinkFunctonType(cumulativeLinkFuncType);
		} else if (GeneralRegressionModelType.ordinalMultinomial == modelType) {
			LOGGER
					.error("Score parse: cumulativeLink is not presented for OrdinalMultinomial Model!");
			throw new ACException(Messages.MISSING_CUMULATIVE_FUNC_FOR_ORDINAL_MULTINOMIAL);
		}

		/* linkFunction is required by generalizedModel */
		String linkFunction = getAttribute(xmlReader, "linkFunction");
		// An unknown linkFunction is rejected for every model type. A missing one is rejected only
		// for generalized linear models.
		if (null != linkFunction) {
			LinkFunctionType linkFuncType = toACRegressLinkFuncType(linkFunction);
			if (null == linkFuncType) {
				LOGGER.error("Score parse: linkfunction(" + linkFunction
						+ ") is not supported!");
				throw new ACException(Messages.NOT_SUPPORTED_LINK_FUNC);
			}
			model.setLinkFuncType(linkFuncType);
		} else if (GeneralRegressionModelType.generalizedLinear == modelType) {
			LOGGER
					.error("Score parse: link function is not presented for generalizedLinear Model!");
			throw new ACException(Messages.MISSING_LINK_FUNC_FOR_GENERALIZED_LINEAR);
		}

		/* linkParameter is required by "oddspower" or "power" linkFunction */
		String linkParameter = getAttribute(xmlReader, "linkParameter");
		// This runs after linkFunction, so getLinkFuncType reflects it: a power or odds-power link
		// cannot be used without its exponent. A non-numeric linkParameter makes Double.valueOf
		// throw NumberFormatException.
		if (null == linkParameter) {
			LinkFunctionType linkFunc = model.getLinkFuncType();
			if (LinkFunctionType.ODDS_POWER == linkFunc
					|| LinkFunctionType.POWER == linkFunc) {
				LOGGER.error("Score parse: missing linkParameter!");
				throw new ACException(Messages.MISSING_LINK_PARAMETER);
			}
		} else {
			model.setLinkParameter(Double.valueOf(linkParameter));
		}

		/* trialsVariable must name a variable of the model's variable list */
		String trialsVariable = getAttribute(xmlReader, "trialsVariable");
		// The name is looked up in the model's variable list. A name not found there is rejected,
		// and a found one also turns on the trials-variable flag.
		if (null != trialsVariable) {
			int index = varList.indexOf(trialsVariable);
			if (-1 == index) {
				LOGGER.error("Score parse: invalid trialsVariable!");
				throw new ACException(Messages.INVALID_TRIALS_VARIABLE);
			}
			model.setTrialsVariableIndex(index);
			model.setUseTrialsVariable(true);
		}

		String trialsValue = getAttribute(xmlReader, "trialsValue");
		// Integer.valueOf accepts only a whole number, so a value such as 10.0 throws
		// NumberFormatException.
		if (null != trialsValue) {
			model.setTrialsValue(Integer.valueOf(trialsValue));
			model.setUseTrialsValue(true);
		}

		/*
		 * distribution is required by the generalizedLinear model, and is
		 * ignored by others
		 */
		String distribution = getAttribute(xmlReader, "distribution");
		// A distribution on a non-generalized model is read but not stored. For a generalized
		// model, both an unknown name and a missing attribute are rejected.
		if (null != distribution) {
			if (GeneralRegressionModelType.generalizedLinear == modelType) {
				DistributionType disType = toACRegressDistributionType(distribution);
				if (null == disType) {
					LOGGER
							.error("Score parse: missing distribution for generalizedLinear model!");
					throw new ACException(Messages.INVALID_DISTRIBUTION_FOR_GENERALIZED_LINEAR_MODEL);
				}
				model.setDistributionType(disType);
			}
		} else if (GeneralRegressionModelType.generalizedLinear == modelType) {
			LOGGER
					.error("Score parse: distribution is not presented for generalizedLinear Model!");
			throw new ACException(Messages.MISSING_DISTRIBUTION_FOR_GENERALIZED_LINEAR);
		}

		String distParameter = getAttribute(xmlReader, "distParameter");
		// distParameter is stored as given, with no range check.
		if (null != distParameter) {
			model.setDisttributionParameter(Double.valueOf(distParameter));
		}

		/* offsetVariable must name a variable of the model's variable list */
		String offsetVariable = getAttribute(xmlReader, "offsetVariable");
		// This follows the same rule as trialsVariable. The index is a position in the model's
		// variable list until handleElements remaps it.
		if (null != offsetVariable) {
			int index = varList.indexOf(offsetVariable);
			if (-1 == index) {
				LOGGER.error("Score parse: invalid offsetVariable!");
				throw new ACException(Messages.INVALID_OFFSET_VARIABLE);
			}
			model.setOffsetVariableIndex(index);
			model.setUseOffsetVariable(true);
		}

		String offsetValue = getAttribute(xmlReader, "offsetValue");
		if (null != offsetValue) {
			model.setOffsetValue(Double.valueOf(offsetValue));
			model.setUseOffsetValue(true);
		}

		// modelDF is optional and is stored only when present.
		String modelDF = getAttribute(xmlReader, "modelDF");
		if (null != modelDF) {
			model.setModelDF(Double.valueOf(modelDF));
		}

		/* a model marked as not scorable is rejected */
		String isScorable = getAttribute(xmlReader, "isScorable");
		// Only the literal false, ignoring surrounding whitespace, rejects the model. It is
		// checked after every other attribute, so earlier attribute errors are reported first.
		if (null != isScorable && "false".equals(isScorable.trim())) {
			throw new ACException(Messages.NOT_SCORABLE);
		}
	}

	/**
	 * Returns true only for the six listed version strings. Anything else, including null or a
	 * version such as 4.1, returns false.
	 */
	private static boolean isVersionEarlierThan4_0_1(String version) {
		if ("3.2".equals(version) || "3.1".equals(version)
				|| "3.0".equals(version) || "2.1".equals(version)
				|| "2.0".equals(version) || "1.1".equals(version)) {
			return true;
		} else {
			return false;
		}
	}

	private HashMap<DataVal, Integer> parseCategories(XMLStreamReader xmlReader,
			int factorIndex) {
		// Category values are numbered from 1 in document order, so Categories A, B, C give A=1,
		// B=2, C=3. A repeated value keeps its later number, while the counter still advances.
		int index = 1;
		String tag;
		Variable factor = model.getPredictors().get(factorIndex);
		Encoder encoder = factor.getEncoder();
		HashMap<DataVal, Integer> map = new HashMap<DataVal, Integer>();

		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("Categories")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT
						&& tag.equals("Category")) {

					String value = getAttribute(xmlReader, "value");
					DataVal dv = factor.toDataVal(value);
					// For a factor whose encoder has no fixed value list, each value is also
					// registered through encode.
					if (!encoder.hasValueList()) {
						encoder.encode(dv);
					}
					map.put(dv, index++);
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}

		return map;
	}

	/**
	 * 
	 * @param xmlReader
	 *            - reference to the XML stream reader
	 * @param factorIndex
	 *            - specified factor index
	 */
	private void handleMatrix(XMLStreamReader xmlReader, int factorIndex) {
		Variable factor = model.getPredictors().get(factorIndex);
		Encoder encoder = factor.getEncoder();

		HashMap<Integer, HashMap<DataVal, Integer>> factorToCategoryIndecesMap = model
				.getFactorToCategoryIndicesMap();

		// Uses the category numbering from an earlier Categories element if one was read.
		// Otherwise it builds the numbering from the encoder's value list, giving code i the
		// number i + 1, and stores it for later use. A factor with neither source cannot be given
		// a matrix.
		HashMap<DataVal, Integer> categoryIndecesMap = factorToCategoryIndecesMap
				.get(factorIndex);
		if (null == categoryIndecesMap) {
			if (!encoder.hasValueList()) {
				throw new ACException(Messages.NO_CATEGORY_FOR_FACTOR);
			}

			int count = encoder.getNumOfCategories();
			categoryIndecesMap = new HashMap<DataVal, Integer>();
			for (int i = 0; i < count; i++) {
				categoryIndecesMap.put(encoder.decode(i), i + 1);
			}
			factorToCategoryIndecesMap.put(factorIndex, categoryIndecesMap);
		}

		int categoryCount = categoryIndecesMap.size();
		try {

			String strNbRows = getAttribute(xmlReader, "nbRows");
			int nbRows = Integer.valueOf(strNbRows);

			String strNbCols = getAttribute(xmlReader, "nbCols");
			int nbCols = Integer.valueOf(strNbCols);

			// The contrast matrix has one row per category, so nbRows must equal the category
			// count: 3 categories require nbRows = 3.
			if (nbRows != categoryCount) {
				throw new ACException(Messages.CATEGORY_COUNT_DOSE_NOT_MATH_NBROW, 
						factor.getName());
			}
			DenseRectMatrix contrastMatrix = new DenseRectMatrix(nbRows, nbCols);

			int row = 0;
			int col = 0;
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("Matrix")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT
						&& tag.equals("Array")) {
					// Each Array child fills the next row, starting at column 0. Only real or int
					// arrays are accepted.
					String type = getAttribute(xmlReader, "type");
					if (!"real".equals(type) && !"int".equals(type)) {
						throw new ACException(
								Messages.ARRAY_TYPE_NOT_REAL_NOR_INT_FOR_FACTOR,
								factor.getName());
					}

					String[] strValues = parseArray(xmlReader);
					// Throwing XMLStreamException sends an extra row or an over-long array into
					// the shared catch, which reports a PMML parse error.
					if (row >= nbRows || strValues.length > nbCols) {
						throw new XMLStreamException();
					}
					for (col = 0; col < strValues.length; col++) {
						double value = Double.valueOf(strValues[col]);
						contrastMatrix.setElem(row, col, value);
					}
					row++;
				}
			}

			// The factor's matrix is registered only after the whole Matrix element has been
			// parsed. The map is created on first use.
			HashMap<Integer, DenseRectMatrix> map = model
					.getContrastMatricesMap();
			if (null == map) {
				map = new HashMap<Integer, DenseRectMatrix>();
				model.setContrastMatricesMap(map);
			}
			map.put(factorIndex, contrastMatrix);
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * Parse CovariateList element, and convert all String representing
	 * covariates into index of predictors contained by the specified predictor
	 * list
	 * 
	 * @param xmlReader
	 *            - reference to the XML stream reader
	 * @param predictorList
	 *            - specified model's predictor list
	 * @return A ArrayList contains correspond predictors' index of all
	 *         covariates
	 */
	public static ArrayList<Integer> parseCovariateList(
			XMLStreamReader xmlReader, List<Variable> predictorList) {
		String tag;
		ArrayList<Integer> covaraiates = new ArrayList<Integer>();
		// Nothing is read unless the reader is on a CovariateList start tag; otherwise the
		// returned list is empty.
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("CovariateList")) {
			try {
				while (true) {
					int event = XMLHelper.nextTag(xmlReader);
					tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT
							&& tag.equals("CovariateList")) {
						break;
					} else if (event == XMLStreamConstants.START_ELEMENT) {
						if (tag.equals("Extension")) {
							XMLHelper.skipTag(xmlReader, tag);
						} else if (tag.equals("Predictor")) {
							String name = getAttributeForced(xmlReader, "name");

							// Covariates are stored as positions in the predictor list, in
							// document order, and a repeated name is added again.
							int index = PMMLTranslator.getIndex(predictorList,
									name);
							if (-1 == index) {
								LOGGER
										.error("Score parse: invalid covariate predictor "
												+ name);
								throw new ACException(Messages.INVALID_COVARIATE_PREDICTOR_NAME, name);
							}
							covaraiates.add(index);
						}
					}
				}
			} catch (XMLStreamException e) {
				LOGGER.error("Score error: A XML stream exception thrown { "
						+ e + "}");
				throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
			}
		}

		return covaraiates;
	}

	/**
	 * Parse X-BasisRow element to get all elements between begin tag and end
	 * tag
	 * 
	 * @param xmlReader
	 *            - reference to the XML Stream reader
	 * @return XBasisRow containing a state and elements of the X-BasisRow
	 *         element
	 */
	private static XBasisRow handleXBasisRow(XMLStreamReader xmlReader) {
		XBasisRow xBasisRow = new XBasisRow();
		String[] result = null;

		String value = getAttributeForced(xmlReader, "value");
		xBasisRow.setValue(value);

		ArrayList<String> arrayValues = new ArrayList<String>();

		try {
			// The element's text must be the very next event after the start tag. A child element
			// or an end tag there is reported as a semantic error.
			xmlReader.next();

			if (!xmlReader.hasText()) {
				LOGGER
						.error("Score error: CHARACTERS of Array node is required.");
				throw new ACException(Messages.SEMANTIC_ERROR,
						xmlReader.getLocalName());
			}

			// Splits the text into values. A space or newline ends an unquoted value, and a
			// double-quoted value may contain spaces and backslash-escaped quotes. For the text 1
			// "a b" 2, the loop yields 1, then a b without its quotes, then 2.
			String allValues = xmlReader.getText();
			int startIndex = -1;
			int endIndex = -1;

			for (int i = 0; i < allValues.length(); i++) {
				//ignore escape char, \"
				if (allValues.charAt(i) == '\\' && allValues.charAt(i + 1) == '"' ) {
					++i;
					continue;
				}

				// On an opening quote, the value runs to the next quote that is not preceded by a
				// backslash. endIndex is pulled back to the last character inside, and i jumps to
				// the closing quote. Escaping backslashes stay in the value, so "a\"b" yields
				// a\"b.
				if (allValues.charAt(i) == '\"') // in a quote
				{
					startIndex = i + 1;			
					endIndex = startIndex;
					while (true) {
						endIndex = allValues.indexOf('\"', endIndex);
						if (allValues.charAt(endIndex - 1) == '\\') {
							// it is not the terminator, and see forward.
							++endIndex;
						} else {
							endIndex--;
							i = endIndex + 1;
							break;
						}
					}
				} else if (allValues.charAt(i) == ' ' || allValues.charAt(i) == '\n') {
					if (startIndex >= 0) {
						// end one value
						endIndex = i - 1;
					}
				} else if (startIndex < 0) {
					startIndex = i;
					if (i == allValues.length() - 1) {
						endIndex = i;
					}
				} else if (i == allValues.length() - 1) {
					endIndex = i;
				}

				// Once both bounds are set, the inclusive range is kept as one value and the
				// bounds are reset for the next one.
				if (startIndex >= 0 && endIndex >= 0) {
					String val = allValues.substring(startIndex, endIndex + 1);
					arrayValues.add(val);

					startIndex = -1;
					endIndex = -1;
				}
			}

			result = arrayValues.toArray(new String[arrayValues.size()]);
			xBasisRow.setRowElments(result);

			// Skips what remains of the X-BasisRow element, so the caller's loop resumes after it.
			XMLHelper.skipTag(xmlReader);
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
		return xBasisRow;
	}

	/**
	 * Parse X-Basis element in Extension element, which is used to save
	 * contrast matrix in predictor's categories
	 * 
	 * @param xmlReader
	 * @param factorIndex
	 */
	private void handleXBasis(XMLStreamReader xmlReader, int factorIndex) {
		Variable factor = model.getPredictors().get(factorIndex);
		Encoder factorEncoder = factor.getEncoder();
		// The category map and the contrast-matrix map come from handleExtensionContrastMatrix,
		// which creates both before calling here.
		HashMap<DataVal, Integer> map = model.getFactorToCategoryIndicesMap()
				.get(factorIndex);

		String strRow = getAttributeForced(xmlReader, "nRow");
		String strCol = getAttributeForced(xmlReader, "nCol");
		int nRow = Integer.valueOf(strRow);
		int nCol = Integer.valueOf(strCol);

		int row;

		HashMap<Integer, DenseRectMatrix> contrastMatrixMap = model
				.getContrastMatricesMap();
		// A matrix already stored for this factor is reused and filled from row 0. Otherwise a new
		// nRow by nCol matrix is created and registered.
		DenseRectMatrix contrastMatrix = contrastMatrixMap.get(factorIndex);
		if (null == contrastMatrix) {
			contrastMatrix = new DenseRectMatrix(nRow, nCol);
			contrastMatrixMap.put(factorIndex, contrastMatrix);
		}

		row = 0;
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("X-Basis")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT
						&& tag.equals("X-BasisRow")) {
					XBasisRow xBasisRow = handleXBasisRow(xmlReader);

					String[] elements = xBasisRow.getRowElments();
					// Each row's value attribute names a category, numbered by its row. This
					// matches the 1-based numbering parseCategories gives, so the first X-BasisRow
					// is category 1. The row's elements then fill that matrix row.
					if (elements.length <= nCol && row < nRow) {
						DataVal dv = factor.toDataVal(xBasisRow.getValue());
						if (!factorEncoder.hasValueList()) {
							factorEncoder.encode(dv);
						}
						map.put(dv, row + 1);// save the category index start
												// from 1

						for (int col = 0; col < elements.length; col++) {
							double val = Double.valueOf(elements[col]);
							contrastMatrix.setElem(row, col, val);
						}
						row++;
					} else {
						// More rows than nRow, or more elements than nCol, become a parse error
						// through the shared catch.
						throw new XMLStreamException();
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * Parse Extension node for the specified factor
	 * 
	 * @param xmlReader
	 *            XML stream reference
	 * @param factorIndex
	 *            specified factor index
	 */
	private void handleExtensionContrastMatrix(XMLStreamReader xmlReader,
			int factorIndex) {
		String tag;

		// Both maps are created if absent before the name check, so they exist on the model even
		// when this Extension is not a contrast matrix.
		HashMap<Integer, HashMap<DataVal, Integer>> factorToCategoryIndicesMap = model
				.getFactorToCategoryIndicesMap();
		HashMap<DataVal, Integer> map = factorToCategoryIndicesMap
				.get(factorIndex);
		if (null == map) {
			map = new HashMap<DataVal, Integer>();
			factorToCategoryIndicesMap.put(factorIndex, map);
		}

		HashMap<Integer, DenseRectMatrix> factorToContrastMatrixMap = model
				.getContrastMatricesMap();
		if (null == factorToContrastMatrixMap) {
			factorToContrastMatrixMap = new HashMap<Integer, DenseRectMatrix>();
			model.setContrastMatricesMap(factorToContrastMatrixMap);
		}

		String name = getAttributeForced(xmlReader, "name");
		// Returns without moving the reader when the Extension's name is anything other than
		// contrastMatrix.
		if (!name.equals("contrastMatrix")) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER
						.debug("Score parse: Extension dose not contains a contrast matrix.");
			}
			return;
		}

		try {
			// Reads up to the Extension end tag and passes each X-Basis child to handleXBasis for
			// the same factor.
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("Extension")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT) {
					if (tag.equals("X-Basis")) {
						handleXBasis(xmlReader, factorIndex);
					}
				} else if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("Predictor")) {
					factorIndex = -1;
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * Parse FactorList element, and the contrast matrix defined by the CATMOD
	 * contrast matrix extension
	 * 
	 * @param xmlReader
	 *            - the XML stream reader
	 */
	protected void handleFactorList(XMLStreamReader xmlReader) {
		String tag;
		List<Variable> predictors = model.getPredictors();
		ArrayList<Integer> factors = new ArrayList<Integer>();

		String localName = xmlReader.getLocalName();
		boolean isStartElement = xmlReader.isStartElement();

		// Maps each predictor position to its category numbering. The map is created on first use
		// and filled by parseCategories, handleMatrix and handleExtensionContrastMatrix.
		HashMap<Integer, HashMap<DataVal, Integer>> factorToCategoryIndicesMap = model
				.getFactorToCategoryIndicesMap();
		if (null == factorToCategoryIndicesMap) {
			factorToCategoryIndicesMap = new HashMap<Integer, HashMap<DataVal, Integer>>();
			model.setFactorToCategoryIndicesMap(factorToCategoryIndicesMap);
		}

		// factorIndex tracks the Predictor element currently open, so Categories, Matrix and
		// contrast Extension children attach to that factor. It goes back to -1 at each Predictor
		// end tag.
		int factorIndex = -1;
		try {
			// Nothing is read unless the reader is on a FactorList start tag, but the factor list
			// is set on the model either way; it is empty in that case.
			if (isStartElement && localName.equals("FactorList")) {
				while (true) {
					int event = XMLHelper.nextTag(xmlReader);
					tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT
							&& tag.equals("FactorList")) {
						break;
					} else if (event == XMLStreamConstants.START_ELEMENT) {
						if (tag.equals("Extension")) {
							/*
							 * Determine if the Extension contain a contrast matrix
							 * extension or not
							 */
							String modelName = model.getModelName();
							// Contrast-matrix Extensions are read only for a model named
							// x-contrastLogistic. Other Extension start tags get no handling here.
							if ("x-contrastLogistic".equals(modelName)) {
								handleExtensionContrastMatrix(xmlReader,
										factorIndex);
							}
						} else if (tag.equals("Predictor")) {
							String name = getAttributeForced(xmlReader, "name");

							factorIndex = PMMLTranslator.getIndex(predictors,
									name);
							// An unknown predictor name ends the parse with a PMML parse error.
							if (-1 == factorIndex) {
								throw new XMLStreamException("name:" + name
										+ " is not valid!");
							}
							factors.add(factorIndex);
						} else if (tag.equals("Categories")) {
							HashMap<DataVal, Integer> map = parseCategories(
									xmlReader, factorIndex);
							factorToCategoryIndicesMap.put(factorIndex, map);
						} else if (tag.equals("Matrix")) {
							handleMatrix(xmlReader, factorIndex);
						}
					} else if (event == XMLStreamConstants.END_ELEMENT
							&& tag.equals("Predictor")) {
						factorIndex = -1;
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
		model.setFactorList(factors);
	}

	/**
	 * Handle the Extension which carries the ordinalSignChanged flag
	 * 
	 * @param xmlReader
	 * @param model
	 */
	private void handleOrdinalSignChanged(XMLStreamReader xmlReader,
			OrdinalMultinomialModel model) {
		String extender = getAttribute(xmlReader, "extender");
		String name = getAttribute(xmlReader, "name");
		String value = getAttribute(xmlReader, "value");

		// Only the expected extender, with name ordinalSignChanged and a value present, changes
		// the flag: exactly true sets it, and any other value clears it. The reader is not moved,
		// so the caller still skips the Extension afterwards.
		if ("qualara.com".equals(extender) && "ordinalSignChanged".equals(name)
				&& null != value) {
			model.setOrdinalSignChanged("true".equals(value));
		}
	}

	/**
	 * Parse all child elements under GeneralRegression node
	 * 
	 * @param xmlReader
	 */
	private void handleElements(XMLStreamReader xmlReader) {
		String tag;
		GeneralRegressionModelType modelType = model.getModelType();
		// Filled by ParameterList and then used to resolve names in PPMatrix, PCovMatrix and
		// ParamMatrix, so ParameterList must appear before them.
		HashMap<String, Integer> nameToIndexMap = new HashMap<String, Integer>();
		// Stays null until a CovariateList is read. PPMatrix gets whatever it holds at that point.
		ArrayList<Integer> covariates = null;

		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				// Child handlers consume their own end tags, so the first end tag seen here closes
				// the GeneralRegression element. An unrecognized start tag also ends the loop.
				if (XMLStreamConstants.END_ELEMENT == event) {
					break;
				} else if (XMLStreamConstants.START_ELEMENT == event) {
					if (tag.equals("Extension")) {
						// The Extension's attributes are read first, for the model id and, for
						// ordinal models, the sign flag. Only then is the element skipped.
						PMMLTranslator.handleModelId(xmlReader, model);
						if (GeneralRegressionModelType.ordinalMultinomial == modelType) {
							handleOrdinalSignChanged(xmlReader,
									(OrdinalMultinomialModel) model);
						}
						PMMLHelper.skipExtension(xmlReader);
					} else if (tag.equals("MiningSchema")) {
						PMMLTranslator.handleMiningSchema(xmlReader, model);
						// For generalized linear models, the offset and trials indexes were set in
						// handleAttributes as positions in the model's variable list. Here they
						// are converted to positions in the predictor list that the mining schema
						// defines.
						if (GeneralRegressionModelType.generalizedLinear == modelType) {
							if (model.isUseOffsetVariable()) {
								int index = model.getOffsetVariableIndex();
								Variable offsetVariable = model.getVarList()
										.getVar(index);
								List<Variable> predictors = model
										.getPredictors();
								index = PMMLTranslator.getIndex(predictors,
										offsetVariable.getName());
								model.setOffsetVariableIndex(index);
							}
							if (model.isUseTrialsVariable()) {
								int index = model.getTrialsVariableIndex();
								Variable trialsVariable = model.getVarList()
										.getVar(index);
								List<Variable> predictors = model
										.getPredictors();
								index = PMMLTranslator.getIndex(predictors,
										trialsVariable.getName());
								model.setTrialsVariableIndex(index);
							}
						}
					} else if (tag.equals("Output")) {
						// These elements play no part in scoring and are skipped whole.
						XMLHelper.skipTag(xmlReader, "Output");
					} else if (tag.equals("ModelStats")) {
						XMLHelper.skipTag(xmlReader, "ModelStats");
					} else if (tag.equals("ModelExplanation")) {
						XMLHelper.skipTag(xmlReader, "ModelExplanation");
					} else if (tag.equals("Targets")) {
						XMLHelper.skipTag(xmlReader, "Targets");
					} else if (tag.equals("LocalTransformations")) {
						XMLHelper.skipTag(xmlReader, "LocalTransformations");
					} else if (tag.equals("ParameterList")) {
						PMMLTranslator.handleParameterListTo(xmlReader,
								nameToIndexMap);
						/*
						 * From version 4.0.1 on, only a CoxRegression model
						 * may have an empty ParameterList.
						 */
						String version = model.getVersion();
						// An empty parameter list is accepted only for versions before 4.0.1, or
						// for the CoxRegression type.
						if (0 >= nameToIndexMap.size()
								&& !isVersionEarlierThan4_0_1(version)
								&& GeneralRegressionModelType.CoxRegression != model
										.getModelType()) {
							LOGGER
									.error("Score parse: No parameterList is presented for non-CoxRegression model!");
							throw new ACException(Messages.EMPTY_PARAM_LIST_FOR_NONE_COXREG);
						}
						// The count is the number of distinct parameter names. The multinomial
						// handlePCovCell uses it as its block width.
						model.setParameterCount(nameToIndexMap.size());
					} else if (tag.equals("FactorList")) {
						handleFactorList(xmlReader);
					} else if (tag.equals("CovariateList")) {
						covariates = parseCovariateList(xmlReader, model
								.getPredictors());
					} else if (tag.equals("PPMatrix")) {
						// The design matrix is resolved against the factor list and covariates
						// read so far, so FactorList and CovariateList must appear before
						// PPMatrix.
						LiteDesignMatrix liteDesignMatrix = PMMLTranslator
								.parsePPMatrix(xmlReader, model.getFactorList(),
										covariates, model.getPredictors(),
										nameToIndexMap);
						model.setPPMatrix(liteDesignMatrix);
					} else if (tag.equals("PCovMatrix")) {
						parsePCovMatrix(xmlReader, model, nameToIndexMap);
					} else if (tag.equals("ParamMatrix")) {
						// Picks the ParamMatrix overload for the model's type. The casts hold
						// because handleAttributes created the matching subclass.
						if (GeneralRegressionModelType.generalizedLinear == modelType) {
							handleParamMatrix(xmlReader,
									(GeneralizedLinearModel) model,
									nameToIndexMap);
						} else if (GeneralRegressionModelType.generalLinear == modelType) {
							handleParamMatrix(xmlReader,
									(GeneralLinearModel) model, nameToIndexMap);
						} else if (GeneralRegressionModelType.ordinalMultinomial == modelType) {
							handleParamMatrix(xmlReader,
									(OrdinalMultinomialModel) model,
									nameToIndexMap);
						} else if (GeneralRegressionModelType.multinomialLogistic == modelType) {
							handleParamMatrix(xmlReader,
									(MultinomialLogisticModel) model,
									nameToIndexMap);
						}
					} else if (tag.equals("EventValues")) {
						XMLHelper.skipTag(xmlReader, "EventValues");
					} else if (tag.equals("BaseCumHazardTables")) {
						XMLHelper.skipTag(xmlReader, "BaseCumHazardTables");
					} else if (tag.equals("ModelVerification")) {
						XMLHelper.skipTag(xmlReader, "ModelVerification");
					} else {
						break;
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	@Override
	public String getModelName() {
		// Returns the same name for every model type this translator builds.
		return "generalLinear";
	}

	/**
	 * Convert PMML cumulative link function type to ACRegres function type
	 * 
	 * @param PMMLCumulativeLinkFunc
	 * @return
	 */
	public static LinkFunctionType toACRegressCumulativeLinkFuncType(
			String PMMLCumulativeLinkFunc) {
		// Exact, case-sensitive lookup. It returns null for an unknown name or for null.
		return cumulativeLinkFuncMapper.get(PMMLCumulativeLinkFunc);
	}

	/**
	 * Convert PMML link function type type to ACRegres function type
	 * 
	 * @param PMMLLinkFunc
	 * @return
	 */
	public static LinkFunctionType toACRegressLinkFuncType(String PMMLLinkFunc) {
		// Exact, case-sensitive lookup. It returns null for an unknown name or for null.
		return linkFuncMapper.get(PMMLLinkFunc);
	}

	/**
	 * Convert PMML distribution type type to ACRegres function type
	 * 
	 * @param PMMLDistribution
	 * @return
	 */
	public static DistributionType toACRegressDistributionType(
			String PMMLDistribution) {
		// Exact, case-sensitive lookup. It returns null for an unknown name or for null.
		return distributionMapper.get(PMMLDistribution);
	}

	/**
	 * Parse ParamMatrix for TALOGRM
	 * 
	 * @param xmlReader
	 * @param model
	 * @param paramNameMap
	 */
	private static void handleParamMatrix(XMLStreamReader xmlReader,
			OrdinalMultinomialModel model, Map<String, Integer> paramNameMap) {
		String tag;
		// Stays -1 unless some cell carries a targetCategory. The first such cell fixes which
		// parameter is the intercept.
		int interceptIndex = -1;

		Variable target = model.getTarget();
		Encoder encoder = target.getEncoder();

		// Row 0 will hold one intercept per target category, indexed by target code. Row 1 holds
		// one coefficient per parameter, indexed as in ParameterList; parameters with no cell stay
		// 0.0.
		double[][] betaArray = new double[2][];
		HashMap<Integer, Double> targetCategoryToInterceptBetaMap = new HashMap<Integer, Double>();
		betaArray[1] = new double[paramNameMap.size()];

		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("ParamMatrix")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT) {
					if (tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if (tag.equals("PCell")) {
						Double betaValue;

						String parameterName = getAttributeForced(xmlReader, "parameterName");
						betaValue = getDoubleAttributeForced(xmlReader, "beta");
						String targetCategory = getAttribute(xmlReader,
								"targetCategory");

						Integer paramIndexInteger = paramNameMap
								.get(parameterName);
						// A parameterName missing from the ParameterList map becomes a parse error
						// through the shared catch.
						if (null == paramIndexInteger) {
							throw new XMLStreamException("parameterName:"
									+ parameterName + "is not valid!");
						}
						int paramIndex = paramIndexInteger;
						// A cell with a targetCategory is an intercept, and every such cell must
						// name the same parameter.
						if (null != targetCategory) {
							if (-1 == interceptIndex) {
								interceptIndex = paramIndex;
							} else if (interceptIndex != paramIndex) {
								throw new XMLStreamException("parameterName:"
										+ parameterName + "is not valid!");
							}

							DataVal dataVal = target
									.toDataVal(targetCategory);
							// The category is encoded with encode, and a value that encodes as
							// missing is a parse error.
							double encodedVal = encoder.encode(dataVal);
							if (MissingValue.isMissing(encodedVal)) {
								String error = "PMML parseing error: targetCategory="
										+ targetCategory + "is MissingValue!";
								LOGGER.error(error);
								throw new XMLStreamException(error);
							}
							targetCategoryToInterceptBetaMap.put(
									(int) encodedVal, betaValue);
						} else {
							// Non-intercept coefficients are negated unless the sign flag is set.
							// A beta of 0.5 is stored as -0.5 when the flag is false.
							if (!model.isOrdinalSignChanged()) {
								betaValue = -betaValue;
							}
							betaArray[1][paramIndex] = betaValue;
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}

		// Row 0 gets one slot more than the number of distinct intercept codes read, and slots
		// with no intercept stay NaN. Intercepts for codes 0 and 1 give length 3, with slot 2 left
		// NaN.
		int size = targetCategoryToInterceptBetaMap.size();
		betaArray[0] = new double[size + 1];
		for (int i = 0; i < size + 1; i++) {
			betaArray[0][i] = Double.NaN; // NaN marks categories without an
											// intercept
		}
		for (Map.Entry<Integer, Double> entry : targetCategoryToInterceptBetaMap
				.entrySet()) {
			Integer targetCategory = entry.getKey();
			Double beta = entry.getValue();
			betaArray[0][targetCategory] = beta;
		}

		model.setBetaArray(betaArray);
		// interceptIndex tells the model which parameter's coefficient is replaced by the
		// per-category intercepts.
		model.setInterceptIndex(interceptIndex);
	}

	/**
	 * Parse ParamMatrix for MNLRM
	 * 
	 * @param xmlReader
	 * @param model
	 * @param paramNameMap
	 */
	private static void handleParamMatrix(XMLStreamReader xmlReader,
			MultinomialLogisticModel model, Map<String, Integer> paramNameMap) {
		String tag;

		Variable target = model.getTarget();
		Encoder encoder = target.getEncoder();

		// One coefficient vector per target code, created the first time that code appears.
		// Parameters with no cell for that code stay 0.0.
		HashMap<Integer, double[]> betaArrayMap = new HashMap<Integer, double[]>();
		double[][] betaArray = null;
		double[] beta = null;
		int numberOfParams = paramNameMap.size();

		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("ParamMatrix")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT) {
					if (tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if (tag.equals("PCell")) {
						String parameterName = getAttributeForced(xmlReader, "parameterName");
						Double b = getDoubleAttributeForced(xmlReader, "beta");
						String targetCategory = getAttribute(xmlReader,
								"targetCategory");

						Integer paramIndexInteger = paramNameMap
								.get(parameterName);
						if (null == paramIndexInteger) {
							throw new XMLStreamException("parameterName:"
									+ parameterName + "is not valid!");
						}
						int paramIndex = paramIndexInteger;

						// Every cell must name a target category; a cell without one is a parse
						// error.
						if (null != targetCategory) {
							DataVal dataVal = target
									.toDataVal(targetCategory);
							double encodedVal = -1;
							// A category is encoded with encode when the encoder has no fixed
							// value list, and with encodeConst when it does. A missing result is a
							// parse error.
							if (!encoder.hasValueList()) {
								encodedVal = encoder.encode(dataVal);
							} else {
								encodedVal = encoder.encodeConst(dataVal);
							}
							if (MissingValue.isMissing(encodedVal)) {
								String error = "PMML parseing error: targetCategory="
										+ targetCategory + "is MissingValue!";
								LOGGER.error(error);
								throw new XMLStreamException(error);
							}
							Integer key = new Integer((int) encodedVal);
							beta = betaArrayMap.get(key);
							if (null == beta) {
								beta = new double[numberOfParams];
								betaArrayMap.put(key, beta);
							}

							beta[paramIndex] = b;
						} else {
							throw new XMLStreamException("targetCategory:"
									+ targetCategory + "is not valid!");
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}

		// The result has one row more than the number of codes that had cells, and a code with no
		// cells leaves its row null. With cells for codes 0 and 1, the array has length 3 and row
		// 2 is null.
		int size = betaArrayMap.size();
		betaArray = new double[size + 1][];
		for (Map.Entry<Integer, double[]> entry : betaArrayMap.entrySet()) {
			double[] value = entry.getValue();
			betaArray[entry.getKey()] = value;
		}
		model.setBetaArray(betaArray);
	}

	/**
	 * Parse ParamMatrix for GZLM
	 * 
	 * @param xmlReader
	 * @param model
	 * @param paramNameMap
	 */
	private static void handleParamMatrix(XMLStreamReader xmlReader,
			GeneralizedLinearModel model, Map<String, Integer> paramNameMap) {
		String tag;
		// A single coefficient vector indexed by parameter position. Parameters with no cell stay
		// 0.0.
		double[] beta = new double[paramNameMap.size()];

		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("ParamMatrix")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT) {
					if (tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if (tag.equals("PCell")) {
						String parameterName = getAttributeForced(xmlReader,
								"parameterName");
						Double b = getDoubleAttributeForced(xmlReader, "beta");
						String targetCategory = getAttribute(xmlReader,
								"targetCategory");

						// For a binomial distribution, each cell must carry targetCategory 0 or 1,
						// and the last cell read decides the model's target category tag. A
						// non-integer value makes Integer.valueOf throw NumberFormatException.
						if (DistributionType.BINOMIAL == model
								.getDistributionType()) {
							if (null == targetCategory) {
								LOGGER.error(Messages.NO_TARGET_CATEGORY_FOR_BINOMIAL);
								throw new ACException(Messages.NO_TARGET_CATEGORY_FOR_BINOMIAL);
							}
							
							int targetCat = Integer.valueOf(targetCategory);
							if ((1 != targetCat) && (0 != targetCat)) {
								LOGGER.error(Messages.INVALID_TARGET_CATEGORY_FOR_BINOMIAL);
								throw new ACException(Messages.INVALID_TARGET_CATEGORY_FOR_BINOMIAL);
							}
							
							model.setTargetCategoryTag(1 == targetCat ? true
									: false);
						}

						// parameterName is looked up in the ParameterList map to find the
						// coefficient's slot.
						int paramIndex = paramNameMap.get(parameterName);
						beta[paramIndex] = b;
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}

		// Wrapped as a one-row array so the linear models share the betaArray shape the multi-row
		// models use.
		double[][] betaArray = new double[1][];
		betaArray[0] = beta;
		model.setBetaArray(betaArray);
	}

	/**
	 * Parse ParamMatrix for GLM
	 * 
	 * @param xmlReader
	 * @param model
	 * @param paramNameMap
	 */
	private static void handleParamMatrix(XMLStreamReader xmlReader,
			GeneralLinearModel model, Map<String, Integer> paramNameMap) {
		String tag;
		// A single coefficient vector indexed by parameter position. Parameters with no cell stay
		// 0.0.
		double[] beta = new double[paramNameMap.size()];

		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				tag = xmlReader.getLocalName();
				if (event == XMLStreamConstants.END_ELEMENT
						&& tag.equals("ParamMatrix")) {
					break;
				} else if (event == XMLStreamConstants.START_ELEMENT) {
					if (tag.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, tag);
					} else if (tag.equals("PCell")) {
						String parameterName = getAttributeForced(xmlReader, "parameterName");
						Double b = getDoubleAttributeForced(xmlReader, "beta");

						// parameterName is looked up in the ParameterList map. Any targetCategory
						// attribute is not read for this model type.
						int paramIndex = paramNameMap.get(parameterName);
						beta[paramIndex] = b;
					}
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.error("Score error: A XML stream exception thrown { " + e
					+ "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}

		// Wrapped as a one-row array so the model receives the same betaArray shape as the other
		// types.
		double[][] betaArray = new double[1][];
		betaArray[0] = beta;
		model.setBetaArray(betaArray);
	}
}
