/*
 * Checks that ConsumerQueue ignores null items, lets its consumer thread end once idle, and starts
 * a new thread for the next item.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsumerQueueTest {

    @Test
    public void dropsNullAndRestartsItsThreadAfterIdling() throws Exception {
        final BlockingQueue<Thread> consumedOn = new LinkedBlockingQueue<Thread>();
        ConsumerQueue.ConsumerHolder<String> holder = new ConsumerQueue.ConsumerHolder<String>();
        holder.consumer = new ConsumerQueue.Consumer<String>() {
            @Override
            public void accept(String item) {
                consumedOn.add(Thread.currentThread());
            }
        };
        ConsumerQueue<String> queue = holder.build();
        queue.waitTimeout = 100;
        queue.firstRun = false;

        // A null offer starts no thread.
        queue.offer(null);
        assertNull(queue.consumerThread);
        queue.offer("a");
        Thread first = consumedOn.poll(5, TimeUnit.SECONDS);
        // Waits for the first thread to end after the short waitTimeout set above.
        first.join(5000);
        assertNull(queue.consumerThread);
        queue.offer("b");
        // b is consumed on a different thread; the empty queue afterwards shows null was never
        // passed to the consumer.
        assertNotSame(first, consumedOn.poll(5, TimeUnit.SECONDS));
        assertEquals(0, consumedOn.size());
    }
}
