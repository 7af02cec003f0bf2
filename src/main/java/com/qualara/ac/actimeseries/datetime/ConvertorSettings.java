package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The settings of DateTimeConvertor for maintaining parameters.
 */
public class ConvertorSettings implements Cloneable, ACSerializable {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = -7998456761835798002L;
	
	/**
	 * TimeInterval of the convertor.
	 */
	protected TimeInterval timeInterval;

	/**
	 * Intervals for mapping index to time.
	 */
	protected int increments = 1; 
	
	//Following params are for second, minute and hour only
	/**
	 * Days of per week.
	 * Valid parameters: 1 - 7.
	 */
	protected int numOfDaysPerWeek = 7;
	
	/**
	 * The start day of the week.
	 * Valid parameters: Monday - Sunday
	 */
	protected DayOfWeek startDayOfWeek = DayOfWeek.MONDAY;
	
	/**
	 * Number of valid time points of per day.
	 * Valid parameters: 1 - 24.
	 */
	protected int numOfValidPointsPerDay = 24;

	/**
	 * Number of hours per day.
	 * Valid parameters: 1 - 24 multiples of increments.
	 */
	protected int numOfHoursPerDay = 24;

	/**
	 * Start hour of the day, (offsets).
	 * Valid parameters: 0-23.
	 */
	protected int startHourOfDay = 0;

	//For cyclic detected only
	/**
	 * The rule to transform offset and period in convertor to the actual range.
	 */
	protected PeriodCalculateRule periodRule = PeriodCalculateRule.OPT_0;
	
	/**
	 * Ranges of all cyclic periods used in the convertor.
	 */
	protected List<CyclicValidRange> cyclicRangeList;
	
	/**
	 * The parameter indicates whether aggregation is occurred or not in the convertor.
	 * Valid parameters: 0,1,2,... (0 indicates no aggregation)
	 */
	protected int aggreLevel = 0;

	/**
	 * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// This write order is the serialized format. readObject must read the fields in exactly
		// this order, and timeInterval must be set before writing.
		dataOutput.writeUTF(timeInterval.name());
		dataOutput.writeInt(increments);
		dataOutput.writeInt(numOfDaysPerWeek);
		// Day of week and period rule are stored as their int values and restored with fromValue.
		dataOutput.writeInt(startDayOfWeek.getVal());
		dataOutput.writeInt(numOfValidPointsPerDay);
		dataOutput.writeInt(numOfHoursPerDay);
		dataOutput.writeInt(startHourOfDay);
		dataOutput.writeInt(periodRule.getVal());
		// The cyclic range list is written between periodRule and aggreLevel, so readObject reads
		// it at the same point.
		ACSerializationUtils.writeObjectList(CyclicValidRange.class, cyclicRangeList, dataOutput);
		dataOutput.writeInt(aggreLevel);
	}

	/**
	 * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
	 */
	@Override
	public ConvertorSettings readObject(DataInput dataInput) throws IOException {
		// The reads mirror writeObject field for field; changing one side without the other shifts
		// every later value.
		String name = dataInput.readUTF();
		this.timeInterval = TimeInterval.valueOf(name);
		this.increments = dataInput.readInt();
		this.numOfDaysPerWeek = dataInput.readInt();
		this.startDayOfWeek = DayOfWeek.fromValue(dataInput.readInt());
		this.numOfValidPointsPerDay = dataInput.readInt();
		this.numOfHoursPerDay = dataInput.readInt();
		this.startHourOfDay = dataInput.readInt();
		this.periodRule = PeriodCalculateRule.fromValue(dataInput.readInt());
		this.cyclicRangeList = ACSerializationUtils
				.readObjectArrayList(CyclicValidRange.class, dataInput);
		this.aggreLevel = dataInput.readInt();
				
		return this;
	}

	/**
	 * @return the timeInterval
	 */
	public TimeInterval getTimeInterval() {
		return timeInterval;
	}

	/**
	 * @return the increments
	 */
	public int getIncrements() {
		return increments;
	}

	/**
	 * @return the numOfDaysPerWeek
	 */
	public int getNumOfDaysPerWeek() {
		return numOfDaysPerWeek;
	}

	/**
	 * @return the startDayOfWeek
	 */
	public DayOfWeek getStartDayOfWeek() {
		return startDayOfWeek;
	}

	/**
	 * @return the numOfValidPointsPerDay
	 */
	public int getNumOfValidPointsPerDay() {
		return numOfValidPointsPerDay;
	}

	/**
	 * @return the numOfHoursPerDay
	 */
	public int getNumOfHoursPerDay() {
		return numOfHoursPerDay;
	}

	/**
	 * @return the startHourOfDay
	 */
	public int getStartHourOfDay() {
		return startHourOfDay;
	}

	/**
	 * @return the periodRule
	 */
	public PeriodCalculateRule getPeriodRule() {
		return periodRule;
	}

	/**
	 * @return the cyclicRangeList
	 */
	public List<CyclicValidRange> getCyclicRangeList() {
		return cyclicRangeList;
	}

	/**
	 * @return the aggreLevel
	 */
	public int getAggreLevel() {
		return aggreLevel;
	}
	
	/**
	 * Get the remained levels of cyclics
	 * @return
	 */
	public int getRemainedCyclics(){
		// This is the number of cyclic levels left after aggregation. For example, 3 ranges with
		// aggreLevel 1 leave 2. cyclicRangeList must be non-null here.
		return cyclicRangeList.size() - aggreLevel;
	}
	

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder("ConvertorSettings [timeInterval=")
				.append(timeInterval).append(", numOfDaysPerWeek=")
				.append(numOfDaysPerWeek).append(", startDayOfWeek=")
				.append(startDayOfWeek).append(", numOfValidPointsPerDay=")
				.append(numOfValidPointsPerDay).append(", numOfHoursPerDay=")
				.append(numOfHoursPerDay).append(", startHourOfDay=")
				.append(startHourOfDay).append(", increments=")
				.append(increments).append(", cyclicRangeList=")
				.append(cyclicRangeList).append(", aggreLevel=")
				.append(aggreLevel).append("]").toString();
	}
	
	
	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public ConvertorSettings clone() {
		// super.clone() is a shallow copy, so the clone and the original share the same
		// cyclicRangeList instance.
		ConvertorSettings other;
		try {
			other = (ConvertorSettings) super.clone();
			return other;
		} catch (CloneNotSupportedException e) {
			// This is not reached in practice, since the class implements Cloneable.
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Builder to build ConvertorSettings.
	 *
	 */
	public static class Builder {
		/**
		 * The builder mutates this one instance; every setter writes straight into it.
		 */
		private ConvertorSettings settings;
		
		public Builder(){
			this.settings = new ConvertorSettings();
		}
		
		/**
		 * The passed settings object is wrapped, not copied, so the setters change the caller's
		 * object.
		 */
		public Builder(ConvertorSettings settings){
			this.settings = settings;
		}
		/**
		 * @return the settings
		 */
		public ConvertorSettings getSettings() {
			// Each call returns a fresh clone, so later setter calls do not alter settings already
			// handed out. The cyclic range list is still shared.
			return settings.clone();
		}

		/**
		 * @param timeInterval the timeInterval to set
		 */
		public void setTimeInterval(TimeInterval timeInterval) {
			settings.timeInterval = timeInterval;
		}

		/**
		 * @param increments the increments to set
		 */
		public void setIncrements(int increments) {
			settings.increments = increments;
		}

		/**
		 * @param numOfDaysPerWeek the numOfDaysPerWeek to set
		 */
		public void setNumOfDaysPerWeek(int numOfDaysPerWeek) {
			settings.numOfDaysPerWeek = numOfDaysPerWeek;
		}

		/**
		 * @param startDayOfWeek the startDayOfWeek to set
		 */
		public void setStartDayOfWeek(DayOfWeek startDayOfWeek) {
			settings.startDayOfWeek = startDayOfWeek;
		}

		/**
		 * @param numOfValidPointsPerDay the numOfValidPointsPerDay to set
		 */
		public void setNumOfValidPointsPerDay(int numOfValidPointsPerDay) {
			settings.numOfValidPointsPerDay = numOfValidPointsPerDay;
		}

		/**
		 * @param numOfHoursPerDay the numOfHoursPerDay to set
		 */
		public void setNumOfHoursPerDay(int numOfHoursPerDay) {
			settings.numOfHoursPerDay = numOfHoursPerDay;
		}

		/**
		 * @param startHourOfDay the startHourOfDay to set
		 */
		public void setStartHourOfDay(int startHourOfDay) {
			settings.startHourOfDay = startHourOfDay;
		}

		/**
		 * @param periodRule the periodRule to set
		 */
		public void setPeriodRule(PeriodCalculateRule periodRule) {
			settings.periodRule = periodRule;
		}

		/**
		 * @param cyclicRangeList the cyclicRangeList to set
		 */
		public void setCyclicRangeList(List<CyclicValidRange> cyclicRangeList) {
			settings.cyclicRangeList = cyclicRangeList;
		}

		/**
		 * @param aggreLevel the aggreLevel to set
		 */
		public void setAggreLevel(int aggreLevel) {
			settings.aggreLevel = aggreLevel;
		}
	}
}
