/*
Aktualizacja struktury bazy do wersji 43.
Skrypt crepospremium_sqlite tworzy już schemat w postaci końcowej; tu zapisuje się tylko numer wersji.
*/
UPDATE StructureVersion SET Version = 43
go
