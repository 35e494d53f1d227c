package app.version;

import app.db.result.Struct;

/**
 * Interfejs zarządzania wersjami systemu
 */
public interface Version extends Comparable<Version> {

    /**
     * Funkcja zwracajaca informacje czy wersja leci nie jest oficjalnym
     * wydaniem poprawki
     */
    public boolean isPrerelease();

    /**
     * Funkcja zwracajaca wersje podstawowa systemu
     */
    public int getBaseVersion();

    /**
     * Funkcja porownuje dwie wersje ze soba
     */
    @Override
    public int compareTo(Version ver);

    /**
     * Funkcja formatujaca wersje do postaci ciagu znakow
     * <code>baseVersion.majorVersion.minorVersion.patchVersion</code>
     *
     * @return obiekt typu <code>String</code>
     */
    public String format();

    /**
     * Funkcja zamieniajaca wersje na obiekt konfiguracyjny
     */
    public Struct toConfig();

    /**
     * Funkcja zwraca numer poprawki systemu
     */
    public int getPatch();

    /**
     * Funkcja zamieniajaca wersje na tabale o wymiarze 4 * 1 w postaci:
     * [baseVersion ][majorVersion ][minorVersion ][patchVersion ]
     *
     * @return tablica o wymiarze 4 * 1
     */
    public int[] toArray();

    /**
     * Funkcja zwraca wersje poboczna systemu
     */
    public int getMajor();

    /**
     * Funkcja zwraca wersje wewnetrzna systemu
     */
    public int getMinor();
}
