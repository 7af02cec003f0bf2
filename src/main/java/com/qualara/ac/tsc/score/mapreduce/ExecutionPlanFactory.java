/*
 * Chooses the execution plan for scoring. It returns a DataParallePlan when data-parallel mode is
 * on and the model container either holds ARIMA models for at least one requested target or is a
 * mining model. In every other case it returns a TaskPlan. Both plans receive the settings' target
 * list and the container parser.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import java.util.ArrayList;
import java.util.List;

public class ExecutionPlanFactory {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Example: with data-parallel mode on and targets a and b, where the parser has an ARIMA model
     * only for b, the result is a DataParallePlan. The same targets with data-parallel mode off
     * give a TaskPlan.
     */
    public static ExecutionPlan createExecutionPlan(MutableParameters parameters, TSScoreSettings settings,
            VarList inputVarList, ContainerParser conParser, ContainerChannel inputContainerChannel) {
        ExecutionPlan plan = null;

        boolean isUseDataPlan = false;
        List<String> MultivariteARIMATargetList = getMultivariteARIMATargetList(settings.getTargetList(), conParser);
        // (multivariate ARIMA targets exist || mining model) && data parallel mode
        if (((MultivariteARIMATargetList.size() != 0) || conParser.isMiningModel()) && settings.isDataParallelMode())
        {
            isUseDataPlan = true;
        }

        if (isUseDataPlan) {
            plan = new DataParallePlan(parameters, settings, inputContainerChannel, settings.getTargetList(),
                    inputVarList, conParser);
        } else {
            plan = new TaskPlan(parameters, settings, settings.getTargetList(), conParser, inputContainerChannel);
        }

        return plan;
    }

    /**
     * Keeps, in settings order, the targets that also appear in the parser's ARIMA model list. A
     * null or empty model list returns an empty list at once, so only the mining-model flag can
     * then select the data-parallel plan.
     */
    private static List<String> getMultivariteARIMATargetList(List<FieldID> targetList, ContainerParser conParser) {
        List<String> selectedTargetList = new ArrayList<String>();

        List<String> modelTargetList = conParser.getArimaModelTargetList();
        if ((modelTargetList == null) || (modelTargetList.size() == 0))
            return selectedTargetList;

        for (FieldID target : targetList) {
            String strTarget = target.toString();
            if (modelTargetList.contains(strTarget))
                selectedTargetList.add(strTarget);
        }
        return selectedTargetList;
    }
}
