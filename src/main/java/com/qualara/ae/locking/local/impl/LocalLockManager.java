package com.qualara.ae.locking.local.impl;

import com.qualara.ae.locking.LockManager;

/**
 * The lock service of an engine running in one process.
 */
public class LocalLockManager implements LockManager
{
}
