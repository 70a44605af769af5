package cn.jiguang.connect;

// told the outcome of StreamUtils.sendData: 0 when the report was taken (HTTP 200), -1 otherwise
public interface SendCallback {
    void onResult(int code);
}
