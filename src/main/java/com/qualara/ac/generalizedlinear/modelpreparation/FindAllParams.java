package com.qualara.ac.generalizedlinear.modelpreparation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.FactorTables;
import com.qualara.ac.acregres.RegSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Finds the parameters of the model effects in the data: the factor level combinations each
 * effect's records hold and the means and deviations of the covariate effects, in the factor
 * tables a design matrix of the effects starts with.
 */
public class FindAllParams implements ACSerializable {

	private FactorTables tables = null;

	public FindAllParams() {
	}

	/**
	 * @param settings the settings whose effects are looked for
	 */
	public FindAllParams(RegSettings settings) {
		this.tables = new DesignMatrix(settings).getFactorTables();
	}

	/**
	 * Takes a record (without missing values in the used fields) into the tables.
	 */
	public void update(double[] record) {
		tables.updateAll(record);
	}

	/**
	 * Takes the tables of another pass over other records.
	 */
	public void merge(FindAllParams other) {
		tables.mergeObject(other.tables);
	}

	public FactorTables getTables() {
		return tables;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FactorTables.class, tables, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		tables = ACSerializationUtils.readObject(FactorTables.class, dataInput);
		return this;
	}
}
