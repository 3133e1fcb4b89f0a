/*
 * Keeps the directory groups that have been given roles, keyed by directory, domain and name, in a
 * DirectoryGroupDAO held by the single instance. Every type that comes in passes through provider,
 * which accepts only the Active Directory and vIDM directories and turns the text into the
 * directory's own spelling, so stored groups and lookups use one spelling. group finds an existing
 * entry or fails with NOT_FOUND; updates and deletes build on it, and all writes are synchronized
 * on the instance.
 */
package com.vmware.loginsight.api.providers.rbac;

import static com.vmware.loginsight.api.providers.rbac.RBACChecks.badRequest;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.validate;

import com.vmware.loginsight.api.AuthenticationProvider;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.database.dao.DirectoryGroupDAO;
import com.vmware.loginsight.rbac.DirectoryGroup;

import java.util.ArrayList;

/**
 * The groups of the Active Directory and vIDM directories that have been given roles: their
 * members get those roles.
 */
public class UserGroupsProvider {
    private static final UserGroupsProvider instance = new UserGroupsProvider();
    private final DirectoryGroupDAO groups = new DirectoryGroupDAO();

    public static UserGroupsProvider getInstance() {
        return instance;
    }

    public RBACResponse.UserGroupsResponse getAllUserGroups() {
        RBACResponse.UserGroupsResponse response = new RBACResponse.UserGroupsResponse();
        for (DirectoryGroup group : groups.getGroups()) {
            response.userGroups.add(new RBACResponse.UserGroupResponse(group));
        }
        return response;
    }

    /**
     * provider runs first, so an unknown or local type is a 400 even when no groups exist; groups
     * saved here hold the canonical spelling, so plain equals is enough.
     */
    public RBACResponse.UserGroupsResponse getUserGroups(String type) throws ApiProvidersException {
        String provider = provider(type);
        RBACResponse.UserGroupsResponse response = new RBACResponse.UserGroupsResponse();
        for (DirectoryGroup group : groups.getGroups()) {
            if (group.getProvider().equals(provider)) {
                response.userGroups.add(new RBACResponse.UserGroupResponse(group));
            }
        }
        return response;
    }

    public RBACResponse.UserGroupResponse getSpecificUserGroup(String type, String domain, String name) throws ApiProvidersException {
        return new RBACResponse.UserGroupResponse(group(type, domain, name));
    }

    public synchronized void addUserGroup(RBACRequest.UpsertDirectoryGroupRequest request) throws ApiProvidersException {
        validate(request, "provider", "domain", "name");
        String provider = provider(request.provider);
        // Only the provider is normalized; domain and name are passed on as given.
        if (groups.getGroup(provider, request.domain, request.name) != null) {
            throw RBACChecks.conflict("The group " + request.domain + "\\" + request.name + " has roles already.");
        }
        DirectoryGroup group = new DirectoryGroup(provider, request.domain, request.name);
        if (request.roleIds != null) {
            // The true flag makes the given ids replace the new group's role ids.
            RBACChecks.applyRoleIds(group.getRoleIds(), request.roleIds, true);
        }
        groups.saveGroup(group);
    }

    /** Replaces the group's roles with those given, or adds them. */
    public synchronized void updateUserGroup(RBACRequest.UpsertDirectoryGroupRequest request) throws ApiProvidersException {
        // The group is looked up before the request is validated, so an unknown group is reported
        // as NOT_FOUND ahead of a missing roleIds.
        DirectoryGroup group = group(request.provider, request.domain, request.name);
        validate(request, "roleIds");
        // The request decides whether the ids replace the group's roles or are added to them.
        RBACChecks.applyRoleIds(group.getRoleIds(), request.roleIds, request.isReplaceRoles());
    }

    public synchronized void deleteUserGroup(String type, String domain, String name) throws ApiProvidersException {
        DirectoryGroup group = group(type, domain, name);
        // Uses the provider stored on the found group, in its canonical spelling, rather than the
        // caller's text.
        groups.deleteGroup(group.getProvider(), domain, name);
    }

    private DirectoryGroup group(String type, String domain, String name) throws ApiProvidersException {
        DirectoryGroup group = groups.getGroup(provider(type), domain, name);
        if (group == null) {
            // The message repeats the type as the caller wrote it.
            throw RBACChecks.notFound("No group " + domain + "\\" + name + " of " + type + " has roles.");
        }
        return group;
    }

    /** The directory's name as sign-in gives it; only Active Directory and vIDM have groups. */
    private static String provider(String type) throws ApiProvidersException {
        ArrayList<String> names = new ArrayList<>();
        // Only these two directories have groups; a match ignores case and returns the directory's
        // own name, so "vidm" becomes whatever getName gives for VIDM.
        for (AuthenticationProvider provider : new AuthenticationProvider[] {AuthenticationProvider.AD, AuthenticationProvider.VIDM}) {
            if (provider.getName().equalsIgnoreCase(type)) {
                return provider.getName();
            }
            names.add(provider.getName());
        }
        // Reached only when neither name matched, a null type included; the message lists both
        // accepted names.
        throw badRequest("Groups belong to one of the directories " + names + ", not " + type + ".");
    }
}
