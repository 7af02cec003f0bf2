package com.ibm.spss.afdirectors.jobs

import com.qualara.datarecord.DataVal
import org.apache.spark.Partitioner

/**
 * The position of a map output record on its way to the reducers: the values of its group (the
 * records of one group reach the same reducer), the values it is ordered on within the reducer's
 * input, and where the map stage produced it (map partition and position), which keeps records
 * that compare equal in map output order.
 */
private[jobs] class SortKey(val group: Array[DataVal], val order: Array[DataVal], val part: Int, val seq: Long) extends Serializable

private[jobs] object SortKey {

  /**
   * Nulls first, then the values' own order, as the in-process executor sorts.
   */
  def compareValues(a: DataVal, b: DataVal): Int = {
    val aNull = a == null || a.isNull
    val bNull = b == null || b.isNull
    if (aNull || bNull) {
      if (aNull == bNull) 0 else if (aNull) -1 else 1
    } else {
      Integer.signum(a.compareTo(b))
    }
  }

  /** Compares two value rows; desc(i) reverses column i. */
  def compareRows(a: Array[DataVal], b: Array[DataVal], desc: Array[Boolean]): Int = {
    var i = 0
    while (i < a.length && i < b.length) {
      val c = compareValues(a(i), b(i))
      if (c != 0) return if (desc(i)) -c else c
      i += 1
    }
    Integer.compare(a.length, b.length)
  }
}

/**
 * Orders group values; desc(i) reverses column i.
 */
private[jobs] class GroupOrdering(desc: Array[Boolean]) extends Ordering[Array[DataVal]] {
  override def compare(a: Array[DataVal], b: Array[DataVal]): Int = SortKey.compareRows(a, b, desc)
}

/**
 * Orders sort keys: by group values when groupInOrder, then by the order values, then by map
 * output position.
 */
private[jobs] class SortKeyOrdering(groupDesc: Array[Boolean], groupInOrder: Boolean, orderDesc: Array[Boolean]) extends Ordering[SortKey] {
  override def compare(a: SortKey, b: SortKey): Int = {
    var c = if (groupInOrder) SortKey.compareRows(a.group, b.group, groupDesc) else 0
    if (c == 0) c = SortKey.compareRows(a.order, b.order, orderDesc)
    if (c == 0) c = Integer.compare(a.part, b.part)
    if (c == 0) c = java.lang.Long.compare(a.seq, b.seq)
    c
  }
}

/**
 * Sends a sort key to the partition its group values fall in (ranges of group values, so the
 * partitions follow the group order); without groups there is one partition.
 */
private[jobs] class GroupPartitioner(range: Option[Partitioner]) extends Partitioner {
  override def numPartitions: Int = range.map(_.numPartitions).getOrElse(1)

  override def getPartition(key: Any): Int = range match {
    case Some(r) => r.getPartition(key.asInstanceOf[SortKey].group)
    case None => 0
  }
}
