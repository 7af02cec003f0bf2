/*
 * Parses a slash-separated path into typed steps. "@name" becomes an attribute step, "text()" a
 * plain step, and anything else an element step that matches a name or "*". The steps are read by
 * index, and the last step decides whether the path targets an attribute or text content.
 * appendPart and appendPath change this path in place and return it for chaining.
 */
package com.qualara.ac.output.xmlhelper.xpath;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of element steps separated by "/", ending in an element, an attribute ("@name") or the
 * text content ("text()").
 */
public class XPath implements Cloneable {
    private static final String TEXT = "text()";

    private List<XPathPart> parts = new ArrayList<XPathPart>();

    public static XPath compile(String path) {
        XPath xpath = new XPath();
        for (String step : path.split("/")) {
            // Empty steps from a leading, trailing or doubled slash are skipped, so "/a//b/"
            // compiles to the two steps a and b.
            if (!step.isEmpty()) {
                xpath.appendPart(step);
            }
        }
        return xpath;
    }

    public XPath appendPart(String step) {
        if (step.startsWith("@")) {
            parts.add(new AttributePart(step));
        } else if (TEXT.equals(step)) {
            parts.add(new XPathPart(step));
        } else {
            parts.add(new ElementPart(step));
        }
        return this;
    }

    public XPath appendPath(XPath path) {
        // The step objects themselves are shared with the other path, not copied.
        parts.addAll(path.parts);
        return this;
    }

    public int getPartCount() {
        return parts.size();
    }

    public XPathPart getPart(int index) {
        return parts.get(index);
    }

    public boolean isAttritute() {
        return !parts.isEmpty() && parts.get(parts.size() - 1) instanceof AttributePart;
    }

    public boolean isTextContent() {
        return !parts.isEmpty() && TEXT.equals(parts.get(parts.size() - 1).getPart());
    }

    /**
     * The step at index must be an attribute step, or the cast throws ClassCastException.
     */
    public String getAttributeName(int index) {
        return ((AttributePart) parts.get(index)).getAttributeName();
    }

    @Override
    public XPath clone() {
        // A new list holds the same step objects, so appending to the copy leaves this path
        // unchanged.
        XPath copy = new XPath();
        copy.parts.addAll(parts);
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (XPathPart part : parts) {
            result.append("/").append(part.getPart());
        }
        return result.toString();
    }
}
