/*
 * Builds a list of the derived fields under a PMML transformation dictionary and stores it in a
 * binary form. A DerivedField element opens a new DerivedVariable, which its FieldRef,
 * TransformationType and Interval elements then fill in; its end element closes it. writeObject
 * and readObject share one per-variable field order.
 */
package com.qualara.ac.srf.extractstats.saxhelper;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Reads the derived fields of a PMML transformation dictionary, such as the binning of a
 * continuous field that descriptives writes.
 */
public class DerivedFieldsSAXProcessor implements SAXProcessor {

    private List<DerivedVariable> derivedVariables = new ArrayList<DerivedVariable>();
    private DerivedVariable current = null;

    public String getElementPath() {
        return "/PMML//TransformationDictionary";
    }

    public void startElement(String qName, Attributes attributes) {
        // A variable joins the list as soon as its element opens, so one with no nested elements
        // is still kept, with a null extension.
        if ("DerivedField".equals(qName)) {
            current = new DerivedVariable(attributes.getValue("name"));
            derivedVariables.add(current);
        } else if (current == null) {
            return;
        } else if ("FieldRef".equals(qName)) {
            current.setFieldRef(attributes.getValue("field"));
        } else if ("TransformationType".equals(qName)) {
            current.setTransformationType(attributes.getValue("value"));
        } else if ("Interval".equals(qName) && attributes.getValue("rightMargin") != null) {
            current.getCutpoints().add(SAXUtil.number(attributes, "rightMargin"));
        }
    }

    public void endElement(String qName, String text) {
        if ("DerivedField".equals(qName)) {
            current = null;
        }
    }

    public List<DerivedVariable> getDerivedVariables() {
        return derivedVariables;
    }

    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(derivedVariables.size());
        for (DerivedVariable dv : derivedVariables) {
            ACSerializationUtils.writeString(dv.getName(), out);
            DerivedVariable.Extension ext = dv.getExtension();
            ACSerializationUtils.writeString(ext == null ? null : ext.getFieldRef(), out);
            ACSerializationUtils.writeString(ext == null ? null : ext.getTransformationType(), out);
            ACSerializationUtils.writeDoubleList(dv.getCutpoints(), out);
        }
    }

    public Object readObject(DataInput in) throws IOException {
        // Clearing first makes reading replace the list instead of appending to it.
        derivedVariables.clear();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            DerivedVariable dv = new DerivedVariable(ACSerializationUtils.readString(in));
            String ref = ACSerializationUtils.readString(in);
            String type = ACSerializationUtils.readString(in);
            // The setters create the extension, so they are called only for values read back as
            // non-null.
            if (ref != null) {
                dv.setFieldRef(ref);
            }
            if (type != null) {
                dv.setTransformationType(type);
            }
            dv.getCutpoints().addAll(ACSerializationUtils.readDoubleArrayList(in));
            derivedVariables.add(dv);
        }
        return this;
    }
}
