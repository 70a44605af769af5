package cn.jiguang.session.cache;

import android.content.Context;

// an activity came to the front: report the session when the interval has passed
final class ResumeTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    ResumeTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // Same call as NamedResumeTask, on whichever thread runs the task.
        manager.reportSession(context);
    }
}
