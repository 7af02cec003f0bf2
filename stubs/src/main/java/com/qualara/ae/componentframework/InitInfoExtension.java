/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework;

import com.qualara.ae.componentframework.analytic.Container;
import com.qualara.ae.componentframework.analytic.RecordIterator;
import com.qualara.utilities.path.Path;

import java.util.Collection;
import java.util.Locale;

/**
 * What a hosted component hands the engine before an execution: its settings (execution XML),
 * the input data model and records, the containers it gives and the ones it asks for.
 */
public interface InitInfoExtension {
    boolean hasModelCapabilitiesSupport();

    int getParallelSlots();

    /** The containers the execution is asked to produce, or null for none. */
    Collection<Container> getOutputContainers();

    int getMaxKbMemCache();

    int getMaxCompThreads();

    Locale getLocale();

    /** The input data model as XML. */
    String getInputDataModel();

    /** The input containers, each with its stream, or null for none. */
    Collection<Container> getInputContainers();

    /** The component's identity and parameters as XML. */
    String getExecutionXML();

    String getExecutionId();

    int getContextSeed();

    Path getContextPath();

    RecordIterator getInputRecordIterator();
}
