/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example.k_student.ui

private class IndexedItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
