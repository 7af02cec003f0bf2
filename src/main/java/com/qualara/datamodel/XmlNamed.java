package com.qualara.datamodel;

/**
 * An enum constant with the spelling used for it in the data model XML.
 */
interface XmlNamed {
    String xmlName();
}
