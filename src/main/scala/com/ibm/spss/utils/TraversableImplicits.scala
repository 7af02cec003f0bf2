package com.ibm.spss.utils

import com.qualara.analyticframework.api.Traversable
import com.qualara.analyticframework.api.pull.RecordIterator
import com.qualara.datarecord.Record

/**
 * Scala iterators over the framework's pull iterators: import TraversableImplicits._ and call
 * toIterator() on a RecordIterator or a Traversable.
 */
object TraversableImplicits {

  implicit class RecordIteratorImplicits(it: RecordIterator) {

    def toIterator(): Iterator[Record] = toIterator(() => ())

    /**
     * The records of it; onEnd runs once, when hasNext first finds no more records.
     */
    def toIterator(onEnd: () => Unit): Iterator[Record] = new Iterator[Record] {
      private var ended = false

      override def hasNext: Boolean = {
        val more = !ended && it != null && it.hasNext
        if (!more && !ended) {
          ended = true
          onEnd()
        }
        more
      }

      override def next(): Record =
        if (hasNext) it.next() else throw new NoSuchElementException("no more records")
    }
  }

  implicit class TraversableImplicitsClass[T](t: Traversable[T]) {

    def toIterator(): Iterator[T] = new Iterator[T] {
      override def hasNext: Boolean = t != null && t.hasNext

      override def next(): T = if (hasNext) t.next() else throw new NoSuchElementException("no more items")
    }
  }
}
