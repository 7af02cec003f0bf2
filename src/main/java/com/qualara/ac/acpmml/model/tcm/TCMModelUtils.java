/*
 * Reads the model header from a TCMXML document with a StAX reader that has entity replacement and
 * external entities turned off. It returns the header parsed from the first Header element inside
 * TCMXML, or null if there is none.
 */
package com.qualara.ac.acpmml.model.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.translator.PMMLTranslator;
import com.qualara.ac.acxml.XMLHelper;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Class TCMModelUtils.
 */
public class TCMModelUtils
{

	public String copyright() {return "Copyright Sample Vendor 2011";}
	
	private static final Logger log = Logger.getLogger(TCMModelUtils.class);

	/**
	 * Creates the TCM model header
	 * 
	 * @param inputStream
	 *            the input stream
	 * @return the TCM model header 
	 */
	public static Header createTCMModelHeader(InputStream inputStream) {
		// Remains null when the root element is not TCMXML or when TCMXML closes before any Header
		// element.
		Header header = null;
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader = null;		
		try {
			xmlReader = factory.createXMLStreamReader(inputStream,"UTF-8");
			if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
				// Moves from the start of the document to the root element.
				XMLHelper.nextTag(xmlReader);
				if (xmlReader.getLocalName().equals("TCMXML")) {
					int event;
					boolean done = false;
					String tag;
					// Elements before Header are skipped. The loop ends at the first Header start
					// tag or at the closing TCMXML tag. Because nextTag is used, any
					// non-whitespace text between tags throws XMLStreamException.
					while (!done) {
						event = xmlReader.nextTag();
						tag = xmlReader.getLocalName();
						if (event == XMLStreamConstants.END_ELEMENT && "TCMXML".equals(tag)) {
							done = true;
						} else if (event == XMLStreamConstants.START_ELEMENT && "Header".equals(tag)) {
							header = PMMLTranslator.parseHeader(xmlReader);
							done = true;
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Score error: A XML stream exception thrown { " + e + "}");
			}
			// Parse errors are logged and rethrown as an ACException with PMML_PARSE_ERROR.
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		} finally {
			// The reader is closed whether or not parsing succeeded. A failure to close is only
			// logged, so it never replaces the result or the original exception.
			if (xmlReader != null) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error("Unable to close XML stream reader { " + e + "}");
					}
				}
			}
		}
		return header;
	}
}
