package com.qualara.ac.outputcommon.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.common.TableGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The predictor importance chart: its subclass extracts the predictors and their importances,
 * sorted from the most important; this renders them.
 */
public abstract class PredictorImportanceBase implements GeneratorBase {
    protected List<String> predictorNames = new ArrayList<String>();
    protected List<Double> predictorImportances = new ArrayList<Double>();
    protected boolean isMoreThanTen;
    protected Notification notification;

    public List<String> getPredictorNames() {
        return predictorNames;
    }

    public List<Double> getPredictorImportances() {
        return predictorImportances;
    }

    /**
     * True when more than ten predictors are shown, which the chart notes.
     */
    public boolean isNeedFootnote() {
        return isMoreThanTen;
    }

    @Override
    public Boolean validate() {
        return predictorNames.size() == predictorImportances.size();
    }

    /**
     * The chart, or a leaf without JSON when no predictor has an importance. A predictor whose
     * importance the model does not hold (NaN, as MiningField leaves it) is not shown.
     */
    @Override
    public NodeBase generate(TableGenerator generator) {
        for (int i = predictorImportances.size() - 1; i >= 0; i--) {
            if (predictorImportances.get(i).isNaN()) {
                predictorNames.remove(i);
                predictorImportances.remove(i);
            }
        }
        String json = predictorNames.isEmpty() ? null
                : generator.Generator("com/qualara/ac/outputcommon/vm/PredictorImportance.vm", this);
        return new LeafJson("PredictorImportance", LeafJson.JSON_TYPE.visualization, "PredictorImportance", json, null);
    }
}
