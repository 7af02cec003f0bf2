/*
 * Keeps the text of the element its "text()" setter is bound to and calls that setter only if some
 * non-empty text matched, so an absent or empty element leaves the property as it was.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.util.Collections;
import java.util.List;

/**
 * Holds a setter bound to "text()": it takes the text of its element once the element ends.
 */
public class TextContentSetMethodHolder extends CallBackHolder {
    private String value;

    public TextContentSetMethodHolder(CallBackFunction callBack, XPath xPath) {
        super(callBack, xPath);
    }

    @Override
    public List<CallBackHolder> applyElementPath(ElementPath ep) {
        String text = ep.getTextContent();
        // Each matching element with text overwrites the value, so the last one is handed to the
        // setter.
        if (null != text && !text.isEmpty() && ep.apply(getXPath())) {
            value = text;
        }
        return Collections.emptyList();
    }

    @Override
    public Object getCallBackParam() {
        return value;
    }

    @Override
    public void callBack() {
        if (null != value)
            super.callBack();
    }
}
