/*
 * Maps any item to null; the Nothing? return type allows no other result.
 */
package com.brilevio.simplephone.ui

internal object FavoritesItemDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
