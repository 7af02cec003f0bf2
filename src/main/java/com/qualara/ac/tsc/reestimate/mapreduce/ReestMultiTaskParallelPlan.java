/*
 * Plans a job in which each mapper gets a contiguous range of target indices.
 * getMapperInstructions counts the ES and ARIMA targets from the container parser, sizes the
 * ranges from the map capacity set by setProperties and the minimum models per job from the
 * settings, and packs each range as an IntArray. getMapStream runs one mapper component on the
 * container channel, and getReduceStream returns null, so no reduce stream is described.
 */
package com.qualara.ac.tsc.reestimate.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Task parallelism: each mapper handles a range of target indices.
 */
public class ReestMultiTaskParallelPlan implements TaskParallelPlan, MappersShareDataSource, JobAware, JobDimension
{
	private final static Logger log = Logger.getLogger(ReestMultiTaskParallelPlan.class);

    private Parameters parameters;
    /**
     * Replaced by setProperties; with the default of 1, a non-empty target list yields a single
     * range.
     */
    private int maxMapCapacity = 1;
    private ContainerChannel containerChannel = null;
    
    private ContainerParser4Reestimate conPar = null;
    private Settings settings = null;

    public ReestMultiTaskParallelPlan(MutableParameters parameters, ContainerChannel containerChannel,
    		Settings settings, ContainerParser4Reestimate conPar)
    {
        this.parameters = parameters;
        this.containerChannel = containerChannel;
        this.settings = settings;
        this.conPar = conPar;
    }

    @Override
    public ExecutionStream getMapStream()
    {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "reest_task_parallel_mapper", "tsc", this.parameters));

		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(streamComponentList));
		builder.setDataConnections( new DataConnections().connect("0", "application") );
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{ mapId("0", containerChannel); }
		};
		builder.setApplicationInputContainers(contMap);

		return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream()
    {
        return null;
    }

    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        int n = conPar.getEsModelTargetList().size() + conPar.getArimaModelTargetList().size();
        int minModelsPerJobs = settings.getMinModelsPerJobs();
        // b: targets per mapper, c: number of mappers
        int b = n / maxMapCapacity;
        int c = 0;
        // When the even share is at or below the minimum, ranges take the minimum size and their
        // count is rounded up: n=10, capacity 4, minimum 3 gives b=2, then b=3 and c=4 ranges of
        // 3, 3, 3 and 1.
        if (b <= minModelsPerJobs) {
            b = minModelsPerJobs;
            // With n of 0 and a positive minimum, c is 0 and no range is produced.
            c = n / b;
            if (n % b != 0) {
                c++;
            }
        }
        else {
            // Otherwise every mapper slot is used and the last range absorbs the remainder: n=103,
            // capacity 4, minimum 10 gives b=25 and ranges ending at 25, 50, 75 and 103.
            c = maxMapCapacity;
        }
        List<ACSerializable> instructors = new ArrayList<ACSerializable>(c);

        for (int i = 0; i < c; i++) {
            int begin = i * b;
            // The last range runs to n so the remainder left by integer division is not lost.
            int end = (i == c - 1) ? n : ((i + 1) * b);

            // Holds the indices begin to end-1, one by one.
            IntArray a = new IntArray(end - begin);
            for (int j = begin; j < end; j++) {
                a.add(j);
            }
            
            instructors.add(a);
        }

        // an extra empty instruction when input or used data is to be output
        TSScoreSettings scoreSettings = settings.getScoreSettings();
        // This extra empty IntArray comes after all range instructions, so its position is c.
        if (scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData())
        	instructors.add(new IntArray());
        
        // All instructions are published under the name "mapInstructions".
        return ComponentUtils.asInstructions("mapInstructions", instructors);
    }

    /**
     * Get the number of targets.
     */
    public int getNumberOfTargets() {
        // Same count as n in getMapperInstructions.
        return conPar.getEsModelTargetList().size() + conPar.getArimaModelTargetList().size();
    }

    @Override
    public Integer getNumMappersHint()
    {
        return null;
    }

    @Override
    public Integer getNumReducersHint()
    {
        return null;
    }

	@Override
	public void setProperties(Properties arg0) {
		if ( log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG) )
			log.debug("JobAware properties: " + arg0);

		ACJobAware jobAware = new ACJobAware(arg0);
		// Must run before getMapperInstructions for this capacity to shape the ranges.
		maxMapCapacity = jobAware.getMaxMapCapacity();
	}

}
