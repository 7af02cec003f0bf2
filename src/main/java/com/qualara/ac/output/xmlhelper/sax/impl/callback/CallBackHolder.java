/*
 * Base for holders that pair a callback with an XPath. applyElementPath reacts to the current
 * element and returns any new holders to push. When the holder is popped, callBack passes the
 * subclass's getCallBackParam value to the callback.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.util.List;

@Copyright
public abstract class CallBackHolder {

    protected final CallBackFunction    callBack;

    private final XPath                 path;

    public CallBackHolder(CallBackFunction callBack, XPath xpath) {
        this.callBack = callBack;
        this.path = xpath;
    }

    public abstract List<CallBackHolder> applyElementPath( ElementPath ep )  throws BadXMLException;

    public abstract Object getCallBackParam();

    public void callBack() {
        callBack.invokeWith(getCallBackParam());
    }

    public XPath getXPath() {
        return this.path;
    }

}
