/*
 * Immutable holder of one package name that OperationCallbacks checks for.
 */
package apps;

/** An app the host needs installed, by package name. */
public class AppItem {
    public final String packageName;

    public AppItem(String packageName) {
        this.packageName = packageName;
    }
}
