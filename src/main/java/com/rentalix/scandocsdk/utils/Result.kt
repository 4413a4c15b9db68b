/*
 * getOrNull and errorOrNull return null for the other case. The factories return the widened
 * Result<T, E>, so both cases fit one declared type.
 */
package com.rentalix.scandocsdk.utils

/**
 * The outcome of a request: a value on success, or an error on failure.
 */
sealed class Result<out T, out E> {
    data class Success<T>(val value: T) : Result<T, Nothing>()
    data class Failure<T, E>(val error: E) : Result<T, E>()

    fun getOrNull(): T? = (this as? Success)?.value

    fun errorOrNull(): E? = (this as? Failure)?.error

    companion object {
        fun <T, E> success(value: T): Result<T, E> = Success(value)

        fun <T, E> failure(error: E): Result<T, E> = Failure(error)
    }
}
