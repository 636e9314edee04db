package bindings;

/**
 * Holds the per-app list screen's views, which BypassAppsActivity looks up and sets one by one
 * (btn_back, et_search, rv_apps, tv_title). The name has nothing to do with Wi-Fi.
 */
public final class WifiAutoConnectState {

    public Object button;
    public Object text;
    public Object list;
    public Object title;
}
