package com.qualara.ae.binningexecutionshell;

import com.qualara.ae.executionshelldef.MapReduceExecutionShell;
import com.qualara.ae.executionshelldef.StreamMapTask;
import com.qualara.ae.executionshelldef.StreamReduceTask;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.job.PlanJob;
import com.qualara.utilities.functional.Tuple2;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs data-parallel plans (other than sorts) and task-parallel plans without a reduce stream as
 * map-reduce jobs: the map output is put into bins (the reducers the plan asks for, by group),
 * each sorted by group, whose records the reduce stream reads group by group. A task-parallel
 * plan runs one map task per instruction.
 */
public class BinningExecutionShell extends MapReduceExecutionShell {

    @Override
    public boolean canExecute(ExecutionPlan plan) {
        return plan instanceof DataParallelPlan && !(plan instanceof SortExecutionPlan)
                || plan instanceof TaskParallelPlan && ((TaskParallelPlan) plan).getReduceStream() == null;
    }

    @Override
    protected List<LocInfo> writeInputs(DirectorWork work, JobSpec spec) {
        ExecutionPlan plan = spec.plan;
        if (plan instanceof TaskParallelPlan) {
            spec.mapStream = ((TaskParallelPlan) plan).getMapStream();
            spec.reduceStream = ((TaskParallelPlan) plan).getReduceStream();
            return writeInstructions(work, spec);
        }
        spec.mapStream = ((DataParallelPlan) plan).getMapStream();
        spec.reduceStream = ((DataParallelPlan) plan).getReduceStream();
        return super.writeInputs(work, spec);
    }

    @Override
    protected PlanJob makeJob(String id, JobSpec spec, List<LocInfo> inputs) {
        PlanJob job = new PlanJob(id, user(), spec.plan, inputs, new File(spec.dir, "output").getAbsolutePath(),
                StreamMapTask.class, spec.reduceStream == null ? null : StreamReduceTask.class, reducers(spec.plan));
        putSortSpec(job, spec.plan);
        return job;
    }

    /**
     * The task-parallel plan's tasks: one input of one record (the instruction, or nothing) per
     * task, so that each task runs apart. Mappers that share the data source each read the work's
     * whole input with their instruction, as in process: it is written beside the tasks' inputs.
     */
    public static List<LocInfo> writeInstructions(DirectorWork work, JobSpec spec) {
        addSharedData(spec);
        if (spec.plan instanceof MappersShareDataSource && work.getInputData() != null)
            writeInput(spec, null, work.getInputData());
        List<byte[]> instructions = new ArrayList<byte[]>();
        if (spec.plan instanceof MappersShareDataSource) {
            Tuple2<String, java.util.Collection<InputStream>> ins = ((MappersShareDataSource) spec.plan).getMapperInstructions();
            if (ins != null && ins._2() != null) {
                spec.instructionName = ins._1();
                for (InputStream in : ins._2())
                    instructions.add(bytes(in));
            }
        }
        spec.instructionTarget = DirectorRunner.startNode(spec.mapStream);
        if (spec.instructionName == null) {
            spec.instructionName = "instruction";
            instructions.add(new byte[0]);
        }
        DataModel model = new DataModel.Builder().setFields(new Fields.Builder().addField(
                new Field(spec.instructionName, Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT)).build()).build();
        List<LocInfo> inputs = new ArrayList<LocInfo>();
        for (int i = 0; i < instructions.size(); i++) {
            final OpaqueVal value = new OpaqueVal(ByteBuffer.wrap(instructions.get(i)));
            Record r = new Record() {
                public DataVal getField(int index) {
                    return value;
                }

                public int getNumFields() {
                    return 1;
                }
            };
            File folder = new File(new File(spec.dir, "input"), "task-" + i);
            writeAsbf(new File(folder, "part-00000.asbf"), model, Collections.singletonList(r).iterator());
            FileLocInfo location = new FileLocInfo(folder.getAbsolutePath(), null);
            location.addAttribute("type", "asbf");
            inputs.add(location);
        }
        return inputs;
    }

}
