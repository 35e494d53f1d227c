/*
 * Holds a four-part version (base, major, minor, patch) and orders versions part by part. Patch 0
 * marks a release, and patches 1 to 127 mark a prerelease. When a release is compared with a
 * prerelease, compareTo moves the prerelease to the minor version before it, so a release ranks
 * above its own prereleases. format gives the dotted text that Versions.parse checks its input
 * against. toConfig writes the same keys that the Struct constructor reads.
 */
package app.version;

import app.db.result.MapStruct;
import app.db.result.Struct;

/**
 * Obiekt reprezentacji wersji systemu
 */
class AppVersion implements Version {

    private int baseVersion, majorVersion, minorVersion, patchVersion;

    AppVersion() {
        this.baseVersion = 0;
        this.majorVersion = 0;
        this.minorVersion = 0;
        this.patchVersion = 0;
    }

    AppVersion(int baseVersion, int majorVersion,
            int minorVersion, int patchVersion) {
        this.baseVersion = baseVersion;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.patchVersion = patchVersion;
    }

    AppVersion(Struct versionData) {
        this.baseVersion = 0;
        this.majorVersion = 0;
        this.minorVersion = 0;
        this.patchVersion = 0;
        this.baseVersion = versionData.getInteger("baseAppVersion");
        this.majorVersion = versionData.getInteger("majorVersion");
        this.minorVersion = versionData.getInteger("minorVersion");
        this.patchVersion = versionData.getInteger("patchVersion");
    }

    /**
     * Patch 256 lies above every prerelease patch, so the moved version ranks after every
     * prerelease of that earlier minor.
     */
    private AppVersion previousMinor(Version ver) {
        return new AppVersion(ver.getBaseVersion(), ver.getMajor(),
                ver.getMinor() - 1, 256);
    }

    @Override
    public boolean isPrerelease() {
        // Patch 0 is a release; 128 and above count as neither prerelease nor patch 0.
        return this.patchVersion > 0 && this.patchVersion < 128;
    }

    @Override
    public int getBaseVersion() {
        return this.baseVersion;
    }

    @Override
    public int compareTo(Version ver) {

        // Works on a copy so that swapping in previousMinor never changes this object.
        AppVersion thisVer = new AppVersion(this.baseVersion,
                this.majorVersion, this.minorVersion, this.patchVersion);

        if (thisVer.patchVersion == 0 && ver.isPrerelease()) {
            ver = previousMinor(ver);
        }

        if (ver.getPatch() == 0 && thisVer.isPrerelease()) {
            thisVer = previousMinor(thisVer);
        }

        if (thisVer.baseVersion < ver.getBaseVersion()) {
            return -1;
        }
        else if (thisVer.baseVersion > ver.getBaseVersion()) {
            return 1;
        }
        else if (thisVer.majorVersion < ver.getMajor()) {
            return -1;
        }
        else if (thisVer.majorVersion > ver.getMajor()) {
            return 1;
        }
        else if (thisVer.minorVersion < ver.getMinor()) {
            return -1;
        }
        else if (thisVer.minorVersion > ver.getMinor()) {
            return 1;
        }
        else if (thisVer.patchVersion < ver.getPatch()) {
            return -1;
        }
        else if (thisVer.patchVersion > ver.getPatch()) {
            return 1;
        }

        return 0;
    }

    @Override
    public String format() {
        return new Integer(baseVersion).toString()
                + "." + new Integer(majorVersion).toString()
                + "." + new Integer(minorVersion).toString()
                + "." + new Integer(patchVersion);
    }

    @Override
    public Struct toConfig() {

        MapStruct ms = new MapStruct();

        // These keys are the ones the Struct constructor reads, so fromConfig(toConfig()) rebuilds
        // the same four numbers.
        ms.putInteger("baseAppVersion", this.baseVersion);
        ms.putInteger("majorVersion", this.majorVersion);
        ms.putInteger("minorVersion", this.minorVersion);
        ms.putInteger("patchVersion", this.patchVersion);

        return ms;
    }

    @Override
    public int getPatch() {
        return this.patchVersion;
    }

    @Override
    public int[] toArray() {
        return new int[]{baseVersion, majorVersion,
                    minorVersion, patchVersion};
    }

    @Override
    public int getMajor() {
        return this.majorVersion;
    }

    @Override
    public int getMinor() {
        return this.minorVersion;
    }

    @Override
    public String toString() {
        return format();
    }
}
