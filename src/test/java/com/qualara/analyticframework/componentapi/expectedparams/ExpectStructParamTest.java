/*
 * Checks how ExpectStructParam.validate judges parameter sets against the aggregate director's
 * supported parameters. Each set holds an output list of structs, and output builds one with a
 * single struct. A passing set comes back with its values converted to the expected types. A
 * failing one throws a ParamValidationException, and refusal reduces that exception to its message
 * code so each case can be compared by code alone.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.aggregate.director.AggregateDirectorDescriptor;
import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import org.junit.jupiter.api.Test;

/**
 * Parameter checking against supported parameters, with the aggregate director's.
 */
class ExpectStructParamTest {
    /**
     * The supported parameters are read once per test instance and shared by every validate call
     * in it.
     */
    private final Parameters supported = new AggregateDirectorDescriptor().getSupportedParameters();

    /**
     * Wraps the given parameters as one struct inside a one-element list under the name output,
     * which is the shape the director expects.
     */
    private static Parameters output(Parameter... item) {
        return new Parameters(new Parameter("output", new ListParamValue(new StructParamValue(item))));
    }

    /**
     * Fails the test unless validation throws, and returns only the localized message code of the
     * refusal.
     */
    private String refusal(Parameters given) {
        return assertThrows(ParamValidationException.class,
                () -> ExpectStructParam.validate("aggregate/director", supported, given)).getLocMsg().getCode();
    }

    @Test
    void integerBecomesRealWhereARealIsExpected() {
        // An integer centile is given where the supported parameters declare a real.
        Parameters checked = ExpectStructParam.validate("aggregate/director", supported,
                output(Parameter.makeStringParam("function", "percentile"), new Parameter("centile", new IntParamValue(25))));
        // The checked result keeps the list-of-struct shape, so the struct is reached through the
        // output list's first element.
        StructParamValue item = (StructParamValue) ((ListParamValue) checked.getParameter("output").getValue()).get(0);
        // Validation converts the value rather than only accepting it: integer 25 comes back as
        // real 25.0.
        assertEquals(25.0, item.get("centile").getValueAs(RealParamValue.class).getValue());
    }

    @Test
    void refusesMissingUnknownMistypedAndOutOfBounds() {
        // With no parameters at all, the required output is missing.
        assertEquals("AEQAF0001E", refusal(new Parameters()));
        // A struct without function gets the same code as a missing output, so required members
        // inside a struct are checked like top-level ones.
        assertEquals("AEQAF0001E", refusal(output(Parameter.makeStringParam("input", "sales"))));
        // The code here comes from the unknown member colour, since sum with no input is otherwise
        // accepted by this check.
        assertEquals("AEQAF0002E", refusal(output(Parameter.makeStringParam("function", "sum"),
                Parameter.makeStringParam("colour", "red"))));
        // An integer given for the string member function is refused as a wrong type.
        assertEquals("AEQAF0003E", refusal(output(new Parameter("function", new IntParamValue(3)))));
        // total is a string, so the type is right, but it is not one of the allowed function
        // values.
        assertEquals("AEQAF0008E", refusal(output(Parameter.makeStringParam("function", "total"))));
        // centile lies in (0, 100]: the lower bound is exclusive, the upper inclusive
        assertEquals("AEQAF0004E", refusal(output(Parameter.makeStringParam("function", "percentile"),
                new Parameter("centile", new RealParamValue(0.0)))));
        // 100.5 is above the inclusive upper bound of 100, so it gets the upper-bound code rather
        // than the lower-bound one.
        assertEquals("AEQAF0005E", refusal(output(Parameter.makeStringParam("function", "percentile"),
                new Parameter("centile", new RealParamValue(100.5)))));
        // Exactly 100.0 passes; no assertion is needed because validate would throw otherwise.
        ExpectStructParam.validate("aggregate/director", supported, output(Parameter.makeStringParam("function",
                "percentile"), new Parameter("centile", new RealParamValue(100.0))));
        // Bounds are checked on top-level parameters too: maxCategories 0 gets the same
        // lower-bound code as centile 0, and an empty output list is not refused first.
        assertEquals("AEQAF0004E", refusal(new Parameters(new Parameter("output", new ListParamValue()),
                new Parameter("maxCategories", new IntParamValue(0)))));
        // A string where the output list is expected gets the wrong-type code.
        assertEquals("AEQAF0003E", refusal(new Parameters(new Parameter("output", new StringParamValue("x")))));
    }
}
