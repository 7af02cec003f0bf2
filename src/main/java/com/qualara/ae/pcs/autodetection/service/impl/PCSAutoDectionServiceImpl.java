package com.qualara.ae.pcs.autodetection.service.impl;

import com.qualara.ae.pcs.autodetection.service.PCSAutoDectionService;

/**
 * The autodetection service of this engine.
 */
public class PCSAutoDectionServiceImpl implements PCSAutoDectionService {
}
