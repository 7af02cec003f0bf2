package com.qualara.ae.sharedobjectmodel.locations;

import java.util.Map;
import java.util.Properties;

/**
 * Where a job's input or output data is: its branch (the named input it belongs to), its size in
 * bytes, how it is read (reader settings) and free attributes (format, block count ...).
 */
public interface LocInfo {

    String getBranch();

    long getSize();

    Properties getReadProps();

    Map<String, String> getAttributes();

    void addAttribute(String name, String value);
}
