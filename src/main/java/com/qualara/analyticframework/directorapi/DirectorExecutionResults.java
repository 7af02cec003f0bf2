package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The results of running a plan or a director: data results (record channels) and container
 * results, each named by its location.
 */
public class DirectorExecutionResults implements Iterable<DirectorExecutionResults.Result> {
    private final List<Result> results = new ArrayList<Result>();

    public DirectorExecutionResults() {
    }

    public DirectorExecutionResults(Result... results) {
        this(Arrays.asList(results));
    }

    public DirectorExecutionResults(List<Result> results) {
        if (results != null)
            this.results.addAll(results);
    }

    @Override
    public Iterator<Result> iterator() {
        return Collections.unmodifiableList(results).iterator();
    }

    public int size() {
        return results.size();
    }

    /**
     * One result: records (DATA) or containers (CONTAINER), seen through the view its type
     * supports.
     */
    public static abstract class Result implements Closeable {
        public enum ResultType {
            DATA, CONTAINER
        }

        // Protected and settable, so a result that wraps another can copy them in its initializer.
        protected String location;
        protected ResultType type;
        private boolean intermediateResult = false;

        public Result(String location, ResultType type) {
            this.location = location;
            this.type = type;
        }

        /**
         * A result of records with no location (a subclass may set both in its initializer).
         */
        public Result() {
            this(null, ResultType.DATA);
        }

        public String getLocation() {
            return location;
        }

        public ResultType getType() {
            return type;
        }

        /**
         * Marks a result that only feeds the director's next iteration and is not part of its
         * final output.
         */
        public void setIntermediateResult(boolean intermediateResult) {
            this.intermediateResult = intermediateResult;
        }

        public boolean isIntermediateResult() {
            return intermediateResult;
        }

        public abstract RecordChannel asRecordChannel();

        public abstract ContainerChannel asContainerChannel();

        public abstract InputStream asInputStream();

        @Override
        public void close() throws IOException {
        }
    }
}
