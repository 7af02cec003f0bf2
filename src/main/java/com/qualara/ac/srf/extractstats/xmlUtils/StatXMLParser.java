package com.qualara.ac.srf.extractstats.xmlUtils;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.srf.extractstats.saxhelper.XMLContentHandler;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *         This class is used to parse statistic XML.
 *         It also used XMLContentHandler class to parser sax processor.
 */
public class StatXMLParser extends AbstractXMLStreamParser {

    @Override
    public String copyright() {
        return "Copyright Example Company 2011";
    }

    @Override
    public AbstractXML parseXML() {
        // Each call creates a fresh StatXML, filled through its four processors.
        StatXML statxml = new StatXML();
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // If two of these processors report the same element path, the last one listed wins.
            reader.setContentHandler(new XMLContentHandler(statxml.getRecordCounts(),
                    statxml.getFields(), statxml.getFieldsSummaries(), statxml.getBivariateSummaries()));
            reader.parse(new InputSource(getInputStream()));
        } catch (Exception e) {
            // Failures are printed and raised, including a reader that rejects the entity features.
            // No partially filled StatXML is returned.
            e.printStackTrace();
            throw new ACException(e, ACMessages.STATXML_PARSE_ERROR);
        }
        return statxml;
    }

}
