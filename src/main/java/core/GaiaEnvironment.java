package core;

/** What the current process is to the app engine: the host app, a guest app's process or the engine's service. */
public class GaiaEnvironment {
    public enum ProcessType { HOST, GUEST, SERVICE }

    private static final GaiaEnvironment INSTANCE = new GaiaEnvironment();

    private volatile ProcessType processType = ProcessType.HOST;

    public static GaiaEnvironment get() {
        return INSTANCE;
    }

    public static GaiaEnvironment getInstance() {
        return INSTANCE;
    }

    public ProcessType getProcessType() {
        return processType;
    }
}
