/*
 * A message with an id, a type string and a list of labelled printable values. Only the list
 * setter carries a Path, binding each PrintableValue child element to one list entry; the id and
 * type setters just store the string they receive.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class Message {
    private String messageId;
    private String type;
    private List<PrintableValue> printableList;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PrintableValue> getPrintableList() {
        return printableList;
    }

    @Path(xpath = "PrintableValue")
    public void setPrintableList(List<PrintableValue> printableList) {
        this.printableList = printableList;
    }
}
