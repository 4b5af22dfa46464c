package installer;

/** The outcome of installing a guest APK: its package, or the error. */
public class InstallResult {
    public final String packageName;
    public final String error;

    public InstallResult(String packageName, String error) {
        this.packageName = packageName;
        this.error = error;
    }

    public boolean isFailed() {
        return error != null;
    }
}
