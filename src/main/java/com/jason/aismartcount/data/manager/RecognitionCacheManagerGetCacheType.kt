package com.jason.aismartcount.data.manager

import com.google.gson.reflect.TypeToken

/**
 * This subclass keeps the generic Map type at runtime so Gson can rebuild the map.
 */
class RecognitionCacheManagerGetCacheType : TypeToken<Map<String, RecognitionCacheItem>>()
