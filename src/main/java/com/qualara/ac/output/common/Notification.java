/*
 * Collects notification messages from StatXML model data or from a JSON "Warnings" array into
 * three parallel lists of key, type and value, so index i in each list describes one message.
 * Every Extract variant that reaches a model or JSON input replaces all three lists before filling
 * them. The StatXML variants swallow any exception, keeping whatever entries were added before the
 * failure. The lookup methods then search the keys by equality, skipping null keys.
 */
package com.qualara.ac.output.common;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.Message;
import com.qualara.ac.output.xmldata.statxml.common.PrintableValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Notification {

  public void Extract(PMML pmml, StatXML statxml) {
    MessageKey = new ArrayList<String>();
    MessageType = new ArrayList<String>();
    MessageValue = new ArrayList<String>();
    // special logic for gsar
    try {
      // Only the model with ID "0" is read; each message's trimmed id becomes the key and no value
      // is recorded.
      PMMLModel gsarpmmlmodel = statxml.getPMMLModelByID("0");
      for (Message msg : gsarpmmlmodel.getMessageList()) {
        MessageKey.add(msg.getMessageId().trim());
        MessageType.add(msg.getType());
        MessageValue.add(null);
      }
    } catch (Exception ex) {
    }
  }

  // Only the first model is used
  public void Extract(StatXML statxml) {
    try {
      List<PMMLModel> pmmlModelList = statxml.getPMMLModelList();
      // With an empty model list, extract_internal is never called, so the lists from any earlier
      // extraction stay in place.
      if (pmmlModelList.size() > 0) {
        PMMLModel pmmlmodel = pmmlModelList.get(0);
        extract_internal(pmmlmodel);
      }
    } catch (Exception e) {
    }
  }

  public void Extract(StatXML statxml, String modelType) {
    try {
      PMMLModel pmmlmodel = statxml.getPMMLModelByType(modelType);
      extract_internal(pmmlmodel);
    } catch (Exception ex) {
    }
  }
  
  public void Extract(JSONObject jsonObject){
    JSONObject warning;
    MessageKey = new ArrayList<String>();
    MessageType = new ArrayList<String>();
    MessageValue = new ArrayList<String>();
    
    // If "Warnings" is absent, warnings is null and the iterator call throws, and nothing here
    // catches it.
    JSONArray warnings = ((JSONArray)jsonObject.get("Warnings"));
    Iterator iterator = warnings.iterator();
    while (iterator.hasNext()){
      warning = (JSONObject) iterator.next();
      String key = (String) warning.get("id");
      MessageKey.add(key);
      MessageType.add("Warning");
      MessageValue.add(null);
    }
  }

  private void extract_internal(PMMLModel pmmlmodel) {
    MessageKey = new ArrayList<String>();
    MessageType = new ArrayList<String>();
    MessageValue = new ArrayList<String>();
    // normal logic
    try {
      // One entry is added per printable value, so a message with three printable values yields
      // three keys sharing that message's type.
      for (Message msg : pmmlmodel.getTrainingSummary().getMessageList()) {
        for (PrintableValue value : msg.getPrintableList()) {
          MessageKey.add(value.getLabel());
          MessageType.add(msg.getType());
          MessageValue.add(value.getValue());
        }
      }
    } catch (Exception ex) {
    }
  }

  public boolean Validate() {
    if (MessageKey.size() == 0) {
      return false;
    } else {
      return true;
    }
  }

  public List<String> getKeyList() {
    return MessageKey;
  }

  // find the intersection of the input key list and the notification list
  public List<String> getKeyList(String[] inputkeys) {
    List<String> output = new ArrayList<String>();
    output.addAll(Arrays.asList(inputkeys));
    // retainAll keeps the input order and duplicates: inputs {a, b, a} against keys [a] give [a,
    // a].
    output.retainAll(MessageKey);
    return output;
  }

  public List<String> getValueByKey(String inputkey) {
    List<String> output = new ArrayList<String>();
    if (MessageKey != null) {
      for (int i = 0; i < MessageKey.size(); i++) {
        if (MessageKey.get(i) != null && MessageKey.get(i).equals(inputkey)) {
          // The same index is valid in MessageValue because every extraction appends to both lists
          // together.
          output.add(MessageValue.get(i));
        }
      }
    }
    return output;
  }

  public boolean hasNotificationByKey(String inputkey) {
    if (MessageKey != null) {
      for (int i = 0; i < MessageKey.size(); i++) {
        if (MessageKey.get(i) != null && MessageKey.get(i).equals(inputkey)) {
          return true;
        }
      }
    }
    return false;
  }

  private List<String> MessageKey = new ArrayList<String>();

  private List<String> MessageType;

  private List<String> MessageValue;
}
