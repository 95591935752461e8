/*
 * Stores a coroutine context as a left-leaning chain in which each node holds one element, and its
 * left part is either another node or the innermost non-combined context. get walks from the
 * newest element leftwards, and fold visits elements from the innermost outwards. minusKey
 * rebuilds only what it must. plus folds the added context in so that each key keeps just its
 * newest element. Equality and hashing ignore element order.
 */
package coroutine.context

import java.io.Serializable

internal class CombinedContext(
    @JvmField val left: CoroutineContext,
    @JvmField val element: Element
) : CoroutineContext, Serializable {

    /**
     * Loops instead of recursing, so deep chains do not grow the stack, and the outermost matching
     * element wins.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // When left is no longer a node, the lookup is handed to it as the last step.
                return next[key]
            }
        }
    }

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R {
        return operation(left.fold(initial, operation), element)
    }

    override fun minusKey(key: Key<*>): CoroutineContext {
        // A match here is dropped by returning left, with no deeper search, since plus keeps each
        // key once.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returning this when nothing was removed lets callers detect "unchanged" by identity.
            newLeft === left -> this
            // This avoids wrapping an empty context, so a single remaining element stays a bare
            // element.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyCoroutineContext) return this
        // Example: [A, B] + [B2, C] first removes B to give A, then makes [A, B2], then adds C to
        // give [A, B2, C].
        return context.fold<CoroutineContext>(this) { acc, element ->
            val removed = acc.minusKey(element.key)
            if (removed === EmptyCoroutineContext) element else CombinedContext(removed, element)
        }
    }

    private fun size(): Int {
        var cur = left
        // Starts at 2 because this node's element and left's final non-combined part each count as
        // one element.
        var size = 2
        while (true) {
            if (cur is CombinedContext) {
                size++
                cur = cur.left
            } else {
                return size
            }
        }
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The innermost left is treated as an Element.
                return contains(next as Element)
            }
        }
    }

    /**
     * Same size, and every element of this is found in other, so [A, B] equals [B, A].
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
            other is CombinedContext &&
            other.size() == size() &&
            other.containsAll(this)
    }

    override fun hashCode(): Int {
        // The sum of element hashes is independent of order, which matches equals.
        return left.hashCode() + element.hashCode()
    }

    override fun toString(): String {
        // Two elements print as "[A, B]".
        return "[" + fold("") { acc, element ->
            if (acc.isEmpty()) "$element" else "$acc, $element"
        } + "]"
    }
}
