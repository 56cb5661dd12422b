/*
 * Lists the kinds of ad download failure, and gives each one a label equal to its own name.
 */
package com.torbebex.ad;

public enum TorbebexAdError {
    AD_DOWNLOAD_ERROR_FAILTODRAW("AD_DOWNLOAD_ERROR_FAILTODRAW"),
    AD_DOWNLOAD_ERROR_HTTPFAILED("AD_DOWNLOAD_ERROR_HTTPFAILED"),
    AD_DOWNLOAD_ERROR_INVALID_DEVICE("AD_DOWNLOAD_ERROR_INVALID_DEVICE"),
    AD_DOWNLOAD_ERROR_INVALIDAD("AD_DOWNLOAD_ERROR_INVALIDAD"),
    AD_DOWNLOAD_ERROR_NOAD("AD_DOWNLOAD_ERROR_NOAD"),
    AD_DOWNLOAD_ERROR_NONE("AD_DOWNLOAD_ERROR_NONE"),
    AD_DOWNLOAD_ERROR_PERMISSION_DENIED("AD_DOWNLOAD_ERROR_PERMISSION_DENIED"),
    AD_DOWNLOAD_ERROR_SDKEXCEPTION("AD_DOWNLOAD_ERROR_SDKEXCEPTION"),
    AD_DOWNLOAD_ERROR_NOTREADY("AD_DOWNLOAD_ERROR_NOTREADY");

    private final String label;

    TorbebexAdError(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Prints the name and the label, for example
        // AD_DOWNLOAD_ERROR_NOAD(AD_DOWNLOAD_ERROR_NOAD).
        return name() + "(" + label + ")";
    }
}
