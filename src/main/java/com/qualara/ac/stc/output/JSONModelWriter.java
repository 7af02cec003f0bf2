/*
 * Streams one estimation iteration's fitted state to an output stream as a single UTF-8 JSON
 * object through a JsonWriter, whose open and close calls must nest in matching pairs. Scalar
 * fields come first, then the clusters array built from the beta list, then the locations array
 * built from the per-location statistics keyed by location index.
 */
package com.qualara.ac.stc.output;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stc.estimation.EstimationIteration;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Writes one estimated STC model as JSON: theta, log-likelihood, each cluster's coefficients of
 * the time basis, and each location with its cluster (1-based, the most probable) and its
 * cluster probabilities.
 */
public class JSONModelWriter {

	public static void writeModelResultToJson(OutputStream os, STLocations locations,
			EstimationIteration process, STCSettings settings, Parameters parameters) throws IOException {
		// The writer is flushed at the end but never closed, so the caller keeps ownership of the
		// stream.
		Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		JsonWriter json = new JsonWriter(writer, true);
		json.openObject();
		json.field("theta", process.getTheta());
		json.field("logLikelihood", process.getLoglikeValue());
		json.field("numClusters", settings.getClusterNumber());
		json.field("numBasisPolynomials", settings.getBasisPolynomials());
		json.field("clusters").openArray();
		List<double[]> betas = process.getBetas();
		// A null beta list gives an empty clusters array instead of an exception.
		for (int k = 0; betas != null && k < betas.size(); k++) {
			json.openObject().field("cluster", k + 1).field("beta").openArray();
			for (double b : betas.get(k)) {
				json.value(b);
			}
			json.closeArray().closeObject();
		}
		json.closeArray();
		json.field("locations").openArray();
		for (Map.Entry<Integer, STCLocationStatistics> e : process.getLocationInfos().entrySet()) {
			double[] zJ = e.getValue().getzJ();
			// Arg-max over zJ: the strict greater-than keeps the lowest index on ties, so zJ =
			// [0.4, 0.4, 0.2] gives best 0, written as cluster 1.
			int best = 0;
			for (int k = 1; k < zJ.length; k++) {
				if (zJ[k] > zJ[best]) {
					best = k;
				}
			}
			json.openObject();
			// The statistics map key is used as the index into locations for both coordinates.
			json.field("x", locations.getLocation(e.getKey()).getCoordinate(0));
			json.field("y", locations.getLocation(e.getKey()).getCoordinate(1));
			json.field("cluster", best + 1);
			json.field("probabilities").openArray();
			for (double z : zJ) {
				json.value(z);
			}
			json.closeArray().closeObject();
		}
		json.closeArray();
		json.closeObject();
		writer.flush();
	}
}
