package com.qualara.ac.outputdeprecated.common;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.Message;
import com.qualara.ac.output.xmldata.statxml.common.PrintableValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps message keys, types and values in index-aligned lists; each Extract call replaces the
 * lists, so only the latest extraction is visible.
 */
public class Notification {

    private List<String> MessageKey;
    private List<String> MessageType;
    private List<String> MessageValue;

    /**
     * Extract notification for model without PMML model ID
     *
     * @param pmml
     *            Pmml Model
     * @param statxml
     *            StatXml model
     */
    public void Extract(PMML pmml, StatXML statxml) {
        MessageKey = new ArrayList<String>();
        MessageType = new ArrayList<String>();
        MessageValue = new ArrayList<String>();
        // Reads messages straight from the model with ID "0", not from its training summary; a
        // failure part-way leaves whatever was added before it.
        try {
            PMMLModel gsarpmmlmodel = statxml.getPMMLModelByID("0");
            for (Message msg : gsarpmmlmodel.getMessageList()) {
                MessageKey.add(msg.getMessageId().trim());
                MessageType.add(msg.getType());
                MessageValue.add(null);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Extract notification for model without PMML model ID
     *
     * @param statxml
     *            StatXml model
     */
    public void Extract(StatXML statxml) {

        // If the lookup throws, extractMessage never runs and the lists are left empty.
        try {
            PMMLModel pmmlmodel = statxml.getPMMLModelByID("0");
            extractMessage(pmmlmodel);
        } catch (Exception ex) {
            MessageKey = new ArrayList<String>();
            MessageType = new ArrayList<String>();
            MessageValue = new ArrayList<String>();

        }

    }

    /**
     * Extract notification for model with PMML model type
     *
     * @param statxml
     *            StatXml model
     * @param modelType
     *            Extract model type
     */
    public void Extract(StatXML statxml, String modelType) {
        try {
            PMMLModel pmmlmodel = statxml.getPMMLModelByType(modelType);
            extractMessage(pmmlmodel);
        } catch (Exception ex) {
            MessageKey = new ArrayList<String>();
            MessageType = new ArrayList<String>();
            MessageValue = new ArrayList<String>();

        }

    }

    /**
     * The object must hold a "Warnings" array; each entry's "id" becomes a key of type "Warning",
     * and its value is null.
     */
    public void Extract(JSONObject jsonObject) {
        MessageKey = new ArrayList<String>();
        MessageType = new ArrayList<String>();
        MessageValue = new ArrayList<String>();
        JSONArray warnings = (JSONArray) jsonObject.get("Warnings");
        for (Object warning : warnings) {
            String key = (String) (((JSONObject) warning).get("id"));
            MessageKey.add(key);
            MessageType.add("Warning");
            MessageValue.add(null);
        }
    }

    /**
     * Adds one entry per printable value, so a message with three printables gives three keys
     * sharing that message's type.
     */
    private void extractMessage(final PMMLModel pmmlmodel) {
        MessageKey = new ArrayList<String>();
        MessageType = new ArrayList<String>();
        MessageValue = new ArrayList<String>();
        try {
            for (Message msg : pmmlmodel.getTrainingSummary().getMessageList()) {
                for (PrintableValue value : msg.getPrintableList()) {
                    MessageKey.add(value.getLabel());
                    MessageType.add(msg.getType());
                    MessageValue.add(value.getValue());
                }
            }
        } catch (Exception ex) {
            MessageKey.clear();
            MessageType.clear();
            MessageValue.clear();

        }
    }

    /**
     * Needs an earlier Extract call, since MessageKey is null until then.
     */
    public boolean Validate() {
        if (MessageKey.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Notification list return
     *
     * @return List of message keys
     */
    public List<String> getKeyList() {
        return MessageKey;
    }

    /**
     * A method to return the intersection of two list
     *
     * @param inputkeys
     *            Notification caption list
     * @return List of the message keys as an intersection between the two list
     */
    public List<String> getKeyList(String[] inputkeys) {
        // Keeps the order and duplicates of inputkeys: inputs {"a","b","a"} against keys ["a"]
        // give ["a","a"].
        List<String> output = new ArrayList<String>();
        output.addAll(Arrays.asList(inputkeys));
        output.retainAll(MessageKey);
        return output;
    }

    /**
     * Return value of the message
     *
     * @param inputkey
     *            Notification caption value
     * @return list of message values stored under the key
     */
    public List<String> getValueByKey(String inputkey) {
        List<String> output = new ArrayList<String>();
        // Returns every value stored under the key in stored order, or an empty list when the key
        // is absent; relies on MessageValue being index-aligned with MessageKey.
        for (int i = 0; i < MessageKey.size(); i++) {
            if (MessageKey.get(i) != null && MessageKey.get(i).equals(inputkey)) {
                output.add(MessageValue.get(i));
            }
        }
        return output;
    }

    /**
     * To validate (Is notification found by key)
     *
     * @param inputkey
     * @return boolean
     */
    public boolean hasNotificationByKey(String inputkey) {
        for (int i = 0; i < MessageKey.size(); i++) {
            if (MessageKey.get(i) != null && MessageKey.get(i).equals(inputkey)) {
                return true;
            }
        }
        return false;
    }

}
