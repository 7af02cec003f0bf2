package com.qualara.ac.acjson.type;

/**
 * Marks a handler that only works on parameterized types (List&lt;X&gt;, Map&lt;K, V&gt;): the
 * factory offers it parameterized declared types only, and raw classes only to the other handlers.
 */
public interface GenericType {
}
