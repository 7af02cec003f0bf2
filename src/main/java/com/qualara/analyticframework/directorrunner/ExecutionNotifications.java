package com.qualara.analyticframework.directorrunner;

import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationProducer;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The notifications the engine publishes about a director run (an execution), through the
 * NotificationProducer service when there is one: "execution.started" and "execution.finished",
 * and before each plan runs "execution.plan" with the plans run so far ("plan 1", "plan 2" ...),
 * each described by its kind and the components of its streams. All carry the execution's
 * "executionId" (module id, director id and a unique suffix); a director that a plan delegates to
 * runs within the same execution.
 */
class ExecutionNotifications {
    private final Map<String, Object> plans = new LinkedHashMap<String, Object>();
    private int depth;

    void started(DirectorWork work) {
        if (depth++ > 0)
            return;
        plans.clear();
        plans.put("executionId", work.getModuleId() + "-" + work.getDirectorId() + "-" + UUID.randomUUID());
        publish("execution.started", Collections.singletonMap("executionId", plans.get("executionId")));
    }

    void plan(ExecutionPlan plan) {
        // after the execution id: plan 1, plan 2 ...
        plans.put("plan " + plans.size(), describe(plan));
        publish("execution.plan", plans);
    }

    void finished() {
        if (--depth == 0)
            publish("execution.finished", Collections.singletonMap("executionId", plans.get("executionId")));
    }

    private static void publish(String type, Map<String, Object> properties) {
        NotificationProducer producer = ServiceRegistrar.get().getServiceOrNull(NotificationProducer.class);
        if (producer != null)
            producer.publish(new Notification(type, properties));
    }

    /**
     * The plan's kind and its streams' components, e.g. "data-parallel map(0:aggregate/mapper) ->
     * reduce(0:aggregate/reducer)".
     */
    private static String describe(ExecutionPlan plan) {
        if (plan instanceof DelegateExecutionPlan)
            return "delegate " + ((DelegateExecutionPlan) plan).getModuleId() + "/"
                    + ((DelegateExecutionPlan) plan).getDirectorId();
        if (plan instanceof ParallelExecutionPlan) {
            List<String> parts = new ArrayList<String>();
            for (ExecutionPlan part : ((ParallelExecutionPlan) plan).getPlans())
                parts.add(describe(part));
            return "parallel " + parts;
        }
        if (plan instanceof DataParallelPlan)
            return "data-parallel" + streams(((DataParallelPlan) plan).getMapStream(), ((DataParallelPlan) plan).getReduceStream());
        if (plan instanceof TaskParallelPlan)
            return "task-parallel" + streams(((TaskParallelPlan) plan).getMapStream(), ((TaskParallelPlan) plan).getReduceStream());
        if (plan instanceof JoinExecutionPlan)
            return "join " + ((JoinExecutionPlan) plan).getJoinType()
                    + streams(((JoinExecutionPlan) plan).getMapStream(), ((JoinExecutionPlan) plan).getReduceStream());
        if (plan instanceof NonEquiJoinPlan)
            return "non-equi join" + streams(((NonEquiJoinPlan) plan).getMapStream(), ((NonEquiJoinPlan) plan).getReduceStream());
        return plan instanceof UnionExecutionPlan ? "union" : plan.getClass().getName();
    }

    private static String streams(ExecutionStream map, ExecutionStream reduce) {
        return components(" map", map) + components(" -> reduce", reduce);
    }

    private static String components(String name, ExecutionStream stream) {
        if (stream == null || stream.getComponents() == null)
            return "";
        List<String> names = new ArrayList<String>();
        for (StreamComponent c : stream.getComponents())
            names.add(c.toString());
        return name + "(" + String.join(", ", names) + ")";
    }
}
