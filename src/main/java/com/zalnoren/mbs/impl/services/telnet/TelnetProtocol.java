package com.zalnoren.mbs.impl.services.telnet;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class processes the protocol with the user.
 */
final class TelnetProtocol extends Thread implements TelnetCommands {

    /**
     * Replaced in the constructor and again after login, so log lines carry the thread name.
     */
    String prefix = "[Telnet][Protocol] ";
    /**
     * The socket of the client.
     */
    private Socket userSock = null;

    /**
     * The login name of the user.
     */
    private String nameOfUser = "NOT_LOGGED";

    /**
     * The PPrintStream of the client.
     */
    private PPrintStream dos = null;

    /**
     * The InputStream of the client.
     */
    private InputStream dis = null;

    /**
     * Flag for another thread to disconnect the user from the server.
     */
    boolean worked = false;

    /**
     * Flag signalling if the user is logged to the server.
     */
    private boolean logged = false;

    /**
     * Flag enabling localecho by the telnet server.
     */
    private boolean echoFlag = true;

    /**
     * Flag signalling if the user will spy on the server.
     */
    private boolean listen = false;

    /**
     * Reference to the parent TelnetServer.
     */
    private TelnetServer owner = null;

    /**
     * Instance of the history file for this user.
     */
    private CommandsHistory history = null;

    /**
     * Buffer for the command processed.
     */
    private ByteArray buffer;

    /**
     * The name of the administration role.
     */
    private String administration = "administration";

    /**
     * The authorization object of the internal user.
     */
    private Authorization autho = null;

    /**
     * The parser service.
     */
    ParserService parser = null;

    /**
     * The time when the login process started
     */
    private long startTimeLogin = 0;

    /**
     * Constructs the object.
     *
     * @param socket
     *            the new socket on which the user is connected.
     * @param owner
     *            the instance of the TelnetServer.
     * @param name
     *            the name of the thread.
     * @exception IOException
     *                is thrown in case of any I/O problems.
     */
    TelnetProtocol(Socket socket, TelnetServer owner, String name) throws IOException {
        // The thread name is also the first log prefix, until login renames the thread.
        super(name);
        prefix = new StringBuffer().append('[').append(name).append(']').append(' ').toString();
        this.dis = socket.getInputStream();
        this.dos = new PPrintStream(socket.getOutputStream(), this);
        this.owner = owner;
        getParserInstance();
        try {
            // With a non-zero timeout, a blocked read wakes up regularly, so readByte() can check
            // the worked flag and the login deadline. Zero means no timeout.
            socket.setSoTimeout(owner.tconf.userTimeOut);
        }
        catch (SocketException se) {
            TelnetActivator.log.error(new StringBuffer().append(prefix)
                .append("Error in setting the user's socket timeout").toString(), se);
        }
        userSock = socket;
        this.buffer = new ByteArray(owner.tconf.bufferLength);
        // The command loop in run() runs only while this stays true. close() clears it.
        this.worked = true;
    }

    /**
     * Main loop of the protocol.
     */
    public void run() {
        String command = "";
        String userName = "";
        String password = "";
        // login procedure:
        login: try {
            // The banner is sent before any negotiation or credentials.
            writeln(NLS.fmt("mBedded Server\nVendor: {0}\nFramework Version: {1}\nOS Name: {2}\n"
                + "OS Version: {3}\nProcessor: {4}\n", new Object[] {
                TelnetConfiguration.frameworkVendor, TelnetConfiguration.frameworkVersion,
                TelnetConfiguration.osName, TelnetConfiguration.osVersion, TelnetConfiguration.osArch }));
            writeln();
            int countTries = 0;
            // The login deadline in readByte() counts from here, across all tries.
            startTimeLogin = Time.getTick();
            do {
                write("\nLogin: ");
                // Announces that the server will echo and will not use linemode, so echo and line
                // editing are done by read().
                byte[] init = { IAC, WILL, ECHO, IAC, WONT, LINEMODE };
                if (this.dos == null) {
                    throw new java.io.IOException();
                }
                dos.write(init);
                // Anonymous access needs both conditions: the SimpleLogin service is absent and
                // the property holds anything other than "false".
                if ( (owner.tconf.sl == null) && !System.getProperty("mbs.useradmin.anonymousConnect", "false").equals("false")) {
                    writeln("SimpleLogin Service is not available!.");
                    writeln("Anonymous connections are allowed.");
                    break login;
                }
                userName = read(false);
                write("Password: ");
                password = read(true);
                try {
                    // Counted before the login call, so a try that throws still uses up one
                    // attempt.
                    countTries++;
                    if (owner.tconf.sl == null) {
                        throw new Exception("SimpleLogin Service is not available!.");
                    }
                    // Any exception here, including a missing service, counts as one failed try
                    // and its message is shown to the client.
                    autho = owner.tconf.sl.login(userName, password);
                    // Valid credentials without the administration role do not end the loop. They
                    // count as a failed try.
                    if (autho.hasRole(administration)) {
                        break login;
                    }
                    writeln(NLS.fmt("User {0} has no admin permission", userName));
                }
                catch (Exception exc) {
                    writeln(NLS.fmt("Invalid login: {0}", exc.getMessage()));
                }
            }
            while ( (owner.tconf.maxLoginTries <= 0) || (countTries < owner.tconf.maxLoginTries));
            // Reached only when the tries are used up. The IOException leads to the same cleanup
            // as a dropped connection.
            throw new IOException(NLS.fmt("{0} unseccessfuls tries for login",
                Integer.toString(owner.tconf.maxLoginTries)));
        }
        catch (IOException ioe) { // close the socket and finish the
            // thread:
            String mess = NLS.fmt("User: {0} leave from the server! Reason: {1}", this.userSock, ioe.getMessage());
            owner.broadcast(mess, this);
            close(ioe.getMessage());
            return;
        }
        // login OK:
        // maxUsers limit:
        if (owner.users.size() > owner.tconf.maxUsers) {
            this.close("No available slot to connect!");
            return;
        }
        logged = true;

        // create the commands history:
        if (owner.tconf.historyLength > 0) {
            this.history = new CommandsHistory(owner.tconf.historyLength);
        }

        this.nameOfUser = userName;
        try {
            String newName = NLS.fmt("TelnetUser: {0} from: {1}", this.nameOfUser,
                this.userSock.getInetAddress().getHostAddress());
            this.setName(newName);
            prefix = new StringBuffer().append('[').append(newName).append(']').append(' ').toString();
        }
        catch (SecurityException ex) {
            TelnetActivator.log.error(new StringBuffer()
                .append(prefix)
                .append(NLS.fmt("Unable to set name {0} of the thread {1} ", this.nameOfUser, this))
                .toString(), ex);
        }

        // Only other logged-in users with spy switched on receive this.
        owner.broadcast(NLS.fmt("Login: {0} from {1}", this.nameOfUser, this.userSock), this);
        parseCommand("");

        // command loop
        while (worked) {
            try {
                command = this.read(false);
                // Local commands match ignoring case and surrounding blanks. The parser still
                // receives the untrimmed original text.
                String lowerCommand = command.toLowerCase().trim();
                if (lowerCommand.equals("finger")) {
                    owner.printListOfUsers(this);
                    parseCommand("");
                }
                else if (lowerCommand.equals("spy")) {
                    listen = !listen;
                    writeln(listen ? "Spy option is set ON" : "Spy option is set OFF");
                    parseCommand("");
                }
                else if (lowerCommand.equals("help") || lowerCommand.equals("?")) {
                    writeln(
                    "Telnet Commands\nCommand        Description\n"
                        + "---------------------------------------------------\n"
                        + "help           Print this message\n" + "spy            Set online messages ON/OFF\n"
                        + "finger         Print list of all users currently connected\n"
                        + "logout         Logout from the Telnet server\n");
                    // Unlike the other local commands, help also hands the original text to the
                    // parser.
                    parseCommand(command);
                }
                else if (lowerCommand.equals("logout") || lowerCommand.equals("lo")) {
                    throw new IOException();
                }
                else if (lowerCommand.equals("exit") || lowerCommand.equals("e")) {
                    write("!!! Exit: (s)erver, (t)elnet, (a)bort");
                    // Reads one raw byte, with no echo and no negotiation handling.
                    switch (readByte()) {
                    case 's' :
                        // Falls through on purpose: after the parser runs the command, the session
                        // ends as with 't'.
                        parseCommand(command);
                    case 't' :
                        throw new IOException();
                    default :
                        writeln();
                        parseCommand("");
                    }
                }
                else {
                    parseCommand(command);
                }
            }
            catch (IOException e) {
                // A logout, an exit, a closed stream or a timeout while worked is false all end
                // the session here.
                break;
            }
        }
        String mess = NLS.fmt("User: {0} left the server", this.nameOfUser);
        owner.broadcast(mess, this);
        close();
    }

    /**
     * Sends bytes to the client.
     *
     * @param mess
     *            the bytes to send.
     * @param off
     *            the start offset.
     * @param count
     *            the number of bytes to send.
     */
    final void write(byte[] mess, int off, int count) {
        PPrintStream dos = this.dos; // close() in another thread may clear it
        if (dos != null) {
            dos.write(mess, off, count);
            // Any write error closes the whole session.
            if (dos.checkError()) {
                close();
            }
        }
    }

    /**
     * Sends single string to the client.
     *
     * @param mess
     *            the string to send.
     */
    final void write(String mess) {
        // Uses the platform default charset.
        byte[] messb = mess.getBytes();
        write(messb, 0, messb.length);
    }

    /**
     * Sends single string to the client with a line feed.
     *
     * @param mess
     *            the message.
     * @see #write
     */
    final void writeln(String mess) {
        // Appends only LF. Callers that need CR add it to the text themselves.
        write(new StringBuffer().append(mess).append('\n').toString());
    }

    /**
     * Sends a line feed to the client only.
     *
     * @see #write
     */
    final void writeln() {
        write("\n");
    }

    /**
     * Reads a line from the client, handling telnet negotiation and line editing.
     *
     * @param enterPassword
     *            flag if the user enters password.
     * @return the line entered.
     */
    public String read(boolean enterPassword) throws java.io.IOException {
        // Cursor position in the buffer, always between 0 and buffer.count. In password mode it
        // stays 0.
        int pos = 0;

        byte tempByte;
        while (true) {
            tempByte = readByte();
            if (tempByte == IAC) { // check for negotiation:
                tempByte = readByte();
                switch (tempByte) {
                // GA has no option byte. Every other command in the default branch is assumed to
                // have one.
                case GA :
                    break;
                case WILL :
                    tempByte = readByte();
                    switch (tempByte) {
                    case ECHO :
                        echoFlag = true;
                        break;
                    // Every option the client offers, except ECHO, is refused with DONT.
                    default :
                        // refuse any other option
                        byte[] send = { IAC, DONT, tempByte };
                        this.write(send, 0, send.length);
                    }
                    break;
                case WONT :
                    tempByte = readByte();
                    switch (tempByte) {
                    case ECHO :
                        echoFlag = false;
                        tempByte = 0;
                    }
                    break;
                case DO :
                    tempByte = readByte();
                    switch (tempByte) {
                    case ECHO :
                        // reply
                        byte[] send = { IAC, WILL, tempByte };
                        this.write(send, 0, send.length);
                        echoFlag = true;
                    }
                    break;
                case DONT :
                    // to client
                    tempByte = readByte();
                    switch (tempByte) {
                    case ECHO :
                        // reply
                        byte[] send = { IAC, WONT, tempByte };
                        this.write(send, 0, send.length);
                        echoFlag = false;
                        tempByte = 0;
                    }
                    break;
                default : // other command, skip its option byte
                    readByte();
                }
            }
            else {
                switch (tempByte) {
                case CR :
                case LF :
                    String result = null;

                    // add the command to the history file:
                    if (!enterPassword && (this.history != null)) {
                        byte[] temp = new byte[this.buffer.size()];
                        this.buffer.copyInto(temp);
                        this.history.addNewCommand(temp);
                    }
                    result = buffer.toString(); // converting to String
                    buffer.clear();
                    if (tempByte == CR) { // the LF or NUL after a CR
                        tempByte = readByte();
                    }

                    // send to client
                    if (this.echoFlag) {
                        // CR LF is echoed at the end of every line, password entry included,
                        // whenever echo is on.
                        echo(CR);
                        echo(LF);
                    }
                    return result;
                case ESC :
                    // Both "ESC [ x" and "ESC O" key forms are accepted. The last byte selects the
                    // key.
                    tempByte = readByte();
                    if ( (tempByte == '[') || (tempByte == 'O')) {
                        tempByte = readByte();
                    }

                    // In password mode the escape sequence is consumed and ignored.
                    if (enterPassword) { // do nothing
                        continue;
                    }

                    switch (tempByte) {
                    case UP : // UP ARROW (previous)
                        if (this.history != null) {
                            byte[] temp = history.getPrevCommand();
                            if (temp != null) {
                                // Erases one on-screen character per buffered byte before the
                                // recalled line is drawn.
                                for (int s = buffer.size(); s > 0; s--) {
                                    backSpace();
                                }
                                buffer.replaceAll(temp);
                                write(temp, 0, temp.length);
                                // The cursor ends up after the recalled text.
                                pos = buffer.count;
                            }
                        }
                        break;
                    case DOWN : // DOWN ARROW (next)
                        if (this.history != null) {
                            byte[] temp = history.getNextCommand();
                            if (temp != null) {
                                for (int s = buffer.size(); s > 0; s--) {
                                    backSpace();
                                }
                                buffer.replaceAll(temp);
                                write(temp, 0, temp.length);
                                pos = buffer.count;
                            }
                        }
                        break;
                    case RIGHT : // to RIGHT ARROW
                        // The cursor cannot move past the end of the line or before its start.
                        if (pos < buffer.size()) {
                            write(TelnetCommands.RIGHT_ARROW, 0, TelnetCommands.RIGHT_ARROW.length);
                            pos++;
                        }
                        break;
                    case LEFT : // to LEFT ARROW
                        if (pos > 0) {
                            write(TelnetCommands.LEFT_ARROW, 0, TelnetCommands.LEFT_ARROW.length);
                            pos--;
                        }
                        break;
                    }
                    tempByte = 0;
                    break;
                case DEL :
                case BS : // backspace:

                    // Backspace is ignored while a password is entered, so typed characters there
                    // cannot be removed.
                    if (!enterPassword) {
                        if ( (pos != 0) && (this.buffer.size() > 0)) {
                            backSpace();
                            // scroll to the left
                            if (pos < buffer.count) {
                                // When deleting inside the line, the tail is redrawn one column
                                // left, a blank covers the old last cell, and len + 1 backspaces
                                // return the terminal cursor. With count 4 and pos 2, two tail
                                // bytes are written, then one blank, then 3 BS.
                                int len = buffer.count - pos;
                                write(buffer.buffer, pos, len);
                                // clear the last character:
                                echo( (byte)' ');
                                len++;
                                for (int i = 0; i < len; i++) {
                                    echo(BS);
                                }
                                buffer.delete(pos);
                            }
                            else if (pos == buffer.count) {
                                buffer.delete(pos);
                            }
                            pos--;
                        }
                    }
                    break;
                default :
                    // to write when received a Byte:
                    if ( (tempByte > 31) && (tempByte < DEL)
                        && (buffer.size() < owner.tconf.bufferLength)
                    ) {

                        if (enterPassword) {
                            // Password bytes are never echoed and do not move pos.
                            buffer.add(tempByte);
                        }
                        else {
                            if (this.echoFlag) {
                                echo(tempByte); // echo for user
                            }
                            // When inserting in the middle, the tail after the echoed byte is
                            // redrawn and the terminal cursor is moved back over it.
                            if (pos < buffer.count) {
                                int len = buffer.count - pos;
                                write(buffer.buffer, pos, len);
                                for (int i = 0; i < len; i++) {
                                    echo(BS);
                                }
                            }
                            buffer.insert(tempByte, pos);
                            pos++;
                        }
                    }
                } // of switch (tempByte)
            }
        }
    }

    /**
     * Reads a byte from the user's input stream.
     *
     * @throws IOException
     *             in case of error in the I/O with the user.
     * @return the byte read from the user's stream.
     */
    private byte readByte() throws IOException {
        byte tempByte = 0;
        // Socket timeouts arrive as InterruptedIOException. The read is retried until worked is
        // cleared, so an idle user stays connected.
        while (true) {
            try {
                if (this.dis != null) {
                    int readed = dis.read();
                    if (readed == -1) { // end of stream
                        throw new IOException("Connection reset by peer");
                    }
                    tempByte = (byte)readed;
                }
                else {
                    throw new IOException("Connection closed");
                }
                break;
            }
            catch (InterruptedIOException iioe) {
                if (!worked) {
                    throw new IOException();
                }
            }
            finally {
                // Runs after every wakeup, timeouts included, so a silent client is still cut off
                // during login. The check is only as frequent as the socket timeout allows.
                if (! logged && owner.tconf.loginTimeOut > 0 && Time.getTick() - startTimeLogin >= owner.tconf.loginTimeOut) {
                    throw new IOException("Login timeouted!");
                }
            }
        }

        if (! logged && owner.tconf.loginTimeOut > 0 && Time.getTick() - startTimeLogin >= owner.tconf.loginTimeOut) {
            throw new IOException("Login timeouted!");
        }
        return tempByte;
    }

    /**
     * To return characters (on screen) to client.
     *
     * @param in
     *            the character for return.
     * @exception IOException
     *                fatal I/O error.
     */
    private final void echo(byte in) throws IOException {
        if (dos != null) {
            this.dos.write(in);
        }
    }

    /**
     * Backspace, overwritting the char which was set by the user.
     *
     * @exception IOException
     *                fatal I/O error.
     */
    private final void backSpace() throws IOException {
        this.echo(BS);
        this.echo( (byte)' ');
        this.echo(BS);
    }

    /**
     * Obtains a parser.
     */
    private final void getParserInstance() {
        if (owner.tconf.parser == null) {
            writeln("Parser Service not available");
        }
        else {
            parser = owner.tconf.parser.getInstance();
            if (parser != null) {
                parser.setOutputStream(dos);
            }
        }
    }

    /**
     * Send a string to the parser for execution
     *
     * @param command
     *            the command to execute.
     */
    private final void parseCommand(String command) {
        if (parser == null) {
            getParserInstance();
        }
        if (parser != null) {
            parser.parseCommand(command);
        }
    }

    /**
     * Closing the user's connection after sending a message.
     *
     * @param mess
     *            the message with which the connection was closed.
     */
    final void close(String mess) {
        // Once closing has started, the message is not sent.
        if (closing) {
            return;
        }
        // Cleared before writing, so a session blocked in readByte() stops at its next timeout.
        this.worked = false;
        writeln(new StringBuffer().append('\n').append(mess).toString());
        this.close();
    }

    boolean closing = false;

    /**
     * Closing the user's connection.
     */
    void close() {
        // Can be reached from this thread, from the server thread and from a failing write. The
        // closing flag makes every call after the first return at once.
        if (closing) {
            return;
        }
        this.worked = false;
        this.closing = true;

        try {
            if (this.dos != null) {
                this.dos.close();
            }
        }
        catch (Exception e) {
            TelnetActivator.log.warning(new StringBuffer().append(prefix)
                .append("Failed to close socket output stream").toString(), e);
        }

        try {
            if (this.userSock != null) {
                try {
                    userSock.setSoTimeout(10);
                }
                catch (Throwable e2) {
                    // ignore
                }
                try {
                    // With linger on, close() can block up to 100 seconds while unsent data
                    // drains. A failure of either option is ignored, so the socket is still
                    // closed.
                    userSock.setSoLinger(true, 100);
                }
                catch (Throwable e2) {
                    // ignore
                }
                this.userSock.close();
            }
        }
        catch (Exception e) {
            TelnetActivator.log.warning(new StringBuffer().append(prefix).append("Failed to close socket")
                .toString(), e);
        }

        try {
            if (this.dis != null) {
                this.dis.close();
            }
        }
        catch (Exception e) {
            TelnetActivator.log.warning(new StringBuffer().append(prefix)
                .append("Failed to close socket input stream").toString(), e);
        }

        // The session is removed from the server list before logout, so broadcasts stop reaching
        // it.
        this.owner.removeUser(this);
        if (this.logged && (autho != null)) {
            autho.logout();
            logged = false;
        }

        // Cleared last. write() and echo() see null afterwards and send nothing.
        dis = null;
        dos = null;
        userSock = null;
        if (this.parser != null) {
            this.parser.release();
            parser = null;
        }
    }

    /**
     * Returns the flag if the user is logged to the server.
     *
     * @return true if the user is logged.
     */
    final boolean isLogged() {
        return logged;
    }

    /**
     * Returns the flag for Spy option (listening).
     */
    final boolean isListen() {
        return listen;
    }

    /**
     * Returns the socket as String.
     *
     * @return The user's Socket.
     */
    final String getUserSock() {
        return userSock.toString();
    }

    /**
     * Returns the name of the user.
     *
     * @return The login name of the user.
     */
    final String getNameOfUser() {
        return nameOfUser;
    }

}// TelnetProtocol
