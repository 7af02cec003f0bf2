/*
 * Parses a PMML stream with SAX into a fresh PMML whose derived-fields processor is the only one
 * registered with the handler. The stream comes from the base class, so it must be set first, for
 * example through parseXML(InputStream).
 */
package com.qualara.ac.srf.extractstats.xmlUtils;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.srf.extractstats.saxhelper.XMLContentHandler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *         This class is parse PMML XML stream. It used the XMLContentHandler to
 *         finish the operation.
 */
public class PMMLParser extends AbstractXMLStreamParser {

    @Override
    public String copyright() {
        return "Copyright Example Company 2011";
    }

    private PMML pmml;
    private final static Logger log = Logger.getLogger(PMMLParser.class);

    public PMMLParser() {
    }

    @Override
    public AbstractXML parseXML() {

        // Each call creates a new PMML, and the field keeps only the latest result.
        pmml = new PMML();
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            reader.setContentHandler(new XMLContentHandler(pmml
                    .getDerivedVariables()));
            reader.parse(new InputSource(getInputStream()));

        } catch (Exception e) {
            if (log.isEnabledFor(Level.ERROR))
                log.error(e.getMessage());
            // Any failure, including a reader that rejects a feature, is logged and rethrown
            // wrapped. No partly filled PMML is returned.
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        return pmml;
    }

}
