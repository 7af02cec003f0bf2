/*
 * Holds a bundle of descriptive statistics in the non-MR stat types and moves it through a
 * DataOutput/DataInput byte stream. writeObject emits four lists, three Integer-keyed maps and
 * five matrices in a fixed order, and readObject consumes exactly that order, overwriting every
 * field. Unlike DataDescriptiveMapResult, no key string leads the stream. Getters return the
 * stored references.
 */
package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatScatterPlot;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaScatterPlot;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DataDescriptiveRedResult implements ACSerializable {

	/**
	 * Used only by Java's built-in serialization; the field-by-field writeObject/readObject stream
	 * does not carry it.
	 */
	private static final long serialVersionUID = -3277176920503436769L;


	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Package-private fields start null; readObject assigns each of them, so values set before a
	 * read do not survive it.
	 */
	List<CountStat> scaCountStatList = null;
	List<CountStat> catCountStatList = null;
	/**
	 * Both this list and selectedScaOrdStatMap use ScaOrdStat, whereas DataDescriptiveMapResult
	 * splits them into MRExactOrdStat and MRApprOrdStat. The class passed to each read must equal
	 * the one passed to the matching write.
	 */
	List<ScaOrdStat> scaOrdStatList = null;
	List<ScaByIDExtremeOutliers> scaByIDExtremeOutliersList = null;

	/**
	 * The three maps are written with writeMapObject and read back with readHashMapObject, each
	 * tagged with its value class.
	 */
	Map<Integer, ScaUniStat> selectedScaUniStatMap = null;
	Map<Integer, ScaOrdStat> selectedScaOrdStatMap = null;
	Map<Integer, CatUniStat> selectedCatUniStatMap = null;
	/**
	 * Symmetric matrices use writeSymMatrix/readSymMatrix and rectangular ones use
	 * writeRectMatrix/readRectMatrix. Mixing the pairs for any field would throw every later field
	 * out of step.
	 */
	DESymMatrix<ScaBivStat> scaBivStatMatrix = null;//scale x scale
	DERectMatrix<ScaByCatBivStat> scaByCatBivStatMatrix = null; //scale x categorical
	DERectMatrix<ScaByCatScatterPlot> scaByCatScatterPlotMatrix = null;//scale x categorical
	DESymMatrix<ScaByScaScatterPlot> scaByScaScatterPlotMatrix = null;//scale x scale
	DESymMatrix<CatBivStat> catBivStatMatrix = null; //categorical x categorical

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		DESerializationUtils.writeObjectList(CountStat.class, scaCountStatList, dataOutput);
		DESerializationUtils.writeObjectList(CountStat.class, catCountStatList, dataOutput);
		DESerializationUtils.writeObjectList(ScaOrdStat.class, scaOrdStatList, dataOutput);
		DESerializationUtils.writeObjectList(ScaByIDExtremeOutliers.class, scaByIDExtremeOutliersList, dataOutput);

		DESerializationUtils.writeMapObject(ScaUniStat.class, selectedScaUniStatMap, dataOutput);
		DESerializationUtils.writeMapObject(ScaOrdStat.class, selectedScaOrdStatMap, dataOutput);
		DESerializationUtils.writeMapObject(CatUniStat.class, selectedCatUniStatMap, dataOutput);
		DESerializationUtils.writeSymMatrix(ScaBivStat.class, scaBivStatMatrix, dataOutput);
		DESerializationUtils.writeRectMatrix(ScaByCatBivStat.class, scaByCatBivStatMatrix, dataOutput);
		DESerializationUtils.writeRectMatrix(ScaByCatScatterPlot.class, scaByCatScatterPlotMatrix, dataOutput);
		DESerializationUtils.writeSymMatrix(ScaByScaScatterPlot.class, scaByScaScatterPlotMatrix, dataOutput);
		DESerializationUtils.writeSymMatrix(CatBivStat.class, catBivStatMatrix, dataOutput);
	}

	@Override
	public DataDescriptiveRedResult readObject(DataInput dataInput) throws IOException {
		scaCountStatList = DESerializationUtils.readObjectArrayList(CountStat.class, dataInput);
		catCountStatList = DESerializationUtils.readObjectArrayList(CountStat.class, dataInput);
		scaOrdStatList = DESerializationUtils.readObjectArrayList(ScaOrdStat.class, dataInput);
		scaByIDExtremeOutliersList = DESerializationUtils.readObjectArrayList(ScaByIDExtremeOutliers.class, dataInput);

		selectedScaUniStatMap = DESerializationUtils.readHashMapObject(ScaUniStat.class, dataInput);
		selectedScaOrdStatMap = DESerializationUtils.readHashMapObject(ScaOrdStat.class, dataInput);
		selectedCatUniStatMap = DESerializationUtils.readHashMapObject(CatUniStat.class, dataInput);
		scaBivStatMatrix = DESerializationUtils.readSymMatrix(ScaBivStat.class, dataInput);
		scaByCatBivStatMatrix = DESerializationUtils.readRectMatrix(ScaByCatBivStat.class, dataInput);
		scaByCatScatterPlotMatrix = DESerializationUtils.readRectMatrix(ScaByCatScatterPlot.class, dataInput);
		scaByScaScatterPlotMatrix = DESerializationUtils.readSymMatrix(ScaByScaScatterPlot.class, dataInput);
		catBivStatMatrix = DESerializationUtils.readSymMatrix(CatBivStat.class, dataInput);

		return this;
	}

	/**
	 * This and the getters below return the stored references. Changing a returned list, map or
	 * matrix alters this result and the bytes writeObject later produces.
	 */
	public List<CountStat> getScaCountStatList() {
		return scaCountStatList;
	}

	public List<CountStat> getCatCountStatList() {
		return catCountStatList;
	}

	public List<ScaOrdStat> getScaOrdStatList() {
		return scaOrdStatList;
	}

	public List<ScaByIDExtremeOutliers> getScaByIDExtremeOutliersList() {
		return scaByIDExtremeOutliersList;
	}

	public Map<Integer, ScaUniStat> getSelectedScaUniStatMap() {
		return selectedScaUniStatMap;
	}

	public Map<Integer, ScaOrdStat> getSelectedScaOrdStatMap() {
		return selectedScaOrdStatMap;
	}

	public Map<Integer, CatUniStat> getSelectedCatUniStatMap() {
		return selectedCatUniStatMap;
	}

	public DESymMatrix<ScaBivStat> getScaBivStatMatrix() {
		return scaBivStatMatrix;
	}

	public DERectMatrix<ScaByCatBivStat> getScaByCatBivStatMatrix() {
		return scaByCatBivStatMatrix;
	}

	public DERectMatrix<ScaByCatScatterPlot> getScaByCatScatterPlotMatrix() {
		return scaByCatScatterPlotMatrix;
	}

	public DESymMatrix<ScaByScaScatterPlot> getScaByScaScatterPlotMatrix() {
		return scaByScaScatterPlotMatrix;
	}

	public DESymMatrix<CatBivStat> getCatBivStatMatrix() {
		return catBivStatMatrix;
	}

}
