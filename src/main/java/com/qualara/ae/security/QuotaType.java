package com.qualara.ae.security;

/**
 * What a consumer's quotas limit: the disk space its data takes (DISK_SPACE), counted by the
 * jobs as DISK_SPACE_USAGE (bytes added; "-DISK_SPACE_USAGE": bytes removed).
 */
public enum QuotaType {
    DISK_SPACE, DISK_SPACE_USAGE
}
