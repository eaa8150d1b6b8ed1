/*
 * Keeps DtVpnService's underlying networks in step with connectivity callbacks: each available or
 * capability-changed network becomes the only entry, replacing the previous one, and losing a
 * network passes null instead.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.velrifen.service.DtVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
  public final DtVpnService service;

  public VpnNetworkCallback(final DtVpnService service) {
    super();
    this.service = service;
  }

  @Override
  public final void onAvailable(final Network network) {
    Intrinsics.checkNotNullParameter(network, "network");
    service.setUnderlyingNetworks(new Network[]{network});
  }

  @Override
  public final void onCapabilitiesChanged(
      final Network network, final NetworkCapabilities networkCapabilities) {
    Intrinsics.checkNotNullParameter(network, "network");
    Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
    service.setUnderlyingNetworks(new Network[]{network});
  }

  @Override
  public final void onLost(final Network network) {
    Intrinsics.checkNotNullParameter(network, "network");
    // Null is passed whichever network was lost, even if another is still up.
    service.setUnderlyingNetworks(null);
  }
}
