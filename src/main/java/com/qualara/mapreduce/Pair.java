/*
 * Holds a key and a value fixed at construction; either may be null, as neither is checked.
 */
package com.qualara.mapreduce;

/**
 * A key with its value.
 */
public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
