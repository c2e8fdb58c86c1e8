/*
 * Orders pairs by their first element cast to String?, with nulls sorting first.
 */
package com.belvafen.yfbpd.util

// 按键名排序参数键值对
class ConcatenateParametersComparator<T> : Comparator<Pair<T, String?>> {
    override fun compare(o1: Pair<T, String?>, o2: Pair<T, String?>): Int {
        return compareValues(o1.first as String?, o2.first as String?)
    }
}
