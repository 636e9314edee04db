// Stand-in for io.nekohasekai.libbox.SetupOptions (sing-box libbox, gomobile). Process-wide paths and flags for Libbox.setup.
package io.nekohasekai.libbox;

public final class SetupOptions {
    private String basePath;
    private String tempPath;
    private String workingPath;
    private boolean debug;
    private boolean fixAndroidStack;
    private long logMaxLines;
    private String crashReportSource;

    public SetupOptions() {}

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    public String getCrashReportSource() { return crashReportSource; }
    public void setCrashReportSource(String v) { crashReportSource = v; }
}
