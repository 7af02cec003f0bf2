package com.qualara.ac.sdp.stat.corr;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.StatAdjustable;
import com.qualara.ac.sdp.stat.Statistics;
import com.qualara.ac.sdp.stat.core.CatUniStat;
import com.qualara.ac.sdp.stat.core.VarianceStat;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Keeps, besides the per-category stats of the superclass, the weight per category of records
 * whose continuous input is missing but whose category is present. adjustStat uses it to fill the
 * other gaps with defaultX.
 */
public class MapConCatBivStat extends ConCatBivStat implements StatAdjustable
{
	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * <p>
	 * Constructs an instance with missing value.
	 * </p>
	 */
	public MapConCatBivStat() {
		this(MissingValue.getMissing(), 15);
	}

	/**
	 * <p>
	 * Constructs an instance with the specified value. And specifies the capacity of an instance 
	 * of <code>CatUni</code> for recording distribution information of categorical variable.
	 * </p>
	 * 
	 * @param defaultX - the specified value of a mapped variable's input.
	 * @param numCats - the capacity of an instance of <code>CatUni</code>.
	 */
	public MapConCatBivStat(double defaultX, int numCats) {
		super(numCats);
		this.defaultX = defaultX;
		this.defaultX = defaultX;
		// unusedCatUniStat exists only when defaultX is present. Every later use is behind the
		// same check, so otherwise it stays null.
		if (!MissingValue.isMissing(defaultX)) {
			unusedCatUniStat = new CatUniStat(numCats);
		}
	}

	@Override
	public void update(double conInVal, double catTagVal, double frqWgt) 
	{
		super.update(conInVal, catTagVal, frqWgt);
		// The superclass has already taken the record, so non-positive weights are left out of the
		// unused count only.
		if (frqWgt <= 0.0) {
			return;
		}

		// No change if we don't need to use mapping function.
		if (!MissingValue.isMissing(defaultX) && 
				!MissingValue.isMissing(catTagVal) && 
				MissingValue.isMissing(conInVal)) {
			unusedCatUniStat.update(catTagVal, frqWgt);
		}
	}

	@Override
	public void merge(SDPBivStat other) {
		super.merge(other);
		// The cast runs before the defaultX check, so other must always be a MapConCatBivStat.
		MapConCatBivStat mapStat = (MapConCatBivStat) other;
		if (!MissingValue.isMissing(defaultX)) {
			unusedCatUniStat.merge(mapStat.unusedCatUniStat);
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Written before the superclass state, and readObject reads in the same order. defaultX is
		// transient, so a read instance keeps the value its constructor gave.
		ACSerializationUtils.writeObject(CatUniStat.class, unusedCatUniStat, dataOutput);
		super.writeObject(dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		unusedCatUniStat = ACSerializationUtils.readObject(CatUniStat.class, dataInput);
		return super.readObject(dataInput);
	}

	@Override
	public void adjustStat(Statistics stat) 
	{
		if (MissingValue.isMissing(defaultX)) {
			return;
		}

		// stat must hold the category counts over all records. Weight to fill per category is
		// total minus unused minus already paired. For example, 10 - 3 - 5 gives 2 weight added at
		// defaultX.
		CatUniStat totalUniStat = (CatUniStat) stat;

		// 1. Get total weight of variable's input for each cat.
		CatUniStat wgtOfDefaultXEachCat = totalUniStat.clone();

		// 2. Remove weight of unused variable's input for each cat.
		wgtOfDefaultXEachCat.remove(unusedCatUniStat);

		// 3. Compute weight of variable's input added to var stat of variable's output and remove it 
		//	  from the wgtOfDefaultXEachCat.
		CatUniStat pairwisedUniStat = new CatUniStat(totalUniStat.getNumOfCats());

		// i is taken as the category index, so varStatEachCat must be ordered by category.
		int i = 0;
		for (VarianceStat catStat : varStatEachCat) {
			pairwisedUniStat.update(i, catStat.getWeight());
			i++;
		}
		wgtOfDefaultXEachCat.remove(pairwisedUniStat);

		// 4. Add weight of variable's input to the present.
		for (i = 0; i < wgtOfDefaultXEachCat.getNumOfCats(); i++) {
			// This goes through this.update. defaultX is not missing, so the unused count is not
			// touched.
			update(defaultX, i, wgtOfDefaultXEachCat.get(i));
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((unusedCatUniStat == null) ? 0 : unusedCatUniStat.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapConCatBivStat other = (MapConCatBivStat) obj;
		if (unusedCatUniStat == null) {
			if (other.unusedCatUniStat != null)
				return false;
		} else if (!unusedCatUniStat.equals(other.unusedCatUniStat))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MapConCatBivStat [unusedCatUniStat=" + unusedCatUniStat + "]";
	}

	// Members
	private CatUniStat unusedCatUniStat;
	private transient double defaultX;
	private static final long serialVersionUID = 5404557266994375689L;
}
