// Stand-in for the product's outside configuration library: the sign-in section (which
// directories besides the local one are enabled).
// It also keeps how to reach those directories and the DoD consent notice shown before sign-in.
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.enums.DodLoginMessageType;

public class AuthenticationConfig implements IConfigSectionHandler {
    /** How to reach Active Directory: a domain controller (the domain's own name when unset) and the bind account. */
    public static class AdSettings {
        public String domain;
        public String username;
        public String password;
        public String host;
        /** 0 is the LDAP default: 389, or 636 over SSL. */
        public int port;
        public boolean useSsl;
    }

    /** How to reach vIDM: its host and tenant, the account to sign in with, and whether its certificate was accepted. */
    public static class VidmSettings {
        public String host;
        public int port = 443;
        public String tenant;
        public String username;
        public String password;
        public boolean acceptCert;
    }

    private boolean adEnabled = false;
    private boolean vidmEnabled = false;
    private AdSettings ad = new AdSettings();
    private VidmSettings vidm = new VidmSettings();
    private boolean dodConsentEnabled = false;
    private String dodConsentTitle = "";
    private String dodConsentDescription = "";
    private boolean dodPasswordPolicyEnabled = false;
    private DodLoginMessageType dodLoginMessageType = DodLoginMessageType.CONSENT_TO_MONITORING;

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isVidmEnabled() {
        return vidmEnabled;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    public void setVidmEnabled(boolean vidmEnabled) {
        this.vidmEnabled = vidmEnabled;
    }

    public AdSettings getAdSettings() {
        return ad;
    }

    public VidmSettings getVidmSettings() {
        return vidm;
    }

    public boolean getDodConsentEnabled() {
        return dodConsentEnabled;
    }

    public void setDodConsentEnabled(boolean dodConsentEnabled) {
        this.dodConsentEnabled = dodConsentEnabled;
    }

    public String getDodConsentTitle() {
        return dodConsentTitle;
    }

    public void setDodConsentTitle(String dodConsentTitle) {
        this.dodConsentTitle = dodConsentTitle;
    }

    public String getDodConsentDescription() {
        return dodConsentDescription;
    }

    public void setDodConsentDescription(String dodConsentDescription) {
        this.dodConsentDescription = dodConsentDescription;
    }

    public void setDodPasswordPolicyEnabled(boolean dodPasswordPolicyEnabled) {
        this.dodPasswordPolicyEnabled = dodPasswordPolicyEnabled;
    }

    public DodLoginMessageType getDodLoginMessageType() {
        return dodLoginMessageType;
    }

    public void setDodLoginMessageType(DodLoginMessageType dodLoginMessageType) {
        this.dodLoginMessageType = dodLoginMessageType;
    }
}
