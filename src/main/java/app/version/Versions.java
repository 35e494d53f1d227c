package app.version;

import app.db.result.Struct;

/**
 * Fabryka tworzenia obiektów {@link Version}
 */
public final class Versions {

    /**
     * Tworzy obiekt wersji
     *
     * @param baseVersion wersja podstawowa
     * @param majorVersion wersja poboczna
     * @param minorVersion wersja wewnętrzna
     * @param patchVersion poprawka
     * @return obiekt typu {@code Version}
     */
    public static Version of(int baseVersion, int majorVersion, int minorVersion,
            int patchVersion) {
        return new AppVersion(baseVersion, majorVersion, minorVersion, patchVersion);
    }

    /**
     * Tworzy obiekt wersji na podstawie wersji sformatowanej w postaci ciagu
     * znakow
     *
     * @param formattedVersion ciag znakow reprezentujacy wersje
     * @return obiekt typu {@code Version}
     * @throws java.lang.Exception
     */
    public static Version parse(String formattedVersion) throws Exception {

        // Only the exact "a.b.c.d" form with four numeric parts is accepted.
        String[] parts = formattedVersion.split("\\.");

        if (parts == null || parts.length != 4) {
            throw new Exception("Źle sformatowany ciąg znaków wersji");
        }

        try {

            int baseVersion = Integer.parseInt(parts[0]);
            int majorVersion = Integer.parseInt(parts[1]);
            int minorVersion = Integer.parseInt(parts[2]);
            int patchVersion = Integer.parseInt(parts[3]);

            AppVersion ver = new AppVersion(baseVersion, majorVersion, minorVersion,
                    patchVersion);

            if (!ver.format().equalsIgnoreCase(formattedVersion)) {
                throw new Exception("Nie udało sie stworzyć poprawnego obiektu wersji!");
            }

            return ver;
        }
        catch (NumberFormatException ex) {
            throw new Exception("Źle sformatowany ciąg znaków wersji");
        }
    }

    /**
     * Tworzy obiekt wersji na podstawie konfiguracji
     *
     * @param versionData dane konfiguracyjne
     * @return obiekt typu {@code Version}
     */
    public static Version fromConfig(Struct versionData) {
        return new AppVersion(versionData);
    }

    public static Version defaultVersion() {
        return new AppVersion();
    }
}
