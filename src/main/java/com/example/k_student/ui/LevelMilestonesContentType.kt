/*
 * Defines a function object that maps every item to a null content type.
 */
package com.example.k_student.ui

private object LevelMilestonesContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
