package com.qualara.ac.tsc.reestimate.mapreduce;

import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a container given to re-estimation: either the TSDP output of the new data alone, or a
 * model container (its TSDP output, data model and the models of its targets).
 */
public class ContainerParser4Reestimate {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final boolean onlyTsdp;
	private TSDPOutput tsdpOutput;
	private ContainerParser modelParser;

	/**
	 * readTimes says whether the TSDP output's time of each time point is read.
	 */
	public ContainerParser4Reestimate(ReadableContainer container, boolean readTimes) {
		container.open();
		int entries = 0;
		for (String name : container.getEntriesSet()) {
			if (!name.startsWith(".")) {
				entries++;
			}
		}
		onlyTsdp = entries <= 1;
		if (onlyTsdp) {
			ContainerReadEntry entry = container.getEntry("TSDPOutput.json");
			tsdpOutput = entry == null ? null : new TSDPOutput(entry.getData(), true, readTimes);
			IOUtils.close(container);
		} else {
			IOUtils.close(container);
			modelParser = new ContainerParser(container);
			tsdpOutput = modelParser.getTsdpOutput();
		}
	}

	public boolean isOnlyTsdp() {
		return onlyTsdp;
	}

	public TSDPOutput getTsdpOutput() {
		return tsdpOutput;
	}

	public List<String> getEsModelTargetList() {
		return modelParser == null ? new ArrayList<String>() : modelParser.getEsModelTargetList();
	}

	public List<String> getArimaModelTargetList() {
		return modelParser == null ? new ArrayList<String>() : modelParser.getArimaModelTargetList();
	}

	/**
	 * The ARIMA targets with their predictors.
	 */
	public Map<String, ArrayList<String>> getArimaModel() {
		return modelParser == null ? new HashMap<String, ArrayList<String>>() : modelParser.getArimaModel();
	}
}
