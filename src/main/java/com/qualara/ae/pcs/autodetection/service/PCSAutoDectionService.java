package com.qualara.ae.pcs.autodetection.service;

/**
 * The autodetection service the PCS autodetection module registers. No code of the program calls
 * it yet, so it has no members.
 */
public interface PCSAutoDectionService {
}
