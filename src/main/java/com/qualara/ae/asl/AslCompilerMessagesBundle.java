/*
 * Supplies the English message patterns for AslCompilerMessages, whose getBundleName returns this
 * class's name; a code with no row here has no text to look up.
 */
package com.qualara.ae.asl;

import java.util.ListResourceBundle;

/**
 * English texts of AslCompilerMessages, by code (MessageFormat patterns: a quote is written '').
 */
public class AslCompilerMessagesBundle extends ListResourceBundle {

    /**
     * ListResourceBundle builds its lookup from these rows, each a pair of message code and
     * MessageFormat pattern, so a code must match the enum's string exactly.
     */
    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            { "AEQAS0001E", "The program must give a function of type code => code." },
            { "AEQAS0002E", "{0} The type found is {1}." },
            { "AEQAS0010E", "Line {0}, column {1}: expected {2} but found {3}." },
            { "AEQAS0011E", "Line {0}, column {1}: unexpected character \"{2}\"." },
            { "AEQAS0012E", "Line {0}, column {1}: the text is not closed." },
            { "AEQAS0013E", "Line {0}, column {1}: \"{2}\" is not a valid {3}." },
            { "AEQAS0014E", "Line {0}, column {1}: \"{2}\" is not a type." },
            { "AEQAS0015E", "Line {0}, column {1}: expected a definition (val name = expression) but found {2}." },
            { "AEQAS0016E", "Line {0}, column {1}: \"{2}\" is already defined." },
            { "AEQAS0020E", "Line {0}, column {1}: \"{2}\" is not defined." },
            { "AEQAS0021E", "Line {0}, column {1}: \"{2}\" is only available to programs that run over records." },
            { "AEQAS0022E", "Line {0}, column {1}: the record has no field \"{2}\"; its fields are: {3}." },
            { "AEQAS0023E", "Line {0}, column {1}: a value of type {2} is not a record, so it has no field \"{3}\"." },
            { "AEQAS0024E", "Line {0}, column {1}: a value of type {2} is not a function and cannot be called." },
            { "AEQAS0030E", "Line {0}, column {1}: operator {2} cannot be applied to {3} and {4}." },
            { "AEQAS0031E", "Line {0}, column {1}: {2} needs {3}, not {4}." },
            { "AEQAS0032E", "Line {0}, column {1}: the function takes {2}, not {3}." },
            { "AEQAS0033E", "Line {0}, column {1}: the branches of if give {2} and {3}, which have no common type." },
            { "AEQAS0040E", "The expression uses field \"{0}\", which the input does not have; the input fields are: {1}." },
            { "AEQAS0041E", "Field \"{0}\" of the input is {1}, but the expression uses it as {2}." },
            { "AEQAS0042E", "Operator {0} cannot be applied to {1} ({2}) and {3} ({4})." },
            { "AEQAS0050E", "The program cannot be read: {0}" },
        };
    }
}
