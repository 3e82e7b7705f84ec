package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 串行任务队列：任务依次在一个后台线程（TaskQueueWorker）里运行
 */
public class TaskQueue {
    final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<Runnable>());
    private boolean running;

    public void add(Runnable task) {
        tasks.add(task);
        synchronized (this) {
            if (!running) {
                running = true;
                new Thread(new TaskQueueWorker(this), "m4399-task-queue").start();
            }
        }
    }

    /**
     * 工作线程结束时调用；期间又有新任务时重新启动一个工作线程
     */
    static void onWorkerFinished(TaskQueue queue) {
        synchronized (queue) {
            queue.running = false;
            if (!queue.tasks.isEmpty()) {
                queue.running = true;
                new Thread(new TaskQueueWorker(queue), "m4399-task-queue").start();
            }
        }
    }
}
