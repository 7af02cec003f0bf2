package com.qualara.ae.pyspark.submit;

import java.util.Collection;

/**
 * Hears what a Python script run does.
 */
public interface PySparkExecutionListener {

    void onOutput(String line);

    void onError(String line, PySparkException cause);

    void onCancel();

    /**
     * The script ended well; passages are the data, data models and containers it handed out.
     */
    void onSucessful(Collection<Passage> passages);
}
