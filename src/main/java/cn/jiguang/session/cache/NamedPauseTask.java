package cn.jiguang.session.cache;

import android.content.Context;

// a named page left the front: store the pause time and the page times
final class NamedPauseTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    NamedPauseTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // Does the same as PauseTask and SaveSessionTask; only the class name differs.
        manager.saveSessionCache(context);
    }
}
