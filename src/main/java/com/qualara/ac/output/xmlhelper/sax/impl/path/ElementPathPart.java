package com.qualara.ac.output.xmlhelper.sax.impl.path;

import java.util.HashMap;
import java.util.Map;

/**
 * One open element: its name, its attributes and where its holders begin on the holder stack.
 */
public class ElementPathPart {
    private final String part;
    private Map<String, String> attrs = new HashMap<String, String>();
    private int methodStackTopLocation;
    private boolean registered;

    public ElementPathPart(String part) {
        this.part = part;
    }

    public String getPart() {
        return part;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    /**
     * 0 until the element is registered, so a new element is offered to every holder.
     */
    public int getMethodStackTopLocation() {
        return methodStackTopLocation;
    }

    /**
     * The first registration, made when the element opens, marks where its holders begin; the
     * one made again for its text keeps it, so they are all popped when the element ends.
     */
    public void setMethodStackTopLocation(int location) {
        if (!registered) {
            this.methodStackTopLocation = location;
            this.registered = true;
        }
    }

    @Override
    public String toString() {
        return part;
    }
}
