/*
 * Launcher of the stand-in print server (PrintServer), written for this project: the real print
 * server cannot be had here. It runs the stand-in in a JVM of its own (the JDK's TLS server does
 * not work inside a Robolectric JVM), once per port and JVM, and stops it when this JVM exits.
 */
package standin.printserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class PrintServerProcess {

    /**
     * Port of the server the tests use, apart from the 8090 of a server started by hand; the
     * system property printserver.port sets another.
     */
    public static final int TEST_PORT = 8093;

    private static final Map<Integer, Process> processes = new HashMap<>();

    public static int start() {
        return start(Integer.getInteger("printserver.port", TEST_PORT));
    }

    public static int start(int port) {
        return start(port, "stubs/print-server/server.properties");
    }

    /**
     * Starts the stand-in with the given settings file on the given port, unless this JVM has
     * already started it there, and returns the port once it accepts connections.
     */
    public static synchronized int start(int port, String settings) {
        Process running = processes.get(port);
        if (running != null && running.isAlive()) {
            return port;
        }
        File root = new File(System.getProperty("user.dir"));
        File log = new File(root, "target/print-server-" + port + ".log");
        try {
            Process process = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("printserver.classes", "target/test-classes"),
                    PrintServer.class.getName(), settings, String.valueOf(port))
                    .directory(root)
                    .redirectErrorStream(true)
                    .redirectOutput(log)
                    .start();
            processes.put(port, process);
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long deadline = System.currentTimeMillis() + 30000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("localhost", port), 1000);
                    return port;
                } catch (IOException e) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        process.destroy();
                        throw new IllegalStateException("The stand-in print server did not start, see " + log, e);
                    }
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot start the stand-in print server", e);
        }
    }

}
