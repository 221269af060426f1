/*
 * Checks how LlamaServer reads replies from a fake Unix-socket server that answers each request
 * with fixed HTTP bytes, and how it reports a server process that exits while loading a model.
 * Each tokenCount call is preceded by an answer() call, because each answer() serves a single
 * connection.
 */
package com.seldedor.smartfit.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LlamaServerTest {
  private final File dir = Files.createTempDirectory("llama").toFile();
  private final LlamaServer server = new LlamaServer(new File("stubs/llama").getAbsolutePath(), dir, dir);

  /**
   * Declared only because the field initialisers call createTempDirectory, whose checked
   * IOException every constructor must then declare.
   */
  public LlamaServerTest() throws IOException {}

  /** A server on the socket file that reads one request and answers these bytes. */
  private void answer(String reply) throws IOException {
    ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    // Removes the socket file left by the previous answer() in the same test, since binding fails
    // while that path exists.
    new File(dir, "llm.sock").delete();
    listener.bind(UnixDomainSocketAddress.of(new File(dir, "llm.sock").toPath()));
    new Thread(() -> {
      try (listener; SocketChannel client = listener.accept()) {
        StringBuilder request = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        // Reads until the blank line after the headers has arrived and the body has reached
        // Content-Length; with Content-Length: 18 and 18 body characters, 18 is not less than 18,
        // so reading stops.
        while (!request.toString().matches("(?s).*Content-Length: (\\d+)\r\n\r\n.*")
            || request.length() - request.indexOf("\r\n\r\n") - 4 < Integer.parseInt(request.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))) {
          buffer.clear();
          // If the client closes early, the loop ends and the reply is still sent.
          if (client.read(buffer) < 0) break;
          request.append(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8));
        }
        client.write(ByteBuffer.wrap(reply.getBytes(StandardCharsets.UTF_8)));
      } catch (IOException ignored) {
      }
    }).start();
  }

  @Test
  public void repliesAreReadByTheirStatusAndFraming() throws Exception {
    answer("HTTP/1.1 200 OK\r\nContent-Length: 18\r\n\r\n{\"tokens\":[1,2,3]}");
    assertEquals(3, server.tokenCount("a b c"));
    // The chunk sizes are hex 8, b (11) and 1, which join into {"tokens":[4,5,6,7]}, a list of
    // four tokens; the 0 chunk ends the body.
    answer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n{\"tokens\r\nb\r\n\":[4,5,6,7]\r\n1\r\n}\r\n0\r\n\r\n");
    assertEquals(4, server.tokenCount("a b c d"));
    // The headers never end with a blank line before the socket closes, so the reply counts as
    // incomplete.
    answer("HTTP/1.1 200 OK\r\nContent-Length: 18\r\n");
    assertEquals("Incomplete translation server response", assertThrows(IOException.class, () -> server.tokenCount("a")).getMessage());
    // A non-200 status is reported as an error even though the body is valid JSON.
    answer("HTTP/1.1 503 Busy\r\nContent-Length: 2\r\n\r\n{}");
    assertEquals("Tokenizer unavailable", assertThrows(IOException.class, () -> server.tokenCount("a")).getMessage());
  }

  @Test
  public void aServerThatExitsWhileLoadingIsReported() throws Exception {
    File model = new File(dir, "coach.gguf");
    Files.write(model.toPath(), "not a model".getBytes());
    IOException error = assertThrows(IOException.class, () -> server.ensure(model, new AtomicBoolean()));
    assertEquals("Translation server stopped while loading; see runs/server.log", error.getMessage());
  }
}
