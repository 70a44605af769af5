package cn.jiguang.storage;

// one row of RecordDatabase: the login statistics of one app key, uid, address and result code
public final class Record {
    private String identifier;
    private String name;
    private String value;
    private String extra;
    private String tag;
    private int count;
    private int secondaryCount;
    private int status;
    private int type;
    private int flags;
    private int state;

    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public void setName(String name) { this.name = name; }

    public void setValue(String value) { this.value = value; }

    public void setExtra(String extra) { this.extra = extra; }

    public void setTag(String tag) { this.tag = tag; }

    public void setCount(int count) { this.count = count; }

    public void setSecondaryCount(int secondaryCount) { this.secondaryCount = secondaryCount; }

    public void setStatus(int status) { this.status = status; }

    public void setType(int type) { this.type = type; }

    public void setFlags(int flags) { this.flags = flags; }

    public void setState(int state) { this.state = state; }

    // the record key: app key, result code, uid and local address
    public String getKey() { return identifier; }

    public String getAppKey() { return name; }

    public String getUid() { return value; }

    public String getIp() { return extra; }

    // the result code
    public String getType() { return tag; }

    public int getFailureCount() { return count; }

    public int getTotalCount() { return secondaryCount; }

    // logins up to 1 s
    public int getFastCount() { return status; }

    // logins up to 3 s
    public int getMediumCount() { return type; }

    // logins over 3 s
    public int getSlowCount() { return flags; }

    public int getExtraCount() { return state; }
}
