/*
 * Sets a nullable limit and two flags; only enabled can be read back.
 */
package app.inappmessaging.storage;

public interface ConfigWriter
{
    void setLimit(Integer limit);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setActive(boolean active);
}
