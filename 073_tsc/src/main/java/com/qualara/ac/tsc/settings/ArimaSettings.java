package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.model.BFSharedConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ARIMA: whether models have a constant, the orders of each target, the transfer function of
 * each of its predictors, and outliers at given time points.
 */
public class ArimaSettings extends Settings {
	private boolean includeConst = true;
	private final Map<FieldID, ArimaVarParameter> targetOrders = new HashMap<FieldID, ArimaVarParameter>();
	private final Map<FieldID, Map<FieldID, ArimaVarParameter>> tfOrders = new HashMap<FieldID, Map<FieldID, ArimaVarParameter>>();
	private final Map<FieldID, List<Object[]>> outlierTimePoints = new HashMap<FieldID, List<Object[]>>();

	public ArimaSettings() {
		setModelType(TSModelType.Arima);
	}

	public boolean isIncludeConst() {
		return includeConst;
	}

	public void setIncludeConst(boolean includeConst) {
		this.includeConst = includeConst;
	}

	/**
	 * The orders of a target, or null when none are set (the model is then ARIMA(0,0,0)).
	 */
	public ArimaVarParameter getTargetOrder(FieldID target) {
		return targetOrders.get(target);
	}

	public void setTargetOrder(FieldID target, ArimaVarParameter order) {
		targetOrders.put(target, order);
	}

	/**
	 * The transfer function of a predictor of a target, or null for the default (numerator 0,
	 * differenced as the target).
	 */
	public ArimaVarParameter getTFOrder(FieldID target, FieldID predictor) {
		Map<FieldID, ArimaVarParameter> orders = tfOrders.get(target);
		return orders == null ? null : orders.get(predictor);
	}

	public void setTFOrder(FieldID target, FieldID predictor, ArimaVarParameter order) {
		Map<FieldID, ArimaVarParameter> orders = tfOrders.get(target);
		if (orders == null) {
			orders = new HashMap<FieldID, ArimaVarParameter>();
			tfOrders.put(target, orders);
		}
		orders.put(predictor, order);
	}

	/**
	 * The outliers given for a target: pairs of outlier type and time point index.
	 */
	public List<Object[]> getOutlierTimePoints(FieldID target) {
		List<Object[]> list = outlierTimePoints.get(target);
		return list == null ? new ArrayList<Object[]>() : list;
	}

	public void addOutlierTimePoint(FieldID target, BFSharedConst.OutlierType type, int timePoint) {
		List<Object[]> list = outlierTimePoints.get(target);
		if (list == null) {
			list = new ArrayList<Object[]>();
			outlierTimePoints.put(target, list);
		}
		list.add(new Object[] { type, timePoint });
	}
}
