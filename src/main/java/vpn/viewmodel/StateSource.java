package vpn.viewmodel;

/**
 * Marks the holder of the shared state flows the view model reads ({@link StateFlows}).
 */
public interface StateSource {
}
