// Stand-in for the product's outside authentication library. Local accounts are checked against
// the user store; Active Directory and vIDM sign-in services are not part of this program, so
// sign-in through them is refused as unavailable.
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.aaa.ad.AuthenticationFailedToFindDomainException;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.rbac.RBACUser;

public class Authenticator {
    private final AuthenticationConfig config;

    public Authenticator(AuthenticationConfig config) {
        this.config = config;
    }

    /** A request without a provider signs in locally. */
    public User authenticate(AuthenticationRequest request) throws UnknownAuthenticationProviderException,
            UnavailableAuthenticationProviderException, AuthenticationFailedException,
            AuthenticationFailedToFindDomainException, UserNotFoundException {
        String provider = request.getProvider() == null ? RBACUserDAO.LOCAL : request.getProvider();
        switch (provider) {
            case RBACUserDAO.LOCAL:
                RBACUser user = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders())
                    .findUser(RBACUserDAO.LOCAL, request.getUsername());
                if (user == null || !user.getUser().checkPassword(request.getPassword())) {
                    throw new AuthenticationFailedException("Invalid credentials");
                }
                return user.getUser();
            case "ActiveDirectory":
                throw new UnavailableAuthenticationProviderException(config.isAdEnabled()
                    ? "Active Directory sign-in is not available" : "Active Directory is not enabled");
            case "vIDM":
                throw new UnavailableAuthenticationProviderException(config.isVidmEnabled()
                    ? "vIDM sign-in is not available" : "vIDM is not enabled");
            default:
                throw new UnknownAuthenticationProviderException("Unknown provider " + provider);
        }
    }
}
