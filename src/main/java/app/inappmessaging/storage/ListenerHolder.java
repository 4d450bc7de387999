package app.inappmessaging.storage;

import app.filter.store.SelectionHolder;
import app.models.UserModel;

/**
 * The stored user; get narrows SelectionHolder's result to the UserModel.
 */
public interface ListenerHolder extends SelectionHolder
{
    @Override
    UserModel get();
}
