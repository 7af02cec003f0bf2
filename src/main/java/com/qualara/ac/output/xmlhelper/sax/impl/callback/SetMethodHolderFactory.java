/*
 * Builds the holder for each setter found by reflection, picking the holder kind from the setter's
 * parameter type and annotations. Object and list setters get typed XPaths from the parameter
 * type, a Path annotation or the subclasses of a ChoicePath. Text-content setters get a text path,
 * and all other setters get an attribute path. Two small callback classes carry out the reflective
 * call: one passes any value through, and the other passes only non-null strings.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.callback;

import com.qualara.ac.output.xmlhelper.annotation.ChoicePath;
import com.qualara.ac.output.xmlhelper.annotation.Path;
import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.BadXMLException;
import com.qualara.ac.output.xmlhelper.exception.XMLErrorCodeType;
import com.qualara.ac.output.xmlhelper.reflect.ReflectUtil;
import com.qualara.ac.output.common.json.parser.TypeClassifier;
import com.qualara.ac.output.xmlhelper.sax.impl.TypedXPath;
import com.qualara.ac.output.xmlhelper.xpath.XPath;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Copyright
public class SetMethodHolderFactory {

    private SetMethodHolderFactory() {
    }

    public static CallBackHolder makeSetMethod( Method m, Object obj, XPath parentPath, Map<String,String> attrs )throws BadXMLException {
        // Parent paths of 128 or more parts are rejected, which limits how deep nested object
        // mappings can go.
        if (parentPath.getPartCount()>=128)
        {
            throw new BadXMLException(XMLErrorCodeType.XML_OVER_NESTED_DEPTH);
        }
        Class<?> parameterType = ReflectUtil.getParameterType(m);
        // Checks run in order: mapped object types, then lists, then setters whose Path annotation
        // points at text content; anything else becomes an attribute setter.
        TypeClassifier.TypeClass type = TypeClassifier.classify(parameterType);
        if (type == TypeClassifier.TypeClass.SelfDefined) {
            // The callback sets the new child object on obj.
            return makeObjectSetMethod(new DefaultCallBackFunction(m, obj), makeTypedXPathFromMethod(m, parentPath, parameterType), parentPath);
        } else if (type == TypeClassifier.TypeClass.List) {
            return makeListSetMethod(m, obj, parentPath);
        } else if (isTextContentSetMethod(m)) {
            return makeTextContentSetMethodHolder(m, obj, parentPath);
        } else {
            return makeAttributeSetMethod(m, obj, parentPath, attrs);
        }
    }

    public static ObjectSetMethodHolder makeObjectSetMethod( CallBackFunction callBack, List<TypedXPath> paths, XPath parentPath ) {
        return new ObjectSetMethodHolder(callBack, paths, parentPath);
    }

    private static ListSetMethodHolder makeListSetMethod( Method m, Object obj, XPath parentPath ) {
        CallBackFunction listCallBack = new DefaultCallBackFunction(m, obj);
        // Typed paths are built from the list's generic element type rather than from List itself.
        Class<?> type = ReflectUtil.getListParameterGenericType(m);
        List<TypedXPath> txs = makeTypedXPathFromMethod(m, parentPath, type);
        return new ListSetMethodHolder(listCallBack, txs, parentPath);
    }

    private static AttributeSetMethodHolder makeAttributeSetMethod( Method m, Object obj, XPath parentPath, Map<String,String> attrs )throws BadXMLException {
        String attributeName = ReflectUtil.getAttributeNameFromSetMethod(m.getName());
        // ValueCallBackFunction skips null, so a missing attribute leaves the setter uncalled.
        CallBackFunction valueCallBack = new ValueCallBackFunction(m, obj);
        String path = getPathOfPathAnnotation(m);
        if (null == path) {
            // Without a Path annotation, the path is "@" plus the name derived from the setter's
            // name.
            path = ("@" + attributeName);
        }
        // The parent path is cloned so appending does not change the one shared with sibling
        // holders.
        return new AttributeSetMethodHolder(valueCallBack, parentPath.clone().appendPath(XPath.compile(path)));
    }

    private static TextContentSetMethodHolder makeTextContentSetMethodHolder( Method m, Object obj, XPath parentPath ) {
        CallBackFunction listCallBack = new DefaultCallBackFunction(m, obj);
        XPath xpath = parentPath.clone();
        String path = getPathOfPathAnnotation(m);
        if (null != path) {
            xpath.appendPath(XPath.compile(path));
        } else {
            xpath.appendPart("text()");
        }
        return new TextContentSetMethodHolder(listCallBack, xpath);
    }

    /**
     * Example: parent Order and a setter taking Address with no annotation give one path, Order
     * then Address, typed Address. A ChoicePath listing Card and Cash gives two paths ending in
     * Card and Cash, each typed by its subclass.
     */
    private static List<TypedXPath> makeTypedXPathFromMethod( Method m, XPath parentPath, Class<?> parameterType ) {
        List<TypedXPath> paths = new ArrayList<TypedXPath>();
        XPath xpath = parentPath.clone();
        Annotation[] annotations = m.getAnnotations();
        if (annotations != null && annotations.length > 0) {
            Path pathAnno = null;
            ChoicePath choiceAnno = null;
            for (Annotation ann : annotations) {
                if (ann instanceof Path) {
                    pathAnno = (Path) ann;
                } else if (ann instanceof ChoicePath) {
                    choiceAnno = (ChoicePath) ann;
                }
            }
            if (pathAnno != null) {
                xpath.appendPath(XPath.compile(pathAnno.xpath()));
            }
            if (choiceAnno != null) {
                for (Class<?> subClass : choiceAnno.subClasses()) {
                    // Each subclass gets its own clone, so appending its simple name leaves the
                    // shared xpath unchanged.
                    paths.add(new TypedXPath(xpath.clone().appendPart(subClass.getSimpleName()), subClass));
                }
            } else if (pathAnno != null) {
                paths.add(new TypedXPath(xpath, parameterType));
            }
            // When a Path or ChoicePath annotation is present, one branch above adds a path, so this
            // return is taken. The class-name fallback below therefore runs only for methods without
            // either annotation.
            if (paths.size() > 0) {
                return paths;
            }
        }
        paths.add(new TypedXPath(xpath.appendPart(parameterType.getSimpleName()), parameterType));
        return paths;
    }

    /**
     * Returns the xpath of the Path annotation, or null when the method has none.
     */
    private static String getPathOfPathAnnotation( Method m ) {
        Annotation[] annotations = m.getAnnotations();
        if (annotations != null && annotations.length > 0) {
            Path pathAnno = null;
            for (Annotation ann : annotations) {
                if (ann instanceof Path) {
                    pathAnno = (Path) ann;
                }
            }
            if (pathAnno != null) {
                return pathAnno.xpath();
            }
        }
        return null;
    }

    private static boolean isTextContentSetMethod( Method m ) {
        String pathOfPathAnnotation = getPathOfPathAnnotation(m);
        // Only annotated setters can qualify; a setter without Path is never treated as text
        // content.
        return null != pathOfPathAnnotation && XPath.compile(pathOfPathAnnotation).isTextContent();
    }

    private static class DefaultCallBackFunction implements CallBackFunction {
        private final Method    method;
        private final Object    obj;

        public DefaultCallBackFunction(Method method, Object obj) {
            this.method = method;
            this.obj = obj;
        }

        @Override
        public void invokeWith( Object param ) {
            try {
                // param may be null. Reflection failures are rethrown unchecked as
                // IllegalStateException and pass up through the SAX callbacks.
                this.method.invoke(this.obj, param);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class ValueCallBackFunction implements CallBackFunction {

        private final Method    method;
        private final Object    obj;

        public ValueCallBackFunction(Method method, Object obj) {
            this.method = method;
            this.obj = obj;
        }

        @Override
        public void invokeWith( Object param ) {
            // Null or non-String values are ignored, so the setter runs only when a value was
            // actually found.
            if (null != param && param instanceof String) {
                ReflectUtil.invokeOrdinaryMethod(method, obj, (String) param);
            }
        }
    }
}
