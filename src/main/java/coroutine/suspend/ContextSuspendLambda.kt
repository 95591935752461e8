/*
 * Runs a suspending block against a receiver with an explicitly given context. The first resume
 * starts the block, the next returns its result, and any further resume throws. label tracks
 * progress and is set before each step runs.
 */
package coroutine.suspend

import coroutine.context.CoroutineContext
import continuation.ContinuationImpl
import kotlinx.coroutines.AbstractCoroutine

internal class ContextSuspendLambda(
    completion: AbstractCoroutine<*>,
    context: CoroutineContext,
    @JvmField val block: suspend AbstractCoroutine<*>.() -> Any?,
    @JvmField val receiver: AbstractCoroutine<*>
) : ContinuationImpl(completion, context) {
    // 0: not started, 1: block invoked, 2: completed
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                // An incoming failure is rethrown before the block is ever called.
                result.getOrThrow()
                // This object is passed as the continuation, so resuming it later reaches branch
                // 1.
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
