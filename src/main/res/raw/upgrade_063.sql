/*
Aktualizacja struktury bazy do wersji 63.
Skrypt crepospremium_sqlite tworzy już schemat w postaci końcowej; tu zapisuje się tylko numer wersji.
*/
UPDATE StructureVersion SET Version = 63
go
