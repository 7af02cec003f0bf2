/*
 * Streams one StatXML document to the caller's output stream, built from the data model, build
 * parameters and output statistics given at construction. exportStatXML drives the whole pass,
 * opening and closing elements in strict nesting order. It hands each spatial test to writeZTest
 * and each coefficient list to writeParameterEstimate, and these helpers write inside whichever
 * element is open at the time. Any XMLStreamException is rethrown as an ACException, which must be
 * unchecked because exportStatXML declares no checked exception.
 */
package com.qualara.ac.stp.exporter;

import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.acstem.base.ModelTestIIIStats;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.stp.base.ZTestStats;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of an STP model as the STP outputs read it: the data model, the build
 * settings, and model "0" with the fit, the Type III tests and the two spatial tests in its
 * ModelDiagnostics and the statistics of the mean-structure (regressionCoefficients) and
 * autoregressive (ARCoefficients) coefficients in its TrainingSummary.
 */
public class StatXMLExporter {

	/**
	 * The three inputs are only read, by exportStatXML; the exporter holds no other state.
	 */
	private final DataModel dataModel;
	private final MutableParameters parameters;
	private final OutputStats outputStats;

	public StatXMLExporter(DataModel dataModel, MutableParameters parameters, OutputStats outputStats) {
		this.dataModel = dataModel;
		this.parameters = parameters;
		this.outputStats = outputStats;
	}

	public void exportStatXML(OutputStream outputStream) {
		try {
			// A new writer is created on each call, encoding the caller's stream as UTF-8.
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("StatXML");
			// The header, data model and build settings come before the model element, as direct
			// children of StatXML.
			StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
			StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);
			StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters, new STPParamFilter());

			xmlWriter.writeStartElement("PMMLModel");
			// Only one model is written, and its ID is always the fixed "0".
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelID", "0");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelType", "SpatialTemporalRegression");

			xmlWriter.writeStartElement("ModelDiagnostics");
			// The five fit statistics are written in a fixed order, before any test.
			StatXMLHelper.writeStatisticElement(xmlWriter, "MSE", outputStats.getMSE());
			StatXMLHelper.writeStatisticElement(xmlWriter, "RSquare", outputStats.getRSquare());
			StatXMLHelper.writeStatisticElement(xmlWriter, "AdjustRSquare", outputStats.getAdjustRSquare());
			StatXMLHelper.writeStatisticElement(xmlWriter, "numOfMissingRecords", outputStats.getNumOfMissingRecords());
			StatXMLHelper.writeStatisticElement(xmlWriter, "numOfExcludedLocations", outputStats.getNumOfExcludeLocations());
			// A null Type III list writes no Type III elements, and an empty list writes none
			// either.
			if (outputStats.getTestIII() != null) {
				for (ModelTestIIIStats test : outputStats.getTestIII()) {
					xmlWriter.writeStartElement("ModelTestStats");
					XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", "TypeIIITest");
					XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "testID", test.getTestID());
					xmlWriter.writeStartElement("FTest");
					XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fStatistic", test.getStatistic());
					XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df1", test.getDf());
					XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df2", test.getDf2());
					XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", test.getSig());
					// The first end closes FTest and the second closes ModelTestStats, so each
					// Type III test is a self-contained pair.
					xmlWriter.writeEndElement();
					xmlWriter.writeEndElement();
				}
			}
			// A null test writes nothing, so either spatial test can be absent independently of
			// the other.
			writeZTest(xmlWriter, outputStats.getTestOfDecayOverSpace());
			writeZTest(xmlWriter, outputStats.getTestOfHomogeneityOfVariances());
			// Closes ModelDiagnostics; TrainingSummary must be its sibling, not its child.
			xmlWriter.writeEndElement();

			xmlWriter.writeStartElement("TrainingSummary");
			// Regression coefficients take their labels from the beta attributes, while the AR
			// call passes null so its labels become lag1, lag2 and so on.
			writeParameterEstimate(xmlWriter, "regressionCoefficients", outputStats.getRegrCoefficients(),
					outputStats.getBetaOfRegParamAttributes());
			writeParameterEstimate(xmlWriter, "ARCoefficients", outputStats.getArCoefficients(), null);
			xmlWriter.writeEndElement();

			// Closes PMMLModel first, then StatXML; this order must mirror the order in which the
			// elements were opened.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			// Closing the StAX writer does not close the caller's stream, so the caller still has
			// to close it.
			xmlWriter.close();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}

	/**
	 * A spatial test: its z statistic and significance, with the decay estimate, its standard error
	 * or the degrees of freedom where the test has them.
	 */
	private static void writeZTest(XMLStreamWriter xmlWriter, ZTestStats test) throws XMLStreamException {
		// A null test writes no ModelTestStats element at all.
		if (test == null) {
			return;
		}
		xmlWriter.writeStartElement("ModelTestStats");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", test.getName());
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "testID", test.getTestId());
		xmlWriter.writeStartElement("ZTest");
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "zStatistic", test.getZ());
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", test.getSig());
		// Closes ZTest, so the statistics written next become siblings of ZTest inside
		// ModelTestStats.
		xmlWriter.writeEndElement();
		// The names and values are paired by index, so both arrays must keep the same order and
		// length.
		String[] names = { "decayStatistic", "stdError", "df" };
		double[] values = { test.getDecayStatistic(), test.getStdError(), test.getDf4Test2() };
		for (int i = 0; i < names.length; i++) {
			// Only the present values are written. For example, a test with a df but no decay
			// estimate or standard error writes a single df statistic.
			if (!MissingValue.isMissing(values[i])) {
				StatXMLHelper.writeStatisticElement(xmlWriter, names[i], values[i]);
			}
		}
		// Closes the ModelTestStats element opened above.
		xmlWriter.writeEndElement();
	}

	/**
	 * One ParameterStats per coefficient, labelled by its parameter (regression) or its lag (AR).
	 */
	private static void writeParameterEstimate(XMLStreamWriter xmlWriter, String source, List<RegrParameterStats> stats,
			List<RegParamAttributes> labels) throws XMLStreamException {
		// A null list writes no ParameterEstimate element, while an empty list writes an empty
		// one.
		if (stats == null) {
			return;
		}
		xmlWriter.writeStartElement("ParameterEstimate");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "parameterSource", source);
		for (int i = 0; i < stats.size(); i++) {
			RegrParameterStats s = stats.get(i);
			xmlWriter.writeStartElement("ParameterStats");
			// The label is the i-th attribute when labels exist and reach index i, and "lag" plus
			// i + 1 otherwise. For example, three AR coefficients give lag1, lag2 and lag3, and
			// four regression stats with three labels give a fourth label of "lag4".
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "paramLabel",
					labels != null && i < labels.size() ? labels.get(i).getLabel() : "lag" + (i + 1));
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "estimate", s.getParameterEstimate());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "stdError", s.getStandardError());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "tTest", s.getTTest());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", s.getSignificance());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df", s.getDegreeFreedom());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "confIntervalLower", s.getConfIntervalLower());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "confIntervalUpper", s.getConfIntervalUpper());
			// Closes this coefficient's ParameterStats element; the outer ParameterEstimate is
			// closed after the loop.
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}
}
