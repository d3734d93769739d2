package debugger;

import activitysupport.Resettable;

/**
 * The debugging thread of an application (StartDebugging): it runs the application's debug
 * server loop, which accepts the debugger's connections and answers its commands until the
 * debugging stops.
 */
public class ExecutionLog extends Thread {
    private final Resettable server;

    public ExecutionLog(Resettable server) {
        super("DebuggingThread");
        this.server = server;
    }

    @Override
    public void run() {
        server.reset();
    }
}
