/*
 * Disk usage and quota figures; both start out null.
 */
package com.talsarex.android.majorforms.sync;

public class SyncResult {
	public Long diskUsage;
	public Long diskQuota;
}
