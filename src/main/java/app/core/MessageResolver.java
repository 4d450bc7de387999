package app.core;

import java.util.List;

public interface MessageResolver {

    /**
     * Implementations decide how params are placed into the text.
     */
    String resolve(MessageKey key, List<String> params);
}
