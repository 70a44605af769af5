package cn.jiguang.session.cache;

import android.content.Context;

// an activity left the front: store the pause time and the page times
final class PauseTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    PauseTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // Same call as NamedPauseTask and SaveSessionTask, on whichever thread runs it.
        manager.saveSessionCache(context);
    }
}
