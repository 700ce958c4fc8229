package com.dorrelia.persona;

import android.net.Network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for the phone's Wi-Fi: a socket opened on the network connects to the loopback port
 * mapped for its private IPv4 address and port, and to nothing else, so no private or public
 * address is ever reached. Names resolve as plain addresses on the JVM.
 */
@Implements(Network.class)
public class WifiStandIn extends ShadowNetwork {
  private static final Map<String, Integer> MAPPED = new ConcurrentHashMap<>();

  public static void map(String address, int port, int loopbackPort) {
    MAPPED.put(address + ":" + port, loopbackPort);
  }

  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  @Implementation
  @Override
  protected SocketFactory getSocketFactory() {
    return new SocketFactory() {
      @Override public Socket createSocket() {
        return new Socket() {
          @Override public void connect(SocketAddress to, int timeout) throws IOException {
            InetSocketAddress address = (InetSocketAddress) to;
            Integer port = MAPPED.get(address.getAddress().getHostAddress() + ":" + address.getPort());
            if (port == null) throw new ConnectException("Nothing answers at " + to + " on this Wi-Fi");
            // The socket then reports the loopback address and mapped port as its remote end, not
            // the address the app asked for.
            super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout);
          }
        };
      }
      @Override public Socket createSocket(String host, int port) throws IOException {
        return createSocket(InetAddress.getByName(host), port);
      }
      @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = createSocket();
        socket.connect(new InetSocketAddress(host, port));
        return socket;
      }
      // The local address and port are ignored here, whereas a real socket factory binds the
      // socket to them.
      @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return createSocket(host, port);
      }
      @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        return createSocket(host, port);
      }
    };
  }
}
