package app.inappmessaging.storage;

import app.filter.store.SelectionHolder;

public interface ConfigWriter extends SelectionHolder
{
    /**
     * Takes a boxed Integer, so null is a legal argument.
     */
    void setLimit(Integer limit);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setActive(boolean active);
}
