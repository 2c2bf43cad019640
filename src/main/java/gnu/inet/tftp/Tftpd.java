package gnu.inet.tftp;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

/**
 *  The GNU Tiny TFTP daemon. This is the main driver class. It does the
 *  following things.
 *
 *   - Loads the server options from the properties file.<br>
 *   - Sets up the logging stream (log file or standard output).<br>
 *   - Listens on UDP Port 69 for connections requests.<br>
 *   - Determines whether request is a Read/Write/Error. Logs an
 *     error to the output if the request is neither a Read or Write
 *     request type.<br>
 *   - See {@link TftpServerConnection} for information about handling new
 *     connection(s).<br>
 *
 *  @see gnu.inet.tftp.TftpServerConnection
 *  @see gnu.inet.tftp.TftpLogStream
 */
public class Tftpd extends JFrame {

    /**
     * Root Directory for TFTP Connections. This is where all
     *  files are stored and retrieved from for TFTP connections.<br><br>
     * Default is "tftpdroot" relative to the current working directory.<br>
     * callable name: rootDirectory<br>
     */
    String _rootDirectory = "tftpdroot"; 
    
    /**
     * Logging flag.  <br><br>
     *  1 - log is turn on<br>
     *  0 - log is turned off<br>
     * Default is 1 (On)<br>
     * callable name: logging<br>
     */
    int logging          = 1;

    /**
     * Log standard out flag.  <br><br>
     *  1 - Log all events to STDOUT (Standard Output)<br>
     *  0 - Log events to the log file<br>
     * Default is 0.<br>
     * callable name: logStdout<br>
     */
    int logStdout        = 0;

    /**
     * Log using syslogd (Unix Syslog daemon) flag.  <br><br>
     * Stored in the properties file; syslog logging itself is not done.<br>
     * callable name: logUsingSyslogd<br>
     */
    int logUsingSyslogd  = 0;

    /**
     *  Time to wait for a packet before timing out, in milliseconds.<br><br>
     *  0 - Block indefinitely until a packet arrives.<br>
     * If timeout time is reached an InterruptedIOException is trapped
     *   and normal listening continues.<br><br>
     * Default is 3000.<br><br>
     * callable name: socketTimeout<br>
     */
    int socketTimeout    = 3000;

    
    /**
     *   Maximum times a packet is resent before retransmission fails.<br><br>
     * Default is 3<br>
     * callable name: maxRetries<br>
     */
    int maxRetries       = 3;

    /**
     *   Debug logging level<br>
     * 
     *   0, No verbose debug logging<br>
     *   1 and above, Show debug information<br>
     * 
     * Default is 0<br>
     * callable name: debugMode<br>
     */
    int debugMode        = 0;

    /**
     *   Filename for log file. If logging is enabled and logStdout is 0,
     *  all TFTP and debug statements are written here.<br><br>
     * NOTE: If logStdout is 1, the logging stream is the system out
     *  stream (stdout).<br><br>
     * Default is tftpd.log<br>
     * callable name: logFile<br>
     */
    String logFile       = "tftpd.log";

    /**
     *  Log file opened for logging.<br><br>
     */
    private File lFile               = null;

    /**
     *  FileOutputStream for TFTP server logging.<br><br>
     */
    private FileOutputStream fout    = null;

    /**
     *  Logging TFTPStream for Print Stream.
     */
    private TftpLogStream logTftpStream   = null;

    /**
     *  Event stream for logging events.<br>
     * If no logStdout selected, this event stream uses primary
     *   log stream as logging stream.<br>
     */
    private PrintStream logStream = null;

    /**
     *   IP Address of host that the Tiny TFTP Server is bound to.<br>
     */
    InetAddress iahost = null;
    
    /**
     *   GNU Tftpd out and err
     **/
    LogWriter _logWriter;
 
    JMenuBar menubar = new javax.swing.JMenuBar();
    JMenuItem propertyItem = new JMenuItem();
    JMenuItem saveItem = new JMenuItem();
    JMenuItem clearItem = new JMenuItem();
    JMenuItem exitItem = new JMenuItem();
    JMenuItem aboutItem = new JMenuItem();

    /**
     * Registry process started by main when no registry could be created or reached; null
     * otherwise. destroyRmiregistry ends it on exit.
     */
    static Process _rmiregistry = null;

    /**
     * The running server frame, set by main after the registry step. TftpdEngine reaches the
     * server through it and does nothing while it is null.
     */
    static Tftpd _instance = null;

    /**
     * Name this server binds in the RMI registry. A later launch that finds it hands its root
     * directory to the running server and exits.
     */
    public final static String RMI_NAME = "//localhost/TFTPD_GNU";

    static {
        // Runs once at class load, before any Swing component of the frame exists, so the look and
        // feel applies to all of them. On any failure the default look and feel stays.
        if (System.getProperty("os.name").startsWith("Win")) {
            String laf = UIManager.getSystemLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(laf);
            } catch(Exception ex) {}
        }
    }

    /**
     *   Main Contructor for GNU-Tiny-TFTP Server.<br>
     */
    public Tftpd() {
        setTitle("TFTP Server Application");
        // Closing the window goes through exitAction, so the user must confirm before the server
        // stops.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        _logWriter = new LogWriter();
        // Everything later written to System.out, including the log when logStdout is nonzero,
        // ends up in the window's text area.
        System.setOut(_logWriter);

        JScrollPane sp = new JScrollPane(_logWriter._log);
        getContentPane().add("Center", sp);
        setSize(700, 500);
        // The frame stays hidden until main applies the -visible argument.
        setVisible(false);

        JMenu fileMenu = new javax.swing.JMenu();
        fileMenu.setText("File");
        fileMenu.setActionCommand("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        menubar.add(fileMenu);
        propertyItem.setText("Properties...");
        propertyItem.setActionCommand("Open...");
        propertyItem.setMnemonic(KeyEvent.VK_P);
        fileMenu.add(propertyItem);
        JSeparator separator = new javax.swing.JSeparator();
        fileMenu.add(separator);
        saveItem.setText("Save...");
        saveItem.setActionCommand("Save...");
        saveItem.setMnemonic(KeyEvent.VK_S);
        fileMenu.add(saveItem);
        JSeparator separator2 = new javax.swing.JSeparator();
        fileMenu.add(separator2);
        clearItem.setText("Clear");
        clearItem.setActionCommand("Clear");
        clearItem.setMnemonic(KeyEvent.VK_C);
        fileMenu.add(clearItem);
        JSeparator separator3 = new javax.swing.JSeparator();
        fileMenu.add(separator3);
        exitItem.setText("Exit");
        exitItem.setActionCommand("Exit");
        exitItem.setMnemonic(KeyEvent.VK_X);
        fileMenu.add(exitItem);
        JMenu helpMenu = new javax.swing.JMenu();
        helpMenu.setText("Help");
        helpMenu.setActionCommand("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        menubar.add(helpMenu);
        aboutItem.setText("About...");
        aboutItem.setActionCommand("About...");
        aboutItem.setMnemonic(KeyEvent.VK_A);
        helpMenu.add(aboutItem);
        setJMenuBar(menubar);

        SymAction lSymAction = new SymAction();
        propertyItem.addActionListener(lSymAction);
        saveItem.addActionListener(lSymAction);
        clearItem.addActionListener(lSymAction);
        exitItem.addActionListener(lSymAction);
        aboutItem.addActionListener(lSymAction);

        //-------------------------------------------------------------------
        //   Load properties from properties file
        //-------------------------------------------------------------------      
        //  If load was not successful, exit.
              
        if (loadProperties("tftpd.properties") == -1) {
          // -1 means the properties file could not be read or, when absent, could not be created.
          System.exit(-1);
        }
        
        // Creates the root directory from the properties if it is absent. main may replace it
        // afterwards with a command line root.
        setRootDirectory(_rootDirectory);
        
        //-------------------------------------------------------------------
        //   Initialize Logging options for Server
        //-------------------------------------------------------------------  
        initializeLogging();        
       
        //-------------------------------------------------------------------
        //   Get Local Host Address.
        //-------------------------------------------------------------------
        //  If the local host address cannot be determined, only log it.
       
        try {
          // logStream is set by initializeLogging; printing to it before that call would throw
          // NullPointerException. On failure iahost stays null and only the two log lines record
          // it.
          this.iahost = InetAddress.getLocalHost();
        } catch (UnknownHostException uhe) {
          logStream.println("Unknown local host. Must not be connected to network. Address is localhost(127.0.0.1)");
          logStream.println("Host: localhost(127.0.0.1)");
        }
        
        dumpProperties();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitAction();
            }
        });
    }

    void dumpProperties() {
        logStream.println("Properties Dump...");
        logStream.println("   rootDirectory: "+_rootDirectory);        
        logStream.println("   logFile: "+logFile);
        // Printed in seconds with integer division: 3000 gives 3, 2500 gives 2.
        logStream.println("   socketTimeout: "+ (socketTimeout/1000));                
        logStream.println("   maxRetries: "+maxRetries);     
    }

    /**
     * Initialize Logging options for the TFTP server.<br>
     *   <ul>
     *    <li>logStdout 0: Create the log file and write the log
     *    through a line buffered stream into it.</li><br>
     *    <li>logStdout 1 (or any value but 0): Log to the system out stream.</li>
     *   </ul>
     * If the log file cannot be opened, the system out stream is used.
     * With logging 0 the log lines go nowhere.
     */
    private void initializeLogging() {

        // Any value other than 1 turns logging off and sends log lines to a stream that discards
        // them.
        if (logging == 1) {
            System.out.println("Initializing...");

            if (logUsingSyslogd == 1) {
            }
            try {
                // Only 0 selects the log file. The file is truncated on each start.
                if (logStdout == 0) {
                    lFile               = new File(logFile);
                    fout                = new FileOutputStream(lFile);
                    logTftpStream       = new TftpLogStream();
                    // Log data passes through the line-buffered stream, then TftpLogStream, then a
                    // BufferedOutputStream over the file, which holds bytes until a flush reaches
                    // it.
                    logTftpStream.setLogPrimary(new PrintStream(new BufferedOutputStream(fout)));
                    logTftpStream.useLogPrimary(true);
                    logStream           = new PrintStream(
                                              new LineBufferedOutputStream(
                                                      logTftpStream));
                } else {
                     logStream = System.out;
                }
                
            } catch (IOException ioe) {
                System.out.println("Log file not found.");
                System.out.println("Exception: " + ioe.getMessage());
                ioe.printStackTrace(System.out);
                // Falls back to System.out, which the constructor has pointed at the window.
                logStream           = System.out;
                
            }
        } else {
            // Keeps logStream non-null so callers can print without checking the logging flag.
            logStream = new PrintStream(OutputStream.nullOutputStream());
        }
    }

    /*
     *  Returns the log stream where information
     *   being logged.
     */
    public PrintStream getLogWriter() {
        return logStream;
    }

    /*
     *  Loads option properties for the TFTP server.
     *   If the properties file does not exist, a new
     *   properties file with default values is created.
     *    
     *  @param filename Properties filename
     */    
    private int loadProperties(String filename) {

        // Returns 0 on success and -1 on failure.
        File pfile = new File(filename);
        // A missing file is created with defaults while the fields keep their initial values. The
        // written values are read only on the next start.
        if (!pfile.exists()) {
            try {
                FileOutputStream fout = new FileOutputStream(pfile);
                Properties props      = new Properties();

                props.put("rootDirectory", "tftpdroot");
                props.put("logging",       "1");
                props.put("logFile",       "tftpd.log");
                props.put("logUsingSyslogd",  "1");                
                props.put("logStdout",     "0");
                props.put("socketTimeout", "3000");                
                props.put("maxRetries",    "3");
                props.put("debugMode",     "0");
                props.store(fout,         "Tftp Properties");
                fout.close();

                return 0;
            } catch (IOException ioe) {
                System.out.println("Properties file failed to save. Exiting...");
                System.out.println("Exception: " + ioe.getMessage());
                ioe.printStackTrace(System.out);
                return -1;
            }
        } else {

            try {
                FileInputStream fin   = new FileInputStream(pfile);
                Properties props      = new Properties();
                props.load(fin);
                fin.close();

                // Each absent key takes the fallback shown. A value that is not a decimal integer
                // throws NumberFormatException, which none of the catches here handle, so it
                // leaves the constructor.
                _rootDirectory        = props.getProperty("rootDirectory", "tftpdroot");
                logging               = Integer.parseInt(props.getProperty("logging",      "1"), 10);
                logFile               = props.getProperty("logFile",      "tftpd.log");
                logUsingSyslogd = Integer.parseInt(props.getProperty("logUsingSyslogd", "1"), 10);
                logStdout         = Integer.parseInt(props.getProperty("logStdout",    "1"), 10);
                socketTimeout     = Integer.parseInt(props.getProperty("socketTimeout","3000"), 10);              
                // DatagramSocket.setSoTimeout rejects negative values, so they become 3000. A
                // value of 0 stays and means waiting forever.
                if (socketTimeout < 0)
                    socketTimeout = 3000;
                maxRetries        = Integer.parseInt(props.getProperty("maxRetries",   "3"), 10);
                debugMode         = Integer.parseInt(props.getProperty("debugMode",   "0"), 10);

                return 0;
            } catch (FileNotFoundException fnfe) {
                System.out.println("Properties file not found. Exiting...");
                System.out.println("Exception: " + fnfe.getMessage());
                fnfe.printStackTrace(System.out);
                return -1;
            } catch (IOException ioe) {
                System.out.println("Properties file failed to load. Exiting...");
                System.out.println("Exception: " + ioe.getMessage());
                ioe.printStackTrace(System.out);
                return -1;
            }
        }
    }
 
    /*
     * Stores server options in the options properties file 
     *  <tt>tftpd.properties</tt>.
     *  
     * @param filename Properties filename
     */    
    public int storeProperties(String filename) {

        File pfile = new File(filename);
        // canWrite is also false when the file does not exist, so a missing file is reported
        // instead of created.
        if (!pfile.canWrite()) {
            JOptionPane.showMessageDialog(this,
                                          "Can not write to tftpd.properties.\n" + 
                                          "Check if file is read only.",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE,
                                          null);            
            
            return -1;
        } else {

            try {
                // Overwrites the whole file with the current field values. Comments and unknown
                // keys of the old file are lost.
                FileOutputStream fout = new FileOutputStream(pfile);
                Properties props      = new Properties();

                props.put("rootDirectory",   _rootDirectory);
                props.put("logging",         Integer.toString(logging));
                props.put("logFile",         logFile);
                props.put("logUsingSyslogd", Integer.toString(logUsingSyslogd));
                props.put("logStdout",       Integer.toString(logStdout));
                props.put("socketTimeout",   Integer.toString(socketTimeout));                
                props.put("maxRetries",      Integer.toString(maxRetries));
                props.put("debugMode",       Integer.toString(debugMode));
                props.store(fout,             "Tftp Properties");
                fout.close();
                
                return 0;
            } catch (IOException ioe) {
                System.out.println("Properties file failed to save. Exiting...");
                System.out.println("Exception: " + ioe.getMessage());
                ioe.printStackTrace(System.out);
                return -1;
            }
        }
    }

    /*
     *  Main Controlling method for the Tiny GNU TFTP server.
     *   Creates a socket and listens on Port 69 for connection
     *   attempts. If a read or write request arrives on port 69 a new
     *   thread to handle this new connection is created and run
     *   and the server continues to listen on port 69.<br>
     */
    public void processConnections() {
      // Never returns unless the listening socket cannot be opened.
      if (debugMode > 0)
        logStream.println("Staring Main Server Loop...");

      /*** Set  up Connection and Ports for TFTP ***/
      int localport   = 69;

      /***  Set up packet buffer ***/
      int maxPacketSize   = 516;
      int opcode          = 0;
      String filename     = null;
      InetAddress ria     = null;
      int remoteport      = 0;

      TftpServerConnection tftpsc = null;

      /*** Setup Main Socket and Port to Listen on ***/
      try {
        // Binding UDP port 69 usually needs administrator rights. That failure, or the port being
        // in use, ends in the SocketException catch and the method returns.
        DatagramSocket mainSock = new DatagramSocket(localport);

        if (debugMode > 0)
          logStream.println("Created Main Socket: " + mainSock);      
        // The timeout only wakes the loop so the log is flushed while idle. The loop then listens
        // again.
        mainSock.setSoTimeout(socketTimeout);

        /*** Main Server Loop ***/
        while (true) {
            try {
              // A new zeroed buffer per packet: 516 bytes is the 4-byte TFTP header plus a
              // 512-byte data block. Because it is fresh, readString cannot pick up bytes of an
              // earlier, longer packet.
              byte[] data         = new byte[maxPacketSize];
              DatagramPacket pdata = new DatagramPacket(data, maxPacketSize);   
              mainSock.receive(pdata);

              // The opcode is the 2-byte big-endian field at offset 0. Only its low byte at index
              // 1 is read, so the high byte is not checked.
              opcode = data[1];    
              if (debugMode > 0)
                logStream.println("Received Packet of Type: " + opcode);

              ria         = pdata.getAddress();
              remoteport  = pdata.getPort();
              // In RRQ and WRQ the zero-terminated filename starts right after the opcode. For
              // other packet types this text is not a filename.
              filename    = this.readString(data, 2);

              if (opcode == TftpServerConnection.TFTP_RRQ) {
                  logStream.println("Received Read Request from " + ria.getHostAddress() + " for " + filename);
              } else if (opcode == TftpServerConnection.TFTP_WRQ) {
                  logStream.println("Received Write Request from " + ria.getHostAddress() + " for " + filename);
              }

              /*** Create ServerConnection Thread ***/
              if (debugMode > 0)
                logStream.println("Received Packet from: " + ria.getHostAddress() + ":" + remoteport); 

              // The client's name is appended to the root unchanged. Containment is checked on the
              // canonical form below.
              String filenamefullPath = 
                        _rootDirectory   +
                        File.separator                +
                        filename;

              // Only serve files below the root directory
              if ((opcode == TftpServerConnection.TFTP_RRQ || opcode == TftpServerConnection.TFTP_WRQ) && !isInsideRoot(filenamefullPath)) {
                // An IOException while resolving the path goes to the IOException catch below and
                // drops the request.
                logStream.println("Rejected request outside root directory from " + ria.getHostAddress() + " for " + filename);
                // continue skips thread creation. No ERROR packet is sent to the client.
                continue;
              }
                      
              /*** Handle Read Request ***/
              if (opcode == TftpServerConnection.TFTP_RRQ){
 
                tftpsc = new TftpServerConnection(
                                          ria, 
                                          remoteport, 
                                          filenamefullPath, 
                                          TftpServerConnection.TFTP_RRQ, 
                                          logStream,
                                          debugMode);
                tftpsc.setSocketTimeout(socketTimeout);
                tftpsc.setMaxTries(maxRetries);
                // Each transfer runs on its own thread with its own timeout and retry settings, so
                // the loop returns to receive at once.
                Thread th = new Thread( tftpsc );
                // The reference is dropped; only the thread keeps the connection object.
                tftpsc = null;
                th.start();

              /*** Handle Write Request  ***/
              } else if (opcode == TftpServerConnection.TFTP_WRQ) {
 
                tftpsc = new TftpServerConnection(
                                          ria, 
                                          remoteport, 
                                          filenamefullPath, 
                                          TftpServerConnection.TFTP_WRQ, 
                                          logStream,
                                          debugMode);
                tftpsc.setSocketTimeout(socketTimeout);
                tftpsc.setMaxTries(maxRetries);
                Thread th = new Thread( tftpsc );
                tftpsc = null;
                th.start();
              } else if (isError(opcode)) {
                // ERROR packets on port 69 belong to no session here and are only logged.
                logStream.println("Received ERROR Packet from " + pdata.getAddress().getHostAddress());

              } else {
                logStream.println("Unknown opcode: " + opcode + " from " + pdata.getAddress().getHostAddress());
              }
            } catch (InterruptedIOException iioe) {
                    // Level 2 or higher logs each idle timeout. With the 3000 ms default that is a
                    // line every 3 seconds.
                    if (debugMode > 1)
                      logStream.println("Socket Timedout. Trying again.");
                    logStream.flush();
            } catch (IOException ioe) {
                logStream.println("Error: Main Socket Failed with IO Exception");
                // The loop continues after an I/O error; only a failure to create the socket ends
                // it.
                ioe.printStackTrace(logStream);
            }             
        }
      } catch (SocketException se) {
        logStream.println("Error: Failed to open Main Server Socket");
        se.printStackTrace(logStream);
      }
    }

    /**
     * Checks that the given path resolves to a location below the
     * root directory.
     */
    private boolean isInsideRoot(String path) throws IOException {
      // Canonical paths resolve '.', '..' and, where the file system allows, symbolic links, so
      // 'tftpdroot/../x' resolves outside the root.
      String root = new File(_rootDirectory).getCanonicalPath();
      // The trailing separator keeps out a sibling with the same prefix: root /srv/tftp must not
      // accept /srv/tftp2/f. A request naming the root itself (empty filename) has no trailing
      // separator and is rejected.
      String prefix = root.endsWith(File.separator) ? root : root + File.separator;
      String target = new File(path).getCanonicalPath();
      return target.startsWith(prefix);
    }


    /**
     * Method to detect if the opcode is an error.
     */
    boolean isError(int opcode) {
      if (opcode == TftpServerConnection.TFTP_ERROR)
        return true;
      else
        return false;
    }

    /**
     * Read a null terminated string from the given byte array starting at
     * the given offset.
     */
    protected String readString(byte[] rs, int off) {
      // Each byte becomes one char. Bytes 0x00 to 0x7F keep their value, and bytes 0x80 to 0xFF
      // sign-extend to U+FF80 to U+FFFF. Reading stops at the first zero byte or at the array end.
      String s = new String();
      while (off < rs.length && rs[off] != 0)
        s += (char)rs[off++];
      return s;
    }


    public void exitAction() {
        // Only a Yes answer stops the server. No, or closing the dialog, keeps it running.
        if (JOptionPane.showConfirmDialog(this, "Exit TFTP Server?", 
            getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            killTask();
        }
    }

    /**
     * Creating the registry on 1099 fails, for example, when the port is already in use; then a
     * stub for the default local registry is returned. Null only when both calls throw.
     */
    private static Registry bindRegistry() {
        Registry registry = null;
        //  bind to Java's default RMI registry port (1099) on localhost
        try {
            registry =
                  LocateRegistry.createRegistry(1099);  // for the server
        } catch (RemoteException re) {
            try {
                registry =
                    LocateRegistry.getRegistry(); // for the client
            } catch (RemoteException re2) {}
        }
        return registry;
    }

    /**
     *   Main entry point to starting the GNU-Tiny-TFTP server.
     *  Creates a new Tftpd object and starts listening on port 69.
     */
    public static void main(String args[]) {
        boolean visible = true;
        String rootDirectory = null;
        // -visible and -root take the following argument. Other words are joined with single
        // spaces into the root, so a path split by the shell into My and Files becomes 'My Files'.
        // Words after -root extend its value.
        for(int index=0; index<args.length; index++) {
            if (args[index].equals("-visible")) {
                // Boolean.valueOf gives true only for 'true' in any case. Any other word hides the
                // window.
                visible = Boolean.valueOf(args[++index]).booleanValue();
            } else if (args[index].equals("-root")){
                rootDirectory = args[++index];
            } else {
                rootDirectory = (rootDirectory == null ? "" : rootDirectory + " ") + args[index];
            }
        }

        //  Escape spaces in the RMI codebase.
        String codebase = System.getProperty("java.rmi.server.codebase");
        if (codebase != null) {
            codebase = codebase.replaceAll(" ", "%20");
            System.setProperty("java.rmi.server.codebase", codebase);
        }

        Registry registry = bindRegistry();
        if (registry != null) {
            TftpdIf tftpdIf = null;
            try {
                // A successful lookup means another server owns the name. This launch passes its
                // root directory to it and exits without starting a server.
                tftpdIf = (TftpdIf)registry.lookup(RMI_NAME);
                if (tftpdIf != null) {
                    if (rootDirectory != null) {
                        String[] argsTemp = new String[1];
                        argsTemp[0] = rootDirectory;
                        // The root is wrapped in an args array because the receiving engine reads
                        // element 0.
                        Tftpd2 tftpd2 = new Tftpd2(argsTemp);
                        tftpdIf.changeDirectory(tftpd2);
                    }
                    destroyRmiregistry();
                    System.exit(0);
                    return;
                }
            } catch(java.rmi.UnknownHostException eunk) {
            } catch(NotBoundException enbe) {
            } catch(RemoteException re2) {}

            //  bind to Java's default RMI registry port (1099) on localhost
            try {
                // Reached when no other server answered, so this process registers its own engine.
                // rebind replaces a binding left by a server that did not unbind.
                TftpdEngine tftpdEngine = new TftpdEngine();
                registry.rebind(RMI_NAME, tftpdEngine);
            } catch (RemoteException re2) {
                try {
                    TftpdEngine tftpdEngine = new TftpdEngine();
                    // bind fails with AlreadyBoundException if the name is taken. Both failures
                    // are ignored and the server starts without RMI.
                    registry.bind(RMI_NAME, tftpdEngine);
                } catch (RemoteException re3) {
                } catch (AlreadyBoundException abe) { }
            }
        } else {
            // No registry could be created or reached, so the JDK's rmiregistry is started as a
            // separate process and binding is retried.
            try {
                String javaHome = System.getProperty("java.home");
                if (System.getProperty("os.name").startsWith("Win")) {
                    StringBuffer buf = new StringBuffer(javaHome);
                    buf.append(File.separator);
                    buf.append("bin");
                    buf.append(File.separator);
                    buf.append("rmiregistry");
                    _rmiregistry = Runtime.getRuntime().exec(buf.toString());
                } else{
                    StringBuffer buf = new StringBuffer(javaHome);
                    buf.append(File.separator);
                    buf.append("bin");
                    buf.append(File.separator);
                    buf.append("rmiregistry");
                    buf.append(" &");
                    _rmiregistry = Runtime.getRuntime().exec(buf.toString());
                    try {
                        // Gives the registry time to start before bindRegistry retries.
                        Thread.sleep(5000);
                        _rmiregistry.waitFor();
                    }catch(InterruptedException ex) { }
                }
            } catch (IOException ex) { }

            // Null again means the server runs without RMI registration.
            registry = bindRegistry();

            //  bind to Java's default RMI registry port (1099) on localhost
            if (registry != null) {
                try {
                    TftpdEngine tftpdEngine = new TftpdEngine();
                    registry.rebind(RMI_NAME, tftpdEngine);
                } catch (RemoteException re2) {
                    try {
                        TftpdEngine tftpdEngine = new TftpdEngine();
                        registry.bind(RMI_NAME, tftpdEngine);
                    } catch (RemoteException re3) {
                    } catch (AlreadyBoundException abe) { }
                }
            }
        }

    //  Create new Tftpd object and start processing connections
        _instance = new Tftpd();
        // Applied after the constructor, so a command line root overrides rootDirectory from the
        // properties. The properties file itself is not changed.
        if (rootDirectory != null) {
            _instance.setRootDirectory(rootDirectory);
        }
        _instance.setVisible(visible);
        // Blocks the main thread for the life of the server. Menu actions run on the Swing event
        // thread.
        _instance.processConnections();
    }

    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            // Dispatches on the source component, not on the action command.
            if (object == propertyItem)
                propertyItemActionPerformed();
            else if (object == saveItem)
                saveItemActionPerformed();
            else if (object == clearItem)
                clearItemActionPerformed();
            else if (object == exitItem)
                exitItemActionPerformed();
            else if (object == aboutItem)
                aboutItemActionPerformed();
        }
    }

    void exitItemActionPerformed() {
        try {
            exitAction();
        } catch(Exception e) {}
    }

    void propertyItemActionPerformed() {
        try {
            // Modal, so setVisible blocks until the dialog closes.
            PropertyDialog propertyDialog = new PropertyDialog(this);
            propertyDialog.setModal(true);
            propertyDialog.setVisible(true);
        } catch(Exception e) {}
    }

    void saveItemActionPerformed() {
        String title = getTitle() + " - Save log";
        FileDialog f = new FileDialog(this, title, FileDialog.SAVE);
        f.show();
        // Null when the user cancels.
        String fName = f.getFile();
        if (fName != null) {
            try (FileWriter out = new FileWriter(f.getDirectory() + 
                                                File.separator + 
                                                fName)) {
                _logWriter._log.write(out);
            } catch(IOException ex) {
                JOptionPane.showMessageDialog(this, 
                    "Can't write: " + ex.getMessage(), title,
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    void clearItemActionPerformed() {
        // Null empties the text area.
        _logWriter._log.setText(null);
    }

    public void aboutItemActionPerformed() {
        ImageIcon icon = null;
        try {
            // The resource is looked up on the system class path. A missing resource gives null,
            // the resulting NullPointerException is caught, and the dialog shows without an icon.
            InputStream in = ClassLoader.
                getSystemClassLoader().
                getResourceAsStream("bitmaps/splash.gif");

            // load icon in memory
            byte buffer[] = new byte[in.available()];
            int bytesEachRead = 0;
            // available() sizes the buffer. The loop repeats reads until the buffer is full or the
            // stream ends, since one read may return fewer bytes.
            for (int idx = 0; idx < buffer.length; idx += bytesEachRead) {
                bytesEachRead = in.read(buffer, idx, buffer.length - idx);
                if (bytesEachRead < 0)
                    break;
            }
            in.close();
            icon = new ImageIcon(buffer);
        } catch (Exception ex) {
            System.err.println("loadIcon fail: " + ex);
        }

        JOptionPane.showMessageDialog(this,
                                      "TFTP Server Application",
                                      "About",
                                      JOptionPane.INFORMATION_MESSAGE,
                                      icon);
    }

    public static void destroyRmiregistry() {
        if (_rmiregistry != null) {
            // Set to null so a second call does nothing.
            _rmiregistry.destroy();
            _rmiregistry = null;
        }
    }

    public static Tftpd getInstance() {
        return _instance;
    }

    public static Process getRmiregistryProcess() {
        return _rmiregistry;
    }

    public void killTask() {
            try {
                // Flushed here because System.exit does not flush this stream by itself.
                logStream.flush();
                Registry registry = bindRegistry();
                // Unbinding lets a later launch start its own server instead of handing off to
                // this one. Any failure, including a null registry, is ignored so the exit always
                // proceeds.
                registry.unbind(RMI_NAME);
            } catch(Exception e) { }
            _instance = null;
            destroyRmiregistry();
            System.exit(0);
    }

    public void setRootDirectory(String rootDirectory) {
        _rootDirectory = rootDirectory;
        File pfile = new File(rootDirectory);
        // mkdirs also creates missing parents, and its result is not checked. Requests received
        // afterwards use the new root, since processConnections reads _rootDirectory for each
        // packet.
        if (!pfile.exists()) {
            pfile.mkdirs();
        }
    }
}
