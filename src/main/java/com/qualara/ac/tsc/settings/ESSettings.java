package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.output.TrendSeasonType;

import java.util.HashMap;
import java.util.Map;

/**
 * Exponential smoothing: the trend and season kinds of the model (none of both when not set is
 * chosen per series by the builder), and per target kinds when the models are built to be
 * re-estimated.
 */
public class ESSettings extends Settings {
	private TrendSeasonType trendType;
	private TrendSeasonType seasonType;
	private TrendSeasonType secondSeasonType = TrendSeasonType.none;
	private boolean build4Reest = false;
	private final Map<FieldID, TrendSeasonType[]> targetTypes = new HashMap<FieldID, TrendSeasonType[]>();

	public ESSettings() {
		setModelType(TSModelType.ES);
	}

	/**
	 * The trend kind, null when the builder chooses.
	 */
	public TrendSeasonType getTrendType() {
		return trendType;
	}

	public void setTrendType(TrendSeasonType trendType) {
		this.trendType = trendType;
	}

	/**
	 * The season kind, null when the builder chooses.
	 */
	public TrendSeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(TrendSeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public TrendSeasonType getSecondSeasonType() {
		return secondSeasonType;
	}

	public void setSecondSeasonType(TrendSeasonType secondSeasonType) {
		this.secondSeasonType = secondSeasonType;
	}

	public boolean isBuild4Reest() {
		return build4Reest;
	}

	public void setBuild4Reest(boolean build4Reest) {
		this.build4Reest = build4Reest;
	}

	/**
	 * The trend and season kinds of one target, or null for the common ones.
	 */
	public TrendSeasonType[] getTargetTypes(FieldID target) {
		return targetTypes.get(target);
	}

	public void setTargetTypes(FieldID target, TrendSeasonType trend, TrendSeasonType season) {
		targetTypes.put(target, new TrendSeasonType[] { trend, season });
	}
}
