package com.qualara.ac.output.stp.xmldata;

import com.qualara.ac.output.acstem.xml.STEMXML;

/**
 * The spatio-temporal model an STP model's outputs read: its data dictionary and its regression.
 */
public class STPXML extends STEMXML {
}
