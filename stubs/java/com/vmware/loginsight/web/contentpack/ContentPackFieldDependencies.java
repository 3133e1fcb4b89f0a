// Stand-in for the product's outside web library: whether content uses an extracted field, the
// owner's own content and other users' content counted apart.
package com.vmware.loginsight.web.contentpack;

public class ContentPackFieldDependencies {
    private final boolean hasDependencies;
    private final boolean hasDependenciesForOtherUsers;

    public ContentPackFieldDependencies(boolean hasDependencies, boolean hasDependenciesForOtherUsers) {
        this.hasDependencies = hasDependencies;
        this.hasDependenciesForOtherUsers = hasDependenciesForOtherUsers;
    }

    public boolean getHasDependencies() {
        return hasDependencies;
    }

    public boolean getHasDependenciesForOtherUsers() {
        return hasDependenciesForOtherUsers;
    }
}
