package app.inappmessaging.storage;

import app.filter.store.SelectionHolder;
import app.models.UserModel;

/**
 * Holds the signed-in user: get reads it back as a UserModel.
 */
public interface ListenerHolder extends SelectionHolder
{
    @Override
    UserModel get();
}
