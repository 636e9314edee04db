// Stand-in for io.nekohasekai.libbox.PlatformInterface (sing-box libbox, gomobile). The app's side of the core: TUN, interfaces, DNS.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    LocalDNSTransport localDNSTransport();
    WIFIState readWIFIState();
    String lookupSFTPServer() throws Exception;
    PlatformUser lookupUser(String username) throws Exception;
    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term,
                                  int rows, int cols) throws Exception;
    String readSystemSSHHostKey() throws Exception;
    void sendNotification(Notification notification) throws Exception;
    void checkPlatformShell() throws Exception;
    boolean usePlatformShell();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    StringIterator systemCertificates();
    String tailscaleHostname();
    void registerMyInterface(String name);
    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
}
