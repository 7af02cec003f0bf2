/*
 * Opens each input container in turn, reads each entry as UTF-8 text and sorts it by content. Text
 * containing "<StatXML" is parsed as StatXML and pushed together with a Notification extracted
 * from it; otherwise text containing "<PMML" is parsed as PMML. Parsing goes through the parser
 * from ParserFactory. A read failure or a parse failure becomes an OutputMessageException that
 * names the entry.
 */
package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmlhelper.ParserFactory;
import com.qualara.ac.output.xmlhelper.exception.XMLParserException;
import com.qualara.ac.outputcommon.data.ContainerType;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads a model's PMML and StatXML entries, whichever containers hold them, into the inputs of
 * the model's outputs, with the notification of the StatXML's messages. An entry that is neither
 * is left out; a model entry that is not valid XML ends the run.
 */
public class ModelContainerHandler implements InputContainerHandler
{
    @Override
    public InputContainer handle(List<ReadableContainer> containers)
    {
        InputContainer inputContainer = new InputContainer();
        for (ReadableContainer container : containers)
        {
            container.open();
            for (String entryName : container.getEntriesSet())
            {
                String xml = read(container.getEntry(entryName));
                // StatXML is tested first, so an entry containing both markers is parsed only as
                // StatXML.
                if (xml.contains("<StatXML"))
                {
                    StatXML statXml = parse(xml, entryName, StatXML.class);
                    Notification notification = new Notification();
                    notification.Extract(statXml);
                    // The StatXML and its notification are pushed one after the other, so each
                    // StatXML entry adds one of each.
                    inputContainer.push(ContainerType.STATXML, statXml);
                    inputContainer.push(ContainerType.NOTIFICATION, notification);
                }
                else if (xml.contains("<PMML"))
                {
                    inputContainer.push(ContainerType.PMML, parse(xml, entryName, PMML.class));
                }
            }
        }
        return inputContainer;
    }

    private static <T> T parse(String xml, String entryName, Class<T> clazz)
    {
        try
        {
            return ParserFactory.make().getSaxParser().process(new StringReader(xml), clazz);
        }
        catch (XMLParserException e)
        {
            // The parser's message is trimmed before it goes into the Bad_XML_File message, along
            // with the entry name.
            throw new OutputMessageException(OutputMessages.Bad_XML_File, e.getMessage().trim(), entryName);
        }
    }

    private static String read(ContainerReadEntry entry)
    {
        try (InputStream in = entry.getData())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reading stops at end of stream. The whole entry is buffered before decoding, so a
            // multi-byte character split across two reads is still decoded intact.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new OutputMessageException(OutputMessages.Bad_XML_File, e.getMessage(), entry.getName());
        }
    }
}
