package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * 主线程任务调度：post 执行一次；postDelayed 为周期任务，延迟 delay 后首次执行，
 * 之后每隔 delay 重复，直到 removeCallbacks 或 removeAll。
 */
public class TaskHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Runnable, Runnable> periodic = new HashMap<>();

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(final Runnable task, final long delayMillis) {
        removeCallbacks(task);
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, delayMillis);
                task.run();
            }
        };
        periodic.put(task, loop);
        handler.postDelayed(loop, delayMillis);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
        Runnable loop = periodic.remove(task);
        if (loop != null) {
            handler.removeCallbacks(loop);
        }
    }

    public void removeAll() {
        handler.removeCallbacksAndMessages(null);
        periodic.clear();
    }
}
