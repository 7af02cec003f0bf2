/*
 * Writes a mined pattern model as XML from an OutputStats holder: event type codes and labels,
 * event value categories or cut points, time interval cut points, the pattern list and per-entity
 * horizontal support. export opens the root element and calls the section writers in a fixed
 * order. Each writer opens and closes its own element on the shared xmlWriter field, so the
 * private writers only work after export has set that field. Any XMLStreamException is rethrown as
 * ACException with the XML export error message.
 */
package com.qualara.ac.ebtspe.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.Pattern;
import com.qualara.ac.ebtspe.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ModelXMLExporter implements XMLExporter {

	private XMLStreamWriter xmlWriter = null;
	private OutputStats outputStats = null;
	private VarList varList = null;
	private Setting setting = null;

	/**
	 * Reads the variable list and setting once; the patterns, rules and support are fetched from
	 * outStats at write time, so they must be set on it before export runs.
	 */
	public ModelXMLExporter(OutputStats outStats) {
		outputStats = outStats;
		varList = outStats.getVarList();
		setting = outStats.getSetting();
	}

	@Override
	public void export(XMLStreamWriter xmlWriter) {
		try {
			this.xmlWriter = xmlWriter;
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement(EBTSXMLTags.ELE_EVENTBASEDTIMESERIESPATTERNEXPLORATION); 

			writeEventType();
			writeEventValues();
			writeTimeInterval();
			writePatterns();
			writeHSupport();
			
			xmlWriter.writeEndElement(); // end of Event-BasedTimeSeriesPatternExploration element
			xmlWriter.writeEndDocument();
			// The writer is closed here, so it cannot be written to after export returns.
			xmlWriter.close();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR); 
		}
	}
	
	private void writeTimeInterval() throws XMLStreamException {
		xmlWriter.writeStartElement(EBTSXMLTags.ELE_TimeInterval); 
		// Category count of the time rule; the IDs are 0..n-1, so 3 intervals give the ID array
		// 0,1,2, followed by the rule's cut points.
		int ti_num = outputStats.getTimeDiscreteRule().getNumberOfCats();
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "size", ti_num); 
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, EBTSXMLTags.ATT_TRANSFORMATION, outputStats.getTransMethod().toString()); 

		int ids[] = new int[ti_num];
		for (int i=0; i<ti_num; i++) {
			ids[i] = i;
		}
		xmlWriter.writeStartElement(EBTSXMLTags.ELE_ID); 
		XMLHelper.writeArrayElement(xmlWriter, ids);
		xmlWriter.writeEndElement(); // end of ID element

		xmlWriter.writeStartElement(EBTSXMLTags.ELE_CutPoints); 
		XMLHelper.writeArrayElement(xmlWriter, outputStats.getTimeDiscreteRule().getCutPoint());
		xmlWriter.writeEndElement(); // end of CutPoints element

		
		xmlWriter.writeEndElement(); // end of TimeInterval element
	}	
	
	private void writeHSupport() throws XMLStreamException {
		xmlWriter.writeStartElement(EBTSXMLTags.ELE_HorizontalSupport); 
		// Copies the entity IDs into a new list so they can be sorted ascending without changing
		// the support object's own collection.
		List<Integer>ent_ids = new ArrayList<Integer> (outputStats.getHorSupport().getEntityID());
		Collections.sort(ent_ids);
		for (int i : ent_ids) {
			xmlWriter.writeStartElement(EBTSXMLTags.ELE_Entity);
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "id", i);
			int num_sup = outputStats.getHorSupport().getSupport(i).size();
			int[] pat_ids = new int[num_sup];
			int[] pat_sups = new int[num_sup];
			// j keeps each pattern ID and its support count at the same index, so the two arrays
			// written below pair up by position; their order is the support map's iteration order.
			int j = 0;
			for (Map.Entry<Integer, Integer> oneSup:outputStats.getHorSupport().getSupport(i).entrySet()) {
				pat_ids[j] = oneSup.getKey();
				pat_sups[j++] = oneSup.getValue();
			}
			XMLHelper.writeArrayElement(xmlWriter, pat_ids);
			XMLHelper.writeArrayElement(xmlWriter, pat_sups);			
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}

    private void writePatterns() throws XMLStreamException {
        
    	xmlWriter.writeStartElement(EBTSXMLTags.ELE_Patterns);

    	// collect all patterns
    	Map<Integer, Pattern> allPats = outputStats.getAllPatterns();
    	
    	XMLHelper.writeAttributeIfNotMissing(xmlWriter, "size", allPats.size());
    	
    	// Patterns are written in ascending ID order; onePat is reused for every pattern and
    	// cleared before each one.
    	List<Integer> ids = new ArrayList<Integer>(allPats.keySet());
    	Collections.sort(ids);
    	List<Integer> onePat = new ArrayList<Integer>();    	
    	for (int oneID:ids) {
    		Pattern one = allPats.get(oneID);
    		xmlWriter.writeStartElement(EBTSXMLTags.ELE_Pattern);
    		int id = one.getID();
    		double vsup = one.getVerticalSupport();
    		double conf = one.getConfidence();
    		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "id", id);
    		XMLHelper.writeAttributeIfNotMissing(xmlWriter, EBTSXMLTags.ATT_vsupport, vsup);
    		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "confidence", conf);
    		onePat.clear();
    		this.addOnePattern(one, onePat);
    		// Walks from the pattern up to its root, adding each node's non-negative value, type
    		// and interval codes in that order.
    		while (one.getParent() != null) {
    			one = one.getParent();
    			addOnePattern(one, onePat);
    		}
    		// Reversing puts the root's items first and each node's items in interval, type, value
    		// order: a root with only type 2, above a child with value 1, type 4 and interval 0,
    		// collects 1,4,0,2 and writes 2,0,4,1.
    		int[] onePat_rev = new int[onePat.size()];
    		int ind = onePat.size() - 1;
    		for (int oneItem:onePat) 
    			onePat_rev[ind --] = oneItem;
    		XMLHelper.writeArrayElement(xmlWriter, onePat_rev);
    		xmlWriter.writeEndElement();    		
    	}
    	xmlWriter.writeEndElement();
    }

    /**
     * Negative codes are left out, so a node adds anywhere from zero to three items.
     */
    private void addOnePattern(Pattern one, List<Integer> onePat) {
    	if (one.getEventValue() >= 0)
    		onePat.add(one.getEventValue());
    	if (one.getEventType() >= 0)
    		onePat.add(one.getEventType());
    	if (one.getTimeInterval() >= 0)
    		onePat.add(one.getTimeInterval());
    }
    
	private void writeEventValues() throws XMLStreamException {
		// With no event value field the whole EventValues element is left out.
		if (!outputStats.getSetting().hasEventValueField())
			return;
		
		xmlWriter.writeStartElement(EBTSXMLTags.ELE_EventValues); 
		// A categorical value variable gets a single EventValue listing its category codes 0..n-1
		// and their decoded labels; otherwise each entry of the value rule map gets its own
		// EventValue holding its cut points.
		if (this.varList.getVar(setting.getEventValueVarIdx()).isCategorical()) {
			xmlWriter.writeStartElement(EBTSXMLTags.ELE_EventValue); 
			int ev_num = this.varList.getVar(setting.getEventValueVarIdx()).getEncoder().getNumOfCategories();
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "size", ev_num); 
			int ids[] = new int[ev_num];
			String vals[] = new String[ev_num];
			for (int i=0; i<ev_num; i++) {
				ids[i] = i;
				vals[i] = this.varList.getVar(setting.getEventValueVarIdx()).getEncoder().decode(i).toString();
			}
	    	xmlWriter.writeStartElement(EBTSXMLTags.ELE_ID); 
	    	XMLHelper.writeArrayElement(xmlWriter, ids);
	    	xmlWriter.writeEndElement(); // end of ID element
	    	xmlWriter.writeStartElement(EBTSXMLTags.ELE_Values); 
	    	XMLHelper.writeArrayElement(xmlWriter, vals);
	    	xmlWriter.writeEndElement(); // end of Values element
			xmlWriter.writeEndElement(); // end of EventValue element
		}
		else {
			for (Map.Entry<Integer, DiscreteRule> one:outputStats.getValueDiscreteRules().entrySet()) {
				xmlWriter.writeStartElement(EBTSXMLTags.ELE_EventValue); 
				// The map key is written as eventTypeID, so each set of cut points can be matched
				// to its key.
				XMLHelper.writeAttributeIfNotMissing(xmlWriter, EBTSXMLTags.ATT_eventTypeID, one.getKey());
				XMLHelper.writeAttributeIfNotMissing(xmlWriter, "size", one.getValue().getNumberOfCats());

				int ids[] = new int[one.getValue().getNumberOfCats()];
				for (int i=0; i<ids.length; i++) {
					ids[i] = i;
				}

				xmlWriter.writeStartElement(EBTSXMLTags.ELE_ID); 
				XMLHelper.writeArrayElement(xmlWriter, ids);
				xmlWriter.writeEndElement();
				
				xmlWriter.writeStartElement(EBTSXMLTags.ELE_CutPoints); 
				XMLHelper.writeArrayElement(xmlWriter, one.getValue().getCutPoint());
				xmlWriter.writeEndElement(); // end of CutPoints element

				xmlWriter.writeEndElement(); // end of EventValue element
            }
		}
		xmlWriter.writeEndElement(); // end of EventValues element
	}

	private void writeEventType() throws XMLStreamException {
		xmlWriter.writeStartElement(EBTSXMLTags.ELE_EventType); 
		// Event type codes run 0..n-1 and are each decoded through the same encoder, so the ID and
		// Values arrays line up by index.
		int et_num = this.varList.getVar(setting.getEventTypeVarIdx()).getEncoder().getNumOfCategories();
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "size", et_num); 
		int ids[] = new int[et_num];
		String vals[] = new String[et_num];
		for (int i=0; i<et_num; i++) {
			ids[i] = i;
			vals[i] = this.varList.getVar(setting.getEventTypeVarIdx()).getEncoder().decode(i).toString();
		}
    	xmlWriter.writeStartElement(EBTSXMLTags.ELE_ID); 
    	XMLHelper.writeArrayElement(xmlWriter, ids);
    	xmlWriter.writeEndElement(); // end of ID element
    	xmlWriter.writeStartElement(EBTSXMLTags.ELE_Values); 
    	XMLHelper.writeArrayElement(xmlWriter, vals);
    	xmlWriter.writeEndElement(); // end of Values element
		xmlWriter.writeEndElement(); // end of EventType element
	}
	
}
