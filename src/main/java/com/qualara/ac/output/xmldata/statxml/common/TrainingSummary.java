/*
 * Gathers messages and parameter estimates into two lists. Each list setter carries a Path naming
 * its child element, Message or ParameterEstimate, so each such element becomes one entry; neither
 * list is copied or merged with an earlier one.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class TrainingSummary {
    private List<Message> messageList;
    private List<ParameterEstimate> parameterEstimates;

    public List<Message> getMessageList() {
        return messageList;
    }

    @Path(xpath = "Message")
    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    public List<ParameterEstimate> getParameterEstimates() {
        return parameterEstimates;
    }

    @Path(xpath = "ParameterEstimate")
    public void setParameterEstimates(List<ParameterEstimate> parameterEstimates) {
        this.parameterEstimates = parameterEstimates;
    }
}
