package com.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the "InitializeConfig" command that Application.handleCommand applies to Settings: the
 * command name, then key, type ("Boolean", "Number" or "String") and value triples.
 */
public class PackInitializeConfig {
    private String agent;
    private String channel;
    private final List<String> args = new ArrayList<String>();

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Appends triples, e.g. {"AppWillCheckExit", "Boolean", "true"}.
     */
    public void addArgsFromArray(String[] array) {
        for (String s : array) {
            args.add(s);
        }
    }

    /**
     * Agent and channel go first as "Number" settings named Agent and Channel (the names the
     * emulator sets), when they were set.
     */
    public String[] toArray() {
        List<String> list = new ArrayList<String>();
        list.add("InitializeConfig");
        if (agent != null) {
            list.add("Agent");
            list.add("Number");
            list.add(agent);
        }
        if (channel != null) {
            list.add("Channel");
            list.add("Number");
            list.add(channel);
        }
        list.addAll(args);
        return list.toArray(new String[list.size()]);
    }
}
