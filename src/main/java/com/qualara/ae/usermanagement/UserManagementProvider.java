package com.qualara.ae.usermanagement;

import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The engine's user management service: the users and groups of its user store. Users and
 * groups are known by name; a group lists its members' names.
 */
public interface UserManagementProvider {

    void createGroup(String groupName, ArrayList<String> users);

    void deleteGroup(String groupName);

    /**
     * @return the groups that could not be deleted, or null when the list is null
     */
    List<String> deleteGroups(List<String> groupsToDelete);

    /**
     * Gives the group named indexName the name groupName (when not null) and the users.
     */
    void updateGroup(String indexName, String groupName, ArrayList<String> users);

    /**
     * @return the group's members, or null when there is no such group
     */
    Collection<String> getGroup(String groupName);

    /**
     * @return each group's name with its members
     */
    List<Tuple2<String, List<String>>> getAllGroups();

    /**
     * Adds the user with the password to the store and to the groups that exist.
     */
    void createUser(String userName, String userPassword, ArrayList<String> groups);

    /**
     * @throws RuntimeException when the user is the last member of a group
     */
    void deleteUser(String userName);

    /**
     * @return the users that could not be deleted, or null when the list is null
     */
    List<String> deleteUsers(List<String> usersToDelete);

    /**
     * Renames the user named indexName to userName, sets the password and adds it to and removes
     * it from groups; null leaves the part as it is.
     */
    void updateUser(String indexName, String userName, String userPassword, ArrayList<String> addGroups,
            ArrayList<String> delGroups);

    /**
     * @return the names of the groups the user is in, or null when there is no such user
     */
    Collection<String> getUser(String userName);

    /**
     * @return every user's name
     */
    List<String> getAllUsers();
}
