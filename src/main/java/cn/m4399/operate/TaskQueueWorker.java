/*
 * Drains a TaskQueue's task list from the front on the current thread, skipping null entries. It
 * always calls TaskQueue.onWorkerFinished, whether the list empties or a task throws.
 */
package cn.m4399.operate;

/**
 * 依次运行 TaskQueue 中任务的工作者。
 */
final class TaskQueueWorker implements Runnable {
    final TaskQueue queue;

    TaskQueueWorker(TaskQueue taskQueue) {
        queue = taskQueue;
    }

    @Override
    public final void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            while (!queue.tasks.isEmpty()) {
                Runnable task = queue.tasks.get(0);
                queue.tasks.remove(0);
                if (task != null) {
                    task.run();
                }
            }
        } catch (Exception ignored) {
        } finally {
            TaskQueue.onWorkerFinished(queue);
        }
    }
}
