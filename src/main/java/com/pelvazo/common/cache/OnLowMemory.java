/*
 * Callback through which AbstractCache.handleLowMemory tells each registered cache to clear
 * itself.
 */
package com.pelvazo.common.cache;

public interface OnLowMemory
{
	void onLowMemory();
}
