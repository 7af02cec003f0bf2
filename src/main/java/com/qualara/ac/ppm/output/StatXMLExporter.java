/*
 * Streams one UTF-8 StatXML document for a fitted model to the caller's stream. Every value comes
 * from the parameters, data model and OutputStats kept by the constructor. exportStatXML opens the
 * root element and lets StatXMLHelper write the root attributes, build settings and data model. It
 * then writes ModelFit itself and passes the two coefficient lists and the Type III tests to
 * private writers, each of which writes nothing when its list is null. Any XMLStreamException is
 * rethrown as an ACException carrying the StatXML export message.
 */
package com.qualara.ac.ppm.output;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.acstem.base.ModelTestIIIStats;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.datamodel.DataModel;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of a PPM model: the build settings, the data model, the fit of the model,
 * the statistics of the regression and autoregression coefficients and the Type III tests of the
 * model effects.
 */
public class StatXMLExporter {

	private final DataModel dataModel;
	private final MutableParameters parameters;
	private final OutputStats outputStats;

	public StatXMLExporter(DataModel dataModel, VarList varList, MutableParameters parameters, PPMSettings settings,
			OutputStats outputStats) {
		this.dataModel = dataModel;
		this.parameters = parameters;
		this.outputStats = outputStats;
	}

	public void exportStatXML(OutputStream outputStream) {
		try {
			// A new writer is built on each call, so exportStatXML can be run again on another
			// stream; output is encoded as UTF-8.
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
			xmlWriter.writeStartDocument();
			// The root's end tag is the writeEndElement after writeTestIII, so every section must
			// be written between the two.
			xmlWriter.writeStartElement("StatXML");
			StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
			StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
			StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

			// ModelFit holds five statistic children in a fixed order, one per
			// writeStatisticElement call, closed by the next writeEndElement.
			xmlWriter.writeStartElement("ModelFit");
			StatXMLHelper.writeStatisticElement(xmlWriter, "MSE", outputStats.getMSE());
			StatXMLHelper.writeStatisticElement(xmlWriter, "RSquare", outputStats.getRSquare());
			StatXMLHelper.writeStatisticElement(xmlWriter, "AdjustRSquare", outputStats.getAdjustRSquare());
			StatXMLHelper.writeStatisticElement(xmlWriter, "numOfMissingRecords", outputStats.getNumOfMissingRecords());
			StatXMLHelper.writeStatisticElement(xmlWriter, "numOfExcludedLocations", outputStats.getNumOfExcludeLocations());
			xmlWriter.writeEndElement();

			// Labels are matched to regression coefficients by position: coefficient i is named by
			// label i.
			List<RegParamAttributes> labels = outputStats.getBetaOfRegParamAttributes();
			writeCoefficients(xmlWriter, "RegressionCoefficients", outputStats.getRegrCoefficients(), labels);
			// Null labels make writeCoefficients name every AR coefficient by its position: lag1,
			// lag2 and so on.
			writeCoefficients(xmlWriter, "ARCoefficients", outputStats.getArCoefficients(), null);
			writeTestIII(xmlWriter, outputStats.getTestIII());

			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			// Under the StAX contract, closing the writer flushes it but leaves the underlying
			// OutputStream open, so the caller still owns and closes it.
			xmlWriter.close();
		} catch (XMLStreamException e) {
			// The cause is kept in the ACException; anything already written stays in the stream.
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}

	/**
	 * One Coefficient element per parameter, named by its label (regression) or its lag (AR).
	 */
	private static void writeCoefficients(XMLStreamWriter xmlWriter, String element, List<RegrParameterStats> stats,
			List<RegParamAttributes> labels) throws XMLStreamException {
		// A null list writes no wrapper element at all, while an empty list writes an empty
		// wrapper element.
		if (stats == null) {
			return;
		}
		xmlWriter.writeStartElement(element);
		for (int i = 0; i < stats.size(); i++) {
			RegrParameterStats s = stats.get(i);
			xmlWriter.writeStartElement("Coefficient");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "parameter",
					labels != null && i < labels.size() ? labels.get(i).getLabel() : "lag" + (i + 1));
			// Each statistic attribute is skipped when its value is missing, so a Coefficient
			// element may carry only some of them.
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "estimate", s.getParameterEstimate());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "stdError", s.getStandardError());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "t", s.getTTest());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", s.getSignificance());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df", s.getDegreeFreedom());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "lower", s.getConfIntervalLower());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "upper", s.getConfIntervalUpper());
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * One Test element per Type III test (the whole model, then each effect): its F statistic,
	 * degrees of freedom and significance.
	 */
	private static void writeTestIII(XMLStreamWriter xmlWriter, List<ModelTestIIIStats> tests) throws XMLStreamException {
		// As with coefficients, null writes no ModelEffectTests element, and an empty list writes
		// an empty one.
		if (tests == null) {
			return;
		}
		xmlWriter.writeStartElement("ModelEffectTests");
		// Tests are written in list order, one Test element each, with missing statistics left
		// out.
		for (ModelTestIIIStats test : tests) {
			xmlWriter.writeStartElement("Test");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "effect", test.getTestID());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "F", test.getStatistic());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df", test.getDf());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df2", test.getDf2());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sig", test.getSig());
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}
}
