package com.qualara.ae.pyspark.submit;

import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.utilities.functional.Function1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * What a Python script sees of its execution through the gateway: the execution id and
 * settings, the passages handed in (getInPassages) and the passages it hands out (addOut,
 * addOutput), and whether it was canceled.
 */
public class ExecutionContext {

    private String executionId;
    private ContextProperties props = new ContextProperties();
    private final List<Passage> in = new ArrayList<Passage>();
    private final List<Passage> out = new ArrayList<Passage>();
    private volatile boolean canceled;

    public ExecutionContext setExecutionId(String executionId) {
        this.executionId = executionId;
        return this;
    }

    public ExecutionContext setProps(ContextProperties props) {
        this.props = props == null ? new ContextProperties() : props;
        return this;
    }

    public String getExecutionId() {
        return executionId;
    }

    public ContextProperties getProperties() {
        return props;
    }

    /**
     * A setting as text (null when missing), for scripts.
     */
    public String getProperty(String name) {
        Object value = props.get(name);
        return value == null ? null : String.valueOf(value);
    }

    public synchronized void addIn(Passage... passages) {
        in.addAll(Arrays.asList(passages));
    }

    public synchronized void addIn(Collection<Passage> passages) {
        in.addAll(passages);
    }

    public synchronized List<Passage> getInPassages() {
        return new ArrayList<Passage>(in);
    }

    public synchronized void addOut(Passage passage) {
        out.add(passage);
    }

    /**
     * Hands out a passage of the type named type.
     */
    public void addOutput(String name, String msg, String type) {
        addOut(new Passage(name, msg, Passage.Type.valueOf(type)));
    }

    public synchronized Iterator<Passage> getOutputPassages() {
        return new ArrayList<Passage>(out).iterator();
    }

    /**
     * The passages handed out that match.
     */
    public synchronized Collection<Passage> filter(Function1<Passage, Boolean> match) {
        List<Passage> found = new ArrayList<Passage>();
        for (Passage p : out)
            if (Boolean.TRUE.equals(match.apply(p)))
                found.add(p);
        return found;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
