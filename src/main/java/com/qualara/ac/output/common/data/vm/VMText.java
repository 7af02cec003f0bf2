package com.qualara.ac.output.common.data.vm;

/**
 * A text of a view model; toString gives its JSON.
 */
public interface VMText {
}
