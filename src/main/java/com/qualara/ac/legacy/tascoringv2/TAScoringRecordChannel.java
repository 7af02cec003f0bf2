package com.qualara.ac.legacy.tascoringv2;

import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.qualara.ac.legacy.tascoringv2.i18n.Messages;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * The scored records: every iterator scores the input records again with its own text scorer.
 * Call init before getDataModel or getRecordIterator.
 */
public class TAScoringRecordChannel implements RecordChannel, Cancelable {
    static final String NAME = "TAScoringOutput";

    private final List<TAScoringRecordIterator> iterators = new ArrayList<TAScoringRecordIterator>();
    private final ComponentContext context;
    private final RecordChannel inputRecordChannel;
    private final Parameters parameters;
    private final ReadableContainer modelContainer;
    private final String inputDataModelStr;
    private boolean firstIteratorWasServed = false;

    public TAScoringRecordChannel(ComponentContext context, RecordChannel inputRecordChannel, Parameters parameters,
            ReadableContainer modelContainer, String inputDataModelStr) {
        this.context = context;
        this.inputRecordChannel = inputRecordChannel;
        this.parameters = parameters;
        this.modelContainer = modelContainer;
        this.inputDataModelStr = inputDataModelStr;
    }

    /**
     * Creates the first iterator, which also answers getDataModel.
     */
    public void init() {
        iterators.add(newIterator());
    }

    /**
     * A new iterator, initialised: a text model the engine cannot load ends in a ComponentException
     * telling why.
     */
    private TAScoringRecordIterator newIterator() {
        TAScoringRecordIterator it = new TAScoringRecordIterator(context, inputRecordChannel, parameters,
                modelContainer, inputDataModelStr);
        try {
            it.init();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof ExtractorException) {
                throw new ComponentException(new LocMsg(Messages.TEXT_MODEL_NOT_USABLE, e.getCause().getMessage()),
                        e.getCause());
            }
            throw e;
        }
        return it;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The first request gets the iterator made by init; every later one starts a new pass.
     */
    @Override
    public synchronized RecordIterator getRecordIterator() {
        if (!firstIteratorWasServed) {
            firstIteratorWasServed = true;
            return iterators.get(0);
        }
        TAScoringRecordIterator it = newIterator();
        iterators.add(it);
        return it;
    }

    /**
     * The input fields followed by the score fields.
     */
    @Override
    public DataModel getDataModel() {
        return iterators.get(0).getDataModel();
    }

    @Override
    public synchronized void cancel() {
        for (TAScoringRecordIterator it : iterators) {
            it.cancel();
        }
    }

    public synchronized void release() {
        for (TAScoringRecordIterator it : iterators) {
            it.release();
        }
        iterators.clear();
    }
}
