/*
 * Callbacks run at once on the calling thread inside each call, not later on another thread as
 * with the real NsdManager, and a listener already searching is taken again here where the real
 * one throws.
 */
package com.dorrelia.persona;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Stand-in for network service discovery on the Wi-Fi: discovery reports each advertised service of
 * the type searched for, resolving gives its address and port, and stopping reports stopped.
 */
@Implements(NsdManager.class)
public class NsdStandIn extends ShadowNsdManager {
  private static final Map<String, NsdServiceInfo> ADVERTISED = new ConcurrentHashMap<>();
  private static final Map<NsdManager.DiscoveryListener, String> SEARCHES = new ConcurrentHashMap<>();

  private static String type(String type) {
    return type.endsWith(".") ? type.substring(0, type.length() - 1) : type;
  }

  /** The network advertises the service under that name at that address and port. */
  public static void advertise(String name, String address, int port) throws UnknownHostException {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(name);
    info.setServiceType("_dorrelia-initiative._tcp.");
    info.setHost(InetAddress.getByName(address));
    info.setPort(port);
    ADVERTISED.put(name, info);
  }

  @Implementation
  @Override
  protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
    SEARCHES.put(listener, type);
    listener.onDiscoveryStarted(type);
    for (NsdServiceInfo info : ADVERTISED.values()) {
      if (!type(type).equals(type(info.getServiceType()))) continue;
      NsdServiceInfo found = new NsdServiceInfo();
      found.setServiceName(info.getServiceName());
      found.setServiceType(type);
      listener.onServiceFound(found);
    }
  }

  @Implementation
  @Override
  protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
    NsdServiceInfo advertised = ADVERTISED.get(info.getServiceName());
    if (advertised == null) listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
    else listener.onServiceResolved(advertised);
  }

  @Implementation
  @Override
  protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
    String type = SEARCHES.remove(listener);
    if (type == null) throw new IllegalArgumentException("listener not registered");
    listener.onDiscoveryStopped(type);
  }
}
