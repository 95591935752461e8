/*
 * Runs a suspending block against a receiver as a one-shot state machine. The first resume starts
 * the block, a second resume returns the block's result, and any later resume throws. label
 * records which step has run.
 */
package coroutine.suspend

import continuation.RestrictedContinuationImpl
import kotlinx.coroutines.AbstractCoroutine

internal class SuspendLambda(
    @JvmField val block: suspend AbstractCoroutine<*>.() -> Any?,
    completion: AbstractCoroutine<*>,
    @JvmField val receiver: AbstractCoroutine<*>
) : RestrictedContinuationImpl(completion) {
    // 0: not started, 1: block invoked, 2: completed
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                // A failure passed in before the block starts is rethrown instead of running it.
                result.getOrThrow()
                // Calls the suspend block as a plain two-argument function with this object as its
                // continuation, so a later resume comes back with label 1.
                @Suppress("UNCHECKED_CAST")
                return (block as Function2<AbstractCoroutine<*>, Any?, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                return result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
