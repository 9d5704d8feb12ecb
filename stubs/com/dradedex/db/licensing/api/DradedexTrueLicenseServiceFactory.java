// Stand-in for the licensing library, which is not available here. It holds no licenses, so every
// check is refused.
package com.dradedex.db.licensing.api;

public class DradedexTrueLicenseServiceFactory {

    public LicenseService getLicenseService() {
        return new LicenseService() {
            @Override
            public boolean licenseIsValid(String subject) {
                return false;
            }

            @Override
            public String getLicenseInfo() {
                return "(none)";
            }
        };
    }
}
