/*
 * Two SKU kinds, each carrying the short string value that getValue returns.
 */
package billing;

public enum SkuType {
    IN_APP("inapp"),
    SUBSCRIPTION("subs");

    private final String value;

    SkuType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
