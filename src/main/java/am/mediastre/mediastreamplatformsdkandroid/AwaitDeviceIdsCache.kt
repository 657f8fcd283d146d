package am.mediastre.mediastreamplatformsdkandroid

/**
 * Wait up to 3 seconds for the device IDs cache.
 */
internal fun awaitDeviceIdsCache(config: MediastreamPlayerConfig): Boolean {
    // Waits at most 3000 ms; the returned Boolean comes straight from waitForDeviceIdsCache.
    return config.waitForDeviceIdsCache(3000L)
}
