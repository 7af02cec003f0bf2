/*
 * Holds one XML attribute value for a setter. When the element path matches its attribute XPath,
 * it reads that attribute from the top element, and callBack later passes the string to the
 * setter. It never adds further holders.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.util.Collections;
import java.util.List;

@Copyright
public class AttributeSetMethodHolder extends CallBackHolder {

    /**
     * Kept from the last matching element; stays null if every lookup missed.
     */
    private String  value;

    public AttributeSetMethodHolder(CallBackFunction callBack, XPath xPath) {
        super(callBack,xPath);
    }

    public List<CallBackHolder> applyElementPath( ElementPath ep ) {
        XPath path = getXPath();
        if (ep.apply(path) && path.isAttritute()) {
            String attributeName = path.getAttributeName(path.getPartCount() - 1);
            // Lookup order for a name such as max_size is max_size, then Max_size, then max-size;
            // a one-letter name a tries a, then A.
            value = ep.topAttributes().get(attributeName);
            if (value == null) {
                if (attributeName.length() > 1) {
                    value = ep.topAttributes().get(attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1));
                } else {
                    value = ep.topAttributes().get(attributeName.toUpperCase());
                }
                if (value == null) {
                    //check attribs with a - instead of a _
                    value = ep.topAttributes().get(attributeName.replaceAll("_", "-"));
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Object getCallBackParam() {
        return value;
    }

}
