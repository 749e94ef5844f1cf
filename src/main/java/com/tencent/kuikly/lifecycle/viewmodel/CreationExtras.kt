package com.tencent.kuikly.lifecycle.viewmodel

/**
 * Extras stored by [Key]
 */
abstract class CreationExtras {

    /**
     * Type-safe key for a value of [CreationExtras]. Also used as a unique identifier of the
     * extra.
     */
    interface Key<T>

    internal val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    /**
     * Get a value from extras by a given [key]
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Return an empty [CreationExtras]
     */
    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }

}
