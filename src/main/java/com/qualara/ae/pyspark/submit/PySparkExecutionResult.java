package com.qualara.ae.pyspark.submit;

/**
 * How a Python script run ended, with the passages it handed out.
 */
public interface PySparkExecutionResult extends Iterable<Passage> {

    boolean isSuccessful();

    boolean isCanceled();

    Integer exitValue();

    String getMessage();

    String getError();

    PySparkException getException();
}
