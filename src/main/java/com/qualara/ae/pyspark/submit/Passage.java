package com.qualara.ae.pyspark.submit;

/**
 * A message between the engine and a Python script: a named text (a data model, a container's
 * location or entry, output or error text) of a type.
 */
public class Passage {

    /**
     * What a passage carries.
     */
    public enum Type {
        DATA, DATAMODEL, CONTAINER, CONTENT, OUTPUT, ERROR
    }

    private final String name;
    private final String msg;
    private final Type msgType;

    public Passage(String msg, Type msgType) {
        this(null, msg, msgType);
    }

    public Passage(String name, String msg, Type msgType) {
        this.name = name;
        this.msg = msg;
        this.msgType = msgType;
    }

    public String getName() {
        return name;
    }

    public String getMsg() {
        return msg;
    }

    public Type getMsgType() {
        return msgType;
    }

    /**
     * The type's name, for scripts.
     */
    public String getType() {
        return msgType.name();
    }
}
