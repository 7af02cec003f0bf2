package com.qualara.ac.acbase;

/**
 * The JSON/parameters converter under this package's name (the older flat layout of acbase); all
 * methods are those of com.qualara.ac.acbase.json.JsonParamConvertor.
 */
public class JsonParamConvertor extends com.qualara.ac.acbase.json.JsonParamConvertor {
}
