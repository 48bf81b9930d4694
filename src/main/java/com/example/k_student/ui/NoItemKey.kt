/*
 * A key function that ignores its item and always returns null.
 */
package com.example.k_student.ui

private object NoItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
