package cn.jiguang.session.cache;

// the time one page stayed in front, in seconds
final class PageTime {
    final String pageName;
    /**
     * Seconds, not milliseconds; both fields are set only at construction.
     */
    final long duration;

    PageTime(String pageName, long duration) {
        this.pageName = pageName;
        this.duration = duration;
    }
}
