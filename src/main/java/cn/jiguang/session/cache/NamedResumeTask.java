package cn.jiguang.session.cache;

import android.content.Context;

// a named page came to the front: report the session when the interval has passed
final class NamedResumeTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    NamedResumeTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // Does the same as ResumeTask; only the class name tells them apart.
        manager.reportSession(context);
    }
}
