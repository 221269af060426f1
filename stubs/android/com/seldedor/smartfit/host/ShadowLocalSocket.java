// Stand-in for the device's Unix domain sockets: a Robolectric shadow of android.net.LocalSocket that does its
// work with the JDK's Unix-domain SocketChannel (Robolectric's own can't create a socket: libcore's Os.socket
// is stubbed). Robolectric's data folders have longer paths than a socket address holds (108 bytes), so a long
// one is reached through a short symbolic link. A read blocked in one thread ends when another thread shuts the socket down or closes it.
package com.seldedor.smartfit.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
  private SocketChannel channel;

  @Implementation
  protected void connect(LocalSocketAddress endpoint) throws IOException {
    channel = SocketChannel.open(StandardProtocolFamily.UNIX);
    Path path = Path.of(endpoint.getName());
    if (path.toString().length() < 100) {
      channel.connect(UnixDomainSocketAddress.of(path));
      return;
    }
    Path link = Files.createTempDirectory("socket").resolve("s");
    try {
      channel.connect(UnixDomainSocketAddress.of(Files.createSymbolicLink(link, path)));
    } finally {
      Files.delete(link);
      Files.delete(link.getParent());
    }
  }

  @Implementation
  protected void setSoTimeout(int n) {}

  @Implementation
  protected InputStream getInputStream() {
    return Channels.newInputStream(channel);
  }

  @Implementation
  protected OutputStream getOutputStream() {
    return Channels.newOutputStream(channel);
  }

  @Implementation
  protected void shutdownInput() throws IOException {
    channel.shutdownInput();
  }

  @Implementation
  protected void shutdownOutput() throws IOException {
    channel.shutdownOutput();
  }

  @Implementation
  protected void close() throws IOException {
    if (channel != null) channel.close();
  }
}
