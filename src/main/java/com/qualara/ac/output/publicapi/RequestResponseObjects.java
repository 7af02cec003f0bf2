/*
 * Defines the request and response objects of the output public API, together with enums whose
 * toString() gives the lowercase or hyphenated text used on the wire, and two static helpers that
 * turn JSON text into one of these objects and back. A request nests a _ModelSpecFull (algorithm,
 * locale, token, list of _Input) with one or more _RequestedItem, each carrying _FormatOptions
 * that extend _GlobalFormatOptions. A response nests _ResponseItem objects inside a single or
 * multi-item specification. Every nested class has a public no-argument constructor and get/set
 * pairs. Several getters normalize on read, and _Input reads its stream once and caches the text.
 */
package com.qualara.ac.output.publicapi;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.base.util.RepackageInfo;
import com.qualara.ac.output.common.json.parser.JSONParseException;
import com.qualara.ac.output.common.json.parser.Parser;
import com.qualara.ac.output.common.json.parser.SerializeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * Has no instance state of its own; it only groups the nested types, shared constants and the two
 * static JSON helpers.
 */
public class RequestResponseObjects
{
	/**
	 * Each constant's toString() text is the same uppercase word as its name, so name() and
	 * toString() agree for all three.
	 */
	public enum ITEM_CATEGORY {
		EVALUATION("EVALUATION"),
		MODELVIEWER("MODELVIEWER"),
		INTERPRETATION("INTERPRETATION");
		private final String mItemKey;
		ITEM_CATEGORY(String itemCategory) {
			mItemKey = itemCategory;
		}
		public String toString() {
			return mItemKey;
		}
	}

	/**
	 * Supported value for STYLE_TYPES.
	 *
	 */
	public enum STYLE_TYPES {
		/**
		 * toString() differs from name() for several constants, for example CARBONDARK gives
		 * "carbon-dark" and THEMELIGHT gives "theme/light", so matching must use toString().
		 * setStyle accepts "dsx" but stores "dark" for it, so DSX is never the stored style.
		 */
		DARK("dark"),
		DSX("dsx"),
		LIGHT("light"),
		AQUA30("aqua30"),
		BLUE30("blue30"),
		CARBON("carbon"),
		CARBONDARK("carbon-dark"),
		CARBONV10("carbon-v10"),
		CARBONV9("carbon-v9"),
		/**
		 * Both theme values begin with "theme", which is the prefix getMVStyleFilePath tests to
		 * return the "theme/" path.
		 */
		THEMELIGHT("theme/light"),
		THEMEDARK("theme/dark");		
		private final String mValue;
		STYLE_TYPES(String value) {	mValue = value;	}
		public String toString() { return mValue; }
	}


	public enum ITEM_TYPES {
		TABLE("table"),
		CHART("chart");
		private final String mValue;
		ITEM_TYPES(String value) {
			mValue = value;
		}
		public String toString() {
			return mValue;
		}
	}

	/**
	 * Pairs each wire-level format string with a suffix. Every suffix given here is empty, so both
	 * getVmSuffix lookups return an empty string whatever they match.
	 */
	public enum VISUALIZATION_FORMATS {
		IMAGE_JPEG("image/jpeg", ""),
		IMAGE_PNG("image/png", ""),
		HTML_TABLE("html-table", ""),
		DATATABLES_TABLE("datatables-table", ""),
		INTERACTIVE_JS_BRUNEL("interactive-js-brunel", ""),
		HTML_TABLE_ARRAY("html-table-array", ""),
		DATATABLES_TABLE_ARRAY("datatables-table-array", ""),
		INTERACTIVE_JS_BRUNEL_ARRAY("interactive-js-brunel-array", ""),
		HTML_CHART("html-chart", ""),
		HTML_CHART_ARRAY("html-chart-array", "");

		private final String mValue;
		private final String mVmSuffix;
		VISUALIZATION_FORMATS(String value, String vmSuffix) {
			mValue = value;
			mVmSuffix = vmSuffix;
		}
		public String toString() {
			return mValue;
		}
		public String getVmSuffix()
		{
			return mVmSuffix;
		}
		/**
		 * Finds the constant whose text matches the argument's text, ignoring case, which is the
		 * argument itself. A null format throws a NullPointerException from format.toString().
		 */
		public static String getVmSuffix(VISUALIZATION_FORMATS format)
		{
			for(VISUALIZATION_FORMATS visFormat : VISUALIZATION_FORMATS.values())
				if(visFormat.toString().equalsIgnoreCase(format.toString()))
					return visFormat.getVmSuffix();
			return "";
		}
		/**
		 * Same lookup from a raw string, for example "IMAGE/PNG" matches IMAGE_PNG. A null or
		 * unmatched string makes every equalsIgnoreCase call false, so "" is returned.
		 */
		public static String getVmSuffix(String format)
		{
			for(VISUALIZATION_FORMATS visFormat : VISUALIZATION_FORMATS.values())
				if(visFormat.toString().equalsIgnoreCase(format))
					return visFormat.getVmSuffix();
			return "";
		}
	}

	/**
	 *	Necessary to override position of legend
	 *
	 */
	public enum CUSTOM_LEGEND_POSITION {
		TOP("top"),
		RIGHT("right"),
		BOTTOM("bottom");
		/**
		 * These lowercase values are what _RequestedItem.setAdditional and
		 * _ResponseItem.setAdditionalInfo store alongside their extra legend text.
		 */
		private final String mLocation;
		CUSTOM_LEGEND_POSITION(String location) {
			mLocation = location;
		}
		public String toString() {
			return mLocation;
		}
	}

    /**
     * 100 * 1000 * 1000 = 100,000,000 is well below Integer.MAX_VALUE, so the int product does not
     * overflow. getInputStreamContents checks its running count of characters read against this
     * limit.
     */
    public static final int MAX_INPUT_SIZE = 100 * 1000 * 1000; // inputs must be smaller than this many characters

	/**
	 *	The supported formats for the InputType in _Input.
	 *
	 */
	public enum INPUT_TYPE
	{
		/**
		 * _Input keeps its type as a plain String rather than this enum, so matches against these
		 * constants must compare toString() values. Some values differ from the constant name,
		 * such as GRAPHICS_XML giving "graphicsxml" and DATAMODEL giving "data_model".
		 */
		PMML("pmml"),
		STATXML("statxml"),
		MOKSHA_JSON("moksha_json"),
		OXML("oxml"),
		SPV("spv"),
		VISUALIZATION_JSON("visualization_json"),
		INIT_JSON("init_json"),
		PMML_CONTAINER("pmml_container"),
		GRAPHICS_XML("graphicsxml"),
		STATXML_CONTAINER("statxml_container"),
		SIMUEVALXML("simuevalxml"),
		PIPELINEJSON("pipelinejson"),
		SIMU_OUT_JSON("simu_out_json"),
		STATS_JSON("stats_json"),
		DATAMODEL("data_model");

		private final String mType;
		INPUT_TYPE(String type)
		{
			mType = type;
		}
		public String toString()
		{
			return mType;
		}
	}

	/**
	 * toObject is used only for its runtime class, so it must be non-null and its own field values
	 * are ignored. The result is whatever Parser.processObject builds for that class from the
	 * parsed JSON. Parse errors propagate as JSONParseException or IOException.
	 */
	static public Object marshalJsonStringToJavaObject(Object toObject, String fromJsonString) throws JSONParseException, IOException
	{
		com.ibm.json.java.JSONObject json = JSONObject.parse(fromJsonString);
		Object object = Parser.processObject(toObject.getClass(), json);
		return object;
	}

	static public String marshalJavaObjectToJsonString(Object fromObject) throws
			IOException, JSONParseException
	{
		// A null object yields a null string rather than an error, and the serializer is never
		// called.
		if(null == fromObject)
			return null;

		// Passes the runtime class rather than a declared type, so serialization follows the
		// object's concrete class.
		String jsonString = SerializeUtil.processObject(fromObject, fromObject.getClass()).serialize();

		return jsonString;
	}

	private static final String insecureHTTP = "http:";
	private static final String secureHTTP = "https:";

	/**
	 * Describes one input by a type string plus either a uri or an InputStream. Stream text is
	 * read on demand and cached.
	 */
	public static class _Input
	{
		private String mType = "";
		private String mUri = "";
		private String mName = "";
		private InputStream mInputStream = null;
		private String mInputStreamContents = null; // read-- and cached-- InputStream
		/**
		 * Set only after a complete, successful read. While it is false, each call to
		 * getInputStreamContents reads from the stream again.
		 */
		private boolean mHaveRealizedContents = false;
		
		/** Need a no-argument constructor because of the Parser class */
		public _Input()
		{
		}

		/**
		 * Stores the arguments as given, nulls included. The stream stays null, so
		 * getInputStreamContents returns null for a uri-only input.
		 */
		public _Input(String type, String uri, String name)
		{
			this();
			mType = type;
			mUri = uri;
			mName = name;
		}

		public _Input(String type, String uri)
		{
			this(type, uri, "");
		}

		/**
		 * @param type input type
		 * @param IS stream holding the input contents
		 */
		public _Input(String type, InputStream IS)
		{
			// A stream-based input gets an empty uri and name. The uri still appears, empty, in
			// the size-limit error message.
			this(type, "", "");
			mInputStream = IS;
		}

		public String getType() { return mType; }
		public void setType(String type) { mType = type; }

		public String getUri() { return mUri; }
		public void setUri(String uri) { mUri = uri; }

		public String getName() { return mName; }
		/**
		 * Despite the parameter name, this sets the name field, not the uri.
		 */
		public void setName(String URI) { mName = URI; }

		public InputStream getInputStream() { return mInputStream; }
		public void setInputStream(InputStream iS) { mInputStream = iS; }

		/**
		 * checks for the existence of the inputstream with valid contents and acts accordingly
		 * @return string of the inputstream contents or null
		 * Denotes successful read by setting mInputStreamContents
		 */
		public String getInputStreamContents()
		{
			// Without a stream the result is null even when a uri is set, because this method
			// never reads the uri.
			if (null == mInputStream)
			{
				return null;
			}

			if (!mHaveRealizedContents)
			{
				StringBuilder stringBuilder = new StringBuilder();
		 		try
				{
                    // Decodes the stream as UTF-8 regardless of the platform default charset.
                    Reader in = new InputStreamReader(this.getInputStream(), "UTF-8");
                    // Reads up to 8,192 characters per call. Larger inputs take several loop
                    // passes.
                    final int kBufferSize = (1024 * 8);
					char[] cbuf = new char[kBufferSize];
                    int nRead = in.read(cbuf);
                    int totalBytesRead = nRead;
					// read() returns -1 at end of stream, which ends the loop. A 0 return would
					// end it too.
					while (nRead > 0)
					{
						stringBuilder.append(cbuf, 0, nRead);
                        nRead = in.read(cbuf);
                        totalBytesRead += nRead;
                        // The count is in characters read, checked after each read. With the
                        // 100,000,000 limit, the read that pushes the total past it stops the loop
                        // at once, with at most one extra 8,192-character chunk already appended.
                        if (totalBytesRead > MAX_INPUT_SIZE)
                        {
                            LogUtils.getInstance().setErrorCode(413)
                                .logError("Input file size for " + mType + " input (" + mUri + ") exceeds maximum allowed (" + MAX_INPUT_SIZE + ")");
                            // Returns before caching, so mHaveRealizedContents stays false and the
                            // partly built text is dropped.
                            return null;
                        }
					}
					// Caches the text and sets the flag. Later calls return this same string
					// without touching the stream.
					mInputStreamContents = stringBuilder.toString();
					mHaveRealizedContents = true;
				}
				catch (IOException e)
				{
					// After logging, the flag stays false and the method falls through to return
					// the cached field, which is still null on a first failed read.
					LogUtils.getInstance().logError(e.getMessage());
				}

			}
			return mInputStreamContents;
		}

	}

	/**
	 * ModelSpec definition used by all app actions that do not specify inputs (uri).
	 *
	 */
	public static class _ModelSpec
	{
		/** Algorithm name */
		private String mAlgorithm;
		/** Locale */
		private String mLocale;
		/** caller authorization Token */
		private String mCallerToken;
		
		/**
		 * All three fields start as empty strings, unlike the other constructors, which leave
		 * locale and token null.
		 */
		public _ModelSpec()
		{
			mAlgorithm = "";
			mLocale = "";
			mCallerToken = "";
		}

		public _ModelSpec(String algorithm)
		{
			mAlgorithm = algorithm;
			// Locale and token are explicitly null here. Their getters pass null through because
			// the percent check requires a non-null value.
			mLocale = null;
			mCallerToken = null;
		}

		/**
		 * mCallerToken is never assigned here, so it keeps the default null.
		 */
		public _ModelSpec(String algorithm, String locale)
		{
			mAlgorithm = algorithm;
			mLocale = locale;
		}

		public String getAlgorithm() { 
			// Any algorithm text containing a percent sign is reported as ""; for example "%X%"
			// yields "", while "abc" is returned as is. The stored field is not changed.
			if(null != mAlgorithm && mAlgorithm.contains("%")) {
				return ""; //env variable not set
			}
			return mAlgorithm; 
		}
		public void setAlgorithm(String algorithm) { mAlgorithm = algorithm; }

		public String getLocale() {
			if(null != mLocale && mLocale.contains("%")) {
				return ""; //env variable not set
			}
			return mLocale;
		}
		public void setLocale(String locale) { mLocale = locale; }
		
		public String getCallerToken() {
			if(null != mCallerToken && mCallerToken.contains("%")) {
				return ""; //env variable not set
			}
			return mCallerToken;
		}
		public void setCallerToken(String token) { mCallerToken = token; }
	}

	/**
	 * ModelSpec definition used by all app actions that specify inputs (uri).
	 *
	 */
	public static class _ModelSpecFull extends _ModelSpec
	{
		/**
		 * Starts as an empty list. The constructors and setInputs replace it with the caller's
		 * list reference, so getInputs returns that same live list.
		 */
		private List<_Input> mInputs = new ArrayList<_Input>();
		private String mModelId;
		private String mActionId;
		private String mContainerItemId;

		/**
		 * The implicit super() call leaves algorithm, locale and token as "". Model, action and
		 * container ids stay null until set.
		 */
		public _ModelSpecFull() {}

		public _ModelSpecFull(String algorithm, List<_Input> inputs)
		{
			super(algorithm);
			mInputs = inputs;
		}

		public _ModelSpecFull(String algorithm, String locale, List<_Input> inputs)
		{
			super(algorithm, locale);
			mInputs = inputs;
		}

		public List<_Input> getInputs() { return mInputs; }
		public void setInputs(List<_Input> inputs) { mInputs = inputs; }

		public String getModelId() { return mModelId; }
		public void setModelId(String modelId) { mModelId = modelId; }

		public String getActionId() { return mActionId; }
		public void setActionId(String actionId) { mActionId = actionId; }

		public String getContainerItemId() { return mContainerItemId; }
		public void setContainerItemId(String id) { mContainerItemId = id; }

	}


	public static final String DEFAULT_HTML_ASSETS_ROOT_URL = "";
	public static final int DEFAULT_IMAGE_VISUALIZATION_WIDTH = 680;
	
	// default image width used when RequireJS (notebook) is requested
	public static final int DEFAULT_IMAGE_VISUALIZATION_WIDTH_NOTEBOOK = 540;
	
	public static final int DEFAULT_IMAGE_VISUALIZATION_HEIGHT = 370;  

	/**
	 * GlobalFormatOptions definition used in all app actions.
	 *
	 */
	public static class _GlobalFormatOptions
	{
		/** Image Visualization (pie, bar, ...) size
		 * Also note that the default DEFAULT_IMAGE_VISUALIZATION_HEIGHT will also be used.  */
		private int mImageSizeX;
		private int mImageSizeY;
		
		/** Flag ("yes"/"true" or "no"/"false") to request HTML page elements */
		private String mHtmlPageElements;
		
		/** HTML include method */
		private String mHtmlIncludeMethod;
		
		/** URL to static html assets required to view HTML visualizations */
		private String mHtmlAssetsRootUrl;
		
		/** Style and Style file path */
		private String mStyle;
		
		/** Default visualization id */
		private String mDefaultVisId;
		
		/** Flag that indicates that RequireJS should be used to
		 * reference the ModelViewer JS file */
		private boolean mRequireJS;
		
		/** Flag that indicates offline mode */
		private boolean mIsOffline;
		
		/** Flag that indicates file content should be saved */
		private boolean mSaveFileContent; //defaults to false

		/**
		 * -1 image sizes mean "not set". getImageSizeX fills in the width on its first call, but
		 * getImageSizeY does no defaulting, so the height stays -1 until setImageSizeY is called.
		 * The empty page-elements value makes useHtmlPageElements false.
		 */
		public _GlobalFormatOptions()
		{
			mImageSizeX = -1;
			mImageSizeY = -1;
			mHtmlPageElements = "";
			mHtmlAssetsRootUrl = "";
			mStyle = STYLE_TYPES.CARBON.toString();
			mDefaultVisId = "";
			mHtmlIncludeMethod = "global";
			mHtmlResultsFormat = "full";
			mRequireJS = false;
			mIsOffline = false;
			mSaveFileContent = false;
		}
		
		/**
		 * Stores sizes, style and page-elements flag without the defaulting or validation the
		 * setters apply, so a style such as "dsx" is kept verbatim. htmlAssetsRootUrl must be
		 * non-null because replaceAll is called on it. mSaveFileContent keeps its default false.
		 */
		public _GlobalFormatOptions(int imageSizeX,
										int imageSizeY,
										String htmlPageElements,
										String htmlAssetsRootUrl, 
										String htmlIncludeMethod,
										String htmlResultsFormat,
										String style,
										String defaultVisId,
										boolean requireJS,
										boolean isOffline) 
		{
			mImageSizeX = imageSizeX;
			mImageSizeY = imageSizeY;
			mHtmlPageElements = htmlPageElements;
			mHtmlAssetsRootUrl = htmlAssetsRootUrl.replaceAll(insecureHTTP, secureHTTP);
			mHtmlIncludeMethod = htmlIncludeMethod;
			mHtmlResultsFormat = htmlResultsFormat;
			mStyle = style;
			mDefaultVisId = defaultVisId;
			mRequireJS = requireJS;
			mIsOffline = isOffline;
		}
		
		/**
		 * Identical to the ten-argument constructor except that it also sets the save-file-content
		 * flag.
		 */
		public _GlobalFormatOptions(int imageSizeX,
										int imageSizeY,
										String htmlPageElements,
										String htmlAssetsRootUrl,
										String htmlIncludeMethod,
										String htmlResultsFormat,
										String style,
										String defaultVisId,
										boolean requireJS,
										boolean isOffline,
										boolean saveFileContent) 
		{
			mImageSizeX = imageSizeX;
			mImageSizeY = imageSizeY;
			mHtmlPageElements = htmlPageElements;
			mHtmlAssetsRootUrl = htmlAssetsRootUrl.replaceAll(insecureHTTP, secureHTTP);
			mHtmlIncludeMethod = htmlIncludeMethod;
			mHtmlResultsFormat = htmlResultsFormat;
			mStyle = style;
			mDefaultVisId = defaultVisId;
			mRequireJS = requireJS;
			mIsOffline = isOffline;
			mSaveFileContent = saveFileContent;
		}


		/**
		 * Resolves a negative width on first read and stores it. For example, the default
		 * constructor followed by setRequireJS(true) and then getImageSizeX() stores and returns
		 * 540; without RequireJS it gives 680. A stored 0 is not negative and is returned as 0.
		 */
		public int getImageSizeX() { 
			if(mImageSizeX < 0) {
				if(mRequireJS == false)
					mImageSizeX = DEFAULT_IMAGE_VISUALIZATION_WIDTH;
				else
					mImageSizeX = DEFAULT_IMAGE_VISUALIZATION_WIDTH_NOTEBOOK;
			}
			return mImageSizeX;
		}
		
		/**
		 * Any value below 1 is replaced by a default chosen from mRequireJS at the time of the
		 * call. setImageSizeX(0) followed by setRequireJS(true) therefore keeps 680, not 540.
		 */
		public void setImageSizeX(int val) { 
			if (val < 1) {
				if(mRequireJS == false)
					val = DEFAULT_IMAGE_VISUALIZATION_WIDTH;
				else
					val = DEFAULT_IMAGE_VISUALIZATION_WIDTH_NOTEBOOK;
			}
			mImageSizeX = val; 
		}
		
		/**
		 * Returns the stored value unchanged, so -1 from the no-argument constructor or a raw
		 * constructor value comes back as is.
		 */
		public int getImageSizeY() { 
			return mImageSizeY; 
		}
		
		public void setImageSizeY(int val) { 
			// 0 or any negative height becomes 370.
			if (val < 1) 
				val = DEFAULT_IMAGE_VISUALIZATION_HEIGHT;
			mImageSizeY = val;
		}

		public boolean useHtmlPageElements() 
		{
			// True only for "yes" or "true" in any case. The field must be non-null, which the
			// default constructor and the setter ensure but the full constructors take from the
			// caller.
			return mHtmlPageElements.equalsIgnoreCase("yes") || mHtmlPageElements.equalsIgnoreCase("true") ;
		}
		public String getHtmlPageElements() { return mHtmlPageElements; }
		public void setHtmlPageElements(String val) { 
			// null or any text other than yes/true/no/false in any case becomes "yes". For example
			// "maybe" is stored as "yes", while "FALSE" is kept as "FALSE" and reads as false in
			// useHtmlPageElements.
			if (val == null || (!val.equalsIgnoreCase("yes") && !val.equalsIgnoreCase("true") 
										&& !val.equalsIgnoreCase("no") && !val.equalsIgnoreCase("false"))) 
				val = "yes";
			mHtmlPageElements = val; 
		}
		public static String getDefaultHtmlPageElementsSetting()
		{
			// Matches the value setHtmlPageElements falls back to for invalid input.
			String returnString = "yes";
			return returnString;
		}
		
		/**
		 * Declared after the constructors, but it is an instance field, so its position does not
		 * affect when the constructors assign it.
		 */
		private String mHtmlResultsFormat;
		
		public String getHtmlIncludeMethod() {return mHtmlIncludeMethod;}
		public void setHtmlIncludeMethod(String htmlIncludeMethod) {mHtmlIncludeMethod = htmlIncludeMethod;}
		
		public String getHtmlResultsFormat() { return mHtmlResultsFormat; }
		public void setHtmlResultsFormat(String str) { mHtmlResultsFormat = str; } 
		
		public String getHtmlAssetsRootUrl() { return mHtmlAssetsRootUrl; }
		/**
		 * Applies the same http-to-https rewrite as the constructors. A null argument throws a
		 * NullPointerException.
		 */
		public void setHtmlAssetsRootUrl(String val) { mHtmlAssetsRootUrl = val.replaceAll(insecureHTTP, secureHTTP); }
		/**
		 * With changeSecHttp false the URL is stored exactly as given, so an http URL, such as the
		 * one getDefaultHtmlAssetsRootUrlSetting may return, survives unchanged.
		 */
		public void setHtmlAssetsRootUrl(String val, boolean changeSecHttp) 
		{
			if(changeSecHttp)
			{
				mHtmlAssetsRootUrl = val.replaceAll(insecureHTTP, secureHTTP);
			}
			else
			{
				mHtmlAssetsRootUrl = val;
			}
		} 
		/**
		 * @return the DEFAULT_HTML_ASSETS_ROOT_URL value, or a local development URL when LOCAL_DEV_BUILD is set.
		 */
		public static String getDefaultHtmlAssetsRootUrlSetting()
		{
			String returnString = DEFAULT_HTML_ASSETS_ROOT_URL;
			// Only the presence of the environment variable matters; any value, even an empty one,
			// switches to the development URL. This value is returned without the https rewrite.
			if(null != System.getenv("LOCAL_DEV_BUILD"))
			{
				returnString = "http://localhost:9000";
			}
			return returnString;
		}
		public static int getDefaultImageSizeXSetting()
		{
			return DEFAULT_IMAGE_VISUALIZATION_WIDTH;
		}
		public static int getDefaultImageSizeXSettingForNotebook()
		{
			return DEFAULT_IMAGE_VISUALIZATION_WIDTH_NOTEBOOK;
		}
		
		public static int getDefaultImageSizeYSetting()
		{
			return DEFAULT_IMAGE_VISUALIZATION_HEIGHT;
		}
		
		public String getStyle() 
		{
			return mStyle;
		}

		public String getMVStyleFilePath()
		{
			// The test is case-sensitive, so it relies on setStyle having normalized the text.
			// "theme/dark" gives "theme/", and "carbon" gives "".
			if(mStyle.startsWith("theme"))
				return "theme/";
			else
				return "";
		}

		public void setStyle(String thestr) {
			// Matches case-insensitively against each style's wire text and stores the canonical
			// lowercase form; for example "Carbon-Dark" becomes "carbon-dark". "dsx" is stored as
			// "dark", and any unknown text falls back to "light", not the constructor default
			// "carbon". A null argument throws a NullPointerException.
			if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.LIGHT.toString()))
				mStyle = STYLE_TYPES.LIGHT.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.DARK.toString()))
				mStyle = STYLE_TYPES.DARK.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.DSX.toString()))
				mStyle = STYLE_TYPES.DARK.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.AQUA30.toString()))
				mStyle = STYLE_TYPES.AQUA30.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.BLUE30.toString()))
				mStyle = STYLE_TYPES.BLUE30.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.CARBON.toString()))
				mStyle = STYLE_TYPES.CARBON.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.CARBONDARK.toString()))
				mStyle = STYLE_TYPES.CARBONDARK.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.CARBONV9.toString()))
				mStyle = STYLE_TYPES.CARBONV9.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.CARBONV10.toString()))
				mStyle = STYLE_TYPES.CARBONV10.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.THEMELIGHT.toString()))
				mStyle = STYLE_TYPES.THEMELIGHT.toString();
			else if(0 == thestr.compareToIgnoreCase(STYLE_TYPES.THEMEDARK.toString()))
				mStyle = STYLE_TYPES.THEMEDARK.toString();
			else
				mStyle = STYLE_TYPES.LIGHT.toString();
		}

		public String getDefaultVisId() { return mDefaultVisId; }
		public void setDefaultVisId(String val) { mDefaultVisId = val; }
		
		public boolean getRequireJS() { return mRequireJS; }
		public void setRequireJS(boolean val) { mRequireJS = val; }

		public boolean getIsOffline() { return mIsOffline; }
		public void setIsOffline(boolean val) { mIsOffline = val; }

		public boolean needSaveFileContent() { return mSaveFileContent; }
		/**
		 * Only the eleven-argument constructor and this setter can turn the flag on; every other
		 * path leaves it false.
		 */
		public void setmSaveFileContent(boolean val) { mSaveFileContent = val; }
	}

	/**
	 * FormatOptions definition used in all app actions.
	 * This is used by _RequestedItem
	 *
	 */
	public static class _FormatOptions extends _GlobalFormatOptions
	{
		/** Format of the visualization (image, ...) JSON, HTML, JPEG, ... */
		private String mFormat;

		/** caller authorization Token */
		private String callerToken;

		/** JSON representation of TableSorting[] */
		private String tableSortJson;
		
		/**  Instance designator of a single item obtained via request */
		private int mInstance;
	
		/**
		 * Chains to the format-only constructor with an empty format, so sizes are defaulted the
		 * same way.
		 */
		public _FormatOptions()
		{
			this("");
		}

		public _FormatOptions(String format) {
			this(format,-1,-1);
		}

		/**
		 * The implicit super() runs first, so style is "carbon" and mRequireJS is false when the
		 * setters run. For example, new _FormatOptions("image/png") passes -1 and -1, giving a
		 * width of 680 and a height of 370.
		 */
		public _FormatOptions(String format, int imageSizeX, int imageSizeY)
		{
			mFormat = format;
			setImageSizeX(imageSizeX);
			setImageSizeY(imageSizeY);
			// This token is separate from _ModelSpec's token and, unlike it, is returned without
			// the percent-sign filtering.
			this.callerToken = "";
			this.tableSortJson = "";
			mInstance = 0;
		}

		public String getFormat() 
		{ 
			return mFormat; 
		}
		
		public void setFormat(String format) 
		{ 
			mFormat = format; 
		}

		public String getCallerToken()
		{
			return callerToken;
		}
		public void setCallerToken(String val)
		{
			callerToken = val;
		}

		public String getTableSortJson()
		{
			return tableSortJson;
		}
		
		public void setTableSortJson(String val)
		{
			tableSortJson = val;
		}
		
		public int getInstance() 
		{
			// Starts at 0 from every constructor in this class.
			return mInstance;
		}
		
		public void setInstance(int val) 
		{ 
			mInstance = val;
		}
	}

	/**
	 * Requested item definition.
	 */
	public static class _RequestedItem
	{
		/** ID of the item requested  */
		private String mId;
		
		/**  category of the requested item */
		private ITEM_CATEGORY mCategory;

		/** Format options */
		private _FormatOptions mFormatOptions;

		private String mLegendLocInfo;

		/** Custom legend location setting - Necessary to override position of legend*/
		private CUSTOM_LEGEND_POSITION mLegendLoc;

		/**
		 * Leaves category, legend text and legend position null. Only the id and a default
		 * _FormatOptions are set.
		 */
		public _RequestedItem()
		{
			mId = "";
			mFormatOptions = new _FormatOptions();
		}

		public _RequestedItem(String id, _FormatOptions formatOptions)
		{
			// Defaults the category to MODELVIEWER when none is given.
			this(id, ITEM_CATEGORY.MODELVIEWER, formatOptions);
		}
		
		
		public _RequestedItem(String id, ITEM_CATEGORY category, _FormatOptions formatOptions)
		{
			// Sets the legend text to "" but leaves the legend position null until setAdditional
			// is called.
			mId = id;
			mCategory = category;
			mFormatOptions = formatOptions;
			mLegendLocInfo = "";
		}

		public String getId() { return mId; }

		public void setId(String id) { mId = id; }

		public ITEM_CATEGORY getCategory() { return mCategory; }

		public void setCategory(ITEM_CATEGORY category) { mCategory = category; }
		
		public _FormatOptions getFormatOptions() { return mFormatOptions; }

		public void setFormatOptions(_FormatOptions formatOptions) { mFormatOptions = formatOptions; }
		
		
		/**
		 * Sets the legend text and position together. getAdditionalStr and getLegendLoc read them
		 * back separately.
		 */
		public void setAdditional(String strVal, CUSTOM_LEGEND_POSITION pos){
			mLegendLocInfo = strVal;
			mLegendLoc = pos;
		}
		
		public String getAdditionalStr(){ return mLegendLocInfo; }
		public CUSTOM_LEGEND_POSITION getLegendLoc() { return mLegendLoc; }
	}

	/**
	 * RequestedVisualizationSpec definition for a single requested item
	 *
	 */
	public static class _RequestedVisualizationSpec
	{
		/** Contains the model ID and the list of inputs  */
		private _ModelSpecFull mModelSpecification;

		/** The visualization item to obtain  */
		private _RequestedItem mRequestedItem;

		public _RequestedVisualizationSpec()
		{
			// Both parts start as default objects, so a freshly built spec has an empty input list
			// and a default requested item rather than nulls.
			mModelSpecification = new _ModelSpecFull();
			mRequestedItem = new _RequestedItem();
		}

		public _RequestedVisualizationSpec(_ModelSpecFull modelSpecification, _RequestedItem requestedItem)
		{
			mModelSpecification = modelSpecification;
			mRequestedItem = requestedItem;
		}

		public _ModelSpecFull getModelSpecification() { return mModelSpecification; }
		public void setModelSpecification(_ModelSpecFull modelSpecification) { mModelSpecification = modelSpecification; }
		
		public _RequestedItem getRequestedItem() { return mRequestedItem; }
		public void setRequestedItem(_RequestedItem requestedItem) { mRequestedItem = requestedItem; }		
	}

	/**
	 * RequestedVisualizationsSpec definition for multiple requested items
	 *
	 */
	static public class _RequestedVisualizationsSpec
	{
		/** Contains the model ID, the list of inputs  */
		private _ModelSpecFull mModelSpecification;

		/** The visualization items to obtain  */
		private List<_RequestedItem> mRequestedItems = new ArrayList<_RequestedItem>();

		/** Default formatOptions information for a set of requested visualizations. */
		private _GlobalFormatOptions mGlobalFormatOptions = new _GlobalFormatOptions();
		
		/** Supplementary information for the REST response */
		private RepackageInfo mRepackageInfo;

		/**
		 * Stays null unless set with setItemIDsForCommon; the third constructor does not touch it
		 * either.
		 */
		private List<String> mItemIDsForCommon;

		public _RequestedVisualizationsSpec()
		{
			// The requested-item list and global options come from their field initializers. The
			// repackage info stays null.
			mModelSpecification = new _ModelSpecFull();
			mItemIDsForCommon = null;
		}

		public _RequestedVisualizationsSpec(_ModelSpecFull modelSpecification, List<_RequestedItem> requestedItems)
		{
			mModelSpecification = modelSpecification;
			mRequestedItems = requestedItems;
			mItemIDsForCommon = null;
		}

		public _RequestedVisualizationsSpec(_ModelSpecFull modelSpecification, 
				List<_RequestedItem> requestedItems,  _GlobalFormatOptions globalOptions)
		{
			mModelSpecification = modelSpecification;
			mRequestedItems = requestedItems;
			// Replaces the default global options created by the field initializer with the
			// caller's object.
			mGlobalFormatOptions = globalOptions;
		}

		public _ModelSpecFull getModelSpecification() { return mModelSpecification; }

		public void setModelSpecification(_ModelSpecFull modelSpecification) { mModelSpecification = modelSpecification; }

		public List<_RequestedItem> getRequestedItems() { return mRequestedItems; }

		public void setRequestedItems(List<_RequestedItem> requestedItems) { mRequestedItems = requestedItems; }

		public _GlobalFormatOptions getGlobalFormatOptions() { return mGlobalFormatOptions; }

		public void setGlobalFormatOptions( _GlobalFormatOptions gFormatOptions ) { mGlobalFormatOptions = gFormatOptions; }

		public void setRepackageInfo(RepackageInfo result) {mRepackageInfo = result;}
		public RepackageInfo getRepackageInfo(){return mRepackageInfo;}

		public void setItemIDsForCommon(List<String> val) {mItemIDsForCommon = val;}
		public List<String> getItemIDsForCommon(){return mItemIDsForCommon;}

	}

	/**
	 *
	 * RequestedVisualizationsForCanvasSpec definition
	 *
	 */
	static public class _RequestedVisualizationsForCanvasSpec
	{
		/** Contains the model ID, the list of inputs  */
		private _ModelSpecFull mModelSpecification;

		/** format options for the requested visualizations. */
		private _GlobalFormatOptions mGlobalFormatOptions = new _GlobalFormatOptions();
		
		/** Project GUID */
		private String mProjectGUID;

		public _RequestedVisualizationsForCanvasSpec()
		{
			// The global options come from the field initializer. The project GUID starts empty.
			mModelSpecification = new _ModelSpecFull();
			mProjectGUID = "";
		}

		public _RequestedVisualizationsForCanvasSpec(_ModelSpecFull modelSpecification, _GlobalFormatOptions globalOptions)
		{
		    // Delegates with an empty project GUID.
		    this(modelSpecification, globalOptions, "");
		}

		
		public _RequestedVisualizationsForCanvasSpec(_ModelSpecFull modelSpecification, _GlobalFormatOptions globalOptions, String projectGUID)
		{
			mModelSpecification = modelSpecification;
			mGlobalFormatOptions = globalOptions;
			mProjectGUID = projectGUID;
		}

		public _ModelSpecFull getModelSpecification() { return mModelSpecification; }

		public void setModelSpecification(_ModelSpecFull modelSpecification) { mModelSpecification = modelSpecification; }

		public _GlobalFormatOptions getGlobalFormatOptions() { return mGlobalFormatOptions; }

		public void setGlobalFormatOptions( _GlobalFormatOptions gFormatOptions ) { mGlobalFormatOptions = gFormatOptions; }
		
		public String getProjectGUID() { return mProjectGUID; }
		public void setProjectGUID(String guid) {mProjectGUID = guid; }
	}



	/**
	 * RequestedVisualizationsForAutoModelSpec definition
	 *
	 */
	static public class _RequestedVisualizationsForAutoModelSpec
	{
		/** List of model inputs  */
		private List<_AutoModelInput> mModels;
		
		/** Action ID of the processing to perform */
		private String mActionId;
		
		/** Requested evaluation metrics */
		private String mEvaluationMetrics;
				
		/** Global Format options for the requested visualizations. */
		private _GlobalFormatOptions mGlobalFormatOptions = new _GlobalFormatOptions();

		private String locale;

		private String callerToken;
		
		private String projectGUID;
		
		public _RequestedVisualizationsForAutoModelSpec()
		{
			// Starts with an empty model list and empty strings. The action id stays null.
			mModels = new ArrayList<_AutoModelInput>();
			locale = "";
			callerToken = "";
			mEvaluationMetrics = "";
			projectGUID = "";
		}

		public _RequestedVisualizationsForAutoModelSpec(
				String callerToken,
				String locale, 
				List<_AutoModelInput> modelSpecifications, 
				String actionId, 
				String metrics, 
				_GlobalFormatOptions globalOptions)
		{
		    // Delegates with an empty project GUID.
		    this(callerToken, locale, modelSpecifications, actionId, metrics, globalOptions, "");
		}
		
		public _RequestedVisualizationsForAutoModelSpec(
				String callerToken,
				String locale, 
				List<_AutoModelInput> modelSpecifications, 
				String actionId, 
				String metrics, 
				_GlobalFormatOptions globalOptions, 
				String projectGUID)
		{
			this.locale = locale;
			this.callerToken = callerToken;
			mModels = modelSpecifications;
			mActionId = actionId;
			mEvaluationMetrics = metrics;
			mGlobalFormatOptions = globalOptions;
			this.projectGUID = projectGUID;
		}

		public List<_AutoModelInput> getModels() { return mModels; }

		public void setModels(List<_AutoModelInput> modelSpecifications) { mModels = modelSpecifications; }

		public String getActionId() { return mActionId; }

		public void setActionId(String actionId) { mActionId = actionId; }

		public String getEvaluationMetrics() { return mEvaluationMetrics; }

		public void setEvaluationMetrics(String metrics) { mEvaluationMetrics = metrics; }

		public _GlobalFormatOptions getGlobalFormatOptions() { return mGlobalFormatOptions; }

		public void setGlobalFormatOptions( _GlobalFormatOptions gFormatOptions ) { mGlobalFormatOptions = gFormatOptions; }

		public String getLocale() {
			// Same percent-sign rule as _ModelSpec: a value containing '%' reads as "", and null
			// passes through as null.
			if(null != locale && locale.contains("%")) {
				return ""; //env variable not set
			}
			return locale;
		}
		public void setLocale(String locale) { this.locale = locale; }
		
		public String getCallerToken() {
			// Applies the same percent-sign rule to the caller token.
			if(null != callerToken && callerToken.contains("%")) {
				return ""; //env variable not set
			}
			return callerToken;
		}
		public void setCallerToken(String token) { callerToken = token; }
		
		public String getProjectGUID() { return projectGUID; }
		public void setProjectGUID(String guid) {projectGUID = guid; }
	}

	/**
	 * AutoModelSpec Input subclass definition
	 */
	static public class _AutoModelInput 
	{
		/** Id of the model input */
		private String mId;
		
		/** Set to true if not ignoring this model input */
		private boolean mUse;
		
		/** Additional parameters to apply during processing */
		private String mAdditions;
		
		/** PMML Content or URI */
		private String mPmml;
		
		/** StatXML URI */
		private String mStatxml;
		
		/** OXML URI */
		private String mOxml;
		
		/** Moksha JSON */
		private String moksha_json;
		
		/** SPV URI */
		private String mSpv;
		
		/**
		 * Every string starts empty and mUse starts true, so a model input is used unless switched
		 * off. The other constructors chain here first.
		 */
		public _AutoModelInput() 
		{
			mId = "";
			mUse = true;
			mAdditions = "";
			mPmml = "";
			mStatxml = "";
			mOxml = "";
			moksha_json = "";
			mSpv = "";
		}
		
		/**
		 * Leaves OXML, SPV and the JSON content empty, so getIsJson and getIsSpv both return
		 * false.
		 */
		public _AutoModelInput(String pmml, String statxml)
		{
			this();
			mPmml = pmml;
			mStatxml = statxml;
		}
		
		public _AutoModelInput(String pmml, String statxml, String spv)
		{
			this();
			mPmml = pmml;
			mStatxml = statxml;
			mSpv = spv;
		}
		
		/**
		 * Sets only the JSON content, so getIsJson is true when json is non-empty.
		 */
		public _AutoModelInput(String json)
		{
			this();
			moksha_json = json;
		}
		
		public String getId() { return mId; }
		public void setId(String id) { this.mId = id; }
		
		public boolean getUse() { return mUse; }
		public void setUse(boolean use) { this.mUse = use; }
		
		public String getAdditions() { return mAdditions; }
		public void setAdditions(String val) { this.mAdditions = val; }
		
		public String getPmml() { return mPmml; }
		public void setPmml(String pmmlURI) { this.mPmml = pmmlURI; }
		
		public String getStatxml() { return mStatxml; }
		public void setStatxml(String statxmlURI) { this.mStatxml = statxmlURI; }
		
		public String getOXML() { return mOxml; }
		public void setOXML(String oxmlURI) { this.mOxml = oxmlURI; }
		
		public String getMoksha_json() { return moksha_json; }
		public void setMoksha_json(String json) { moksha_json = json; }
		
		public String getSpv() { return mSpv; }
		public void setSpv(String spvURI) { this.mSpv = spvURI; }
		
		/** 
		 * True when Moksha JSON content is set
		 */
		public boolean getIsJson() 
		{
			// True only for a non-null, non-empty string; "" from the constructors gives false.
			if(null != moksha_json && moksha_json.length() > 0)
				return true;
			return false;
		}
		public boolean getIsSpv() 
		{
			// Same non-null, non-empty test applied to the SPV value.
			if(null != mSpv && mSpv.length() > 0)
				return true;
			return false;
		}
	}


	/**
	 * _RequestedVisualizationsForTimeSeriesModelSpec definition
	 *
	 */
	static public class _RequestedVisualizationsForTimeSeriesModelSpec
	{
		/** Contains the model ID, the list of inputs  */
		private _ModelSpecFull mModelSpecification;
		
		/** format options for the requested visualizations. */
		private _GlobalFormatOptions mGlobalFormatOptions = new _GlobalFormatOptions();
		
		/** Action ID of the processing to perform */
		private String mActionId;
		
		/** Project GUID */
		private String mProjectGUID;

		public _RequestedVisualizationsForTimeSeriesModelSpec()
		{
			// Default model spec and global options, with an empty action id and project GUID.
			mModelSpecification = new _ModelSpecFull();
			mActionId = "";
			mProjectGUID = "";
		}

		public _RequestedVisualizationsForTimeSeriesModelSpec(
				_ModelSpecFull modelSpecification, _GlobalFormatOptions globalOptions, String actionId)
		{
		    // Delegates with an empty project GUID.
		    this(modelSpecification, globalOptions, actionId, "");
		}
		
		public _RequestedVisualizationsForTimeSeriesModelSpec(
				_ModelSpecFull modelSpecification, _GlobalFormatOptions globalOptions, String actionId, String projectGUID)
		{
			mModelSpecification = modelSpecification;
			mGlobalFormatOptions = globalOptions;
			mActionId = actionId;
			mProjectGUID = projectGUID;
		}

		public _ModelSpecFull getModelSpecification() { return mModelSpecification; }

		public void setModelSpecification(_ModelSpecFull modelSpecification) { mModelSpecification = modelSpecification; }

		public _GlobalFormatOptions getGlobalFormatOptions() { return mGlobalFormatOptions; }

		public void setGlobalFormatOptions(_GlobalFormatOptions gFormatOptions ) { mGlobalFormatOptions = gFormatOptions; }
		
		public String getActionId() { return mActionId; }

		public void setActionId(String actionId) { mActionId = actionId; }

		public String getProjectGUID() { return mProjectGUID; }
		public void setProjectGUID(String guid) {mProjectGUID = guid; }
	}

	public static class _Format
	{
		private String mFormat;

		/**
		 * An empty format string by default.
		 */
		public _Format() { mFormat = ""; }

		public _Format(String format) { mFormat = format; }

		public String getFormat() { return mFormat; }

		public void setFormat(String format) { mFormat = format; }
	}

	public static class _Item
	{
		private String mId;
		private String mName;
		private String mType;
		private List<_Format> mFormats = new ArrayList<_Format>();

		/**
		 * Strings start empty and the format list empty. The four-argument constructor stores the
		 * caller's list reference.
		 */
		public _Item()
		{
			mId = "";
			mName = "";
			mType = "";
		}
		public _Item(String id, String name, String type, List<_Format> formats)
		{
			mId = id;
			mName = name;
			mType = type;
			mFormats = formats;
		}

		/** Getter/Setter pairs */
		public String getId() { return mId; }
		public void setId(String id) { mId = id; }

		public String getName() { return mName; }
		public void setName(String name) { mName = name; }

		public String getType() { return mType; }
		public void setType(String type) { mType = type; }

		public List<_Format> getFormats() { return mFormats; }
		public void setFormats(List<_Format> formats) { mFormats = formats; }
	}

	/**
	 * List of items of a specific document
	 */
	static public class _CatalogOfItems
	{
		/** Contains the model specification */
		private _ModelSpec mModelSpecification;

		/** The catalog of items */
		private List<_Item> mItems = new ArrayList<_Item>();

		public _CatalogOfItems()
		{
			// Holds the base _ModelSpec, which has no input list, so a catalog carries only
			// algorithm, locale and token.
			mModelSpecification = new _ModelSpec();
		}

		public _CatalogOfItems(_ModelSpec modelSpecification, List<_Item> items)
		{
			mModelSpecification = modelSpecification;
			mItems = items;
		}

		public _ModelSpec getModelSpecification() { return mModelSpecification; }

		public void setModelSpecification(_ModelSpec modelSpecification) { mModelSpecification = modelSpecification; }

		public List<_Item> getItems() { return mItems; }

		public void setItems(List<_Item> items) { mItems = items; }
	}


	/**
	 * Item definition used in visualization responses.
	 *
	 * @see _ResponseItemSpecification
	 */
	public static class _ResponseItem
	{
		/** ID of the item */
		private String mId;
		
		/** category of the response item */
		private ITEM_CATEGORY mCategory;
		
		/** Name of the item. Usually short word(s) */
		private String mName;
		
		/** Format of the returned data */
		private String mFormat;
		
		/** The response data */
		private String mData;
		
		/** Textual description of the item */
		private String mDescription;
		
		/** Optional additional information associated with this item */
		private String mAdditionalInfo;
		
		//Overrides legends position.
		private CUSTOM_LEGEND_POSITION mLegendLoc;
		
		/** Footnotes for the title */
		private HashMap<Integer, String> mTitleFootnotes;
		
		//echart format visualization script
		private String mEchartScript;
		
		/**	instance identifier */
		private int mInstance;
		
		/** DropDown List Control widget */
		private String mDropDownListControl;
		
		public _ResponseItem()
		{
			// Defaults to category MODELVIEWER with empty strings and null footnotes. Legend
			// position and drop-down control stay null.
			this("", ITEM_CATEGORY.MODELVIEWER, "", "", "", "", "", null);
		}
		
		public _ResponseItem(String id, ITEM_CATEGORY category, 
								String name, String format, 
								String data, String description, 
								String echartScript, HashMap<Integer, String> titleFootnotes)
		{
			mId = id;
			mCategory = category;
			mName = name;
			mFormat = format;
			mData = data;
			mDescription = description;
			mTitleFootnotes = titleFootnotes;
			// Instance starts at 0 and additional info at "" in every construction path.
			mInstance = 0;
			mAdditionalInfo = "";
			mEchartScript = echartScript;
			mDropDownListControl = null;
		}

		public String getId() { return mId; }
		public void setId(String id) { mId = id; }
		
		public ITEM_CATEGORY getCategory() { return mCategory; }
		public void setCategory(ITEM_CATEGORY category) { mCategory = category; }

		public String getName() { return mName; }
		public void setName(String name) { mName = name; }
		
		public String getFormat() { return mFormat; }
		public void setFormat(String format) { mFormat = format; }
		
		public String getData() { return mData; }
		public void setData(String data) { mData = data; }
		
		public String getDescription() { return mDescription; }
		public void setDescription(String description) { mDescription = description; }
		
		public HashMap<Integer, String> getTitleFootnotes() { return mTitleFootnotes; }
		public void setTitleFootnotes(HashMap<Integer, String> arrayVal) { mTitleFootnotes = arrayVal; }

		public String getEchartScript() { return mEchartScript; }
		public void setEchartScript(String val) { mEchartScript = val; }

		public int getInstance() { return mInstance; }
		public void setInstance(int val) { mInstance = val; }
		
		/**
		 * Sets text and legend position together, like _RequestedItem.setAdditional.
		 */
		public void setAdditionalInfo(String strVal, CUSTOM_LEGEND_POSITION pos) { mAdditionalInfo = strVal; mLegendLoc = pos; }
		public String getAdditionalInfo() { return mAdditionalInfo; }
		public CUSTOM_LEGEND_POSITION getLegendLoc()  { return mLegendLoc; }
		
		public String getDropDownListControl() { return mDropDownListControl; }
		public void setDropDownListControl(String val) { mDropDownListControl = val; }
	}

	/**
	 * ResponseItemSpecification definition used for a single response item (Item, Model Spec)
	 *
	 */
	public static class _ResponseItemSpecification
	{
		/** Contains the model ID, the list of inputs  */
		private _ModelSpecFull mModelSpecification;

		/** The response item */
		private _ResponseItem mResponseItem;

		public _ResponseItemSpecification()
		{
			// Starts with a default model spec and a default response item rather than nulls.
			mModelSpecification = new _ModelSpecFull();
			mResponseItem = new _ResponseItem();
		}

		public _ResponseItemSpecification(_ModelSpecFull modelSpecification, _ResponseItem responseItem)
		{
			mModelSpecification = modelSpecification;
			mResponseItem = responseItem;
		}

		public _ModelSpecFull getModelSpecification() { return mModelSpecification; }

		public void setModelSpecification(_ModelSpecFull modelSpecification) { mModelSpecification = modelSpecification; }

		public _ResponseItem getResponseItem() { return mResponseItem; }

		public void setResponseItem(_ResponseItem responseItem) { mResponseItem = responseItem; }
	}

	/**
	 * ResponseItemSpecification definition used for multiple response items
	 *
	 */
	public static class _ResponseItemsSpecification
	{
		/** The response items */
		private List<_ResponseItem> mResponseItems;

		/** Supplementary information for the REST response */
		private RepackageInfo mRepackageInfo;

		private List<String> mItemIDsForCommon;
		
		public _ResponseItemsSpecification()
		{
			// Starts with an empty list. Repackage info and common item ids stay null until set.
			mResponseItems = new ArrayList<_ResponseItem>();
			mItemIDsForCommon = null;
		}

		public _ResponseItemsSpecification(_ModelSpecFull modelSpecification, List<_ResponseItem> responseItems)
		{
			mResponseItems = responseItems;
			mItemIDsForCommon = null;
		}

		public List<_ResponseItem> getResponseItems() { return mResponseItems; }

		public void setResponseItems(List<_ResponseItem> responseItems) { mResponseItems = responseItems; }

		public void setRepackageInfo(RepackageInfo result) { mRepackageInfo = result; }
		public RepackageInfo getRepackageInfo(){ return mRepackageInfo;}

		public void setItemIDsForCommon(List<String> val) {mItemIDsForCommon = val;}
		public List<String> getItemIDsForCommon(){return mItemIDsForCommon;}
	}
	
	
}
