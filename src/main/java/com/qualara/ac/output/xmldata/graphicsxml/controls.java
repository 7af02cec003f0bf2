/*
 * Holds a list of control entries and returns the value of the first one whose name is exactly
 * "model", or an empty string when the list is null, empty or has no such entry.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import java.util.List;

public class controls {
    List<control> controlList;

    public List<control> getControlList() {
        return controlList;
    }

    public void setControlList(List<control> controlList) {
        this.controlList = controlList;
    }

    public String getCategoryName() {
        String result = "";
        if (controlList != null && controlList.size() > 0) {
            for (control cont : controlList) {
                if (cont.getName().equals(("model"))) {
                    result = cont.getValue();

                    break;
                }

            }
        }
        return result;
    }
}
