// Stand-in for the licensing library, which is not available here. Only the members that
// DradedexDriver calls.
package com.dradedex.db.licensing.api;

public interface LicenseService {

    boolean licenseIsValid(String subject);

    String getLicenseInfo();
}
