package com.qualara.ac.output.xmlhelper.reflect;

import java.lang.reflect.Method;

/**
 * The reflection helpers of the JSON parser, reading enum attributes as well: a value that is
 * not a Java name, such as "int", is looked up with a leading underscore ("_int").
 */
public class ReflectUtil extends com.qualara.ac.output.common.json.parser.ReflectUtil {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void invokeOrdinaryMethod(Method m, Object obj, String attributeValue) {
        Class<?> type = getParameterType(m);
        if (!type.isEnum() || null == attributeValue) {
            com.qualara.ac.output.common.json.parser.ReflectUtil.invokeOrdinaryMethod(m, obj, attributeValue);
            return;
        }
        for (Object constant : type.getEnumConstants()) {
            String name = ((Enum) constant).name();
            if (name.equals(attributeValue) || name.equals("_" + attributeValue)) {
                try {
                    m.invoke(obj, constant);
                } catch (Exception e) {
                    // the property stays unset, as for other values that do not convert
                }
                return;
            }
        }
    }
}
