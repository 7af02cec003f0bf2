/*
 * Records a processing outcome that starts as success, and offers a reflective check that rejects
 * an object when any checked getter yields null.
 */
package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.xmlhelper.reflect.ReflectUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class ProcessStatus {


    public enum process_status {
        extract_failed, validate_failed, success
    }

    private process_status status = process_status.success;

    public static <T> void validatenull4class(Object i_extracted_data) throws NullPointerException {

        List<Method> methods = ReflectUtil.getGetMethodsOfClass(i_extracted_data.getClass());
        for (Method m : methods) {
            Object obj = null;
            // Modifiers are compared with ==, so only getters whose modifiers are exactly public,
            // not public final or public static, are invoked.
            if (m.getModifiers() != Modifier.PUBLIC)
                continue;
            try {
                // A getter that throws leaves obj null, so it fails the check the same way as one
                // returning null.
                obj = m.invoke(i_extracted_data, null);
            } catch (Exception e) {

            }
            if (obj == null) {
                throw new NullPointerException();
            }
        }
    }

    public void setstatus(process_status i_status) {
        this.status = i_status;
    }

    /**
     * Only the status is stored by this overload and the message one.
     */
    public void setstatus(process_status i_status, Exception i_exception) {

        setstatus(i_status);
    }

    public void setstatus(process_status i_status, String message) {

        setstatus(i_status);
    }

    public process_status getstatus() {
        return this.status;
    }
}
