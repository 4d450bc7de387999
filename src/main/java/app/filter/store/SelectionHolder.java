/*
 * Contract for setting, resetting and reading back a single Model selection.
 */
package app.filter.store;

import app.models.Model;

public interface SelectionHolder {
    void setSource(Model model);
    void reset();
    Model get();
}
