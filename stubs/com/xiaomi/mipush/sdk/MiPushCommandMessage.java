// Stand-in for the push SDK's MiPushCommandMessage (the push SDK is not served here): a
// command's name, arguments and result code.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {

    private final String command;
    private final List<String> arguments;
    private final long result_code;

    MiPushCommandMessage(String command, List<String> arguments, long result_code) {
        this.command = command;
        this.arguments = arguments;
        this.result_code = result_code;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return arguments;
    }

    public long getResultCode() {
        return result_code;
    }
}
