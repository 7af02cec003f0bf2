package com.qualara.mapreduce.output;

import com.qualara.mapreduce.Binary;

/**
 * The format a job writes its output pairs in; jobs name it by class.
 */
public interface OutputFormat<K extends Binary, V extends Binary> {
}
