// Stand-in for the push SDK's MiPushMessage (the push SDK is not served here): a pass-through
// message's content.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
