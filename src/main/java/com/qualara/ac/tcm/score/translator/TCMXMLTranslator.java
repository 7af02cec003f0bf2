/*
 * Turns a StAX stream of a temporal causal model XML document into scoring objects.
 * createTCMXMLModel reads the root's target field, algorithm and lag count, then walks its
 * children, handing Predictors and ModelDiagnostics to helpers that fill the same TCMScoreModel.
 * Each helper expects the reader on its element's start tag, advances with nextTag until the
 * matching end tag, and returns there so the caller's loop can carry on. Numeric arrays go through
 * parseArray. Failures surface as TCMScoreException: code 3 for an XMLStreamException, and code 2
 * for a missing required attribute, a Predictor without coefficients, or a missing Array.
 */
package com.qualara.ac.tcm.score.translator;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.tcm.score.model.ARScoreModel;
import com.qualara.ac.tcm.score.model.ModelType;
import com.qualara.ac.tcm.score.model.PCovMatrix;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TCMXMLTranslator {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Shared by all the static parsers; debug messages are guarded by level checks.
	 */
	private static Logger log = Logger.getLogger(TCMXMLTranslator.class);

	/**
	 * Returns null without reading anything when the reader is not on a TemporalCausalModeling
	 * start tag. A missing targetField, algorithmName or maxLags throws code 2, and a non-integer
	 * maxLags throws NumberFormatException. arModels is passed through to predictor parsing, and
	 * allInfo only decides whether a PCovMatrix child marks the model as having one.
	 */
	public static TCMScoreModel createTCMXMLModel(XMLStreamReader xmlReader,
			VarList builtModelVarList, List<ARScoreModel> arModels,
			boolean allInfo) {
		TCMScoreModel tcmScoreModel = null;
		// root node is TemporalCausalModeling
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("TemporalCausalModeling")) {
			// read the target field
			String targetField = getAttributeForced(xmlReader, "targetField");
			ModelType modelType = ModelType.fromString(getAttributeForced(
					xmlReader, "algorithmName"));
			int maxLag = Integer.parseInt(getAttributeForced(xmlReader,
					"maxLags"));
			FieldID targetFieldID = parseFieldID(targetField);
			tcmScoreModel = new TCMScoreModel(targetFieldID, modelType, maxLag);

			try {
				boolean done = false;
				// The loop ends on the root's end tag or on the first PCovMatrix start tag. In the
				// second case the matrix is not parsed here, the reader stays on that start tag,
				// and any later children are not read.
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("TemporalCausalModeling")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Predictors")) {
						parsePredictors(xmlReader, builtModelVarList,
								tcmScoreModel, arModels, allInfo);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("ModelDiagnostics")) {
						parseModelDiagnos(xmlReader, tcmScoreModel);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("PCovMatrix")) {
						// hasPCov is set only when allInfo is true; without it, the PCovMatrix tag
						// still ends the loop.
						if (allInfo) {
							tcmScoreModel.setHasPCov(true);
						}
						done = true;
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				// The stream exception is logged only at debug level and replaced by code 3, so
				// callers see only the code.
				throw new TCMScoreException(3);
			}
		}
		return tcmScoreModel;
	}

	public static Header parseHeader(XMLStreamReader xmlReader) {
		Header result = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("Header")) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Score parses Header");
			result = new Header();
			try {
				result.setCopyright(getAttribute(xmlReader, "copyright"));
				result.setDescription(getAttribute(xmlReader, "description"));
				boolean done = false;
				while (!done) {
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT && tag.equals("Header")) {
						done = true;
					}
					if (event == XMLEvent.START_ELEMENT) {
						if (tag.equals("Application")) {
							result.setAppName(getAttributeForced(xmlReader,
									"name"));
							result.setAppVersion(getAttribute(xmlReader,
									"version"));
						} else if (tag.equals("Timestamp")) {
							// Timestamp holds its value as text, so the reader steps onto the
							// content node. An empty element leaves the timestamp unset.
							xmlReader.next();
							if (xmlReader.hasText())
								result.setTimestamp(xmlReader.getText());
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
		return result;
	}

	/**
	 * parse Predictors element to a set Predictors
	 * 
	 * @param xmlReader
	 * @param builtModelVarList
	 * @param scoreModel
	 * @param arModels
	 * @param allInfo
	 */
	public static void parsePredictors(XMLStreamReader xmlReader,
			VarList builtModelVarList, TCMScoreModel scoreModel,
			List<ARScoreModel> arModels, boolean allInfo) {
		// Does nothing unless the reader is on a Predictors start tag.
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("Predictors")) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Score parse Predictors");
			try {
				boolean done = false;
				while (!done) {
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("Predictors")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Intercept")) {
						// store intercept
						String intercept = getAttribute(xmlReader, "value");
						// The Intercept element and its value attribute are optional; when absent,
						// the model's intercept is not touched.
						if (intercept != null)
							scoreModel.setIntercept(Double.parseDouble(intercept));
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Predictor")) {
						Predictor predictor = parsePredictor(xmlReader,
								builtModelVarList, arModels, allInfo);
						// parsePredictor returns null when the Predictor had no Coefficients
						// child, and that rejects the whole model with code 2.
						if (predictor != null) {
							scoreModel.addPredictor(predictor);
						} else {
							throw new TCMScoreException(2);
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
	}

	/**
	 * parse Predictor element to a Predictor
	 * 
	 * @param xmlReader
	 * @param builtModelVarList
	 * @param arModels
	 * @param allInfo
	 * @return a Predictor, null if there is no coefficients
	 */
	private static Predictor parsePredictor(XMLStreamReader xmlReader,
			VarList builtModelVarList, List<ARScoreModel> arModels,
			boolean allInfo) {
		Predictor predictor = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("Predictor")) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Score parse Predictor");
			// get predictor name
			String fieldName = getAttributeForced(xmlReader, "name");
			// sig stays 0 when the attribute is absent.
			double sig = 0;//NA
			if (getAttribute(xmlReader, "sig") != null) {
				sig = Double.parseDouble(getAttribute(xmlReader, "sig"));
			}
			try {
				boolean done = false;
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("Predictor")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Coefficients")) {
						// store betas
						double[] coefficients = parseCoefficients(xmlReader);
						if (coefficients != null) {
							// Only Coefficients builds the predictor, and its length sets the
							// predictor's size: three coefficient values give a size of 3. If
							// several Coefficients children appear, the last one replaces the
							// earlier predictor.
							predictor = new Predictor(parseFieldID(fieldName),
									coefficients.length);
							// set betas order
							predictor.setBetaOrder(true);
							predictor.setBetas(coefficients);
							predictor.setPredictorSig(sig);
						}
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Sigs")) {
						// Sigs, TTests, StdError and both confidence bounds are read only to move
						// the reader past them; their values are discarded.
						parseSigs(xmlReader);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("TTests")) {
						parseTTests(xmlReader);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("StdError")) {
						parseStdError(xmlReader);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("ConfIntervalLower")) {
						parseArray(xmlReader);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("ConfIntervalUpper")) {
						parseArray(xmlReader);
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
		return predictor;
	}

	/**
	 * The only array reader that parses values; it returns null when the reader is not on a
	 * Coefficients start tag.
	 */
	private static double[] parseCoefficients(XMLStreamReader xmlReader) {
		double[] result = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("Coefficients")) {
			result = parseArray(xmlReader, true);
		}
		return result;
	}

	/**
	 * Like parseTTests and parseStdError, this checks the wrapper tag and then skips its Array
	 * without parsing values, so the result is null in every case.
	 */
	private static double[] parseSigs(XMLStreamReader xmlReader) {
		double[] result = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("Sigs")) {
			result = parseArray(xmlReader);
		}
		return result;
	}

	private static double[] parseTTests(XMLStreamReader xmlReader) {
		double[] result = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("TTests")) {
			result = parseArray(xmlReader);
		}
		return result;
	}

	private static double[] parseStdError(XMLStreamReader xmlReader) {
		double[] result = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("StdError")) {
			result = parseArray(xmlReader);
		}
		return result;
	}

	/**
	 * parse Array element to a array of double
	 * 
	 * @param xmlReader
	 * @return
	 */
	private static double[] parseArray(XMLStreamReader xmlReader) {
		// Skips rather than parses, so it always returns null.
		return parseArray(xmlReader, false);
	}

	/**
	 * parse Array element to a array of double
	 * 
	 * @param xmlReader
	 * @param parseValue
	 *            a flag represents whether need to parse values
	 * @return an array of double, if parseValue is false then return null
	 */
	private static double[] parseArray(XMLStreamReader xmlReader,
			boolean parseValue) {
		// Expects the next tag after the wrapper's start to be an Array with a required integer n;
		// anything else throws code 2.
		double[] result = null;
		try {
			int event = xmlReader.nextTag();
			String tag = xmlReader.getLocalName();
			if (event == XMLEvent.START_ELEMENT && tag.equals("Array")) {
				int length = Integer.parseInt(getAttributeForced(xmlReader, "n"));
				// getElementText consumes the text and stops on the Array end tag. The later
				// nextTag therefore moves the reader onto the wrapper's end tag, where the
				// caller's loop resumes.
				String text = xmlReader.getElementText();
				if (parseValue) {
					String[] strValues = new String[length];
					// Values are separated by single spaces, and a lone dot stands for a missing
					// value. For example, n="3" with text "0.5 . 2" gives {0.5, NaN, 2.0}. Only
					// the first n tokens are used, so the text must hold at least n of them.
					strValues = text.split(" ");
					result = new double[length];
					for (int i = 0; i < length; i++) {
						if (strValues[i].equals("."))
							result[i] = Double.NaN;
						else
							result[i] = Double.parseDouble(strValues[i]);
					}
				}
				xmlReader.nextTag();
			} else {
				throw new TCMScoreException(2);
			}
		} catch (XMLStreamException e) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Score error: A XML stream exception thrown { " + e
						+ "}");
			throw new TCMScoreException(3);
		}
		return result;
	}

	/**
	 * parse AR element to AR
	 * 
	 * @param xmlReader
	 * @param arName
	 * @param inputDataVarList
	 * @param builtModelVarList
	 * @return
	 */
	private static ARScoreModel parseARModel(XMLStreamReader xmlReader,
			String arName, VarList inputDataVarList, VarList builtModelVarList,
			int[] dimMetricFieldIndex) {

		// Returns null unless the reader is on an AR start tag. The intercept attribute is
		// optional. A Coefficients child becomes the AR model's single predictor, named after
		// arName, without the beta order flag that parsePredictor sets.
		ARScoreModel arModel = null;
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("AR")) {
			arModel = new ARScoreModel(parseFieldID(arName));
			try {
				// get Intercept
				String intercpet = getAttribute(xmlReader, "intercept");
				if (intercpet != null) {
					arModel.setIntercept(Double.parseDouble(intercpet));
				}

				boolean done = false;
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT && tag.equals("AR")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Coefficients")) {
						// store betas
						double[] coefficient = parseCoefficients(xmlReader);
						if (coefficient != null) {
							Predictor predictor = new Predictor(
									parseFieldID(arName), coefficient.length);
							predictor.setBetas(coefficient);
							arModel.setPredictor(predictor);
						}
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Statistic")) {
						// get residualSumOfSquares and degreeOfFreedom
						String name = getAttributeForced(xmlReader, "name");
						// Only these two statistics are used, and value is required only for them;
						// a Statistic with any other name is ignored even without a value.
						if (name.equals("residualSumOfSquares")) {
							String value = getAttributeForced(xmlReader, "value");
							arModel.setResidualSumSquares(Double.parseDouble(value));
						} else if (name.equals("degreeOfFreedom")) {
							String value = getAttributeForced(xmlReader, "value");
							arModel.setdF(Double.parseDouble(value));
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
		return arModel;
	}

	/**
	 * only need some diagnostics required by scoring
	 * residualSumOfSquares,degreeOfFreedom,mse,rmse,bic,aic,rmspe,rSquare
	 * 
	 * @param xmlReader
	 * @param scoreModel
	 */
	private static void parseModelDiagnos(XMLStreamReader xmlReader,
			TCMScoreModel scoreModel) {
		// Does nothing unless the reader is on a ModelDiagnostics start tag.
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("ModelDiagnostics")) {
			try {
				boolean done = false;
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("ModelDiagnostics")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Statistic")) {
						String attribute = getAttributeForced(xmlReader, "name");
						// value is parsed before the name is checked, so every Statistic here
						// needs a numeric value, even one whose name is ignored.
						double value = Double.parseDouble(getAttributeForced(xmlReader, "value"));
						// Names must match exactly, case included; unrecognized names have no
						// effect.
						if (attribute.equals("residualSumOfSquares")) {
							scoreModel.setResidualSumSquares(value);
						} else if (attribute.equals("degreeOfFreedom")) {
							scoreModel.setdF(value);
						} else if (attribute.equals("meanSquaredError")) {
							scoreModel.setMse(value);
						} else if (attribute.equals("rootMeanSquaredError")) {
							scoreModel.setRmse(value);
						} else if (attribute.equals("BIC")) {
							scoreModel.setBic(value);
						} else if (attribute.equals("AIC")) {
							scoreModel.setAic(value);
						} else if (attribute.equals("RMSPE")) {
							scoreModel.setRmspe(value);
						} else if (attribute.equals("r-Squared")) {
							scoreModel.setrSquare(value);
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
	}

	private static PCovMatrix parseCovMatrix(XMLStreamReader xmlReader,
			int maxLag) {
		PCovMatrix covMatrix = null;
		List<String> rowColNameList = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("PCovMatrix")) {

			try {
				boolean done = false;
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("PCovMatrix")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("RowColumns")) {
						rowColNameList = parseCovMatrixRowCol(xmlReader);
						// The size passed is one plus maxLag entries per named series. With two
						// RowColumn names and maxLag 3, it is 2 * 3 + 1 = 7.
						covMatrix = new PCovMatrix(rowColNameList,
								rowColNameList.size() * maxLag + 1);
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("Values")) {
						// Values relies on the list and matrix built from RowColumns, so
						// RowColumns must come first in the element.
						parseCovMatrixValues(xmlReader, covMatrix,
								rowColNameList.size(), maxLag);
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
		return covMatrix;
	}

	/**
	 * parse covMatrix RowColumns to a list
	 * 
	 * @param xmlReader
	 * @return
	 */
	private static List<String> parseCovMatrixRowCol(XMLStreamReader xmlReader) {
		List<String> rowColNameList = null;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("RowColumns")) {
			// Names are kept in document order; each RowColumn must carry a name attribute, since
			// getAttributeForced throws code 2 otherwise.
			rowColNameList = new ArrayList<String>();
			try {
				boolean done = false;
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("RowColumns")) {
						done = true;
					} else if (event == XMLEvent.START_ELEMENT
							&& tag.equals("RowColumn")) {
						String name = getAttributeForced(xmlReader, "name");
						if (name != null) {
							rowColNameList.add(name);
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
		return rowColNameList;
	}

	/**
	 * parse pCovMatrix Values into a PCovMatrix
	 * 
	 * @param xmlReader
	 * @param covMarix
	 * @param rowColumnSize
	 * @param maxLag
	 */
	private static void parseCovMatrixValues(XMLStreamReader xmlReader,
			PCovMatrix covMarix, int rowColumnSize, int maxLag) {
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("Values")) {

			try {
				boolean done = false;
				while (!done) {
					int event = xmlReader.nextTag();
					String tag = xmlReader.getLocalName();
					if (event == XMLEvent.END_ELEMENT
							&& tag.equals("Values")) {
						done = true;
					} else {
						// Any tag other than the Values end tag starts a full pass over the rows.
						// Each row index from 0 to rowColumnSize * maxLag gets one parseArray
						// call, and its result goes to addOneRow with that index.
						for (int i = 0; i < 1 + rowColumnSize * maxLag; i++) {
							double[] values = parseArray(xmlReader);
							covMarix.addOneRow(i, values);
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Score error: A XML stream exception thrown { "
							+ e + "}");
				throw new TCMScoreException(3);
			}
		}
	}

	/**
	 * Used for optional attributes; callers treat a null result as absent.
	 */
	private static String getAttribute(XMLStreamReader xmlReader, String name) {
		return XMLHelper.getAttributeValue(xmlReader, name);
	}

	/**
	 * Used for required attributes. A null result is logged at error level, naming the attribute
	 * and the current element, and becomes code 2, so callers never receive null.
	 */
	private static String getAttributeForced(XMLStreamReader xmlReader,
			String name) {
		String result = XMLHelper.getAttributeValue(xmlReader, name);
		if (result == null) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Score error: the attribute " + name
						+ " is required for " + xmlReader.getLocalName());
			}
			throw new TCMScoreException(2);
		}
		return result;
	}

	/**
	 * Every field name read from the document is turned into a FieldID here.
	 */
	private static FieldID parseFieldID(String name) {
		return new FieldID(name);
	}
}
