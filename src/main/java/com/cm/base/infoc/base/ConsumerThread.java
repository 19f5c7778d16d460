/*
 * Consumer loop of a ConsumerQueue. The queue's first thread sleeps 3 s before its first poll,
 * then the loop takes the head item under the queue lock. The consumer is called outside the lock,
 * so offer is not blocked while an item is processed.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;

final class ConsumerThread extends Thread {
    final ConsumerQueue owner;

    ConsumerThread(ConsumerQueue owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        Logger.log("创建消费队列线程");

        // Only the first thread of a queue waits; a thread started after an idle exit begins
        // polling at once.
        if (owner.firstRun) {
            owner.firstRun = false;

            try {
                //sleep 3s
                sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (true) {
            Object item;

            synchronized (owner.queue) {
                if (owner.queue.isEmpty()) {
                    try {
                        //等待新数据入队，超时后仍为空则结束线程
                        owner.queue.wait(owner.waitTimeout);
                        // One wait of up to waitTimeout (17000 ms by default) that still finds the
                        // queue empty clears the thread reference and ends the loop; the next
                        // offer starts a new thread.
                        if (owner.queue.isEmpty()) {
                            owner.consumerThread = null;
                            break;
                        }
                    } catch (InterruptedException e) {
                        owner.consumerThread = null;
                        break;
                    }
                }

                item = owner.queue.poll();//此处拿到需要处理的对象
            }

            // With no consumer set, polled items are simply discarded.
            if (owner.consumer != null) {
                owner.consumer.accept(item);
            }

        }

    }

}
