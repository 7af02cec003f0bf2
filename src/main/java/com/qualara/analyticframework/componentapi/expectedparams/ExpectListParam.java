/*
 * Describes a list parameter and validates each element either against one element type or against
 * a set of element descriptions. validate builds and returns a new list of the checked elements,
 * so conversions made by an element check (an integer widened to a real) appear in the result.
 * With descriptions, the first one whose validate succeeds supplies the element; with a type, the
 * type must match the element's type.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.types.ListParamType;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Expects a list whose elements each meet one of the element descriptions (the first that
 * accepts an element wins), or are all of one element type.
 */
public class ExpectListParam extends ParamValue implements ExpectParamValue {
    /**
     * Element descriptions; empty when an element type is used.
     */
    private final List<ParamValue> elements = new ArrayList<ParamValue>();
    /**
     * Null when descriptions are used; decides which branch validateElement takes.
     */
    private final ParamType elementType;
    private final boolean flag;

    public ExpectListParam(ParamValue... elements) {
        this(false, elements);
    }

    /**
     * The flag is kept for callers that set it; it does not change the checks.
     */
    public ExpectListParam(boolean flag, ParamValue... elements) {
        this.flag = flag;
        this.elementType = null;
        this.elements.addAll(Arrays.asList(elements));
    }

    public ExpectListParam(Iterable<ParamValue> elements) {
        this.flag = false;
        this.elementType = null;
        for (ParamValue e : elements)
            this.elements.add(e);
    }

    public ExpectListParam(ParamType elementType) {
        this.flag = false;
        this.elementType = elementType;
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    public ParamValue validate(String component, String parameter, ParamValue value) {
        if (!(value instanceof ListParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        // Null elements are kept as null without any check.
        List<ParamValue> checked = new ArrayList<ParamValue>();
        for (ParamValue element : (ListParamValue) value)
            checked.add(element == null ? null : validateElement(component, parameter, element));
        return new ListParamValue(checked);
    }

    private ParamValue validateElement(String component, String parameter, ParamValue element) {
        if (elementType != null) {
            // Example: element type real and element IntParamValue 3 gives RealParamValue 3.0; an
            // integer holding null falls through to the type match.
            if (elementType instanceof RealParamType && element instanceof IntParamValue
                    && ((IntParamValue) element).getValue() != null)
                return new RealParamValue(((IntParamValue) element).getValue().doubleValue());
            if (!elementType.match(element.getType()))
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                        elementType.getName(), element.getType()));
            return element;
        }
        ParamValidationException failure = null;
        for (ParamValue description : elements) {
            // Entries that are not expectations are skipped.
            if (!(description instanceof ExpectParamValue))
                continue;
            try {
                return ((ExpectParamValue) description).validate(component, parameter, element);
            } catch (ParamValidationException e) {
                // Keeps the first failure, so when no description accepts the element the error
                // reported is from the first description that rejected it.
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw failure;
        // Reached only when no entry is an expectation, such as an empty list: the element is
        // accepted unchanged.
        return element;
    }

    @Override
    public Object getRawValue() {
        // No default list.
        return null;
    }

    @Override
    public ParamType getType() {
        return new ListParamType();
    }
}
