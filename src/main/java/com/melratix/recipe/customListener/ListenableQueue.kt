package com.melratix.recipe.customListener

import java.util.AbstractQueue
import java.util.Queue

class ListenableQueue<E>(private val delegate: Queue<E>) : AbstractQueue<E>() {

    private var listener: EventListener<E>? = null
    fun registerListener(listener: EventListener<E>?) {
        this.listener = listener
    }

    /**
     * Needs a registered listener; otherwise offer and poll throw. The size passed is taken after
     * insertion, so the first offer to an empty queue reports 1. Offer and poll hold the queue's
     * lock, as the caller's thread offers while a send thread polls.
     */
    @Synchronized
    override fun offer(e: E): Boolean {
        return if (delegate.offer(e)) {
            listener!!.onOffered(e, size)
            true
        } else {
            false
        }
    }

    @Synchronized
    override fun poll(): E {
        val result = delegate.poll()
        // Reports the next head after removal, or null once the queue is empty.
        listener!!.onPolledAndNext(delegate.peek())
        return result
    }

    override fun peek(): E = delegate.peek()

    override fun iterator(): MutableIterator<E> = delegate.iterator()

    override val size: Int
        get() = delegate.size

    interface EventListener<E> {
        fun onOffered(element: E?, size: Int)
        fun onPolledAndNext(element: E?)
    }
}
