/*
 * Implements a linked list built from nodes, where each node holds a head value, the rest of the
 * list and a cached length, and the empty list is a node whose head and rest are both null. The
 * varargs and collection constructors also record the final element node in last, which the
 * mutable subclass uses to append. build and buildEmpty are the only places nodes are created, so
 * subclasses can override them. Iteration, printing, equality and the duplicate search all walk
 * rest until they reach an empty node.
 */
package com.qualara.utilities.functional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SinglyLinkedList<T> implements Iterable<T> {
    protected T first;
    protected SinglyLinkedList<T> rest;
    protected int len = 0;
    /**
     * Set only on a head built by the varargs or collection constructors; nodes made with the
     * two-argument constructor leave it null.
     */
    protected SinglyLinkedList<T> last;

    public SinglyLinkedList() {
    }

    public SinglyLinkedList(T head, SinglyLinkedList<T> tail) {
        this.first = head;
        this.rest = tail;
        // The length comes from the tail: a head placed on a two-element tail gets len 3, and on
        // an empty tail (len 0) gets len 1.
        this.len = 1 + (tail == null ? 0 : tail.len);
    }

    public SinglyLinkedList(T... values) {
        // Builds a temporary list, then copies its head node's fields into this object; the
        // temporary head node itself is not kept.
        SinglyLinkedList<T> list = make(0, Arrays.asList(values));
        this.first = list.first;
        this.rest = list.rest;
        this.len = list.len;
        // For one value, make returns a node whose last is that node itself, and that node is
        // discarded, so last must point to this; for longer lists the shared final node is kept,
        // and for no values last stays null.
        this.last = list.last == list ? this : list.last;
    }

    public SinglyLinkedList(Collection<T> values) {
        SinglyLinkedList<T> list = make(0, new ArrayList<T>(values));
        this.first = list.first;
        this.rest = list.rest;
        this.len = list.len;
        this.last = list.last == list ? this : list.last;
    }

    protected SinglyLinkedList<T> build(T head, SinglyLinkedList<T> tail) {
        return new SinglyLinkedList<T>(head, tail);
    }

    protected SinglyLinkedList<T> buildEmpty() {
        return new SinglyLinkedList<T>();
    }

    /**
     * Builds from the end backwards so each node is placed in front of the one already built: for
     * [a, b, c], c goes onto an empty list and is recorded as last, then b goes in front, then a.
     */
    private SinglyLinkedList<T> make(int pos, List<T> values) {
        if (values.isEmpty()) {
            return buildEmpty();
        } else {
            int size = values.size();
            SinglyLinkedList<T> prev = null;
            SinglyLinkedList<T> last = null;
            for (int i = size - 1; i >= 0; i--) {
                if (prev == null)
                    prev = last = build(values.get(i), buildEmpty());
                else {
                    prev = build(values.get(i), prev);
                }

            }
            // Only the returned head records the final node.
            prev.last = last;
            return prev;
        }
    }

    public int size() {
        return len;
    }

    public T head() {
        return first;
    }

    public SinglyLinkedList<T> tail() {
        return rest;
    }

    public boolean isEmpty() {
        // A node is empty only when both fields are null, so a node holding a null value with a
        // non-null rest counts as non-empty.
        return first == null && rest == null;
    }

    // TODO: positional-info, make it a list of t x pos
    public T hasDuplicates() {
        return hasDups(this, new HashSet<T>());
    }

    /**
     * Recurses once per element, so stack depth grows with list length; returns the first value
     * seen a second time, so [a, b, a, c] gives a, and a list without repeats gives null.
     */
    private T hasDups(SinglyLinkedList<T> l, Set<T> acc) {
        T res = null;
        if (!l.isEmpty()) {
            T head = l.head();
            if (acc.contains(head))
                return head;
            else
                acc.add(head);
            return hasDups(l.tail(), acc);
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing runtime classes means a subclass head never equals a base-class head with the
        // same values; len and last are not compared.
        if (getClass() != obj.getClass())
            return false;
        SinglyLinkedList<?> other = (SinglyLinkedList<?>) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (rest == null) {
            if (other.rest != null)
                return false;
        } else if (!rest.equals(other.rest))
            return false;
        return true;
    }

    private boolean eq(SinglyLinkedList<?> left, SinglyLinkedList<?> right) {
        if (!left.isEmpty()) {
            boolean b = left.first.equals(right.first);
            return !b ? b : eq(left.rest, right.rest);
        } else
            return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        // Hashes first and rest in the same recursive way equals compares them, so equal lists
        // produce equal hash codes.
        result = prime * result + ((rest == null) ? 0 : rest.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // [1, 2] prints as "[ 1, 2 ]" and an empty list as "[  ]".
        sb.append("[ ");
        if (!isEmpty()) {
            sb.append(first);
            if (!rest.isEmpty())
                sb.append(", ").append(toString(rest));
        }
        sb.append(" ]");
        return sb.toString();
    }

    private String toString(SinglyLinkedList<T> list) {
        String s = "";
        // Builds the comma-separated values after the first one; the outer toString adds the
        // brackets.
        if (!list.isEmpty()) {
            s = list.first.toString();
            if (!list.rest.isEmpty())
                s += ", " + toString(list.rest);
        }
        return s;
    }

    @Override
    public Iterator<T> iterator() {
        final SinglyLinkedList<T> self = this;
        return new Iterator<T>() {
            private SinglyLinkedList<T> l = self;

            @Override
            public boolean hasNext() {
                return !l.isEmpty();
            }

            @Override
            public T next() {
                // Moves one node forward per call; hasNext is false once the walk reaches the
                // empty node at the end.
                T o = l.first;
                l = l.rest;
                return o;
            }

            @Override
            public void remove() {
                // The iterator only reads; elements cannot be removed through it.
                throw new UnsupportedOperationException();
            }

        };
    }
}
