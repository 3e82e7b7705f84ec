/*
 * Runnable posted on the main thread that calls onTimeout unless it was cancelled first.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.login.callback.TimeoutCallback;

class TimeoutTask implements Runnable {

    private TimeoutCallback callback;
    
    /**
     * Set by cancel; checked at run so a removed or superseded task stays silent.
     */
    private boolean cancelled;
    
    public TimeoutTask(TempAccountServiceImpl service, TimeoutCallback callback) {
        this.callback = callback;
    }
    
    public void cancel() {
        cancelled = true;
    }
    
    @Override
    public void run() {
        if (!cancelled) {
            if (callback != null) {
                callback.onTimeout();
            }
        }
    }
}
