package com.qualara.ae.locking;

/**
 * The engine's lock service, registered by the service definitions module. No code of the program
 * takes a lock through it yet, so it has no members.
 */
public interface LockManager
{
}
