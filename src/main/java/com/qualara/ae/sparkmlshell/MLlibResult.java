package com.qualara.ae.sparkmlshell;

import com.qualara.utilities.path.Path;

import java.io.Serializable;

/**
 * A result of a Spark ML run: its name, where the run left it (msg) and what kind of result it
 * is.
 */
public abstract class MLlibResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of results.
     */
    public enum ResultType {
        CONTAINER, DATA
    }

    private final String name;
    private final Path msg;
    private final ResultType type;

    public MLlibResult(String name, Path msg, ResultType type) {
        this.name = name;
        this.msg = msg;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Path getMsg() {
        return msg;
    }

    public ResultType getType() {
        return type;
    }
}
