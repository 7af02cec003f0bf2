package com.qualara.utilities.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message code with its parameters, localized on demand from the resource bundle that the code
 * names. When that bundle is not on the class path the message falls back to the code, the
 * message id's name and the parameters, so no message is ever lost; a bundle that exists but lacks
 * the code throws MissingResourceException, as ResourceBundle does.
 */
public class LocMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String subCode;
    private final String bundleName;
    private final String idName;
    private final transient ClassLoader classLoader;
    private final Object[] params;

    public LocMsg(LocMsgId msgId, Object... params) {
        this.code = msgId.getCode();
        this.subCode = msgId.getSubCode();
        this.bundleName = msgId.getBundleName();
        this.idName = msgId instanceof Enum ? ((Enum<?>) msgId).name() : null;
        this.classLoader = msgId.getClass().getClassLoader();
        this.params = params == null ? new Object[0] : params;
    }

    public LocMsg(String code, String bundleName, ClassLoader classLoader, Object... params) {
        this.code = code;
        this.subCode = null;
        this.bundleName = bundleName;
        this.idName = null;
        this.classLoader = classLoader;
        this.params = params == null ? new Object[0] : params;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getBundleName() {
        return bundleName;
    }

    public Object[] getParams() {
        return params;
    }

    public String getLocalizedMessage(Locale locale) {
        ResourceBundle bundle;
        try {
            ClassLoader loader = classLoader != null ? classLoader : LocMsg.class.getClassLoader();
            bundle = ResourceBundle.getBundle(bundleName, locale, loader);
        } catch (MissingResourceException e) {
            return getFallbackMessage();
        }
        return MessageFormat.format(bundle.getString(code), params);
    }

    private String getFallbackMessage() {
        StringBuilder sb = new StringBuilder(code);
        if (idName != null)
            sb.append(' ').append(idName);
        if (params.length > 0)
            sb.append(": ").append(params.length == 1 ? String.valueOf(params[0]) : Arrays.toString(params));
        return sb.toString();
    }

    @Override
    public String toString() {
        return getLocalizedMessage(Locale.getDefault());
    }
}
