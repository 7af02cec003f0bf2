/*
 * Holds one keyed bundle of descriptive statistics in the MR-prefixed stat types and moves it
 * through a DataOutput/DataInput byte stream. writeObject emits the key, then four lists, three
 * Integer-keyed maps and five matrices. readObject consumes the same sequence and overwrites every
 * field, so the two methods must stay in lockstep field by field and type by type. Getters hand
 * out the stored references, so callers see whatever the last read or other package code assigned.
 */
package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.statistics.bivariate.MRCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatScatterPlot;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaScatterPlot;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRCatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.MRExactOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DataDescriptiveMapResult implements ACSerializable {

	/**
	 * Used only by Java's built-in serialization; the writeObject/readObject stream below is
	 * written field by field and does not include it.
	 */
	private static final long serialVersionUID = -2385141601195636748L;


		public String copyright() {
			return "Copyright IBM Corp. 2011";
		}

		/**
		 * Written first and read first, ahead of all statistics; DataDescriptiveRedResult has no
		 * such leading string.
		 */
		String key;

		/**
		 * All fields are package-private and start null; readObject assigns every one of them, so
		 * nothing set before a read survives it.
		 */
		List<CountStat> mrScaCountStatList = null;
		List<CountStat> mrCatCountStatList = null;
		/**
		 * This list holds MRExactOrdStat while selectedScaOrdStatMap holds MRApprOrdStat. Each is
		 * written and read with its own class, so swapping the types on one side would misread the
		 * stream.
		 */
		List<MRExactOrdStat> scaOrdStatList = null;
		List<ScaByIDExtremeOutliers> scaByIDExtremeOutliersList = null;

		/**
		 * The three maps are written with writeMapObject and read back with readHashMapObject.
		 * Each call is tagged with the map's value class, which must match between write and read.
		 */
		Map<Integer, MRScaUniStat> selectedScaUniStatMap = null;
		Map<Integer, MRApprOrdStat> selectedScaOrdStatMap = null;
		Map<Integer, MRCatUniStat> selectedCatUniStatMap = null;
		/**
		 * Symmetric matrices go through writeSymMatrix/readSymMatrix and rectangular ones through
		 * writeRectMatrix/readRectMatrix. Using the wrong pair for a field would throw the rest of
		 * the stream out of step.
		 */
		DESymMatrix<MRScaBivStat> scaBivStatMatrix = null;//scale x scale
		DERectMatrix<MRScaByCatBivStat> scaByCatBivStatMatrix = null; //scale x categorical
		DERectMatrix<ScaByCatScatterPlot> scaByCatScatterPlotMatrix = null;//scale x categorical
		DESymMatrix<ScaByScaScatterPlot> scaByScaScatterPlotMatrix = null;//scale x scale
		DESymMatrix<MRCatBivStat> catBivStatMatrix = null; //categorical x categorical

		@Override
		public void writeObject(DataOutput dataOutput) throws IOException {
			ACSerializationUtils.writeString(key, dataOutput);

			DESerializationUtils.writeObjectList(CountStat.class, mrScaCountStatList, dataOutput);
			DESerializationUtils.writeObjectList(CountStat.class, mrCatCountStatList, dataOutput);
			DESerializationUtils.writeObjectList(MRExactOrdStat.class, scaOrdStatList, dataOutput);
			DESerializationUtils.writeObjectList(ScaByIDExtremeOutliers.class, scaByIDExtremeOutliersList, dataOutput);

			DESerializationUtils.writeMapObject(MRScaUniStat.class, selectedScaUniStatMap, dataOutput);
			DESerializationUtils.writeMapObject(MRApprOrdStat.class, selectedScaOrdStatMap, dataOutput);
			DESerializationUtils.writeMapObject(MRCatUniStat.class, selectedCatUniStatMap, dataOutput);
			DESerializationUtils.writeSymMatrix(MRScaBivStat.class, scaBivStatMatrix, dataOutput);
			DESerializationUtils.writeRectMatrix(MRScaByCatBivStat.class, scaByCatBivStatMatrix, dataOutput);
			DESerializationUtils.writeRectMatrix(ScaByCatScatterPlot.class, scaByCatScatterPlotMatrix, dataOutput);
			DESerializationUtils.writeSymMatrix(ScaByScaScatterPlot.class, scaByScaScatterPlotMatrix, dataOutput);
			DESerializationUtils.writeSymMatrix(MRCatBivStat.class, catBivStatMatrix, dataOutput);
		}

		@Override
		public DataDescriptiveMapResult readObject(DataInput dataInput) throws IOException {
			key = ACSerializationUtils.readString(dataInput);

			mrScaCountStatList = DESerializationUtils.readObjectArrayList(CountStat.class, dataInput);
			mrCatCountStatList = DESerializationUtils.readObjectArrayList(CountStat.class, dataInput);
			scaOrdStatList = DESerializationUtils.readObjectArrayList(MRExactOrdStat.class, dataInput);
			scaByIDExtremeOutliersList = DESerializationUtils.readObjectArrayList(ScaByIDExtremeOutliers.class, dataInput);

			selectedScaUniStatMap = DESerializationUtils.readHashMapObject(MRScaUniStat.class, dataInput);
			selectedScaOrdStatMap = DESerializationUtils.readHashMapObject(MRApprOrdStat.class, dataInput);
			selectedCatUniStatMap = DESerializationUtils.readHashMapObject(MRCatUniStat.class, dataInput);
			scaBivStatMatrix = DESerializationUtils.readSymMatrix(MRScaBivStat.class, dataInput);
			scaByCatBivStatMatrix = DESerializationUtils.readRectMatrix(MRScaByCatBivStat.class, dataInput);
			scaByCatScatterPlotMatrix = DESerializationUtils.readRectMatrix(ScaByCatScatterPlot.class, dataInput);
			scaByScaScatterPlotMatrix = DESerializationUtils.readSymMatrix(ScaByScaScatterPlot.class, dataInput);
			catBivStatMatrix = DESerializationUtils.readSymMatrix(MRCatBivStat.class, dataInput);

			return this;
		}

		/**
		 * This and the getters below return the stored references themselves. Changing a returned
		 * list, map or matrix changes this result and what writeObject later emits.
		 */
		public String getKey() {
			return key;
		}

		public List<CountStat> getMrScaCountStatList() {
			return mrScaCountStatList;
		}

		public List<CountStat> getMrCatCountStatList() {
			return mrCatCountStatList;
		}

		public List<MRExactOrdStat> getScaOrdStatList() {
			return scaOrdStatList;
		}

		public List<ScaByIDExtremeOutliers> getScaByIDExtremeOutliersList() {
			return scaByIDExtremeOutliersList;
		}

		public Map<Integer, MRScaUniStat> getSelectedScaUniStatMap() {
			return selectedScaUniStatMap;
		}

		public Map<Integer, MRApprOrdStat> getSelectedScaOrdStatMap() {
			return selectedScaOrdStatMap;
		}

		public Map<Integer, MRCatUniStat> getSelectedCatUniStatMap() {
			return selectedCatUniStatMap;
		}

		public DESymMatrix<MRScaBivStat> getScaBivStatMatrix() {
			return scaBivStatMatrix;
		}

		public DERectMatrix<MRScaByCatBivStat> getScaByCatBivStatMatrix() {
			return scaByCatBivStatMatrix;
		}

		public DERectMatrix<ScaByCatScatterPlot> getScaByCatScatterPlotMatrix() {
			return scaByCatScatterPlotMatrix;
		}

		public DESymMatrix<ScaByScaScatterPlot> getScaByScaScatterPlotMatrix() {
			return scaByScaScatterPlotMatrix;
		}

		public DESymMatrix<MRCatBivStat> getCatBivStatMatrix() {
			return catBivStatMatrix;
		}
}
