/*
 * Provides two stateless static helpers for output. One wraps a plain Iterator of containers as a
 * named ContainerChannel so result containers can be handed on. The other writes a single empty
 * XML element built from paired attribute names and values. The channel reads through the caller's
 * iterator, so that iterator is consumed as the channel is pulled.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SRFOutputUtils extends XMLHelper {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Builds and returns a channel to be used as parameter in the creation of
     * output containers.
     *
     * @param itc - the iterator over containers.
     */
    public static ContainerChannel getContainerChannel(final Iterator<ReadableContainer> itc) {

        // Each call to getContainerIterator returns a new wrapper over the same iterator, so a
        // second iteration sees only what the first left unread.
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    // Reports a constant progress of 1 regardless of how far iteration has gone.
                    public float getProgress() {
                        return 1;
                    }

                    @Override
                    public ReadableContainer next() {
                        return itc.next();
                    }

					@Override
					public boolean hasNext() {
						return itc.hasNext();
					}

                };
            }

            public String getName() {
                return "outputContainerChannel";
            }
        };
    }

    public static void writeElement(XMLStreamWriter xmlWriter, String eleName,
                                    List<String> atts, List<String> vals) {
        // Names and values are matched by position, so when the two lists differ in length nothing
        // is written at all.
        if (atts.size() != vals.size())
            return;

        // A null or empty name skips the element; otherwise, for example, atts [a, b] with vals
        // [x, y] yield one element whose pairs a=x and b=y each pass through
        // writeAttributeIfNotEmpty, with no child content.
        if (eleName != null && eleName.length() > 0) {
            try {
                xmlWriter.writeStartElement(eleName);
                for (int index = 0; index < atts.size(); index++) {
                    writeAttributeIfNotEmpty(xmlWriter, atts.get(index), vals.get(index));
                }
                xmlWriter.writeEndElement();
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR, new Object[0]);
            }
        }
    }

}
