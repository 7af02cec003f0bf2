/*
 * Passes rows through unchanged as a Spark Python converter: convert returns the very list it
 * receives.
 */
package com.qualara.ae.spark.io;

import java.util.List;

import org.apache.spark.api.python.Converter;

import scala.Serializable;

public class RecToBytesConverter implements Converter<List<Object>, List<Object>>, Serializable {

    private static final long serialVersionUID = -5981919331157139719L;

    @Override
    public List<Object> convert(List<Object> list) {
        return list;
    }

}
