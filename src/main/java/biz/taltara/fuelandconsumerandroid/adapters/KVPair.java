package biz.taltara.fuelandconsumerandroid.adapters;

/**
 * One "key|value" entry of a spinner: the key is what is sent, the value what is shown.
 */
public class KVPair {
    private final String key;
    private final String value;

    public KVPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
