/*
 * Utility helpers over maps: one reorders a String-to-Integer map by ascending value into an
 * insertion-ordered map, the other does a reverse lookup from a value to its first key.
 */
package com.velledex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {
  /**
   * Generic sort function for values in maps
   *
   * @param hashMap unsorted hash map
   * @return Sorted hash map
   */
  public static LinkedHashMap<String, Integer> sortHashMapByValues(Map<String, Integer> hashMap) {
    // Keys are copied so matched ones can be removed, which stops a key being placed twice when
    // values repeat; for {a=3, b=1, c=3} the sorted values [1, 3, 3] place b, then a and c, and
    // the second 3 finds no keys left.
    List<String> mapKeys = new ArrayList<>(hashMap.keySet());
    List<Integer> mapValues = new ArrayList<>(hashMap.values());
    Collections.sort(mapValues);
    LinkedHashMap<String, Integer> sortedMap = new LinkedHashMap<>();

    //sorted values
    for (Integer val : mapValues) {
      Iterator<String> keyIt = mapKeys.iterator();
      while (keyIt.hasNext()) {
        String key = keyIt.next();
        Integer keyValue = hashMap.get(key);
        if (keyValue.equals(val)) {
          keyIt.remove();
          sortedMap.put(key, val);
        }
      }
    }
    return sortedMap;
  }

  public static <K, V> K getKey(Map<K, V> map, V value) {
    // Null map and no match both give null, which cannot be told apart from a key that is itself
    // null.
    if (map != null) {
      for (Map.Entry<K, V> entry : map.entrySet()) {
        if ((entry.getValue() == null && value == null) || (entry.getValue() != null && entry.getValue().equals(value)))
          return entry.getKey();
      }
    }
    return null;
  }

}
