package io.selvedex.sdk.config;

public class SdkVersion {

    /**
     * 전달받은 두 버전 문자열을 비교한다.
     *
     * @return  v1 이 크면 int 1, 같으면 int 0, v2가 크면 int -1
     */
    public static int compareVersions(String v1, String v2) throws Exception {
        String[] v1Split = v1.split("\\.");
        String[] v2Split = v2.split("\\.");

        // Exactly four dot-separated parts are required; a non-numeric part makes parseInt throw
        // NumberFormatException.
        if ((v1Split.length != 4) || (v2Split.length != 4)) {
            throw new Exception("Invalid SdkVersion!");
        }

        for (int i = 0 ; i < v1Split.length ; i ++) {
            if (Integer.parseInt(v1Split[i]) > Integer.parseInt(v2Split[i])) {
                return 1;
            } else if (Integer.parseInt(v1Split[i]) < Integer.parseInt(v2Split[i])) {
                return -1;
            }
        }

        return 0;
    }
}
