/*
 * Gson TypeToken capturing Map<String, RecognitionCacheItem> so the generic cache map can be
 * parsed.
 */
package com.jason.aismartcount.data.manager

import com.google.gson.reflect.TypeToken

class RecognitionCacheMapType : TypeToken<Map<String, RecognitionCacheItem>>()
