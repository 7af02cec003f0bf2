/*
 * Receives SAX events and turns them into setter calls on the target object. Each start tag is
 * checked against name-length and attribute-count limits, pushed onto an ElementPath with its
 * attributes, and offered to the SetMethodHolderStack, which may add setter holders. Text is
 * gathered and applied at the end tag, and then the holders registered for that element are popped
 * and fire. Mapping errors go into the vector shared with the caller and parsing continues; only
 * the two limit checks end the parse.
 */
package com.qualara.ac.output.xmlhelper.sax.impl;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.exception.XMLErrorCodeType;
import com.qualara.ac.output.xmlhelper.sax.impl.callback.SetMethodHolderStack;
import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.sax.util.SaxUtil;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

@Copyright
public class XMLContentHandler implements ContentHandler {

    private ElementPath              elementPath;

    private SetMethodHolderStack     methodHolderStack;

    private Vector<BadXMLException>  exceptions;

    public XMLContentHandler(Class<?> clazz, Object obj,Vector<BadXMLException> orig ) {
        this.elementPath = new ElementPath();
        this.methodHolderStack = new SetMethodHolderStack(clazz, obj);
        this.exceptions = orig;
    }

    // Strips or replaces characters that cannot appear in class names
    private String fixElementName(String incomingName)
    {
        // Example: "ns:line-item.v2" becomes "ns_lineitem_v2"; only an exact result of "Con" is
        // changed, to "Conn".
        String retval = incomingName.replaceAll("-", "");
        retval = retval.replace(':', '_');
        retval = retval.replace('.', '_');
        if (retval.equals("Con"))
            return "Conn";
        return retval;
    }

    public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException {
        try {
            // found element
            if (localName.length() > 255) {
                // A name over 255 characters is recorded and then aborts the parse; the catch
                // below handles only BadXMLException, so this SAXException reaches the parser.
                exceptions.add(new BadXMLException(XMLErrorCodeType.XML_OVER_LONG_NAMES));
                throw new SAXException();
            }
            if (atts.getLength() > 32) {
                // More than 32 attributes is handled the same way: the error is recorded, then the
                // parse stops.
                exceptions.add(new BadXMLException(XMLErrorCodeType.XML_TOO_MANY_ATTRIBUTS));
                throw new SAXException();
            }
            // Names are normalized before holders match them, so mapped paths must use the
            // normalized form.
            elementPath.addElement(fixElementName(localName),SaxUtil.attributesToMap(atts));
            methodHolderStack.applyElementPath(elementPath);
        } catch (BadXMLException e) {
            // Errors from building or applying holders are recorded, and parsing goes on with the
            // next event.
            exceptions.add(e);
        }

    }

    public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
        try{
            // end element pop the elementPath
            if (textContent.toString().trim().length()>0) {
                // Whitespace-only text is skipped. Otherwise the untrimmed text is set on the top
                // element and the holders see the path again, so text-content setters can match.
                elementPath.setTextContent(textContent.toString());
                methodHolderStack.applyElementPath(elementPath);
            }
        }catch(BadXMLException e){
            exceptions.add(e);
        }
        // Cleared only at end tags, so it holds every character since the previous end tag,
        // including text that came before a child element started.
        textContent = new StringBuilder();

        String xpath = elementPath.toString();

        // The value returned by elementPath.pop() is the size the holder stack unwinds to; holders
        // above it fire their callbacks.
        methodHolderStack.pop(xpath,elementPath.pop());
        elementPath.setTextContent("");
    }

    /**
     * SAX may deliver one text node over several characters calls, so the chunks are appended
     * rather than replaced.
     */
    private StringBuilder textContent = new StringBuilder();
    public void characters( char[] ch, int start, int length ) throws SAXException {
        String value = new String(ch, start, length);
        textContent .append(value);
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void setDocumentLocator( Locator loccator ) {
    }

    public void startPrefixMapping( String prefix, String uri ) throws SAXException {
    }

    public void endPrefixMapping( String prefix ) throws SAXException {
    }

    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
    }

    public void processingInstruction( String target, String data ) throws SAXException {
    }


    public void skippedEntity( String name ) throws SAXException {
    }

    public Vector<BadXMLException> getExceptions() {
        // Returns the same vector given to the constructor.
        return this.exceptions;
    }
}
