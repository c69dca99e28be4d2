import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class HttpdServer {

  // constants
  private static final String DOT = ".";
  private static final String SLASH = "/";
  private static final String GET = "GET";
  private static final String POST = "POST";
  private static final String SPACE = " ";
  private static final String LINE_FEED = "\n";
  private static final String TAB = "\t";
  private static final String NOT_FOUND = "404 Not Found";
  private static final String FORBIDDEN = "403 Forbidden";
  private static final String OK = "200 OK";
  private static final String STATUS_LINE = "HTTP/1.0 ";
  private static final String END_OF_HEADER = "\r\n\r\n";
  private static final String INDEX_OF = "Index of ";
  private static final String NAME = "Name";
  private static final String LAST_MODIFIED = "Last modified";
  private static final String SIZE = "Size";
  private static final String DESCRIPTION = "Description";
  private static final String N_A = "N=A";
  private static final String M_A = "M=A";
  private static final String S_A = "S=A";
  private static final String D_A = "D=A";
  private static final String PARENT_DIRECTORY = "Parent Directory";
  private static final String HYPHEN = "-";
  private static final String K = "k";
  private static final String M = "M";
  private static final String IMG_BLANK = ".\\images\\blank.gif";
  private static final String IMG_BACK = ".\\images\\back.gif";
  private static final String IMG_FILE = ".\\images\\file.gif";
  private static final String IMG_FOLDER = ".\\images\\folder.gif";
  private static final String SRC_BLANK = "images/blank.gif";
  private static final String SRC_BACK = "images/back.gif";
  private static final String SRC_FILE = "images/file.gif";
  private static final String SRC_FOLDER = "images/folder.gif";
  private static final String INDEX_HTM = "index.htm";
  private static final String INDEX_HTML = "index.html";
  private static final String START_HTML_TAG = "<html>";
  private static final String END_HTML_TAG = "</html>";
  private static final String START_HEAD_TAG = "<head>";
  private static final String END_HEAD_TAG = "</head>";
  private static final String START_META_CHARSET_TAG = "<meta charset=\"";
  private static final String START_BODY_TAG = "<body>";
  private static final String END_BODY_TAG = "</body>";
  private static final String START_PRE_TAG = "<pre>";
  private static final String END_PRE_TAG = "</pre>";
  private static final String START_A_TAG = "<a href=\"";
  private static final String END_TAG = "\">";
  private static final String END_A_TAG = "</a>";
  private static final String START_IMAGE_TAG = "<img src=\"";
  private static final String BACK_GIF = "/images/back.gif";
  private static final String BLANK_GIF = "/images/blank.gif";
  private static final String FOLDER_GIF = "/images/folder.gif";
  private static final String FILE_GIF = "/images/file.gif";
  private static final String START_ADDRESS_TAG = "<address>";
  private static final String END_ADDRESS_TAG = "</address>";
  private static final String START_H1_TAG = "<h1>";
  private static final String END_H1_TAG = "</h1>";
  private static final String HR_TAG = "<hr>";

  // instance fields
  private ExtendedURLDecoder decoder = new ExtendedURLDecoder(); // URL decoder
  private static String localInfo = "Java Httpd/0.14 Server at "; // a string for displaying in the footer
  SimpleDateFormat format = new SimpleDateFormat("yyyy'/'MM'/'dd hh:mm", Locale.JAPAN); // date format
  private HttpdServerThread[] socketThread = new HttpdServerThread[10]; // an array of threads that handle
                                                                        // requests
  private ImageWriter imageWriter = new ImageWriter();
  private Log log = new Log();

  public static void main(String[] args) throws Exception {
    new HttpdServer();
  }

  protected void log(String msg) {
    log.log(msg);
  }

  protected void log(Exception e) {
    log(e.getMessage());
  }

  /**
   * HttpdServer constructor.
   * 
   * @throws Exception
   */
  public HttpdServer() throws Exception {
    // the server's host address
    String myHost = InetAddress.getLocalHost().getHostAddress();

    // initialize a thread pool
    ThreadPool threadPool = new ThreadPool(10);

    // initialize a socket
    ServerSocket serverSocket = null;

    // a server port
    int myPort = 80;

    // search for a port number which can be opened
    while (myPort < 65535) {
      try {
        log(new StringBuffer().append("opening port ").append(myPort).append(" ...").toString());
        serverSocket = new ServerSocket(myPort);
        log("open port success!!");
        log(new StringBuffer().append("start listening port ").append(myPort).append(" ...").toString());
        // the port can be opened. loop stops.
        break;
      } catch (BindException e) {
        // the port cannot be opened. loop continues.

        log(e);
        log(new StringBuffer().append("failure!! : ").append(myPort).append(" port already in use").toString());
        log("");

        myPort++;

        continue;
      }
    }

    // Computed once after the port is bound; every footer shows this text.
    localInfo = new StringBuffer().append(localInfo).append(myHost).append(" Port ").append(String.valueOf(myPort))
        .toString();

    // The constructor never returns; the main thread stays here accepting connections.
    while (true) {
      Socket socket = serverSocket.accept();
      HttpdServerThread httpServerThread = threadPool.getThread();
      httpServerThread.setSocket(socket);
    }
  }

  /**
   * <pre>
   * ThreadPool class.
   * 
   * This class has a pool of threads(default 10) which do thread's 
   * run method indefinitely.
   * 
   * </pre>
   */
  class ThreadPool {

    // instance fields
    private int threadCount = 1; // total of threads
    private LinkedList list; // a list of threads

    /**
     * ThreadPool constructor.
     * 
     * @param maxThreadCount maximum number of threads
     */
    ThreadPool(int maxThreadCount) {
      // The pool is capped at 100 threads.
      if (maxThreadCount > 100) {
        maxThreadCount = 100;
      }
      threadCount = maxThreadCount;
      createPool();
    }

    /**
     * <pre>
     * Create the threads.
     * 
     * Asleep threads are set to threads' list.
     * 
     * </pre>
     */
    private void createPool() {
      list = new LinkedList();
      for (int i = 0; i < threadCount; i++) {
        Thread thread = new HttpdServerThread(HttpdServer.this);
        thread.start();
        list.add(thread);
      }
    }

    /**
     * Return one HttpServerThread from the threads.
     * 
     * @return HttpdServerThread
     * @throws Exception
     */
    protected HttpdServerThread getThread() throws Exception {
      // Polls every 100 ms until a thread is idle; the accept loop blocks meanwhile, so at most
      // threadCount requests are served at a time.
      while (true) {
        for (int i = 0; i < threadCount; i++) {
          HttpdServerThread thread = (HttpdServerThread) list.get(i);
          if (thread.isDone()) {
            return thread;
          }
        }
        Thread.sleep(100);
      }
    }
  }

  /**
   * <pre>
   * HttpdServerThread class.
   * 
   * </pre>
   */
  static class HttpdServerThread extends Thread {

    // instance fields
    private Socket socket;
    private boolean isDone; // run() of this thread ends running
    private final HttpdServer server;

    /**
     * HttpdServerThread constuctor.
     */
    HttpdServerThread(HttpdServer server) {
      this.server = server;
      // Threads start idle, so run() waits and the pool may hand them out at once.
      isDone = true;
    }

    /**
     * <pre>
     * Set a socket to HttpdServerThread.
     * 
     * A main thread sets a socket to this thread's field
     * after ThreadPool#getThread.
     * 
     * </pre>
     * 
     * @param socket a socket which gets web browser's request
     */
    protected void setSocket(Socket socket) {
      this.socket = socket;
      // The flag is cleared before notify. A thread that has not reached wait() yet then sees
      // false and serves at once instead of sleeping.
      isDone = false;
      synchronized (this) {
        this.notify(); // wake up from wait().
      }
    }

    /**
     * Returns isDone.
     * 
     * @return isDone
     */
    protected boolean isDone() {
      return isDone;
    }

    /**
     * <pre>
     * In this thread's execution,
     * receives web browser's request and displays index list or reads a file.
     * </pre>
     */
    public void run() {
      BufferedReader reader = null;
      // a failed request ends in finally, and the thread goes on with the next socket
      while (true) try {
        // Each pass serves one socket. Continue serve skips straight to the next wait without
        // passing through finally.
        serve: while (true) {
          // sleep until thread need one's playing
          synchronized (this) {
            if (isDone) {
              wait();
            }
          }

          String dir = DOT;
          // receives a request from a browser
          reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

          String line = null;

          // skip lines until the request line is found
          while ((line = reader.readLine()) != null) {
            // please implement that handles a Head method.
            if (line.startsWith(GET) || line.startsWith(POST)) {
              // the request line looks like this.
              // GET /dir/ HTTP/1.1
              break;
            }
          }

          // Leaving the loop sends control through finally, which closes the socket and marks the
          // thread idle before the outer loop waits again.
          if (line == null) {

            // the end of the stream is reached
            break;
          }

          // separate a line
          StringTokenizer tok = new StringTokenizer(line);

          // search and analyze URL
          //
          while (tok.hasMoreTokens()) {
            dir = tok.nextToken();
            if (dir.startsWith(SLASH)) {
              // the requested path is found
              if (BLANK_GIF.equals(dir) || BACK_GIF.equals(dir) || FILE_GIF.equals(dir) || FOLDER_GIF.equals(dir)) {
              } else {
                server.log(new StringBuffer().append("\"").append(line).append("\"").toString());
              }
              // Every path ends in '/', so files and directories alike can be joined as dir + name
              // below; for example "/a.txt" becomes "/a.txt/".
              if (!dir.endsWith(SLASH)) {
                dir = new StringBuffer().append(dir).append(SLASH).toString();
              }
              break;
            }
          }
          OutputStream out = socket.getOutputStream();
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

          // decode the dir
          dir = server.decoder.decode(dir);

          File file = new File(new StringBuffer().append(DOT).append(dir).toString());

          // a path that leaves the served folder is forbidden
          if (file.toPath().normalize().startsWith("..")) {
            writer.write(STATUS_LINE + FORBIDDEN + END_OF_HEADER);
            server.writeHeader(writer, null);
            writer.write(START_H1_TAG);
            writer.write(FORBIDDEN);
            writer.write(END_H1_TAG);
            writer.write(LINE_FEED);
            server.writeFooter(writer);
            server.close(writer);
            isDone = true;
            // The writer was closed, which closes the socket, so the thread only returns to wait
            // for its next socket.
            continue serve;
          }
          // list() returns null for anything that is not a readable directory, including a missing
          // path; that case ends in writeData as a 404.
          String[] files = file.list();

          // if files is null, target is a file.
          if (files == null) {
            server.writeData(file, writer, out);
          } else {

            // writes INDEX_HTM or INDEX_HTML
            for (int i = 0; i < files.length; i++) {
              // Index files match case-insensitively, and the first one in list order wins over
              // the listing.
              String tmp = files[i].toLowerCase();
              if (INDEX_HTM.equals(tmp) || INDEX_HTML.equals(tmp)) {
                File htmlFile = new File(new StringBuffer().append(DOT).append(dir).append(files[i]).toString());
                server.writeData(htmlFile, writer, out);
                isDone = true;
                continue serve;
              }
            }

            // writes indexesFile list
            writer.write(STATUS_LINE + OK + END_OF_HEADER);
            server.writeHeader(writer, dir);

            // the name has for a file : "." + dir + files[i]
            //
            for (int i = 0; i < files.length; i++) {
              String fileName = new StringBuffer().append(DOT).append(dir).append(files[i]).toString();

              // create a file
              File targetFile = new File(fileName);

              // get a last modified date
              String lastModified = server.format.format(new Date(targetFile.lastModified()));

              // get a path of the file without the leading dot
              String childPath = fileName.substring(1);

              // a name for displaying
              String childFileName;

              // initialize a file size
              String fileSize = null;

              // initialize a long type variable that represents a file size(byte)
              long size;

              // get a child file name and a long type variable that represents a file size(byte)
              if (targetFile.isDirectory()) {
                childFileName = new StringBuffer().append(files[i]).append(SLASH).toString();
                size = -1;
              } else {
                childFileName = files[i];
                size = targetFile.length();
              }

              // sets a string that represents a file size for displaying file list
              //
              if (size == -1) {
                fileSize = HYPHEN;
              } else if (size > 0 && size <= 1024) {
                fileSize = "1" + K;
              } else {

                // convert a file size from (byte) to (K)
                int kiloBytes = (int) (size / 1024);

                if (kiloBytes > 1024) {

                  // convert a file size from (K) to (M)
                  fileSize = new StringBuffer().append(String.valueOf(kiloBytes / 1024)).append(M).toString();
                } else {

                  // sets a file size as (K)
                  fileSize = new StringBuffer().append(String.valueOf(kiloBytes)).append(K).toString();
                }
              }
              // because full kana characters changes to the different bytes according to run region.
              // getBytes() method returns the difference according to default locale.
              // full kana characters are unmatched in comparison operations.

              int fileNameLength = childFileName.getBytes().length;
              // Names over 23 bytes in the default charset are cut to the longest prefix of at
              // most 21 bytes, plus "..". A 30-character ASCII name breaks at i2 = 22, keeps 21
              // characters and ends at 23 bytes.
              if (fileNameLength > 23) {
                String tmp = "";
                int index = 0;
                for (int i2 = 0; i2 < 23; i2++) {
                  tmp = childFileName.substring(0, i2);
                  if (tmp.getBytes().length > 21) {
                    index = tmp.length() - 1;
                    break;
                  }
                }
                childFileName = new StringBuffer().append(tmp.substring(0, index)).append(DOT).append(DOT)
                    .toString();

                fileNameLength = childFileName.getBytes().length;
              }

              if (targetFile.isDirectory()) {
                writer.write(START_IMAGE_TAG);
                writer.write(FOLDER_GIF);
                writer.write(END_TAG);
                writer.write(new StringBuffer().append(SPACE).append(START_A_TAG).append(childPath)
                    .append(SLASH).append(END_TAG).toString());
                writer.write(childFileName);
              } else {

                writer.write(START_IMAGE_TAG);
                writer.write(FILE_GIF);
                writer.write(END_TAG);
                writer.write(new StringBuffer().append(SPACE).append(START_A_TAG).append(dir).append(files[i])
                    .append(END_TAG).toString());
                writer.write(childFileName);
              }
              writer.write(END_A_TAG);
              // The padding counts bytes, not characters. Since fileNameLength is at most 23 here,
              // at least one space always comes before the date.
              writer.write(new StringBuffer().append(server.fillSpace(24 - fileNameLength)).append(lastModified)
                  .toString());
              // Right-aligns the size in an 8-column field.
              writer.write(new StringBuffer().append(server.fillSpace(8 - fileSize.length())).append(fileSize)
                  .toString());
              writer.write(LINE_FEED);
            }
            server.writeFooter(writer);
            server.close(writer);
          }

          isDone = true;
        }
      } catch (Exception e) {
        server.log(e);
      } finally {

        if (socket != null) {
          try {
            socket.close();
          } catch (Exception e) {
            server.log(e);
          }
        }

        if (reader != null) {
          try {
            reader.close();
          } catch (Exception e) {
            server.log(e);
          }
        }

        // the socket is closed before the pool may hand this thread another
        isDone = true;
      }
    }
  }

  /**
   * <pre>
   * writeHeader : writes a header of web page to the path of index list.
   * </pre>
   * 
   * @param writer
   * @param dir : index list path
   * @throws Exception
   */
  private void writeHeader(BufferedWriter writer, String dir) throws Exception {

    writer.write(START_HTML_TAG);
    writer.write(LINE_FEED);

    // the page is written in the default charset of OutputStreamWriter
    writer.write(TAB);
    writer.write(START_HEAD_TAG);
    // Names the JVM default charset because the OutputStreamWriter on the socket was built without
    // one.
    writer.write(START_META_CHARSET_TAG + Charset.defaultCharset().name() + END_TAG);
    writer.write(END_HEAD_TAG);
    writer.write(LINE_FEED);

    writer.write(TAB);
    writer.write(START_BODY_TAG);
    writer.write(LINE_FEED);
    // Error pages pass null and get only the html, head and body opening. writeFooter still closes
    // a pre element.
    if (dir != null) {

      writer.write(TAB);
      writer.write(TAB);
      writer.write(START_H1_TAG);

      // Strips the trailing slash except on the root, so "/a/b/" is shown as "/a/b".
      if (!SLASH.equals(dir)) {
        dir = dir.substring(0, dir.length() - 1);
      }

      writer.write(new StringBuffer().append(INDEX_OF).append(dir).toString());

      writer.write(END_H1_TAG);
      writer.write(LINE_FEED);

      writer.write(START_PRE_TAG);

      writer.write(START_IMAGE_TAG);
      writer.write(BLANK_GIF);
      writer.write(END_TAG);

      writer.write(SPACE + START_A_TAG + N_A + END_TAG);
      writer.write(NAME);
      writer.write(END_A_TAG);

      // These space counts line the column titles up with the padding written for each row.
      writer.write(fillSpace(20));

      writer.write(START_A_TAG + M_A + END_TAG);
      writer.write(LAST_MODIFIED);
      writer.write(END_A_TAG);

      writer.write(fillSpace(7));

      writer.write(START_A_TAG + S_A + END_TAG);
      writer.write(SIZE);
      writer.write(END_A_TAG);

      writer.write(fillSpace(2));

      writer.write(START_A_TAG + D_A + END_TAG);
      writer.write(DESCRIPTION);
      writer.write(END_A_TAG);

      writer.write(LINE_FEED);

      writer.write(HR_TAG);

      writer.write(LINE_FEED);

      // With delimiters kept, "/a/b" tokenizes to "/", "a", "/", "b". Dropping the last two gives
      // "/a", and "/a/" after the slash is appended.
      StringTokenizer stringTokenizer = new StringTokenizer(dir, SLASH, true);
      String[] str = new String[stringTokenizer.countTokens()];
      for (int i = 0; i < str.length; i++) {
        str[i] = stringTokenizer.nextToken();
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < str.length - 2; i++) {
        sb.append(str[i]);
      }
      String parentPath = sb.toString();
      // For "/a" or the root the parent is "" and becomes "/", so the root links to itself.
      if (SLASH.equals(parentPath)) {
      } else {
        parentPath = new StringBuffer().append(parentPath).append(SLASH).toString();
      }
      writer.write(START_IMAGE_TAG);
      writer.write(BACK_GIF);
      writer.write(END_TAG);
      writer.write(SPACE + START_A_TAG + parentPath + END_TAG);
      writer.write(PARENT_DIRECTORY);
      writer.write(END_A_TAG);
      writer.write(LINE_FEED);
    }
  }

  /**
   * writeFooter : writes tail of web page to write out local information.
   * 
   * @param writer
   * @throws Exception
   */
  private void writeFooter(BufferedWriter writer) throws Exception {

    writer.write(END_PRE_TAG);
    writer.write(TAB);
    writer.write(TAB);
    writer.write(HR_TAG);
    writer.write(LINE_FEED);
    writer.write(TAB);
    writer.write(TAB);
    writer.write(START_ADDRESS_TAG);
    writer.write(localInfo);
    writer.write(END_ADDRESS_TAG);
    writer.write(LINE_FEED);
    writer.write(TAB);
    writer.write(END_BODY_TAG);
    writer.write(LINE_FEED);
    writer.write(END_HTML_TAG);
  }

  /**
   * write data for displaying that represents file or directory contents.
   * 
   * @param file : a file you want to display
   * @param writer : char stream
   * @param out : byte stream
   * @throws Exception
   */
  private void writeData(File file, BufferedWriter writer, OutputStream out) throws Exception {

    // get file's path
    String filePath = file.getPath().replace(File.separatorChar, '\\');

    // The four icons come from the classpath, not from the served folder; on true the response is
    // already written and the stream closed.
    if (imageWriter.write(filePath, out)) {

      // returns.when return value is true, write is completed.
      return;
    }

    // read a file
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      log(e);
      writer.write(STATUS_LINE + NOT_FOUND + END_OF_HEADER);
      writeHeader(writer, null);
      writer.write(START_H1_TAG);
      writer.write(NOT_FOUND);
      writer.write(END_H1_TAG);
      writer.write(LINE_FEED);
      writeFooter(writer);
      close(writer);
      return;
    }

    // write byte
    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
    // The response is just the status line and a blank line, with no other headers; the body
    // follows as raw bytes.
    bufferedOutputStream.write((STATUS_LINE + OK + END_OF_HEADER).getBytes());
    byte[] wrBuffer = new byte[1024];
    int len = 0;
    try {
      while ((len = fileInputStream.read(wrBuffer)) != -1) {
        bufferedOutputStream.write(wrBuffer, 0, len);
      }
    } catch (SocketException e) {
      log(e);
    } finally {
      bufferedOutputStream.flush();
      // Closing this stream closes the socket's output stream, which closes the socket.
      bufferedOutputStream.close();
      fileInputStream.close();
    }
  }

  /**
   * close writer.
   * 
   * @param writer
   */
  private void close(Writer writer) {
    if (writer == null) {
      return;
    }
    try {
      writer.flush();
      writer.close();
    } catch (Exception e) {
      log(e);
    }
  }

  /**
   * return a String made from a white space string.
   * 
   * @param length number of spaces
   * @return String
   */
  private String fillSpace(int length) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < length; i++) {
      sb.append(SPACE);
    }
    return sb.toString();
  }

  /**
   * <pre>
   * ExtendedURLDecoder class.
   * 
   * Decodes '+' and "%xx" sequences of a URL as UTF-8.
   * </pre>
   */
  class ExtendedURLDecoder {

    // constants
    private static final char PLUS = '+';
    private static final char PERCENT = '%';
    private static final String ENCODE = "UTF-8";

    /**
     * Decode
     * 
     * @param s url
     * @return the decoded string, or s itself if nothing is changed or s is malformed
     */
    protected String decode(String s) {

      boolean needToChange = false;

      StringBuffer sb = new StringBuffer();

      int numChars = s.length();
      int i = 0;

      char c;
      byte[] bytes = null;
      while (i < numChars) {
        c = s.charAt(i);
        switch (c) {
        case PLUS:
          sb.append(SPACE);
          i++;
          needToChange = true;
          break;
        case PERCENT:
          try {
            if (bytes == null)
              bytes = new byte[(numChars - i) / 3];
            int pos = 0;

            // Consecutive %xx triples are gathered into one byte run and decoded together, so a
            // multibyte UTF-8 character survives; for example "%E3%81%82" gives three bytes and
            // one character. A lone "%xx" is a one-byte run.
            while (((i + 2) < numChars) && (c == PERCENT)) {
              bytes[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
              i += 3;
              if (i < numChars)
                c = s.charAt(i);
            }

            // A '%' with fewer than two characters after it, as in "a%4", leaves the whole input
            // undecoded.
            if ((i < numChars) && (c == PERCENT))
              return s;

            sb.append(new String(bytes, 0, pos, ENCODE));
          } catch (Exception e) {
            log(e);
            return s;
          }
          needToChange = true;
          break;
        default:
          sb.append(c);
          i++;
          break;
        }
      }

      // Returns the same instance when there is no '+' or '%' to decode.
      return (needToChange ? sb.toString() : s);
    }
  }

  /**
   * <pre>
   * ImageWriter class.
   * 
   * </pre>
   */
  class ImageWriter {

    // instance fields
    private byte[] blankBytes;
    private byte[] backBytes;
    private byte[] fileBytes;
    private byte[] folderBytes;
    
    /**
     * write image file.
     * 
     * @param filePath
     * @param out
     * @return boolean
     * @throws Exception
     */
    protected boolean write(String filePath, OutputStream out) throws Exception {
      // Only the four icon paths are handled here; anything else returns false and is read from
      // disk.
      if (IMG_BLANK.equals(filePath) || IMG_BACK.equals(filePath) || IMG_FILE.equals(filePath)
          || IMG_FOLDER.equals(filePath)) {
      } else {
        return false;
      }
      InputStream inputStream = null;
      BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
      bufferedOutputStream.write((STATUS_LINE + OK + END_OF_HEADER).getBytes());
      
      if (IMG_BLANK.equals(filePath)) {
        
        // calls the method to write an image for blank.
        blankBytes = writeBuffer(inputStream, bufferedOutputStream, SRC_BLANK, blankBytes);
      
      } else if (IMG_BACK.equals(filePath)) {
        
        // calls the method to write an image for parent directory.
        backBytes = writeBuffer(inputStream, bufferedOutputStream, SRC_BACK, backBytes);
      
      } else if (IMG_FILE.equals(filePath)) {
        
        // calls the method to write a image for file.
        fileBytes = writeBuffer(inputStream, bufferedOutputStream, SRC_FILE, fileBytes);
      
      } else if (IMG_FOLDER.equals(filePath)) {
        
        // calls the method to write a image for folder.
        folderBytes = writeBuffer(inputStream, bufferedOutputStream, SRC_FOLDER, folderBytes);
      }

      if (bufferedOutputStream != null) {
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
      }
      if (inputStream != null) {
        inputStream.close();
      }
      return true;
    }

    /**
     * write byte from a image file to byte stream.
     * 
     * @param inputStream
     * @param bufferedOutputStream
     * @param src
     * @param wrBuffer
     * @return byte[]
     * @throws Exception
     */
    private byte[] writeBuffer(InputStream inputStream, BufferedOutputStream bufferedOutputStream,
        String src, byte[] wrBuffer) throws Exception {
      // The first request for an icon reads the resource while sending it and keeps a copy; later
      // requests send the cached bytes.
      if (wrBuffer == null) {
        inputStream = this.getClass().getResourceAsStream(src);
        byte[] readBuffer = new byte[1024];
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        int len = 0;
        while ((len = inputStream.read(readBuffer)) != -1) {
          bufferedOutputStream.write(readBuffer, 0, len);
          cache.write(readBuffer, 0, len);
        }
        wrBuffer = cache.toByteArray();
      } else {
        bufferedOutputStream.write(wrBuffer, 0, wrBuffer.length);
      }
      return wrBuffer;
    }
  }
  
  /**
   * <pre>
   * Console class.
   * 
   * </pre>
   */
  class Log {
    
    // constants
    private static final String TITLE = "access condition console";
    private static final String HTTPD_GIF = "images/httpd.gif";
    
    // instance field
    private JTextArea logArea = new JTextArea();
    
    // date format
    SimpleDateFormat logFormat = new SimpleDateFormat("yyyy'/'MM'/'dd hh:mm:ss", Locale.JAPAN);
    
    /**
     * Log constructor. Opens the console window.
     */
    Log() {
      JFrame frame = new JFrame();
      // set a frame title
      frame.setTitle(TITLE);
      // if click a close button at upper right on a frame, a program will be ended.
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      Image image = Toolkit.getDefaultToolkit().createImage(this.getClass().getResource(HTTPD_GIF));
      frame.setIconImage(image);
      logArea.setEditable(false);
      JScrollPane scroll = new JScrollPane(logArea);
      frame.getContentPane().add(scroll);
      frame.setSize(600, 400);
      frame.setVisible(true);
    }
    
    /**
     * log.
     * 
     * @param msg
     */
    protected synchronized void log(String msg) {
      // Each message goes to standard error as well as the console window.
      System.err.println(new StringBuffer().append("[").append(logFormat.format(new Date())).append("] ").append(msg).toString());
      logArea.append(new StringBuffer().append("[").append(logFormat.format(new Date())).append("] ").toString());
      logArea.append(msg);
      logArea.append(LINE_FEED);
      // Moving the caret to the end keeps the newest line in view.
      logArea.setCaretPosition(logArea.getText().length());
    }
    
    /**
     * log.
     * 
     * @param e
     */
    protected void log(Exception e) {
      log(e.getMessage());
    }
  }
}
