package com.qualara.ac.output.base;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.common.ClusteringModelType;
import com.qualara.ac.output.common.PCAFactorType;
import com.qualara.ac.output.common.RuleSetModelType;
import com.qualara.ac.output.common.TreeModelType;
import com.qualara.ac.output.common.data.TimeFormat;
import com.qualara.ac.output.publicapi.RequestResponseObjects;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Output user configuration
 * 
 */
public class OutputSettingBase {

	public static final String MODEL_VIZ_VERSION = "1.0.0";
	public static final String DATA_TABLES_VERSION = "1.11.3";
	public static final String ECHART_VERSION = "4.2.0";
	public static final String MODELVIEWER_ASSETS = "/mdlvr/assets/";

	// support CJK text
	private String clientLocale = "en_US";
	// time format for the client to display the time
	private String timeFormat = "HH:mm:ss";
	// date format for the client to display the date
	private String dateFormat = "yyyy-MM-dd";
	// timestamp format for the client to display the timestamp
	private String timestampFormat = "yyyy-MM-dd HH:mm:ss";
	// current timezone for the client.
	private String timeZone = "GMT";
	/**
	 * Null until parse() runs, and each parse() call replaces it. Entry order follows the
	 * artifacts array.
	 */
	protected Map<String, JSONObject> artifactMap;

	// need js to render the model viewer charts
	private boolean needJSchart = true;
	/**
	 * Null until setUUID is called.
	 */
	protected UUID mUUID = null;
	protected String mCallbackActionId = ""; //$NON-NLS-1$
	protected String mModelId = ""; //$NON-NLS-1$
	protected String mCallerToken = "";
	protected boolean mRequireJS = false;
	protected String mHtmlAssetsRootUrl = "";
	protected String mStyle = "carbon";
	protected boolean mBuildForAutoAILeaderboard = false;
	private String mCommonControlHTML = ""; //$NON-NLS-1$
	private String mMeDropDownListHTML = ""; //$NON-NLS-1$
	private String mOpDropDownListHTML = ""; //$NON-NLS-1$
	private int mImageSizeX;
	private int mImageSizeY;
	
	private String chartIdx = null;
	
	

	
	/**
	 * These tables are created on first add, and the getters treat a missing table as empty.
	 */
	private Hashtable<String, String> mLegendHtml;
	private Hashtable<String, RequestResponseObjects.CUSTOM_LEGEND_POSITION> mLocation;
	private Hashtable<String, String> mAfterHtml;
	private Hashtable<String, String> mEchartScripts;
	
	/**
	 * Returns current locale for the client
	 * 
	 * @return
	 */
	public String getClientLocale() {
		// setClientLocale turns underscores into hyphens, so zh_CN becomes zh-CN, but the default
		// en_US is never converted.
		return clientLocale;
	}

	/**
	 * set current locale for the client.
	 * 
	 * @param clientLocale
	 */
	public void setClientLocale(String clientLocale) {
		// to support CJK langs
		this.clientLocale = clientLocale.replace("_", "-");
	}

	public void setUUID(UUID uuid) {
		mUUID = uuid;
	}

	public UUID getUUID() {
		return this.mUUID;
	}

	public void setCommonControlHTML(String htmlStr) {
		this.mCommonControlHTML = htmlStr;
	}

	public String getCommonControlHTML() {
		return this.mCommonControlHTML;
	}

	public void setMeDropDownListHTML(String htmlStr) {
		this.mMeDropDownListHTML = htmlStr;
	}

	public String getMeDropDownListHTML() {
		return this.mMeDropDownListHTML;
	}

	/**
	 * Returns null for any other TimeFormat value. A null argument throws NullPointerException.
	 */
	public String getDateTimeFormat(final TimeFormat timeFormat) {
		if (timeFormat.equals(TimeFormat.date)) {
			return getDateFormat();
		}
		if (timeFormat.equals(TimeFormat.time)) {
			return getTimeFormat();
		}
		if (timeFormat.equals(TimeFormat.timestamp)) {
			return getTimeStampFormat();
		}

		return null;
	}

	/**
	 * Set the time format for returned front end output
	 * 
	 * @param timeFormat
	 */
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	/**
	 * Returns the time format
	 * 
	 * @return
	 */
	public String getTimeFormat() {
		return timeFormat;
	}

	/**
	 * Set the date format for returned front end output
	 * 
	 * @param dateFormat
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Returns the date format
	 * 
	 * @return
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Set the timestamp format for returned front end output
	 * 
	 * @param timestampFormat
	 */
	public void setTimeStampFormat(String timestampFormat) {
		this.timestampFormat = timestampFormat;
	}

	/**
	 * Set the timeZone for returned front end output
	 * 
	 * @param timeZone
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Returns the timestamp format
	 * 
	 * @return
	 */
	public String getTimeStampFormat() {
		return timestampFormat;
	}
	
	/**
	 * Returns the time zone
	 * 
	 * @return
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * if the client don't need the JSChart rendering, js will not be used under
	 * backend. so front end will not have any js usage issue.
	 * 
	 * @return
	 */
	public boolean needJSchart() {
		return needJSchart;
	}

	/**
	 * set it to true if we need the model viewer to render the the charts
	 * 
	 * @param needjs
	 */
	public void setNeedJSchart(Boolean needjs) {
		// The argument is unboxed here, so null throws NullPointerException.
		needJSchart = needjs;

	}

	public String getModelId() {
		return mModelId;
	}

	public void setModelId(String modelId) {
		mModelId = modelId;

	}

	public String getCallerToken() {
		return mCallerToken;
	}

	public void setCallerToken(String callerToken) {
		mCallerToken = callerToken;
	}

	public String getChartStyle() {
		return mStyle;
	}

	public void setChartStyle(String style) {
		mStyle = style;
	}

	public boolean isRequireJS() {
		return mRequireJS;
	}

	public void setRequireJS(boolean requireJS) {
		mRequireJS = requireJS;
	}

	public String getHtmlAssetsRootUrl() {
		return mHtmlAssetsRootUrl;
	}

	public void setHtmlAssetsRootUrl(String htmlAssetsRootUrl) {
		mHtmlAssetsRootUrl = htmlAssetsRootUrl;
	}

	public String getCallbackActionId() {
		return mCallbackActionId;
	}

	public void setCallbackActionId(String callbackActionId) {
		mCallbackActionId = callbackActionId;
	}

	/**
	 * Returns the build for autoai leaderboard flag
	 * 
	 * @return
	 */
	public boolean getBuildForAutoAILeaderboardFlag() {
		return mBuildForAutoAILeaderboard;
	}

	/**
	 * set the build for autoai leaderboard flag
	 * 
	 * @param buildForAutoAILeaderboard
	 */
	public void setBuildForAutoAILeaderboardFlag(
			boolean buildForAutoAILeaderboard) {
		mBuildForAutoAILeaderboard = buildForAutoAILeaderboard;
	}

	/**
	 * parse the output setting JSONObject
	 * 
	 * @param inputSetting
	 */
	public void parse(JSONObject inputSetting) {
		artifactMap = new LinkedHashMap<String, JSONObject>();
		// artifacts is required: if it is absent the loop throws NullPointerException, and each
		// element must be a JSONObject. Entries without a name are skipped. A repeated name
		// overwrites the earlier entry but keeps its original position.
		JSONArray artifact = (JSONArray) inputSetting.get("artifacts");
		for (Object object : artifact) {
			JSONObject outputWidgetSetting = (JSONObject) object;
			String outputWidgetName = (String) outputWidgetSetting.get("name");
			if (outputWidgetName != null) {
				artifactMap.put(outputWidgetName, outputWidgetSetting);
			}
		}
		// The remaining keys are optional, and absent ones keep their current values, so defaults
		// survive. Each present value must be a String, and JSChart a Boolean, or the cast throws
		// ClassCastException.
		if (inputSetting.get("locale") != null) {
			setClientLocale((String) inputSetting.get("locale"));
		}
		if (inputSetting.get("timeFormat") != null) {
			setTimeFormat((String) inputSetting.get("timeFormat"));
		}
		if (inputSetting.get("dateFormat") != null) {
			setDateFormat((String) inputSetting.get("dateFormat"));
		}
		if (inputSetting.get("timestampFormat") != null) {
			setTimeStampFormat((String) inputSetting.get("timestampFormat"));
		}
		if (inputSetting.get("timeZone") != null) {
			setTimeZone((String) inputSetting.get("timeZone"));
		}
		if (inputSetting.get("JSChart") != null) {
			setNeedJSchart((Boolean) inputSetting.get("JSChart"));
		}
	}

	/**
	 * return the artifacts map
	 * 
	 * @return
	 */
	public Map<String, JSONObject> getArtifactMap() {
		return artifactMap;
	}

	// Principal Component Model Settings

	/**
	 * set the pca analysis factor type; no-op in the base class
	 * 
	 * @param type
	 */

	public void setPrincipalCompAnalysisType(PCAFactorType type) {

	}

	/**
	 * Return the pca analysis factor type; UNDEFINED in the base class
	 */
	public PCAFactorType getPrincipalComAnalysisType() {
		// The base class keeps no model-type state. Setters are no-ops and getters return
		// UNDEFINED, so a set value reads back as UNDEFINED unless a subclass overrides the pair.
		return PCAFactorType.UNDEFINED;
	}

	// Cluster Settings

	/**
	 * set the clustering model type; no-op in the base class
	 * 
	 * @param clusterType
	 */

	public void setClusterType(ClusteringModelType clusterType) {

	}

	/**
	 * Return the clustering model type; UNDEFINED in the base class
	 */
	public ClusteringModelType getClusterType() {
		return ClusteringModelType.UNDEFINED;
	}

	// RuleSet settings.

	public void setRulesetModelType(RuleSetModelType modelType) {

	}

	public RuleSetModelType getRulesetModelType() {

		return RuleSetModelType.UNDEFINED;
	}

	// Tree Settings.

	public TreeModelType getTreeModelType() {
		return TreeModelType.UNDEFINED;
	}

	public void setTreeModelType(TreeModelType mTreeType) {

	}

	// Customized Model Setting.

	public void setCustomizedModelString(String modelStr) {

	}

	/**
	 * Return the Customized Model string; empty in the base class
	 */
	public String getCustomizedModelString() {
		// Always empty here, whatever setCustomizedModelString received.
		return "";
	}

	public void addLegendDivForItem(String itemID, String legendhtml, RequestResponseObjects.CUSTOM_LEGEND_POSITION loc) {
		// Both tables are created together, so mLocation is non-null exactly when mLegendHtml is.
		// Hashtable rejects null keys and values, so a null itemID, html or position throws
		// NullPointerException.
		if (mLegendHtml == null) {
			mLegendHtml = new Hashtable<String, String>();
			mLocation = new Hashtable<String, RequestResponseObjects.CUSTOM_LEGEND_POSITION>();
		}

		mLegendHtml.put(itemID, legendhtml);
		mLocation.put(itemID, loc);
	}

	public String getLegendDivHtml(String itemID) {
		String result = "";
		if (mLegendHtml != null) {
			result = mLegendHtml.get(itemID);
		}
		// A missing table or an unknown item both yield an empty string, never null.
		if (result == null) {
			result = "";
		}
		return result;
	}

	public void addAfterDivForItem(String itemID, String afterhtml) {
		if (mAfterHtml == null) {
			// Hashtable rejects nulls, so a null itemID or afterhtml throws NullPointerException.
			mAfterHtml = new Hashtable<String, String>();
		}

		mAfterHtml.put(itemID, afterhtml);
	}

	public String getAfterDivHtml(String itemID) {
		String result = "";
		if (mAfterHtml != null) {
			result = mAfterHtml.get(itemID);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

	public void addEchartScriptForItem(String itemID, String echartScript) {
		if (mEchartScripts == null) {
			mEchartScripts = new Hashtable<String, String>();
		}

		mEchartScripts.put(itemID, echartScript);
	}

	public String getEchartScript(String itemID) {
		String result = "";
		if (mEchartScripts != null) {
			result = mEchartScripts.get(itemID);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Returns the X dimension of the image.
	 * 
	 * @return
	 */
	public int getImageSizeX() {

		// Before setImageSizeX is called this returns 0, not 680.
		if (mImageSizeX < 0) {
			mImageSizeX = 680;
		}
		return mImageSizeX;
	}

	/**
	 * sets the X dimension of the image.
	 * 
	 * @param iImageSizeX
	 */
	public void setImageSizeX(final int iImageSizeX) {

		int imageSizeX = iImageSizeX;
		// Zero and negative widths fall back to 680.
		if (imageSizeX < 1) {
			imageSizeX = 680;
		}

		mImageSizeX = imageSizeX;
	}

	/**
	 * Returns the Y dimension of the image.
	 * 
	 * @return
	 */
	public int getImageSizeY() {
		// Returns 0 until setImageSizeY is called.
		return mImageSizeY;
	}

	/**
	 * sets the Y dimension of the image.
	 * 
	 * @param iImageSizeY
	 */
	public void setImageSizeY(final int iImageSizeY) {

		int imageSizeY = iImageSizeY;
		// Zero and negative heights fall back to 370.
		if (imageSizeY < 1) {
			imageSizeY = 370;
		}
		mImageSizeY = imageSizeY;
	}

	public RequestResponseObjects.CUSTOM_LEGEND_POSITION getLegendLoc(String itemID) {
		if (mLocation != null) {
			return mLocation.get(itemID);
		}
		// TOP is returned only while no legend has been added. After that, an unknown itemID
		// returns null.
		return RequestResponseObjects.CUSTOM_LEGEND_POSITION.TOP;
	}
	
	public String getChartIdx() {
		return chartIdx;
	}

	public void setChartIdx(String chartIdx) {
		this.chartIdx = chartIdx;
	}
	
	public String getOpDropDownListHTML() {
		return this.mOpDropDownListHTML;
	}

	public void setOpDropDownListHTML(String mOpDropDownListHTML) {
		this.mOpDropDownListHTML = mOpDropDownListHTML;
	}	
}
