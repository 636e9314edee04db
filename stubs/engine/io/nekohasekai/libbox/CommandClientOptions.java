// Stand-in for io.nekohasekai.libbox.CommandClientOptions (sing-box libbox, gomobile). Which streams a CommandClient subscribes to.
package io.nekohasekai.libbox;

public final class CommandClientOptions {
    private final java.util.Set<Integer> commands = new java.util.LinkedHashSet<>();
    private long statusInterval;

    public CommandClientOptions() {}

    /** 1 status, 2 groups, 5 outbounds (the ones the app uses). */
    public void addCommand(int command) { commands.add(command); }
    /** Status push period in nanoseconds. */
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long v) { statusInterval = v; }

    boolean has(int command) { return commands.contains(command); }
}
