package com.qualara.ac.reencodefield.setting;

import com.qualara.ac.accode.ACMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the reencode field component, filled by ParameterParser: the fields to re-encode,
 * the input containers whose data models give the categories of nominal fields, and the value
 * order of ordinal and flag fields (field name to category values as text). Until set, the lists
 * and maps are empty, so nothing is re-encoded.
 */
public class Settings {

    private ACMessageService messageService = null;
    private List<String> reencodeFileNameList = new ArrayList<String>();
    private List<String> containerNameList = new ArrayList<String>();
    private Map<String, List<String>> ordinalValValues = new HashMap<String, List<String>>();
    private Map<String, List<String>> flagValValues = new HashMap<String, List<String>>();

    public void setMessageService(ACMessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * The names of the fields to re-encode.
     */
    public List<String> getReencodeFileNameList() {
        return reencodeFileNameList;
    }

    public void setReencodeFileNameList(List<String> reencodeFileNameList) {
        this.reencodeFileNameList = reencodeFileNameList;
    }

    /**
     * The names of the input containers whose data models give nominal fields their categories.
     */
    public List<String> getContainerNameList() {
        return containerNameList;
    }

    public void setContainerNameList(List<String> containerNameList) {
        this.containerNameList = containerNameList;
    }

    /**
     * Ordinal field name to its categories in their new order.
     */
    public Map<String, List<String>> getOrdinalValValues() {
        return ordinalValValues;
    }

    public void setOrdinalValValues(Map<String, List<String>> ordinalValValues) {
        this.ordinalValValues = ordinalValValues;
    }

    /**
     * Flag field name to its (one or two) categories in their new order.
     */
    public Map<String, List<String>> getFlagValValues() {
        return flagValValues;
    }

    public void setFlagValValues(Map<String, List<String>> flagValValues) {
        this.flagValValues = flagValValues;
    }
}
