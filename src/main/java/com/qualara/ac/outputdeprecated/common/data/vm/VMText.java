package com.qualara.ac.outputdeprecated.common.data.vm;

/**
 * A text of a view model; toString gives its JSON.
 */
public interface VMText {
}
