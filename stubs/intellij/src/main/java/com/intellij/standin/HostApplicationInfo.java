// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;

import java.awt.Rectangle;
import java.util.Calendar;

/**
 * The host's product information (HOST.md A.2 row 10): the 2017.1 platform of the served core.
 */
final class HostApplicationInfo extends ApplicationInfo {
    @Override
    public Calendar getBuildDate() {
        // Gives the current time on each call, unlike IntelliJ IDEA, whose build date is fixed
        // when the product is built.
        return Calendar.getInstance();
    }

    @Override
    public BuildNumber getBuild() {
        // A fixed build, unlike IntelliJ IDEA, which reports the build it was made from.
        return BuildNumber.fromString("IC-171.0");
    }

    @Override
    public String getApiVersion() {
        return getBuild().asString();
    }

    @Override
    public String getMajorVersion() {
        return "2017";
    }

    @Override
    public String getMinorVersion() {
        return "1";
    }

    @Override
    public String getMicroVersion() {
        return null;
    }

    @Override
    public String getPatchVersion() {
        return null;
    }

    @Override
    public String getVersionName() {
        return "IntelliJ IDEA (stand-in)";
    }

    @Override
    public String getHelpURL() {
        return null;
    }

    @Override
    public String getCompanyName() {
        return "JetBrains";
    }

    @Override
    public String getShortCompanyName() {
        return "JetBrains";
    }

    @Override
    public String getCompanyURL() {
        return null;
    }

    @Override
    public String getThirdPartySoftwareURL() {
        return null;
    }

    @Override
    public String getJetbrainsTvUrl() {
        return null;
    }

    @Override
    public String getEvalLicenseUrl() {
        return null;
    }

    @Override
    public String getKeyConversionUrl() {
        return null;
    }

    @Override
    public Rectangle getAboutLogoRect() {
        return new Rectangle();
    }

    @Override
    public boolean hasHelp() {
        return false;
    }

    @Override
    public boolean hasContextHelp() {
        return false;
    }

    @Override
    public String getFullVersion() {
        return getMajorVersion() + "." + getMinorVersion();
    }

    @Override
    public String getStrictVersion() {
        return getFullVersion() + ".0.0";
    }
}
