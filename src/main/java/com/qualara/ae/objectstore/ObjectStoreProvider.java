package com.qualara.ae.objectstore;

import com.qualara.ae.security.User;

/**
 * The service handing out each user's object store.
 */
public interface ObjectStoreProvider {

    /**
     * @return the store of the user's objects (null: the engine's own objects)
     */
    ObjectStore getObjectStore(User user);
}
