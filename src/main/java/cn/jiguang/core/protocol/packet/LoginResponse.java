package cn.jiguang.core.protocol.packet;

import java.nio.ByteBuffer;

/**
 * Reply to register (command 0). Body: U16 code; when 0: U64 juid, then U16-length strings:
 * password, secret (the two credentials), registration id.
 */
public class LoginResponse extends PacketResponse {
    private long juid;
    private String password;
    private String secret;
    private String registrationId;

    public LoginResponse(Object head, ByteBuffer body) {
        super(head, body);
    }

    @Override
    protected void parseBody() {
        code = body.getShort() & 0xffff;
        if (code == 0) {
            juid = body.getLong();
            password = readString(body);
            secret = readString(body);
            registrationId = readString(body);
        }
    }

    public long getJuid() {
        return juid;
    }

    // the first credential
    public String getPassword() {
        return password;
    }

    // the second credential
    public String getSecret() {
        return secret;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
