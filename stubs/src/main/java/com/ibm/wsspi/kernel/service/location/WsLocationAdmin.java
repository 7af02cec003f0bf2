/*
 * Stand-in for the application server's location service SPI, which no public registry serves:
 * only what the repository wrapper calls. The server hands an implementation in.
 */
package com.ibm.wsspi.kernel.service.location;

/**
 * Where this server is: its name among the servers of the collective.
 */
public interface WsLocationAdmin {

    String getServerName();
}
