/*
 * Speaks the OpenVPN management protocol over one local socket connection. processInput reads
 * lines until the input ends and handles each one: HOLD schedules holdReleaseTask, which releases
 * the hold and turns on state and byte-count reports; PASSWORD answers with the profile's
 * credentials; NEED-OK requests configure the service's vpnInterface and are answered with needok;
 * STATE lines and plain lines go to handleStateLine, which tracks reconnects and exit and
 * broadcasts the state. sendCommand writes to the same socket from any thread. disconnect,
 * sendSigint and awaitStopped are the outside controls, and they share the running and
 * awaitingState flags with the reading loop.
 */
package com.selsano.openvpn;

import android.net.LocalSocket;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renlalin.vpnsdk.IntentCredentials;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ManagementConnection {
    /**
     * Each known state name is wrapped in colons, so handleStateLine can test membership with a
     * single contains call on the whole list.
     */
    private static String stateList;
    private static String TAG;
    private LocalSocket socket;
    private OpenVPNService service;
    /**
     * Posted on the main-looper handler both after a HOLD delay and after too many reconnects. It
     * first removes any other pending copy of itself, so overlapping postings end in a single
     * release.
     */
    private final Runnable holdReleaseTask;
    /**
     * Counts RECONNECTING states since the last forced hold. It is reset to 0 only when the count
     * passes 5 after a connection has been made.
     */
    private int reconnectCount;
    /**
     * True from the forced "hold on" until holdReleaseTask runs. While it is set, a HOLD
     * notification does not post another release.
     */
    private boolean holding;
    /**
     * Set when CONNECTED is seen and never cleared. It decides between holding and sending SIGINT
     * when reconnects pile up.
     */
    private boolean connectedOnce;
    private Handler handler;
    private IntentCredentials profile;
    /**
     * Volatile because sendSigint and awaitStopped read it from other threads. processInput sets
     * it when reading starts, and it is cleared on EXITING or when reading ends. sendSigint
     * unboxes it, so it must never be null, which the constructor ensures.
     */
    private volatile Boolean running;
    /**
     * disconnect sets this before it asks for the state, and any handleStateLine call clears it.
     * The disconnect timer thread broadcasts EXITING itself only if the flag is still set.
     */
    private volatile boolean awaitingState;

    /**
     * Reads until EOF or a failure, then closes the socket. Data can end mid-line, so only complete
     * lines are handled and the tail is kept in pending. Reads ">STATE:1,CONN" then "ECTED\n" give
     * one line after the second read. The whole loop holds this object's monitor, so awaitStopped
     * cannot enter until reading ends.
     */
    public final void processInput() throws IOException {
        String pending = "";
        // Reads are at most 2048 bytes. A longer line arrives over several reads and waits in
        // pending until its newline comes.
        byte[] buffer = new byte[2048];
        try {
            synchronized (this) {
                InputStream inputStream = this.socket.getInputStream();
                running = Boolean.TRUE;
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    String chunk = new String(buffer, 0, count, "UTF-8");
                    Log.d(TAG, chunk);
                    for (pending += chunk; pending.contains("\n"); ) {
                        int holdSeconds;
                        // Splits off only the first line, and a CR before the LF is dropped with
                        // it. The rest, which may be empty or partial, goes back into pending at
                        // the end of the loop body. Example: ">HOLD:x:0\r\n>STA" gives ">HOLD:x:0"
                        // and ">STA".
                        String[] splits = pending.split("\r?\n", 2);
                        if (splits[0].startsWith(">")) {
                            // The limit of three fields keeps any further colons inside the last
                            // field. Example: ">HOLD:Waiting for hold release:5" gives ">HOLD",
                            // "Waiting for hold release" and "5".
                            final String[] fields = splits[0].split(":", 3);
                            byte notificationType;
                            // The notification name is mapped to a small code, and the second
                            // switch acts on that code. An unrecognised name gets -1 and reaches
                            // the default branch, which logs it.
                            switch (fields[0]) {
                                case ">NEED-OK": {
                                    notificationType = 2;
                                    break;
                                }
                                case ">HOLD": {
                                    notificationType = 0;
                                    break;
                                }
                                case ">BYTECOUNT": {
                                    notificationType = 4;
                                    break;
                                }
                                case ">PASSWORD": {
                                    notificationType = 1;
                                    break;
                                }
                                case ">STATE": {
                                    notificationType = 3;
                                    break;
                                }
                                default: {
                                    notificationType = -1;
                                    break;
                                }
                            }
                            switch (notificationType) {
                                case 0: {
                                    // The third field must be present. It is the wait in seconds.
                                    // While holding, release is left to the task that handleStateLine
                                    // already queued.
                                    if (!holding) {
                                        holdSeconds = Integer.parseInt(fields[2]);
                                        // Example: a wait of 5 posts the release 5000 ms later.
                                        handler.postDelayed(holdReleaseTask, holdSeconds * 1000L);
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Only the Auth credential request is answered. Other PASSWORD
                                    // notifications are read and ignored.
                                    if ("Need 'Auth' username/password".equals(fields[1])) {
                                        sendCommand("username \"Auth\" " + quoted(profile.getParam("USERNAME")));
                                        sendCommand("password \"Auth\" " + quoted(profile.getParam("PASSWORD")));
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    String request = fields[1];
                                    // fields[2] is read without a check, so a NEED-OK line needs a
                                    // second colon after the request text.
                                    String requestData = fields[2];
                                    // Extracts the quoted request name. Example: "Need 'IFCONFIG'
                                    // confirmation" yields IFCONFIG, and text without a quoted
                                    // name is logged and gets no answer.
                                    final Matcher matcher = Pattern.compile(".+'(.+)'.+").matcher(request);
                                    if (!matcher.matches()) {
                                        Log.e(TAG, "Error match " + request);
                                        break;
                                    }
                                    final String group = matcher.group(1);
                                    Log.d(TAG, "Requested: " + group);
                                    // This is the default answer. Only a PROTECTFD failure and
                                    // PERSIST_TUN_ACTION change it, and when ok is false no needok
                                    // is sent here.
                                    String responseText = "ok";
                                    boolean ok = true;
                                    byte requestType;
                                    switch (group) {
                                        case "PROTECTFD": {
                                            requestType = 0;
                                            break;
                                        }
                                        case "IFCONFIG": {
                                            requestType = 1;
                                            break;
                                        }
                                        case "ROUTE6": {
                                            requestType = 3;
                                            break;
                                        }
                                        case "DNSSERVER": {
                                            requestType = 4;
                                            break;
                                        }
                                        case "OPENTUN": {
                                            requestType = 6;
                                            break;
                                        }
                                        case "ROUTE": {
                                            requestType = 2;
                                            break;
                                        }
                                        case "PERSIST_TUN_ACTION": {
                                            requestType = 5;
                                            break;
                                        }
                                        default: {
                                            requestType = -1;
                                            break;
                                        }
                                    }
                                    switch (requestType) {
                                        case 0: {
                                            if (!protectSocket()) {
                                                // A descriptor that could not be protected is
                                                // answered with cancel instead of ok.
                                                responseText = "cancel";
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // Each configuration request hands its raw request
                                            // data to the service's vpnInterface and is then
                                            // confirmed with ok.
                                            service.vpnInterface.setIfconfig(requestData);
                                            break;
                                        }
                                        case 2: {
                                            service.vpnInterface.addIncludedRoute(requestData);
                                            break;
                                        }
                                        case 4: {
                                            service.vpnInterface.addDnsServer(requestData);
                                            break;
                                        }
                                        case 3: {
                                            service.vpnInterface.addExtraRoute(requestData);
                                            break;
                                        }
                                        case 5: {
                                            // The service's reopen status string is sent verbatim
                                            // as the needok answer.
                                            responseText = service.getReopenStatus();
                                            break;
                                        }
                                        case 6: {
                                            // The answer is sent together with the TUN file descriptor
                                            handleOpenTun();
                                            ok = false;
                                            break;
                                        }
                                        default: {
                                            Log.e(TAG, "Unknown request: " + request + " ---- " + requestData);
                                            // Unknown requests get no answer at all.
                                            ok = false;
                                            break;
                                        }
                                    }
                                    if (ok) {
                                        // Example: a ROUTE request sends "needok ROUTE ok".
                                        sendCommand("needok " + group + " " + responseText);
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    handleStateLine(fields[1]);
                                    break;
                                }
                                case 4: {
                                    // Expects two comma-separated numbers after the colon.
                                    // Example: ">BYTECOUNT:1024,2048" passes 1024 and then 2048 to
                                    // sendByteCount.
                                    String[] counts = fields[1].split(",");
                                    service.sendByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                                    break;
                                }
                                default: {
                                    Log.e(TAG, "Unknown command: " + fields[0]);
                                    break;
                                }
                            }
                        } else {
                            // Lines without ">" (such as the answer to "state") go through the state
                            // parser, which ignores anything lacking a known state in its second
                            // field. This is how disconnect's query clears awaitingState.
                            this.handleStateLine(splits[0]);
                        }
                        // The loop condition guarantees a newline, so the rest after the first
                        // line is kept. When the buffer ended exactly on a newline, that rest is
                        // empty and the loop stops.
                        if (splits.length == 1) {
                            pending = "";
                        } else {
                            pending = splits[1];
                        }
                    }
                }
                running = Boolean.FALSE;
            }
        } finally {
            // A failed read or a malformed line ends the session as the end of input does.
            running = Boolean.FALSE;
            // The field is cleared so that sendCommand, which checks it, drops later commands
            // instead of writing to a closed socket.
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
    }

    // A management command argument in double quotes, with backslash and quote escaped, so that
    // spaces and quotes stay inside it.
    private static String quoted(final String s) {
        // Example: the input ab"c becomes "ab\"c", with the outer quotes included.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void sendCommand(final String command) {
        // The password command is logged with its argument hidden. All other commands are logged
        // in full.
        Log.d("VPNManagementConnection", "Sending command " + (command.startsWith("password ") ? "password [hidden]" : command));
        // Read once: processInput clears the field when reading ends, which may be at any moment.
        final LocalSocket socket = this.socket;
        if (socket != null) {
            try {
                // Each command is written as one newline-terminated line in the platform default
                // charset. A write failure is printed and otherwise ignored, so callers cannot
                // tell that a command was lost.
                socket.getOutputStream().write((command + "\n").getBytes());
                socket.getOutputStream().flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Reads the raw descriptor number through the hidden FileDescriptor.getInt$ method
    private static Integer getFdInt(final FileDescriptor fileDescriptor) {
        Integer n;
        try {
            // Each of the three caught reflection failures yields null, which protectSocket
            // reports as an invalid descriptor.
            n = (Integer)FileDescriptor.class.getDeclaredMethod("getInt$", new Class[0]).invoke(fileDescriptor);
        } catch (IllegalAccessException ex) {
            n = null;
        } catch (InvocationTargetException ex) {
            n = null;
        } catch (NoSuchMethodException ex) {
            n = null;
        }
        return n;
    }

    /**
     * Hands the raw number of the first descriptor received as ancillary data on the socket to
     * service.protect and returns its result. It returns false when no number can be read or
     * reading the ancillary data fails.
     */
    private boolean protectSocket() {
        try {
            Integer fd = getFdInt(socket.getAncillaryFileDescriptors()[0]);
            if (fd != null) {
                return this.service.protect(fd);
            }
            Log.e(ManagementConnection.TAG, "File descriptor is invalid");
        } catch (IOException ex) {
            Log.e(ManagementConnection.TAG, "Error while protecting file descriptor");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the TUN device through the service and passes its descriptor to the peer as ancillary
     * data on the needok line.
     */
    private void handleOpenTun() {
        try {
            ParcelFileDescriptor openTUN = this.service.openTUN();
            if (openTUN == null) {
                // Without a TUN interface, an exit status is recorded and the daemon is asked to
                // stop with SIGINT instead of being answered.
                this.service.setLastExitStatus("Failed to create TUN interface");
                sendSigint();
            } else {
                // The descriptor is attached only for this one write and detached right after, so
                // later commands carry none. The local copy is then closed, since the peer
                // received its own.
                this.socket.setFileDescriptorsForSend(new FileDescriptor[] { openTUN.getFileDescriptor() });
                sendCommand("needok OPENTUN ok");
                this.socket.setFileDescriptorsForSend(null);
                openTUN.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects "time,STATE[,reason...]", e.g. "123,EXITING,auth-failure". Every call clears
     * awaitingState, even for lines it then ignores. Colon delimiting rejects partial names: "CONNECT"
     * is not in stateList, although "CONNECTED" is.
     */
    private void handleStateLine(final String line) {
        final String[] split = line.split(",");
        this.awaitingState = false;
        if (split.length < 2) {
            return;
        }
        if (!stateList.contains(":" + split[1] + ":")) {
            return;
        }
        final String state = split[1];
        byte stateType = -1;
        // Each case compares the hash first and then confirms the exact name with equals. Names in
        // stateList that match no case keep -1 and are only broadcast.
        switch (state.hashCode()) {
            case -2087582999: {
                if (state.equals("CONNECTED")) {
                    stateType = 2;
                    break;
                }
                break;
            }
            case -2026270421: {
                if (state.equals("RECONNECTING")) {
                    stateType = 1;
                    break;
                }
                break;
            }
            case -597398044: {
                if (state.equals("EXITING")) {
                    stateType = 0;
                    break;
                }
                break;
            }
        }
        switch (stateType) {
            case 2: {
                this.connectedOnce = true;
                break;
            }
            case 1: {
                // Example: the sixth RECONNECTING since the last reset sends "hold on" after a
                // connection has been made, zeroes the count and releases the hold 10 s later.
                // Before any connection has been made, it sends SIGINT instead.
                ++this.reconnectCount;
                if (this.reconnectCount > 5) {
                    if (this.connectedOnce) {
                        this.holding = true;
                        this.sendCommand("hold on");
                        this.reconnectCount = 0;
                        this.handler.postDelayed(this.holdReleaseTask, 10000L);
                    } else {
                        this.sendSigint();
                    }
                    break;
                }
                break;
            }
            case 0: {
                // Clearing running here stops sendSigint from sending further signals, even though
                // the socket is still being read.
                running = Boolean.FALSE;
                if (split.length >= 3) {
                    // A third field, when present, is recorded as the exit reason. Without it,
                    // SIGTERM is recorded.
                    this.service.setLastExitStatus(split[2]);
                } else {
                    this.service.setLastExitStatus("SIGTERM");
                }
                break;
            }
        }
        // Every recognised state is broadcast by name, including those with no case above.
        this.service.sendStatusBroadcast(split[1]);
    }

    /**
     * Asks the daemon for its current state and starts a 1.5 s timer thread. If no line has
     * reached handleStateLine by then, EXITING is broadcast from here, so listeners are not left
     * waiting.
     */
    public final void disconnect() {
        // Set before the query is sent, so an answer that arrives quickly clears the flag after it
        // is set rather than before.
        this.awaitingState = true;
        sendCommand("state");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (awaitingState) {
                    awaitingState = false;
                    service.sendStatusBroadcast("EXITING");
                }
            }
        }).start();
    }

    public final void sendSigint() {
        // Does nothing unless reading has started and no EXITING has been seen since.
        if (running) {
            this.sendCommand("signal SIGINT");
        }
    }

    /**
     * Polls every 100 ms with no timeout, so it returns only after EXITING or the end of reading
     * clears running.
     */
    public final void awaitStopped() {
        synchronized (this) {
            while (this.running) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {}
            }
        }
    }

    /**
     * Only sets up state; processInput must be called afterwards to start reading. The handler
     * runs on the service's main looper, so holdReleaseTask and the commands it sends run on that
     * thread.
     */
    public ManagementConnection(final LocalSocket localSocket, final OpenVPNService service, final IntentCredentials intentCredentials) {
        this.holdReleaseTask = new Runnable() {
            @Override
            public final void run() {
                ManagementConnection.this.handler.removeCallbacks(ManagementConnection.this.holdReleaseTask);
                ManagementConnection.this.sendCommand("hold release");
                // After the release, state notifications are turned on and byte counts are
                // requested once per second.
                ManagementConnection.this.sendCommand("state on");
                ManagementConnection.this.sendCommand("bytecount 1");
                holding = false;
            }
        };
        this.socket = localSocket;
        this.handler = new Handler(service.getMainLooper());
        this.service = service;
        this.profile = intentCredentials;
        this.running = Boolean.FALSE;
        this.reconnectCount = 0;
        this.connectedOnce = false;
        this.holding = false;
        this.awaitingState = false;
    }

    static {
        ManagementConnection.TAG = "OpenVPNManagementConnection";
        ManagementConnection.stateList = ":CONNECTING::WAIT::GET_CONFIG::TCP_CONNECT::ASSIGN_IP::ADD_ROUTES::CONNECTED::RECONNECTING::EXITING::FINISHED:";
    }
}
