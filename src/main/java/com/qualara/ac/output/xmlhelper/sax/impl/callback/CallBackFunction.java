package com.qualara.ac.output.xmlhelper.sax.impl.callback;

/**
 * Hands the value a holder collected to its setter.
 */
public interface CallBackFunction {
    void invokeWith(Object param);
}
