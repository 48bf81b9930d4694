/*
 * Turns a per-item key function into an index-based one, looking each index up in items.
 */
package com.example.k_student.ui

private class LevelMilestonesKeyLambda(
    val key: (Any?) -> Any?,
    val items: Array<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws ArrayIndexOutOfBoundsException before key runs.
        return key(items[index])
    }
}
