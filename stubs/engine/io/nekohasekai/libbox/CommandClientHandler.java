// Stand-in for io.nekohasekai.libbox.CommandClientHandler (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void writeStatus(StatusMessage message);
    void writeLogs(LogIterator messages);
    void writeConnectionEvents(ConnectionEvents events);
    void setDefaultLogLevel(int level);
    void clearLogs();
    void writeOutbounds(OutboundGroupItemIterator message);
    void initializeClashMode(StringIterator modes, String currentMode);
    void updateClashMode(String newMode);
    void writeGroups(OutboundGroupIterator groups);
}
