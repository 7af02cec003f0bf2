/*
 * Holds a setter whose parameter is a mapped object type. When the current element path matches
 * one of its typed paths, it creates a fresh instance of that path's type and returns setter
 * holders for it, so nested elements fill it. When popped, callBack passes the instance to the
 * parent's setter.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.reflect.ReflectUtil;
import com.qualara.ac.output.xmlhelper.sax.impl.TypedXPath;
import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Copyright
public class ObjectSetMethodHolder extends CallBackHolder {
    /**
     * One entry per candidate type; with ChoicePath, the element name decides which subclass is
     * built.
     */
    private final List<TypedXPath>  paths;
    private Object targetObj;

    public ObjectSetMethodHolder(CallBackFunction callBack, List<TypedXPath> paths, XPath parentPath) {
        super(callBack,parentPath);
        this.paths = paths;
    }

    public List<TypedXPath> getTyPaths() {
        return this.paths;
    }

    public List<CallBackHolder> applyElementPath( ElementPath ep ) throws BadXMLException {
        List<CallBackHolder> setMethods = new ArrayList<CallBackHolder>();
        for(TypedXPath p:paths){
            if(!ep.apply(p.getPath()))
                continue;
            // Create Instance;
            targetObj = ReflectUtil.newInstance(p.getType());
            List<Method> methods = ReflectUtil.getSetMethodsOfClass(p.getType());
            for (Method m : methods) {
                // The child's holders use this typed path as their parent path and receive the
                // element's attributes.
                CallBackHolder makeSetMethod = SetMethodHolderFactory.makeSetMethod(m, targetObj, p.getPath(), ep.topAttributes());
                if (null != makeSetMethod) {
                    setMethods.add(makeSetMethod);
                }
            }
            // Only the first matching typed path is used for a given element.
            break;
        }
        return setMethods;
    }

    @Override
    public Object getCallBackParam() {
        return targetObj;
    }

}
