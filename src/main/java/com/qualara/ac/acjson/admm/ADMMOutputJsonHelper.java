/*
 * Converts ADMM output from its JSON form to XML. toADMMOutputJson maps a JSONObject onto an
 * ADMMOptimHistory through JsonReader with the storage profile. admmOutputJsontoXMLWriter then
 * writes that object as one IterationHistory element holding lagrParam, a 0/1 convergence flag, a
 * 0/1 flag telling whether per-iteration history exists, and Iteration elements. The writer must
 * already be where a child element may start, and the method closes only the elements it opens.
 */
package com.qualara.ac.acjson.admm;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acjson.JsonReader;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The ADMMOutputJsonHelper class.
 */
public class ADMMOutputJsonHelper {

    public String copyright() {
        return "Copyright Example Ltd. 2011";
    }

    /**
     * Reads the JSON object that describes the admm output.
     * 
     * @param admmJson
     *            The JSONObject content.
     * @return The optimization history read from the JSON content.
     */
    public static ADMMOptimHistory toADMMOutputJson(JSONObject admmJson) {
        return new JsonReader(Persistence.PersistenceProfile.storage).readJson(ADMMOptimHistory.class, admmJson);
    }

    public static void admmOutputJsontoXMLWriter(ADMMOptimHistory admmOptimHistoryObject, XMLStreamWriter xmlWriter)
            throws IOException, XMLStreamException {

        final String IF_EXPORT_ITERATION_HISTORY = "ifExportsIterHistory";

        // Export iteration history
        xmlWriter.writeStartElement("IterationHistory");
        StatXMLHelper.writeStatisticElement(xmlWriter, "lagrParam", admmOptimHistoryObject.getLagrParam());
        // Encoded as 1.0 when converged and 0.0 when not.
        StatXMLHelper.writeStatisticElement(xmlWriter, "isConverged", admmOptimHistoryObject.getIsConverged() ? 1.0 : 0.0);

        List<ADMMIterationInfo> optimHistory = admmOptimHistoryObject.getOptimHistory();
        // A null history takes the single-iteration branch; an empty non-null list writes the flag
        // 1.0 and no Iteration element at all.
        if (optimHistory != null) {
            StatXMLHelper.writeStatisticElement(xmlWriter, IF_EXPORT_ITERATION_HISTORY, 1.0);
            for (int i = 0; i < optimHistory.size(); i++) {
                // Iteration numbers are the zero-based list index, so a three-record history
                // writes iterationNumber 0, 1 and 2.
                exportIterationInfo(optimHistory.get(i).getObjFun(), optimHistory.get(i).getPenFun(), optimHistory
                        .get(i).getGlobalVar(), optimHistory.get(i).getParamAverage(), optimHistory.get(i)
                        .getLagrMultiplierAverage(), xmlWriter, i);
            }
        } else {
            StatXMLHelper.writeStatisticElement(xmlWriter, IF_EXPORT_ITERATION_HISTORY, 0.0);
            // Without history, the final values go out as a single Iteration numbered 0, with the
            // same element shape as a history record.
            exportIterationInfo(admmOptimHistoryObject.getObjFun(), admmOptimHistoryObject.getPenFun(),
                    admmOptimHistoryObject.getGlobalVar(), admmOptimHistoryObject.getParamAverage(),
                    admmOptimHistoryObject.getLagrMultiplierAverage(), xmlWriter, 0);
        }

        // Closes IterationHistory; exportIterationInfo closes its own Iteration element, so the
        // nesting balances.
        xmlWriter.writeEndElement();
    }

    /**
     * The calls below pass only the lists, with no name, so reordering them changes which list
     * comes first in the output.
     */
    private static void exportIterationInfo(double objFun, double penFun, List<Double> globalVar,
            List<Double> paramAverage, List<Double> lagrMultiplierAverage, XMLStreamWriter xmlWriter, int IterationNum)
            throws XMLStreamException {
        xmlWriter.writeStartElement("Iteration");
        // The attribute is written right after writeStartElement, before any child, as StAX
        // requires for attributes.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "iterationNumber", IterationNum);

        StatXMLHelper.writeStatisticElement(xmlWriter, "objFun", objFun);
        StatXMLHelper.writeStatisticElement(xmlWriter, "penFun", penFun);
        // output globalVar
        XMLHelper.writeArrayElementForDoubles(xmlWriter, globalVar);
        // output paramAverage
        XMLHelper.writeArrayElementForDoubles(xmlWriter, paramAverage);
        // output lagrMultiplierAverage
        XMLHelper.writeArrayElementForDoubles(xmlWriter, lagrMultiplierAverage);
        xmlWriter.writeEndElement();
    }

}
