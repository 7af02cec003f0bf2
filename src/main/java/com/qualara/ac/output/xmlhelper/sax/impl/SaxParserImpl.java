/*
 * Parses XML from a Reader into a new instance of the given class using SAX, with
 * XMLContentHandler mapping elements and attributes onto the object's setters. The reader is set
 * to reject DOCTYPE declarations and not load external entities or DTDs before parsing starts. The
 * handler adds BadXMLException entries to a vector it shares with this method. Any exception, or
 * any collected entry, becomes one XMLParserException with the messages deduplicated by error
 * code.
 */
package com.qualara.ac.output.xmlhelper.sax.impl;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.exception.XMLParserException;
import com.qualara.ac.output.xmlhelper.sax.SaxParser;

import java.io.Reader;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

@Copyright
public class SaxParserImpl implements SaxParser {

    @Override
    public <T> T process(Reader xmlReader, Class<T> clazz ) throws XMLParserException {
        T object = null;
        // Filled by the content handler; most mapping errors do not stop the parse, so several can
        // collect and are reported together.
        Vector<BadXMLException> exceptions = new Vector<BadXMLException>();
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            try{
                // Under JAXP an empty string allows no protocol for external DTD or schema access;
                // readers without these properties throw, and that is only printed before parsing
                // goes on.
                reader.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                reader.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            }catch(Exception e){
                //This feature might not be supported. Sax will still safely ignore external entities
                System.out.print("jaxp 1.5 feature not supported");
                System.out.print(e.getMessage());
            }
            // Needs an accessible no-argument constructor; a failure lands in the catch below as
            // an XMLParserException.
            object = clazz.newInstance();
            XMLContentHandler contextHandler = new XMLContentHandler(clazz,object,exceptions);
            reader.setContentHandler(contextHandler);
            // Makes any DOCTYPE declaration a fatal error; with the next three settings, external
            // entities and DTDs are not read. All must be set before parse is called.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.parse(new InputSource(xmlReader));
        } catch (Exception e) {
            // Messages of recorded mapping errors come first, then the message of the exception
            // that ended the parse.
            String errorMessage=getErrorMessage(exceptions);
            errorMessage += e.getMessage() + "\n";
            throw new XMLParserException(errorMessage);
        }
        String errorMessage=getErrorMessage(exceptions);
        if (errorMessage.length() == 0)
            return object;

        throw new XMLParserException(errorMessage);
    }

    /**
     * One line per error code, keeping only the first exception of each code: codes A, B, A give
     * two lines. An empty vector gives an empty string, which process treats as success.
     */
    private String getErrorMessage(Vector<BadXMLException> exceptions) {
        String result="";
        Vector<Integer> ids= new Vector<Integer>();
        for (BadXMLException except:exceptions)
        {
            int Code = except.getXMLErrorCodeType().ordinal();
            if (!ids.contains(Code)) {
                ids.add(Code);
                result+=except.getMessage()+"\n";
            }
        }
        return result;
    }

}
