package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.HashMap;
import java.util.Map;

/**
 * ARIMA: whether models have a constant, the orders of each target and the transfer function of
 * each of its predictors.
 */
public class ArimaSettings extends Settings {
	private boolean includeConst = true;
	private final Map<FieldID, ArimaVarParameter> targetOrders = new HashMap<FieldID, ArimaVarParameter>();
	private final Map<FieldID, Map<FieldID, ArimaVarParameter>> tfOrders = new HashMap<FieldID, Map<FieldID, ArimaVarParameter>>();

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
}
