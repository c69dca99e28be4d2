/*
 * Checks HttpdServer end to end by starting it the way its main would and sending it raw HTTP/1.0
 * GET requests over loopback. The one-time setup builds a small site under target/test-site and
 * keeps the lowest bindable port from 80 upward open, so the server must move past it. Setup then
 * runs the server in a daemon thread and waits until its console window reports the expected port.
 * The static port, the held socket, the cached console text area and the random data are shared by
 * every test and are only valid once setup has run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs HttpdServer as main does, in the project's folder, and talks to it over loopback.
 * The files it serves are made under target/test-site.
 */
public class HttpdServerTest {

  // constants
  private static final String SITE = "/target/test-site/";
  /**
   * A relative path, so the site is created under the working directory; SITE is the same folder
   * as a URL path.
   */
  private static final Path DIR = Paths.get("target", "test-site");
  /**
   * listsAFolder expects this name to be shown as its first 21 characters plus "..", while the
   * link still uses the whole name.
   */
  private static final String LONG_NAME = "a-file-name-of-29-bytes-xx.txt";
  /**
   * The space and the non-ASCII é exercise URL decoding and the listing's declared charset.
   */
  private static final String ODD_NAME = "new file \u00e9.txt";

  // the port held by the test and the one the server takes after it
  private static int heldPort;
  private static int port;
  /**
   * Stays bound for the whole run and is never closed, so the server keeps finding heldPort in
   * use.
   */
  private static ServerSocket held;
  private static JTextArea console;
  /**
   * Filled from a Random seeded with 1, so the bytes are the same on every run; 3000 bytes is
   * expected to be listed as 2k.
   */
  private static byte[] data = new byte[3000];

  @BeforeClass
  public static void startServer() throws Exception {
    // Also creates target and test-site if they are missing, and does nothing for folders that
    // already exist.
    Files.createDirectories(DIR.resolve("sub"));
    Files.createDirectories(DIR.resolve("idx"));
    Files.createDirectories(DIR.resolve("idx2"));
    new Random(1).nextBytes(data);
    Files.write(DIR.resolve("data.bin"), data);
    Files.write(DIR.resolve("small.txt"), new byte[1024]);
    Files.write(DIR.resolve(LONG_NAME), new byte[1]);
    Files.write(DIR.resolve(ODD_NAME), "odd".getBytes());
    Files.write(DIR.resolve("idx/index.html"), "<p>index</p>".getBytes());
    Files.write(DIR.resolve("idx2/Index.HTM"), "<p>INDEX</p>".getBytes());

    // held stays null after each BindException, so the loop goes on to the next port until one
    // binds.
    for (heldPort = 80; held == null; heldPort++) {
      try {
        held = new ServerSocket(heldPort);
      } catch (BindException e) {
        // in use or not allowed: the server skips it too
      }
    }
    // The for loop increments once more after the bind succeeds. For example, if 81 binds,
    // heldPort ends at 82 and is brought back to 81 here.
    heldPort--;
    // The first port above heldPort that can be bound is the one the server is expected to listen
    // on.
    for (port = heldPort + 1; !free(port); port++) {
    }
    Thread thread = new Thread(() -> {
      try {
        new HttpdServer();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    // Daemon, so a server that keeps blocking in its constructor does not stop the JVM from
    // exiting after the tests.
    thread.setDaemon(true);
    thread.start();
    // Polls up to 100 times, 100 ms apart (about 10 s), and carries on even without the message,
    // leaving each test to fail on its own.
    for (int i = 0; i < 100 && !console().contains("start listening port " + port); i++) {
      Thread.sleep(100);
    }
  }

  private static boolean free(int p) {
    // Binds and releases the port at once; any exception, not only BindException, counts as not
    // free.
    try (ServerSocket s = new ServerSocket(p)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The text of the access condition console, once its window is open. */
  private static String console() {
    if (console == null) {
      for (Frame frame : Frame.getFrames()) {
        // Requiring a component first ensures getComponent(0) exists; until then the lookup is
        // retried on the next call.
        if ("access condition console".equals(frame.getTitle())
            && ((JFrame) frame).getContentPane().getComponentCount() > 0) {
          JScrollPane scroll = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
          console = (JTextArea) scroll.getViewport().getView();
        }
      }
    }
    // An empty string before the window is found keeps the polling in startServer going.
    return console == null ? "" : console.getText();
  }

  private static byte[] get(String path) throws Exception {
    return get(path, "200 OK");
  }

  /** The body of the answer to path, whose status must be the one given. */
  private static byte[] get(String path, String status) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      // The 5 s read timeout makes a hung server fail the test instead of blocking it.
      socket.setSoTimeout(5000);
      return body(request(socket, path), status);
    }
  }

  private static byte[] request(Socket socket, String path) throws Exception {
    socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    // Reads until end of stream, so each answer is expected to end with the server closing the
    // connection.
    return socket.getInputStream().readAllBytes();
  }

  private static byte[] body(byte[] response, String status) {
    // The status line must be followed directly by a blank line, with no headers. Math.min keeps a
    // short answer from throwing, so assertEquals reports it instead.
    String head = "HTTP/1.0 " + status + "\r\n\r\n";
    assertEquals(head, new String(response, 0, Math.min(head.length(), response.length), StandardCharsets.UTF_8));
    return Arrays.copyOfRange(response, head.length(), response.length);
  }

  private static String page(String path) throws Exception {
    return page(path, "200 OK");
  }

  private static String page(String path, String status) throws Exception {
    return new String(get(path, status), StandardCharsets.UTF_8);
  }

  /** The listing's row that links the name. */
  private static String row(String listing, String name) {
    // "." does not match a newline, so the match is exactly the one listing line that holds the
    // link; quote escapes the name's dots.
    Matcher m = Pattern.compile(".*\">" + Pattern.quote(name) + "</a>.*").matcher(listing);
    assertTrue(name + " listed", m.find());
    return m.group();
  }

  @Test
  public void startsOnTheNextFreePort() throws Exception {
    assertTrue(console().contains("failure!! : " + heldPort + " port already in use"));
    assertTrue(console().contains("start listening port " + port));
    assertTrue(page(SITE).endsWith(" Port " + port + "</address>\n\t</body>\n</html>"));
  }

  @Test
  public void listsAFolder() throws Exception {
    String listing = page(SITE);
    assertTrue(listing.contains("<h1>Index of /target/test-site</h1>"));
    // A ".." inside the site is still served, and the heading shows the path exactly as requested.
    assertTrue(page("/target/../target/test-site/").contains("<h1>Index of /target/../target/test-site</h1>"));
    assertTrue(listing.contains("<a href=\"/target/\">Parent Directory</a>"));
    assertTrue(row(listing, "sub/").matches("<img src=\"/images/folder.gif\"> <a href=\"" + SITE + "sub/\">.* -"));
    assertTrue(row(listing, "small.txt").matches("<img src=\"/images/file.gif\"> <a href=\"" + SITE
        + "small.txt\">.* 1k"));
    assertTrue(row(listing, "data.bin").endsWith(" 2k"));
    assertTrue(row(listing, LONG_NAME.substring(0, 21) + "..").contains("<a href=\"" + SITE + LONG_NAME + "\">"));
  }

  @Test
  public void servesAFile() throws Exception {
    assertArrayEquals(data, get(SITE + "data.bin"));
  }

  @Test
  public void answersAMissingOrOutsidePath() throws Exception {
    assertTrue(page(SITE + "missing.txt", "404 Not Found").contains("<h1>404 Not Found</h1>"));
    // Going above the root is refused with 403 rather than 404.
    assertTrue(page("/../", "403 Forbidden").contains("<h1>403 Forbidden</h1>"));
  }

  @Test
  public void decodesTheUrl() throws Exception {
    // "+" must decode to a space and %C3%A9 to é as UTF-8. The bad escape in between must give
    // 404, and the repeat checks that decoding still works afterwards.
    assertEquals("odd", page(SITE + "new+file%20%C3%A9.txt"));
    assertTrue(page(SITE + "%zz.txt", "404 Not Found").contains("<h1>404 Not Found</h1>"));
    assertEquals("odd", page(SITE + "new+file%20%C3%A9.txt"));
  }

  @Test
  public void showsEachRequestInTheConsole() throws Exception {
    get(SITE + "console-check", "404 Not Found");
    assertTrue(console().contains("] \"GET " + SITE + "console-check HTTP/1.0\"\n"));
  }

  @Test
  public void servesTheIconsFromTheClasspath() throws Exception {
    for (String name : new String[] { "back", "blank", "file", "folder" }) {
      byte[] icon;
      try (InputStream in = HttpdServer.class.getResourceAsStream("/images/" + name + ".gif")) {
        icon = in.readAllBytes();
      }
      assertArrayEquals(name, icon, get("/images/" + name + ".gif"));
      // Fetched twice, so a repeat request must return the same bytes.
      assertArrayEquals(name, icon, get("/images/" + name + ".gif"));
    }
  }

  @Test
  public void servesAFoldersIndexPageAlone() throws Exception {
    // Recording the console length first means only lines from this test's two requests are
    // checked; the sleep gives those lines time to appear.
    int logged = console().length();
    assertEquals("<p>index</p>", page(SITE + "idx/"));
    assertEquals("<p>INDEX</p>", page(SITE + "idx2/"));
    Thread.sleep(500);
    String[] lines = console().substring(logged).split("\n");
    // Exactly one log line per request, with the second folder's index found despite its name
    // being Index.HTM.
    assertEquals(2, lines.length);
    assertTrue(lines[0].endsWith("\"GET " + SITE + "idx/ HTTP/1.0\""));
    assertTrue(lines[1].endsWith("\"GET " + SITE + "idx2/ HTTP/1.0\""));
  }

  @Test
  public void aFreedPoolThreadTakesTheWaitingRequest() throws Exception {
    Socket[] idle = new Socket[10];
    try {
      for (int i = 0; i < idle.length; i++) {
        // These connections send nothing, and the test expects them to hold ten pool threads.
        idle[i] = new Socket("127.0.0.1", port);
      }
      try (Socket waiting = new Socket("127.0.0.1", port)) {
        waiting.setSoTimeout(1000);
        try {
          request(waiting, SITE + "small.txt");
          fail("answered while all the pool's threads were held");
        } catch (SocketTimeoutException e) {
          // all ten threads are busy
        }
        idle[0].close();
        // 1024 is the size of small.txt, answered once closing idle[0] frees a thread.
        assertEquals(1024, body(waiting.getInputStream().readAllBytes(), "200 OK").length);
      }
    } finally {
      for (Socket socket : idle) {
        if (socket != null) {
          socket.close();
        }
      }
    }
    // a socket closed before its request line leaves the thread's stack as it was
    Thread.sleep(500);
    // Any HttpdServerThread whose stack has more than one frame named run fails the test.
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      if (thread.getKey() instanceof HttpdServer.HttpdServerThread) {
        assertEquals(1, Arrays.stream(thread.getValue()).filter(frame -> "run".equals(frame.getMethodName())).count());
      }
    }
  }

  @Test
  public void declaresTheListingsCharset() throws Exception {
    byte[] listing = get(SITE);
    // ISO-8859-1 maps every byte to a character, so the meta tag can be found before the real
    // charset is known.
    Matcher charset = Pattern.compile("<meta charset=\"([^\"]+)\">").matcher(new String(listing, "ISO-8859-1"));
    assertTrue(charset.find());
    Matcher link = Pattern.compile("<a href=\"" + SITE + "([^\"]+)\">" + ODD_NAME + "</a>")
        .matcher(new String(listing, charset.group(1)));
    assertTrue(link.find());
    // The href part is re-encoded as UTF-8 with spaces sent as %20, and must still lead to the
    // same file.
    assertEquals("odd", page(SITE + URLEncoder.encode(link.group(1), "UTF-8").replace("+", "%20")));
  }
}
