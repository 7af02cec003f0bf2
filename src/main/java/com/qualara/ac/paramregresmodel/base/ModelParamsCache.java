/*
 * Caches string results of fitted models under composite keys "TYPE-DIST" or "TYPE-DIST-FRAILTY",
 * each mapping to a map of value type to value. The put methods build the key and merge into any
 * existing inner map. getValue(key) and iterator let callers walk the entries, and the
 * getAFTRLTType, getDistType and getFrailtyDsit parsers split a key back into its enums. AUTO is
 * refused by every put and lookup by enums.
 */
package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.paramregresmodel.base.enums.AFTRLTType;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.FrailtyDistribution;

import java.util.HashMap;
import java.util.Iterator;

public class ModelParamsCache {
	public final static String VALUE_TYPE_LL = "LLValue";
	public final static String VALUE_TYPE_IS_CONVERGENCE = "isConvergence";
	public final static String VALUE_TYPE_CRITERIA = "criteria";

	/**
	 * Outer key is the composite string; each inner map holds entries such as VALUE_TYPE_LL to its
	 * value.
	 */
	private HashMap<String, HashMap> datas = new HashMap<>();
	private final static String SEP = "-";

	public boolean putAFTValue(DistributionType distType, String valueType,
			String value) {

		// AUTO is rejected with false, and nothing is stored.
		if (distType.equals(DistributionType.AUTO)) {
			return false;
		}

		String key = key(AFTRLTType.AFT, distType, null);
		// Reusing the existing inner map keeps earlier value types for the same key; a new one is
		// only created on first use.
		HashMap<String, String> data = datas.get(key);
		if (data == null) {
			data = new HashMap<>();
		}
		data.put(valueType, value);
		datas.put(key, data);

		return true;
	}

	public boolean putRLTValue(DistributionType distType,
			FrailtyDistribution frailtyDsit, String valueType, String value) {
		if (distType.equals(DistributionType.AUTO)) {
			return false;
		}
		String key = key(AFTRLTType.RLT, distType, frailtyDsit);
		HashMap<String, String> data = datas.get(key);
		if (data == null) {
			data = new HashMap<>();
		}
		data.put(valueType, value);
		datas.put(key, data);
		return true;
	}

	public HashMap<String, String> getValue(AFTRLTType aftrltType,
			DistributionType distType, FrailtyDistribution frailtyDsit)
			throws Exception {
		if (distType.equals(DistributionType.AUTO)
				|| aftrltType.equals(AFTRLTType.RLTAFT)) {
			// RLTAFT has no keys of its own, since the put methods store only AFT or RLT.
			throw new Exception("internal error: wrong DistributionType"
					+ " or AFTRLTType, DistributionType=" + distType
					+ ",AFTRLTType=" + aftrltType);
		}

		return datas.get(key(aftrltType, distType, frailtyDsit));
	}

	private String key(AFTRLTType aftrltType, DistributionType distType,
			FrailtyDistribution frailtyDsit) {
		// For example (AFT, WEIBULL, null) gives "AFT-WEIBULL"; a non-null frailty is appended
		// using its string form.
		StringBuffer key = new StringBuffer(aftrltType.name());
		key.append(SEP).append(distType.name());
		if (frailtyDsit != null) {
			key.append(SEP).append(frailtyDsit);
		}
		return key.toString();
	}

	public AFTRLTType getAFTRLTType(String key) {
		String[] subKeys = key.split(SEP);
		if (subKeys[0].equals(AFTRLTType.AFT.name())) {
			return AFTRLTType.AFT;
		} else if (subKeys[0].equals(AFTRLTType.RLT.name())) {
			return AFTRLTType.RLT;
		}

		return null;
	}

	public DistributionType getDistType(String key) {
		String[] subKeys = key.split(SEP);
		// Unknown names, including AUTO, give null.
		if (subKeys[1].equals(DistributionType.EXPONENTIAL.name())) {
			return DistributionType.EXPONENTIAL;
		} else if (subKeys[1].equals(DistributionType.LOGLOGISTIC.name())) {
			return DistributionType.LOGLOGISTIC;
		} else if (subKeys[1].equals(DistributionType.LOGNORMAL.name())) {
			return DistributionType.LOGNORMAL;
		} else if (subKeys[1].equals(DistributionType.WEIBULL.name())) {
			return DistributionType.WEIBULL;
		}

		return null;
	}

	public FrailtyDistribution getFrailtyDsit(String key) {
		String[] subKeys = key.split(SEP);
		// AFT keys have only two parts, so they yield null here.
		if (subKeys.length < 3) {
			return null;
		} else {
			if (subKeys[2].equals(FrailtyDistribution.Gamma.name())) {
				return FrailtyDistribution.Gamma;
			} else if (subKeys[2]
					.equals(FrailtyDistribution.InverseGaussian.name())) {
				return FrailtyDistribution.InverseGaussian;
			}
		}

		return null;
	}

	public HashMap<String, String> getValue(String key) {
		return datas.get(key);
	}

	public Iterator<String> iterator() {
		return datas.keySet().iterator();
	}
}
