package com.qualara.ac.aclifetime.dp;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.aclifetime.dp.mr.DPFinalizer;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.pull.RecordIterator;

/**
 * Runs the data preparation step of a lifetime component: it finalizes the reducers' results
 * into the DPSharedData the later steps share. The components' controllers extend it or hold
 * one.
 */
public class DPController {

    protected DPSettings settings;

    protected VarList varList;

    protected MutableParameters parameters;

    protected Finalizer finalizer = null;

    public DPController(DPSettings settings, VarList varList, MutableParameters parameters,
            MessageService messageService) {
        this.settings = settings;
        this.varList = varList;
        this.parameters = parameters;
        if (messageService != null) {
            SingletonMessageService.getInstance().setMessageService(messageService);
        }
    }

    /**
     * Finalizes the data preparation reducers' results; returns the DPSharedData, which
     * getFinalizer().getFinalizerResult() also gives.
     */
    public Object consumeReducerResults(RecordIterator iterator) {
        finalizer = new DPFinalizer(settings.getSubjectFieldIndex() != -1, settings.getAlgorithmType());
        finalizer.initFinalizer(parameters, varList, null);
        finalizer.mergeReducerResults(iterator);
        return finalizer.getFinalizerResult();
    }

    public Finalizer getFinalizer() {
        return finalizer;
    }
}
