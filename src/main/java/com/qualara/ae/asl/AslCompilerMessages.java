package com.qualara.ae.asl;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message ids of the ASL compiler and runtime. The texts are in AslCompilerMessagesBundle. Messages
 * about a place in the program start with its line and column ({0}, {1}).
 */
public enum AslCompilerMessages implements LocMsgId {
    /** the code generator's program is not a code => code function */
    EXPECTED_CODE_TO_CODE("AEQAS0001E"),
    /** {0} a message, {1} the type found */
    TYPE_FOUND("AEQAS0002E"),
    /** {2} what was expected, {3} what was found */
    SYNTAX_ERROR("AEQAS0010E"),
    /** {2} the character */
    BAD_CHARACTER("AEQAS0011E"),
    UNTERMINATED_TEXT("AEQAS0012E"),
    /** {2} the literal, {3} its kind */
    BAD_LITERAL("AEQAS0013E"),
    /** {2} the name */
    UNKNOWN_TYPE("AEQAS0014E"),
    /** {2} what was found */
    EXPECTED_DEFINITION("AEQAS0015E"),
    /** {2} the name */
    DUPLICATE_DEFINITION("AEQAS0016E"),
    /** {2} the name */
    UNKNOWN_NAME("AEQAS0020E"),
    /** {2} the name */
    EXTERNAL_UNAVAILABLE("AEQAS0021E"),
    /** {2} the field, {3} the record's fields */
    UNKNOWN_FIELD("AEQAS0022E"),
    /** {2} the type, {3} the field */
    NOT_A_RECORD("AEQAS0023E"),
    /** {2} the type */
    NOT_A_FUNCTION("AEQAS0024E"),
    /** {2} the operator, {3} and {4} the operand types */
    OPERAND_MISMATCH("AEQAS0030E"),
    /** {2} the operator, {3} the type needed, {4} the type found */
    OPERAND_TYPE("AEQAS0031E"),
    /** {2} the argument type the function takes, {3} the type given */
    ARGUMENT_MISMATCH("AEQAS0032E"),
    /** {2} and {3} the types of the branches */
    BRANCH_MISMATCH("AEQAS0033E"),
    /** {0} the field, {1} the fields the record has */
    INPUT_FIELD_UNKNOWN("AEQAS0040E"),
    /** {0} the field, {1} its type in the input, {2} the type the expression needs */
    INPUT_FIELD_TYPE("AEQAS0041E"),
    /** {0} the operator, {1} and {3} the values, {2} and {4} their types */
    VALUES_MISMATCH("AEQAS0042E"),
    /** {0} the reason */
    READ_ERROR("AEQAS0050E");

    private final String code;

    AslCompilerMessages(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * All messages are errors of a request (HTTP-like subcode 400).
     */
    public String getSubCode() {
        return "400";
    }

    public String getBundleName() {
        return AslCompilerMessagesBundle.class.getName();
    }
}
