/*
 * Generic page of items plus a nullable cursor for requesting the following page.
 */
package com.braronex.forge

data class PageResult<T>(
    val items: List<T>,
    val nextCursor: String?,
)
