/*
 * Parses a version spec: a trailing "+" keeps only a lower bound, a trailing "-" only an upper
 * bound, and anything else sets both bounds to the same string. Example: "5.0+" gives lowest "5.0"
 * and highest null.
 */
package org.norrenex.decorum;

public class Version {
    private String lowestVersion;
    private String highestVersion;

    public Version(String version){
        if(version.endsWith("+")){
            lowestVersion = version.substring(0,version.length() - 1);
            highestVersion = null;

        }else if(version.endsWith("-")){
            highestVersion = version.substring(0,version.length() - 1);
            lowestVersion = null;
        }else{
            lowestVersion = version;
            highestVersion = version;
        }
    }


    public String getLowestVersion() {
        return lowestVersion;
    }

    public String getHighestVersion() {
        return highestVersion;
    }
}
