/*
 * Unbounded producer-consumer queue. offer appends under the queue's monitor and starts a
 * ConsumerThread when none is running. That thread hands each item to the consumer and exits once
 * the queue stays empty past waitTimeout. Instances are built only through ConsumerHolder.build,
 * which takes the consumer from the holder.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

public final class ConsumerQueue<E> {
    /**
     * 消费者接口
     */
    public interface Consumer<E> {
        void accept(E e);
    }

    /**
     * 生产者-消费者 Queue，由单个消费线程出队
     */
    final Queue<E> queue;
    final Consumer<E> consumer;
    int waitTimeout;//默认为17s
    boolean firstRun;//默认为true
    Thread consumerThread;

    private ConsumerQueue(ConsumerHolder<E> holder) {
        waitTimeout = 17000;
        firstRun = true;
        consumerThread = null;
        queue = new LinkedList<E>();

        this.consumer = holder.consumer;
    }

    /**
     * 入队
     */
    public final void offer(E e) {
        // Null items are dropped before the queue is locked, so offering null starts no thread.
        if (e == null) {
            return;
        }

        synchronized (queue) {
            queue.offer(e);
            //消费线程不存在时启动，并唤醒等待中的消费线程
            if (null == consumerThread) {
                consumerThread = new ConsumerThread(this);
                consumerThread.start();
            }
            queue.notify();
        }
    }

    static final class ConsumerHolder<E> {
        Consumer<E> consumer = null;

        ConsumerQueue<E> build() {
            return new ConsumerQueue<E>(this);
        }
    }

}
