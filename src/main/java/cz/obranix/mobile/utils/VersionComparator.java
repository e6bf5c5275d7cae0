package cz.obranix.mobile.utils;

/**
 * Class for comparing app versions (version strings in format 1.3.5.2 (major.minor.patch.buildnumber))
 */
public class VersionComparator {

    /**
     * Check if actual app version is equal to or higher than required version
     * @param actualVersion actual app version (format 1.3.5.2)
     * @param requiredVersion required app version (format 1.3.5.2)
     * @return true if actual version is equal to or higher than required version
     */
    public static boolean isVersionAtLeast(String actualVersion, String requiredVersion) {
        if (actualVersion == null)
            return false;
        if (requiredVersion == null)
            return true;

        String[] actualVersionSplit = actualVersion.split("\\.");
        String[] requiredVersionSplit = requiredVersion.split("\\.");

        if (Integer.parseInt(actualVersionSplit[0]) < Integer.parseInt(requiredVersionSplit[0]))
            return false;
        else if (Integer.parseInt(actualVersionSplit[0]) > Integer.parseInt(requiredVersionSplit[0]))
            return true;
        else if (Integer.parseInt(actualVersionSplit[1]) < Integer.parseInt(requiredVersionSplit[1]))
            return false;
        else if (Integer.parseInt(actualVersionSplit[1]) > Integer.parseInt(requiredVersionSplit[1]))
            return true;
        else if (actualVersionSplit.length > 2 && requiredVersionSplit.length > 2) {
            if (Integer.parseInt(actualVersionSplit[2]) < Integer.parseInt(requiredVersionSplit[2]))
                return false;
            else if (Integer.parseInt(actualVersionSplit[2]) > Integer.parseInt(requiredVersionSplit[2]))
                return true;
            else if (actualVersionSplit.length > 3 && requiredVersionSplit.length > 3) {
                return (Integer.parseInt(actualVersionSplit[3]) >= Integer.parseInt(requiredVersionSplit[3]));
            }
            else
                return true;
        }
        else {
            return true;
        }
    }
}
