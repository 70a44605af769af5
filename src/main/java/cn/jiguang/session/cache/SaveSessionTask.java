package cn.jiguang.session.cache;

import android.content.Context;

// the app saves the running session: store the page times
final class SaveSessionTask implements Runnable {
    private final PageSessionManager manager;
    private final Context context;

    SaveSessionTask(PageSessionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // Same call as PauseTask and NamedPauseTask, on whichever thread runs it.
        manager.saveSessionCache(context);
    }
}
