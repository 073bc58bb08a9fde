/*
 * Contract for a user store: adding, updating, reading, deleting and listing users by string
 * storage id, reporting a version and upgrading.
 */
package tech.brisavik.sdk.v5;

import java.util.List;

interface PCStorage {

    void init();

    int getVersion();

    int store(PCUser user, String keyName, String pass);

    int update(PCUser user);

    PCUser read(String storageId);

    boolean delete(String storageId);

    List<PCUser> list();

    int upgrade(PCStorage storage);
}
