package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.utilities.functional.Function1Unit;

/**
 * A supported member checked by a function of its own. The function receives the component, the
 * parameter's name and its value (null when the member is absent) and throws to refuse it.
 */
public class ExpectParamFunc extends Parameter {
    private final Function1Unit<Content> check;

    /**
     * What the check function is given.
     */
    public static class Content {
        private final String component;
        private final String parameter;
        private final ParamValue value;

        public Content(String component, String parameter, ParamValue value) {
            this.component = component;
            this.parameter = parameter;
            this.value = value;
        }

        public String component() {
            return component;
        }

        public String parameter() {
            return parameter;
        }

        public ParamValue value() {
            return value;
        }
    }

    public ExpectParamFunc(String name, Function1Unit<Content> check) {
        super(name, null);
        this.check = check;
    }

    void check(String component, String parameter, ParamValue value) {
        check.apply(new Content(component, parameter, value));
    }
}
