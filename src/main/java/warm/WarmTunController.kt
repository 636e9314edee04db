package warm

/** The engine-side controller the warm tunnel drives; same role as [app.tunnel.TunnelController]. */
typealias WarmTunController = app.tunnel.TunnelController
