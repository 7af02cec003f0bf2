/*
 * Exports as PMML 4.2 the fitted distribution of each group that passes selected(). The output is
 * a header, a data dictionary holding only the time field, and one LifetimeDistribution Extension
 * per result, carrying its distribution name, optional group label and parameters. selected()
 * takes flagged results from the big-data map, or main fits from the per-group map otherwise. Any
 * XMLStreamException is rethrown as an ACException.
 */
package com.qualara.ac.paramdistfit.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.model.PDFOutputStats;
import com.qualara.ac.paramdistfit.mr.PDFReduceResult;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the selected distribution of each group that has one as PMML: the time field in the
 * data dictionary and one LifetimeDistribution extension per group, with the distribution and
 * its parameters.
 */
public class PDFPMMLExporter implements XMLExporter {

    private final ApplicationInfo appInfo;
    private final VarList varList;
    private final PDFSettings settings;
    private final PDFOutputStats outputStats;

    public PDFPMMLExporter(ApplicationInfo appInfo, VarList varList, PDFSettings settings, PDFOutputStats outputStats) {
        this.appInfo = appInfo;
        this.varList = varList;
        this.settings = settings;
        this.outputStats = outputStats;
    }

    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("PMML");
            xmlWriter.writeAttribute("version", "4.2");
            xmlWriter.writeAttribute("xmlns", "http://www.dmg.org/PMML-4_2");
            xmlWriter.writeStartElement("Header");
            // The Application element is written only when a name is known, and its version
            // attribute only when that is known too.
            if (appInfo != null && appInfo.getName() != null) {
                xmlWriter.writeStartElement("Application");
                xmlWriter.writeAttribute("name", appInfo.getName());
                if (appInfo.getVersion() != null) {
                    xmlWriter.writeAttribute("version", appInfo.getVersion());
                }
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
            // The time field's name comes from the begin field index. numberOfFields is fixed at 1
            // because only this field is declared.
            String timeField = varList.getVar(settings.getBeginFieldIndex()).getName();
            xmlWriter.writeStartElement("DataDictionary");
            xmlWriter.writeAttribute("numberOfFields", "1");
            xmlWriter.writeStartElement("DataField");
            xmlWriter.writeAttribute("name", timeField);
            xmlWriter.writeAttribute("optype", "continuous");
            xmlWriter.writeAttribute("dataType", "double");
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
            for (PDFGroupResult result : selected()) {
                xmlWriter.writeStartElement("Extension");
                xmlWriter.writeAttribute("name", "LifetimeDistribution");
                xmlWriter.writeAttribute("value", result.getDistribution().name());
                // The group attribute is left out for group -1 and when there is no index-to-group
                // map to label it with.
                if (result.getGroup() != -1 && outputStats.getIndex2Group() != null) {
                    xmlWriter.writeAttribute("group", PDFUtils.group2String(varList, settings.getGroupFieldIndexes(),
                            outputStats.getIndex2Group().get(result.getGroup())));
                }
                // Parameter names are shared with the StatXML export so both outputs use the same
                // attribute names. The loop stops at the shorter of names and parameters, so an
                // exponential fit writes only scale.
                String[] names = PDFStatXMLExporter.paramNames(result.getDistribution());
                for (int i = 0; i < names.length && i < result.getParams().length; i++) {
                    xmlWriter.writeAttribute(names[i], XMLHelper.double2String(result.getParams()[i]));
                }
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
        }
    }

    /**
     * In big-data mode a result must be both built and selected. Otherwise a group's main fit must
     * be built and have parameters, and its other fits are never exported.
     */
    private List<PDFGroupResult> selected() {
        List<PDFGroupResult> result = new ArrayList<PDFGroupResult>();
        if (outputStats.isBigData()) {
            for (PDFGroupResult groupResult : outputStats.getGroupBigDataResults().values()) {
                if (groupResult.isModelBuilt() && groupResult.isModelSelected()) {
                    result.add(groupResult);
                }
            }
        } else {
            for (PDFReduceResult reduceResult : outputStats.getGroupDistributions().values()) {
                if (reduceResult.isModelBuilt() && reduceResult.getParams() != null) {
                    result.add(reduceResult.getGroupRes());
                }
            }
        }
        return result;
    }
}
