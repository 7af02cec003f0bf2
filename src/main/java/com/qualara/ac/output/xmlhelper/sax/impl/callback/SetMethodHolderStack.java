/*
 * Keeps the holders that are active during a SAX parse on one stack, with a root holder for the
 * target object at the bottom. For each element, applyElementPath offers the element path to
 * holders from the path's top location onward and pushes whatever new holders they return. The
 * start size is recorded on the element path, and at the end tag pop unwinds to that size, firing
 * each popped holder's callback.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.reflect.ReflectUtil;
import com.qualara.ac.output.xmlhelper.sax.impl.path.ElementPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Stack;

@Copyright
public class SetMethodHolderStack {

    private Stack<CallBackHolder> methodStack;

    public SetMethodHolderStack(Class<?> clazz, Object obj) {
        this.methodStack = new Stack<CallBackHolder>();
        // The root holder reacts only to the document element.
        methodStack.add(new RootMethodHolder(clazz,obj));
    }

    public void applyElementPath(ElementPath ep) throws BadXMLException {
        int start = methodStack.size();
        try {
            // size() is read again on each pass, so holders added during this loop are also
            // offered the same element path.
            for (int i = ep.getTopLocation(); i < methodStack.size(); i++) {
                methodStack.addAll(methodStack.get(i).applyElementPath(ep));
            }
        }catch(BadXMLException e){
            throw e;
        }
        // start is the stack size before this element's holders were added.
        ep.registerTopElementIndexes(start);
    }

    public void pop(String xpath, int start) {
        while (methodStack.size() > start) {
            // Holders are popped in reverse order of creation, so setters on a child object run
            // before the holder that passes that object to its parent.
            methodStack.pop() .callBack();
        }
    }

    private static class RootMethodHolder extends CallBackHolder {

        private final Class<?>  clazz;
        private final Object    obj;

        public RootMethodHolder(Class<?> clazz, Object obj) {
            super(new CallBackFunction() {

                @Override
                public void invokeWith( Object param ) {
                }
            }, null);
            this.clazz = clazz;
            this.obj = obj;
        }

        @Override
        public List<CallBackHolder> applyElementPath( ElementPath ep ) throws BadXMLException {
            Stack<CallBackHolder> methodStack = new Stack<CallBackHolder>();
            // Only a path of length one, the document element, gets the root class's setters;
            // their paths begin with the class's simple name.
            if (ep.getLength() != 1)
                return methodStack;
            List<Method> setMethodsOfClass = ReflectUtil.getSetMethodsOfClass(clazz);
            for (Method m : setMethodsOfClass) {
                methodStack.add(SetMethodHolderFactory.makeSetMethod(m, obj, XPath.compile(clazz.getSimpleName()),ep.topAttributes()));
            }
            return methodStack;
        }

        @Override
        public Object getCallBackParam() {
            return obj;
        }

    }

}
