package com.qualara.utilities.functional;

import java.util.Collection;

public class MutableSinglyLinkedList<T> extends SinglyLinkedList<T> {

    public MutableSinglyLinkedList(T... values) {
        super(values);
    }

    public MutableSinglyLinkedList(Collection<T> values) {
        super(values);
    }

    public MutableSinglyLinkedList<T> add(T value) {
        // Appends after the node recorded as last, returning this for chaining. An empty list has
        // no last node, so the value becomes its head.
        if (last == null) {
            first = value;
            rest = buildEmpty();
            last = this;
        } else {
            last.rest = build(value, buildEmpty());
            last = last.rest;
        }
        len++;
        return this;
    }

}
