package com.qualara.ac.srf.encoding;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The encoders the trees work with: a binning encoder per continuous input, whose bin index is
 * the split value, and a categorical encoder with the known categories for each categorical
 * input and a categorical target.
 */
public class SRFEncoding {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	private final DataInformation dataInfo;
	private final VarList varList;
	private final SRFSettings settings;

	public SRFEncoding(DataInformation dataInfo, VarList varList, SRFSettings settings) {
		this.dataInfo = dataInfo;
		this.varList = varList;
		this.settings = settings;
	}

	/**
	 * @return the encoder of each input and of the target, by variable index; variables without
	 * information keep theirs and are left out
	 */
	public Map<Integer, Encoder> getInputsEncoder() {
		Map<Integer, Encoder> encoders = new HashMap<Integer, Encoder>();
		List<Integer> vars = new ArrayList<Integer>(settings.getInputFieldsIndexes());
		vars.add(settings.getTargetFieldIndex());
		for (int index : vars) {
			Variable var = varList.getVar(index);
			if (var.isCategorical()) {
				List<String> cats = dataInfo.getCategories(var.getName());
				if (cats != null && !cats.isEmpty()) {
					List<DataVal> values = new ArrayList<DataVal>();
					for (String c : cats) {
						values.add(var.toDataVal(c));
					}
					encoders.put(index, EncoderFactory.newCatEncoder(values));
				}
			} else if (index != settings.getTargetFieldIndex()) {
				double[] cuts = dataInfo.getCutpoints(var.getName());
				if (cuts != null) {
					encoders.put(index, new BinningEncoder(cuts));
				}
			}
		}
		return encoders;
	}
}
