/*
 * Stand-in for the application server's location service SPI, an artifact of the program's maker
 * that the build does not use: only what the repository wrapper calls. The server hands an
 * implementation in.
 */
package com.ibm.wsspi.kernel.service.location;

/**
 * Where this server is: its name among the servers of the collective.
 */
public interface WsLocationAdmin {

    String getServerName();
}
