package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.reflect.ReflectUtil;
import com.qualara.ac.output.xmlhelper.sax.impl.TypedXPath;
import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a setter taking a List: every matching element adds a new instance, whose setters are
 * returned to fill it; the whole list is handed to the setter when the holder is popped.
 */
public class ListSetMethodHolder extends CallBackHolder {
    private final List<TypedXPath> paths;
    private List<Object> list;

    public ListSetMethodHolder(CallBackFunction callBack, List<TypedXPath> paths, XPath parentPath) {
        super(callBack, parentPath);
        this.paths = paths;
    }

    @Override
    public List<CallBackHolder> applyElementPath(ElementPath ep) throws BadXMLException {
        for (TypedXPath p : paths) {
            if (!ep.apply(p.getPath()))
                continue;
            Object item = ReflectUtil.newInstance(p.getType());
            if (null == item)
                return Collections.emptyList();
            if (null == list)
                list = new ArrayList<Object>();
            list.add(item);
            List<CallBackHolder> setMethods = new ArrayList<CallBackHolder>();
            for (Method m : ReflectUtil.getSetMethodsOfClass(p.getType())) {
                setMethods.add(SetMethodHolderFactory.makeSetMethod(m, item, p.getPath(), ep.topAttributes()));
            }
            return setMethods;
        }
        return Collections.emptyList();
    }

    /**
     * Null when no element matched, so the property keeps its value.
     */
    @Override
    public Object getCallBackParam() {
        return list;
    }

    @Override
    public void callBack() {
        if (null != list)
            super.callBack();
    }
}
