package cn.jiguang.storage;

// one row of RecordDatabase: the login statistics of one app key, uid, address and result code
public final class Record {
    /**
     * Fields start null or 0 until set. Setters store values as given, so the caller keeps key
     * consistent with appKey, type, uid and ip.
     */
    private String key;
    private String appKey;
    private String uid;
    private String ip;
    private String type;
    private int failureCount;
    private int totalCount;
    private int fastCount;
    private int mediumCount;
    private int slowCount;
    private int extraCount;

    public void setKey(String key) { this.key = key; }

    public void setAppKey(String appKey) { this.appKey = appKey; }

    public void setUid(String uid) { this.uid = uid; }

    public void setIp(String ip) { this.ip = ip; }

    public void setType(String type) { this.type = type; }

    /**
     * Nothing here checks the counts against each other or against totalCount; each is only the
     * value last set.
     */
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }

    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

    public void setFastCount(int fastCount) { this.fastCount = fastCount; }

    public void setMediumCount(int mediumCount) { this.mediumCount = mediumCount; }

    public void setSlowCount(int slowCount) { this.slowCount = slowCount; }

    public void setExtraCount(int extraCount) { this.extraCount = extraCount; }

    // the record key: app key, result code, uid and local address
    public String getKey() { return key; }

    public String getAppKey() { return appKey; }

    public String getUid() { return uid; }

    public String getIp() { return ip; }

    // the result code
    public String getType() { return type; }

    public int getFailureCount() { return failureCount; }

    public int getTotalCount() { return totalCount; }

    // logins up to 1 s
    public int getFastCount() { return fastCount; }

    // logins up to 3 s
    public int getMediumCount() { return mediumCount; }

    // logins over 3 s
    public int getSlowCount() { return slowCount; }

    public int getExtraCount() { return extraCount; }
}
