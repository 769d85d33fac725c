/*
 * Turns extra parameters sent from JavaScript into plain Kotlin values for the ad SDK. It accepts
 * two shapes: an array of key/value entry objects, or a plain ReadableMap. Both pass each value
 * through readableMapValue, which converts nested maps and arrays recursively into LinkedHashMap
 * and ArrayList and reads every number as Double. applyToAdView then pushes a finished map onto an
 * SDK ad view one key at a time.
 */
package com.melberex

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

/** Converts React Native extra parameter payloads to a [Map] for the CloudX Ads SDK. */
object CloudXExtraParameters {
  /**
   * Parses entry objects where each item is `{ key: String, value?: Any }`.
   */
  fun entryArrayToMap(extraParameters: ReadableArray?): Map<String, Any?> {
    // A null array yields an empty map rather than null, so callers can always iterate over the
    // result.
    if (extraParameters == null) {
      return emptyMap()
    }
    val result = linkedMapOf<String, Any?>()
    for (i in 0 until extraParameters.size()) {
      // Malformed items are skipped without error: non-map items, entries without a string key,
      // and blank keys. For example, [{key:"a",value:1},{key:" "},5] gives {a=1.0}.
      if (extraParameters.getType(i) != ReadableType.Map) continue
      val entry = extraParameters.getMap(i) ?: continue
      if (!entry.hasKey("key") || entry.getType("key") != ReadableType.String) continue
      val key = entry.getString("key") ?: continue
      if (key.isBlank()) continue
      val value =
        if (entry.hasKey("value")) {
          readableMapValue(entry, "value")
        } else {
          null
        }
      // A repeated key overwrites the earlier value but keeps the position of its first insertion
      // in the linked map.
      result[key] = value
    }
    return result
  }

  fun forEach(
    extraParameters: ReadableMap,
    apply: (key: String, value: Any?) -> Unit
  ) {
    val iterator = extraParameters.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (key.isBlank()) continue
      val value = readableMapValue(extraParameters, key)
      apply(key, value)
    }
  }

  fun applyToAdView(adView: io.cloudx.sdk.CloudXAdView, extraParameters: Map<String, Any?>) {
    for ((key, value) in extraParameters) {
      adView.setExtraParameter(key, value)
    }
  }

  private fun readableMapValue(map: ReadableMap, key: String): Any? {
    return when (map.getType(key)) {
      ReadableType.Null -> null
      ReadableType.Boolean -> map.getBoolean(key)
      // Every number comes back as a Double, so an integer 3 from JS arrives as 3.0.
      ReadableType.Number -> map.getDouble(key)
      ReadableType.String -> map.getString(key)
      ReadableType.Map -> map.getMap(key)?.let { readableMapToMap(it) }
      ReadableType.Array -> map.getArray(key)?.let { readableArrayToList(it) }
    }
  }

  private fun readableMapToMap(readableMap: ReadableMap): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      result[key] = readableMapValue(readableMap, key)
    }
    return result
  }

  private fun readableArrayToList(readableArray: ReadableArray): List<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until readableArray.size()) {
      list.add(readableArrayValue(readableArray, i))
    }
    return list
  }

  private fun readableArrayValue(array: ReadableArray, index: Int): Any? {
    return when (array.getType(index)) {
      ReadableType.Null -> null
      ReadableType.Boolean -> array.getBoolean(index)
      ReadableType.Number -> array.getDouble(index)
      ReadableType.String -> array.getString(index)
      ReadableType.Map -> array.getMap(index)?.let { readableMapToMap(it) }
      ReadableType.Array -> array.getArray(index)?.let { readableArrayToList(it) }
    }
  }
}
