/*
 * Builds one StatXML document for a mined association model from the state handed to the
 * constructor: build parameters, data model, variable list, the collected OutputStats, and the
 * warnings and excluded fields. exportStatXML streams it in a single pass through a StAX writer.
 * It writes the root with its attributes, build settings and data model, then a PMMLModel element.
 * That element holds ModelDiagnostics (case counts, measure summary, filtered fields, warnings),
 * then Item, Rule and UnusualRule elements. Items get ids from their position in the uniqItems
 * passed in, and rules name their items through the same uniqItems, so one object must serve both.
 * Stream errors surface as ACException.
 */
package com.qualara.ac.association.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.association.datasources.ARTransactionHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.ExtractUniqItems;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of an association model: the build settings, the data model, the counts of
 * cases and transactions, the summary of the rule measures, the fields left out and why, the
 * warnings, the distinct items of the rules with their support, each rule with its measures, and
 * the rules of unusually high value of each measure.
 */
public class ARStatXMLExporter {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private final DataModel dataModel;
	private final VarList varList;
	private final Parameters parameters;
	private final OutputStats outputStats;
	/**
	 * Being a HashSet, each warning code is written once, but in no fixed order from run to run.
	 */
	private final HashSet<LocMsgId> warningMessages;
	/**
	 * Parallel to excludedReasons: the reason at index i explains the field at index i, and the
	 * export reads a reason for every field, so that list must be at least as long.
	 */
	private final ArrayList<String> excludedFields;
	private final ArrayList<LocMsgId> excludedReasons;

	public ARStatXMLExporter(DataModel dataModel, VarList varList, Parameters parameters, OutputStats outputStats,
			HashSet<LocMsgId> warningMessages, ArrayList<String> excludedFields, ArrayList<LocMsgId> excludedReasons) {
		this.dataModel = dataModel;
		this.varList = varList;
		this.parameters = parameters;
		this.outputStats = outputStats;
		this.warningMessages = warningMessages;
		this.excludedFields = excludedFields;
		this.excludedReasons = excludedReasons;
	}

	/**
	 * The writer is flushed but not closed, so the caller still owns and must close outStream;
	 * uniqItems must not be null, since it is read for every item and rule.
	 */
	public void exportStatXML(OutputStream outStream, ExtractUniqItems uniqItems) {
		try {
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outStream, "UTF-8");
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("StatXML");
			StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
			StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
			StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

			xmlWriter.writeStartElement("PMMLModel");
			xmlWriter.writeAttribute("modelType", "AssociationRules");
			xmlWriter.writeStartElement("ModelDiagnostics");
			xmlWriter.writeAttribute("dataUsage", "training");
			StatXMLHelper.writeStatisticElement(xmlWriter, "totalCases", outputStats.getTotalCases());
			StatXMLHelper.writeStatisticElement(xmlWriter, "validCases", outputStats.getNValidCases());
			StatXMLHelper.writeStatisticElement(xmlWriter, "excludedCases", outputStats.getExcludedCasesCount());
			StatXMLHelper.writeStatisticElement(xmlWriter, "excludedWeightedCases", outputStats.getExcludedWCases());
			StatXMLHelper.writeStatisticElement(xmlWriter, "transactions", outputStats.getNTransactions());
			RuleStats stats = outputStats.getRuleStats();
			// Without a RuleStats the rule count and the four statistics per measure are left out,
			// while the case counts above are still written.
			if (stats != null) {
				StatXMLHelper.writeStatisticElement(xmlWriter, "numberOfRules", stats.getNRules());
				writeMeasure(xmlWriter, "ruleSupport", stats.getMinRuleSupport(), stats.getMaxRuleSupport(),
						stats.getMeanRuleSupport(), stats.getStdDevRuleSupport());
				writeMeasure(xmlWriter, "antecedentSupport", stats.getMinAntSupport(), stats.getMaxAntSupport(),
						stats.getMeanAntSupport(), stats.getStdDevAntSupport());
				writeMeasure(xmlWriter, "confidence", stats.getMinConfidence(), stats.getMaxConfidence(),
						stats.getMeanConfidence(), stats.getStdDevConfidence());
				writeMeasure(xmlWriter, "lift", stats.getMinLift(), stats.getMaxLift(), stats.getMeanLift(),
						stats.getStdDevLift());
				writeMeasure(xmlWriter, "deployability", stats.getMinDeployability(), stats.getMaxDeployability(),
						stats.getMeanDepl(), stats.getStdDevDepl());
			}
			// The null test sits in the loop condition, so a null list simply writes no
			// FilteredField elements.
			for (int i = 0; excludedFields != null && i < excludedFields.size(); i++) {
				xmlWriter.writeStartElement("FilteredField");
				xmlWriter.writeAttribute("field", excludedFields.get(i));
				xmlWriter.writeAttribute("reason", excludedReasons.get(i).getCode());
				xmlWriter.writeEndElement();
			}
			if (warningMessages != null) {
				for (LocMsgId warning : warningMessages) {
					xmlWriter.writeStartElement("Warning");
					xmlWriter.writeAttribute("code", warning.getCode());
					xmlWriter.writeEndElement();
				}
			}
			// Closes ModelDiagnostics; the Item, Rule and UnusualRule elements that follow are its
			// siblings inside PMMLModel.
			xmlWriter.writeEndElement();

			// Built from the settings so that each item code can be mapped back to its field and
			// value for the label.
			ARTransactionHelper th = new ARTransactionHelper(varList, outputStats.getSettings());
			for (int i = 0; i < uniqItems.getNUniqItems(); i++) {
				xmlWriter.writeStartElement("Item");
				// Ids are 1-based positions, e.g. the item at position 2 of uniqItems gets id 3.
				xmlWriter.writeAttribute("id", Integer.toString(i + 1));
				int item = uniqItems.getUniqItems().getItemAt(i);
				xmlWriter.writeAttribute("value", itemLabel(th, item));
				// Support is written only when the map exists and holds the item code, so an item
				// without an entry has no support attribute rather than a zero.
				if (outputStats.getItemSupport() != null && outputStats.getItemSupport().get(item) != null) {
					xmlWriter.writeAttribute("support", Double.toString(outputStats.getItemSupport().get(item)));
				}
				xmlWriter.writeEndElement();
			}
			if (outputStats.getRules() != null) {
				for (AssociationRule rule : outputStats.getRules()) {
					xmlWriter.writeStartElement("Rule");
					xmlWriter.writeAttribute("id", Integer.toString(rule.getId()));
					xmlWriter.writeAttribute("antecedent", itemRefs(rule.getAntecedent(), uniqItems));
					xmlWriter.writeAttribute("consequent", itemRefs(rule.getConsequent(), uniqItems));
					StatXMLHelper.writeStatisticElement(xmlWriter, "ruleSupport", rule.getSupport());
					StatXMLHelper.writeStatisticElement(xmlWriter, "antecedentSupport", rule.getAntSupport());
					StatXMLHelper.writeStatisticElement(xmlWriter, "confidence", rule.getConfidence());
					StatXMLHelper.writeStatisticElement(xmlWriter, "lift", rule.getLift());
					StatXMLHelper.writeStatisticElement(xmlWriter, "deployability", rule.getDeployability());
					xmlWriter.writeEndElement();
				}
			}
			// Written after all Rule elements; each UnusualRule points back to one of them through
			// its ruleId.
			writeUnusual(xmlWriter, "ruleSupport", outputStats.getRulesSup(), outputStats.getInterestSup());
			writeUnusual(xmlWriter, "antecedentSupport", outputStats.getRulesAntSup(), outputStats.getInterestAntSup());
			writeUnusual(xmlWriter, "confidence", outputStats.getRulesConf(), outputStats.getInterestConf());
			writeUnusual(xmlWriter, "lift", outputStats.getRulesLift(), outputStats.getInterestLift());
			writeUnusual(xmlWriter, "deployability", outputStats.getRulesDepl(), outputStats.getInterestDepl());
			xmlWriter.writeEndElement();

			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
		} catch (XMLStreamException e) {
			// Any failure of the StAX writer ends the export with this exception, leaving a
			// partial document in the stream.
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}

	/**
	 * The rules of unusually high value of a measure, with how unusual each is (standard
	 * deviations above the bound), most unusual first.
	 */
	private static void writeUnusual(XMLStreamWriter xmlWriter, String measure, List<AssociationRule> rules,
			List<Double> interest) throws XMLStreamException {
		// A null rule list writes nothing; interest is read at the same index, so it needs one
		// value per rule in the same order.
		for (int i = 0; rules != null && i < rules.size(); i++) {
			xmlWriter.writeStartElement("UnusualRule");
			xmlWriter.writeAttribute("measure", measure);
			xmlWriter.writeAttribute("ruleId", Integer.toString(rules.get(i).getId()));
			xmlWriter.writeAttribute("interest", Double.toString(interest.get(i)));
			xmlWriter.writeEndElement();
		}
	}

	/**
	 * Writes four statistics named by suffixing the measure, e.g. "lift" yields liftMin, liftMax,
	 * liftMean and liftStdDev.
	 */
	private static void writeMeasure(XMLStreamWriter xmlWriter, String name, double min, double max, double mean,
			double stdDev) {
		StatXMLHelper.writeStatisticElement(xmlWriter, name + "Min", min);
		StatXMLHelper.writeStatisticElement(xmlWriter, name + "Max", max);
		StatXMLHelper.writeStatisticElement(xmlWriter, name + "Mean", mean);
		StatXMLHelper.writeStatisticElement(xmlWriter, name + "StdDev", stdDev);
	}

	/** "field=value" for an item. */
	private String itemLabel(ARTransactionHelper th, int item) {
		// The helper finds which variable the item code belongs to and the data value it stands
		// for, giving a label such as name=value.
		int var = th.findVarIndex(item);
		return varList.getVar(var).getName() + "=" + th.getDataVal(item, var);
	}

	/** The 1-based ids of the items of a set, separated by spaces. */
	private static String itemRefs(ItemSet set, ExtractUniqItems uniqItems) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < set.length(); i++) {
			// The separator goes before every item but the first; a set whose items sit at
			// positions 0 and 4 of uniqItems becomes "1 5", matching the Item ids.
			result.append(i > 0 ? " " : "").append(uniqItems.indexOfUniqItem(set.getItemAt(i)) + 1);
		}
		return result.toString();
	}
}
