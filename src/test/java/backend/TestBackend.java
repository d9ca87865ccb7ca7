package backend;

/**
 * Starts the replacement backend (stubs/backend) for the tests, once, on the ports the app's
 * resources name (127.0.0.1:8089, localhost:8443). Each Robolectric sandbox loads its own copy of
 * this class, so the running server is kept in the system properties: a server started by another
 * sandbox is stopped and started anew here (from its seed data). While another test JVM holds the
 * ports, it waits (up to 5 minutes).
 */
public final class TestBackend {
    private static final String KEY = "backend.running";

    private TestBackend() {
    }

    public static BackendServer start() {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(KEY);
            if (running instanceof BackendServer) return (BackendServer) running;
            try {
                if (running instanceof AutoCloseable) ((AutoCloseable) running).close();
                BackendServer server = null;
                // another test JVM on this machine may hold the ports for a while
                for (int tries = 0; server == null; tries++) {
                    try {
                        server = BackendServer.start();
                    } catch (java.net.BindException e) {
                        if (tries >= 300) throw e;
                        Thread.sleep(1000);
                    }
                }
                System.getProperties().put(KEY, server);
                return server;
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the replacement backend", e);
            }
        }
    }
}
