package com.qualara.ac.tsc.score.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.tsc.forecast.ESForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.es.ESModel;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.spec.ESModelSpec;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An exponential smoothing model read from the PMML the builders export (a TimeSeriesModel with
 * an ExponentialSmoothing element): it forecasts from the smoothed level, trend and seasonal
 * factors after the series, with limits at the confidence level of the score settings.
 */
public class ESScoreModel {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final ScoreSettings scoreSettings;
	private ESModelSpec spec;
	private double[] parms;
	private WIESSmState state;
	private double[] lower;
	private double[] upper;

	/**
	 * From the PMML of a container entry; FileNotFoundException when the entry has no data.
	 */
	public ESScoreModel(InputStream inputStream, ScoreSettings scoreSettings) throws FileNotFoundException {
		this(firstModel(parse(present(inputStream))), scoreSettings);
	}

	private static InputStream present(InputStream inputStream) throws FileNotFoundException {
		if (inputStream == null) {
			throw new FileNotFoundException();
		}
		return inputStream;
	}

	/**
	 * From a TimeSeriesModel element.
	 */
	public ESScoreModel(Element model, ScoreSettings scoreSettings) {
		this.scoreSettings = scoreSettings;
		Element es = child(model, "ExponentialSmoothing");
		if (es == null) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
		Element level = child(es, "Level");
		Element trend = child(es, "Trend_ExpoSmooth");
		Element season = child(es, "Seasonality_ExpoSmooth");
		char trendKind = 'N';
		if (trend != null) {
			String type = trend.getAttribute("trend");
			trendKind = type.equals("damped_additive") ? 'D' : type.equals("multiplicative") ? 'M' : type
					.equals("polynomial_exponential") ? 'B' : 'A';
		}
		char seasonKind = season == null ? 'N' : "multiplicative".equals(season.getAttribute("type")) ? 'M' : 'A';
		BFSharedConst.ESModelType type = trendKind == 'B' ? BFSharedConst.ESModelType.kESBrown : ESModel.TypeOf(
				trendKind, seasonKind);
		double[] factors = season == null ? new double[0] : numbers(child(season, "Array"));
		spec = ESModelSpec.MakeESModelSpec(type, factors.length, 0, BFSharedConst.ESParmConstraint.kZeroOneStable);
		spec.SetYTransformSpec(new TSTransformSpec(BFSharedConst.TSFunctionType.fromString(es
				.getAttribute("transformation")), 0, 0, 0));
		String[] names = ESModel.ParmNames(type);
		parms = new double[names.length + 1];
		for (int i = 0; i < names.length; i++) {
			Element holder = names[i].equals("alpha") ? level : names[i].equals("delta") ? season : trend;
			parms[i] = number(holder, names[i]);
		}
		parms[names.length] = extension(model, "errVariance");
		state = new WIESSmState(number(level, "smoothedValue"), trend == null ? 0.0 : number(trend, "smoothedValue"),
				season == null ? 0 : Integer.parseInt(season.getAttribute("phase")), factors, 0, new double[0]);
	}

	/**
	 * The forecasts of the next span points after the series (after newValues, the values seen
	 * since, when given); the limits when interval is set.
	 */
	public double[] forecasts(int span, boolean interval, double[] newValues) {
		WIESSmState current = state.clone();
		double[] w = Arrays.copyOf(parms, parms.length - 1);
		if (newValues != null) {
			for (double y : newValues) {
				ESModel.Update(spec.GetESModelType(), w, current, spec.GetYTransformSpec().Transform(y));
			}
		}
		TSFModel model = new TSFModel(null, new ESForecastState(new TSSpan(), spec, parms, new double[0], current));
		lower = interval ? new double[span] : null;
		upper = interval ? new double[span] : null;
		return model.Forecast(new TSDataSeriesArray(), span, scoreSettings.getConfidenceLevel(), lower, upper);
	}

	/**
	 * A model of the same kind, season length and transformation, to be estimated again.
	 */
	public ESModel newModel() {
		return new ESModel(spec.GetESModelType(), spec.GetSeasonLength(), spec.GetYTransformSpec());
	}

	public double[] getConfidenceLowerLimits() {
		return lower;
	}

	public double[] getConfidenceUpperLimits() {
		return upper;
	}

	/**
	 * The PMML document of an entry.
	 */
	public static Document parse(InputStream inputStream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder().parse(inputStream);
		} catch (Exception e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * The first TimeSeriesModel of the document.
	 */
	static Element firstModel(Document document) {
		NodeList models = document.getElementsByTagName("TimeSeriesModel");
		if (models.getLength() == 0) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
		return (Element) models.item(0);
	}

	/**
	 * The first child element of the name, or null.
	 */
	static Element child(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	static double number(Element element, String attribute) {
		String text = element == null ? "" : element.getAttribute(attribute);
		return text.isEmpty() ? Double.NaN : Double.parseDouble(text);
	}

	/**
	 * The numbers of an Array element.
	 */
	static double[] numbers(Element array) {
		if (array == null || array.getTextContent().trim().isEmpty()) {
			return new double[0];
		}
		String[] tokens = array.getTextContent().trim().split("\\s+");
		double[] result = new double[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			result[i] = Double.parseDouble(tokens[i]);
		}
		return result;
	}

	/**
	 * The value of the model's Extension of the name.
	 */
	static double extension(Element model, String name) {
		for (org.w3c.dom.Node node = model.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals("Extension")
					&& name.equals(((Element) node).getAttribute("name"))) {
				return number((Element) node, "value");
			}
		}
		return Double.NaN;
	}

	/**
	 * The values of a TimeSeries element, by index (missing where none is given).
	 */
	static double[] timeSeries(Element series) {
		if (series == null) {
			return new double[0];
		}
		int end = Integer.parseInt(series.getAttribute("endTime"));
		double[] values = new double[end + 1];
		Arrays.fill(values, Double.NaN);
		NodeList points = series.getElementsByTagName("TimeValue");
		for (int i = 0; i < points.getLength(); i++) {
			Element point = (Element) points.item(i);
			values[Integer.parseInt(point.getAttribute("index"))] = number(point, "value");
		}
		return values;
	}
}
