package app.core;

import java.util.Collections;
import java.util.List;

public interface MessageResolver {

    /**
     * Implementations decide how params are placed into the text.
     */
    String resolve(MessageKey key, List<String> params);

    /** The text of a key that takes no params. */
    default String getString(MessageKey key) {
        return resolve(key, Collections.emptyList());
    }

    default String getString(MessageKey key, List<String> params) {
        return resolve(key, params);
    }
}
