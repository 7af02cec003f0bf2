/*
 * Routes SAX events to SAXProcessor objects keyed by the element path each one reports. An XMLPath
 * tracks where the parser is. When an element's path matches a key and no processor is active,
 * that processor receives every start and end event in that element's subtree, its own included,
 * until the element closes. Buffered character data is handed over with each end event.
 */
package com.qualara.ac.srf.extractstats.saxhelper;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 *         This class is used to parse XML.
 *         It used SAXProcessor to handle the processing.
 */
public class XMLContentHandler implements ContentHandler {

    public String copyright() {
        return "Copyright Example Company 2011";
    }

    private Map<String, SAXProcessor> map = new HashMap<String, SAXProcessor>();
    private XMLPath xmlpath = new XMLPath();
    private SAXProcessor currentProcessor = null;
    private String currentProcessorPath = "";
    
    public XMLContentHandler(SAXProcessor...processors){
        // If two processors report the same path, the later argument replaces the earlier one.
        for(SAXProcessor processor :processors)
            map.put(processor.getElementPath(), processor);
    }
    

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // collect only the text that belongs to the current element
        textContent.setLength(0);
        xmlpath.next(qName);
        
        // A match inside an active subtree is ignored. Example with key "/a//b": for
        // <a><b><c/></b></a> the paths are "/a", "/a//b" (activates) and "/a//b//c" (forwarded to
        // the same processor).
        if(map.containsKey(xmlpath.getPath()) && currentProcessor==null){
            currentProcessor = map.get(xmlpath.getPath());
            currentProcessorPath = xmlpath.getPath();
        }
        
        if(currentProcessor!=null){
            currentProcessor.startElement(qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if(currentProcessor != null)
            currentProcessor.endElement(qName, textContent.toString());
        // This check must run before xmlpath.back, while the path still names the closing element.
        // At </b> in the example the path is still "/a//b", so the processor is released.
        if(currentProcessorPath.equals(xmlpath.getPath()))
            currentProcessor = null;
        xmlpath.back(qName);
    }

    @Override
    public void endDocument() throws SAXException {
        
    }

    private StringBuilder textContent = new StringBuilder();
    
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String value = new String(ch, start,
                length);
        // SAX may split one text node across several calls, so chunks are appended. The buffer is
        // cleared only in startElement, so an element with children ends with the text gathered
        // since its last child started.
        textContent.append(value);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {


    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {


    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {


    }

    @Override
    public void setDocumentLocator(Locator locator) {


    }

    @Override
    public void skippedEntity(String name) throws SAXException {


    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {


    }
}
