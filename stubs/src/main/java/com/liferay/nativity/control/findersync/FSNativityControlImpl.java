/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.control.findersync;

import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.control.NativityMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Control for the Finder Sync extension. {@link #connect()} listens on a loopback port (written to
 * the port file and handed to {@link #connected(int)}); each extension that connects is a socket
 * speaking one JSON message a line, {"command":"...","value":...}. Incoming messages go through
 * {@link #fireMessage(NativityMessage)} and a reply is written back. The control itself keeps the
 * folders the extension observes ("startObservingFolder"/"endObservingFolder"). Messages sent to
 * the extension are kept (the latest {@value #SENT_LIMIT}) and can be read back with
 * {@link #getSentMessages()}.
 */
public class FSNativityControlImpl extends NativityControl {
    private static final Logger log = LogManager.getLogger(FSNativityControlImpl.class.getName());

    public static final String START_OBSERVING_FOLDER = "startObservingFolder";
    public static final String END_OBSERVING_FOLDER = "endObservingFolder";
    public static final String SET_FILTER_FOLDERS = "setFilterFolders";

    private static final int SENT_LIMIT = 1000;

    private final Set<String> observed = ConcurrentHashMap.newKeySet();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final Deque<NativityMessage> sent = new ConcurrentLinkedDeque<>();

    private volatile String[] filterFolders = new String[0];
    private volatile String portFilePath;
    private ServerSocket server;

    @Override
    public synchronized boolean connect() {
        if(null != server) {
            return true;
        }
        final ServerSocket socket;
        try {
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        catch(IOException e) {
            log.error("Failure listening for extension: {}", e.getMessage());
            return false;
        }
        server = socket;
        final int port = socket.getLocalPort();
        if(null != portFilePath) {
            try {
                Files.writeString(Paths.get(portFilePath), String.valueOf(port), StandardCharsets.UTF_8);
            }
            catch(IOException e) {
                log.warn("Failure writing port file {}: {}", portFilePath, e.getMessage());
            }
        }
        this.connected(port);
        final Thread acceptor = new Thread(() -> this.accept(socket), "Nativity Listener");
        acceptor.setDaemon(true);
        acceptor.start();
        return true;
    }

    /**
     * Called once the control listens, with the port the extension connects to.
     */
    protected void connected(final int socketPort) {
        log.info("Listening for extension on port {}", socketPort);
    }

    @Override
    public boolean disconnect() {
        final ServerSocket socket;
        synchronized(this) {
            socket = server;
            server = null;
        }
        if(null == socket) {
            return false;
        }
        try {
            socket.close();
        }
        catch(IOException e) {
            log.warn("Failure closing listener: {}", e.getMessage());
        }
        for(Connection connection : connections) {
            connection.close();
        }
        if(null != portFilePath) {
            try {
                Files.deleteIfExists(Paths.get(portFilePath));
            }
            catch(IOException e) {
                log.warn("Failure deleting port file {}: {}", portFilePath, e.getMessage());
            }
        }
        return true;
    }

    @Override
    public NativityMessage fireMessage(final NativityMessage message) {
        if(null != message.getValue()) {
            switch(message.getCommand()) {
                case START_OBSERVING_FOLDER:
                    observed.add(message.getValue().toString());
                    break;
                case END_OBSERVING_FOLDER:
                    observed.remove(message.getValue().toString());
                    break;
            }
        }
        return super.fireMessage(message);
    }

    @Override
    public Set<String> getAllObservedFolders() {
        return new HashSet<>(observed);
    }

    @Override
    public void setFilterFolders(final String[] folders) {
        this.filterFolders = folders.clone();
        this.sendMessage(new NativityMessage(SET_FILTER_FOLDERS, Arrays.asList(filterFolders)));
    }

    @Override
    public void setPortFilePath(final String path) {
        this.portFilePath = path;
    }

    /**
     * Writes the message to every connected extension. Replies arrive as incoming messages.
     *
     * @return Always null
     */
    @Override
    public String sendMessage(final NativityMessage message) {
        sent.addLast(message);
        while(sent.size() > SENT_LIMIT) {
            sent.pollFirst();
        }
        final String line = Json.encode(message);
        for(Connection connection : connections) {
            connection.write(line);
        }
        return null;
    }

    /**
     * @return Messages sent to the extension, oldest first
     */
    public List<NativityMessage> getSentMessages() {
        return new ArrayList<>(sent);
    }

    private void accept(final ServerSocket socket) {
        while(!socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            }
            catch(IOException e) {
                if(!socket.isClosed()) {
                    log.warn("Failure accepting extension: {}", e.getMessage());
                }
                continue;
            }
            final Connection connection;
            try {
                connection = new Connection(client);
            }
            catch(IOException e) {
                log.warn("Failure opening connection {}: {}", client, e.getMessage());
                continue;
            }
            final Thread reader = new Thread(() -> this.read(connection), "Nativity Connection");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void read(final Connection connection) {
        connections.add(connection);
        this.fireSocketOpenListeners();
        try {
            String line;
            while((line = connection.reader.readLine()) != null) {
                if(line.isBlank()) {
                    continue;
                }
                final NativityMessage message;
                try {
                    message = Json.decode(line);
                }
                catch(IllegalArgumentException e) {
                    log.warn("Ignore malformed message: {}", e.getMessage());
                    continue;
                }
                final NativityMessage reply = this.fireMessage(message);
                if(null != reply) {
                    connection.write(Json.encode(reply));
                }
            }
        }
        catch(IOException e) {
            log.debug("Connection closed: {}", e.getMessage());
        }
        finally {
            connections.remove(connection);
            connection.close();
            this.fireSocketCloseListeners();
        }
    }

    private static final class Connection {
        private final Socket socket;
        private final BufferedReader reader;
        private final Writer writer;

        private Connection(final Socket socket) throws IOException {
            this.socket = socket;
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        private synchronized void write(final String line) {
            try {
                writer.write(line);
                writer.write('\n');
                writer.flush();
            }
            catch(IOException e) {
                log.warn("Failure writing to {}: {}", socket, e.getMessage());
            }
        }

        private void close() {
            try {
                socket.close();
            }
            catch(IOException e) {
                log.debug("Failure closing {}: {}", socket, e.getMessage());
            }
        }
    }
}
