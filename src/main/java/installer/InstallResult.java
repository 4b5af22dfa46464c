/*
 * Reports an install outcome: a null error means success, and isFailed only checks for a non-null
 * error.
 */
package installer;

/** The outcome of installing a guest APK: the error, if any. */
public class InstallResult {
    public final String error;

    public InstallResult(String error) {
        this.error = error;
    }

    public boolean isFailed() {
        return error != null;
    }
}
