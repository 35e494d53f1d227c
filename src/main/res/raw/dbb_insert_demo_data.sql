/*
Dane demonstracyjne: stanowisko, waluta, stawki VAT, jednostki, formy płatności,
grupa towarowa, kilka towarów z kodami kreskowymi i operator-kasjer; baza oznaczona jako demo
(SQLite/DatabaseType = Demo: tylko z takiej bazy ustawienia wymiany danych usuwają listy).
Operator: login "kasjer", hasło "1" (zapisane tak, jak zapisuje je Operator.setPassword).
Menu serwisowe wstawia je ponownie do bazy z listami podstawowymi (waluty, stawki, operatorzy): stąd INSERT OR REPLACE.
Kasjer dochodzi obok operatorów założonych przez użytkownika (z kolejnym numerem), o ile nie ma jeszcze loginu "kasjer";
w nowej bazie (bez operatorów) dostaje id i numer 1.
*/
INSERT OR IGNORE INTO Pos (PosId, Number, Type, PosGroupId, Name, IsActive) VALUES (1, 1, 0, NULL, 'Kasa 1', 1)
go
INSERT OR REPLACE INTO Config (ParamGroup, ParamName, Ordinal, ParamValue) VALUES ('SQLite', 'DatabaseType', 0, 'Demo')
go
INSERT OR REPLACE INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault) VALUES (1, 1, 'Złoty polski', 'PLN', 1, 1, 1)
go
INSERT OR REPLACE INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault) VALUES (2, 1, 'Euro', 'EUR', 4.3, 0, 0)
go
INSERT OR REPLACE INTO VatRate (VatRateId, IsActive, Value) VALUES (1, 1, 2300)
go
INSERT OR REPLACE INTO VatRate (VatRateId, IsActive, Value) VALUES (2, 1, 800)
go
INSERT OR REPLACE INTO VatRate (VatRateId, IsActive, Value) VALUES (3, 1, 500)
go
INSERT OR REPLACE INTO VatRate (VatRateId, IsActive, Value) VALUES (4, 1, 0)
go
INSERT OR REPLACE INTO VatRateLtr (Letter, Value) VALUES ('A', 2300)
go
INSERT OR REPLACE INTO VatRateLtr (Letter, Value) VALUES ('B', 800)
go
INSERT OR REPLACE INTO VatRateLtr (Letter, Value) VALUES ('C', 0)
go
INSERT OR REPLACE INTO VatRateLtr (Letter, Value) VALUES ('D', 500)
go
INSERT OR REPLACE INTO UnitName (UnitNameId, Name, Precission, IsActive) VALUES (1, 'szt.', 0, 1)
go
INSERT OR REPLACE INTO UnitName (UnitNameId, Name, Precission, IsActive) VALUES (2, 'kg', 3, 1)
go
INSERT OR REPLACE INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (1, 1, 'Gotówka', 0, 1)
go
INSERT OR REPLACE INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (2, 1, 'Karta', 2, 0)
go
INSERT OR REPLACE INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (3, 1, 'Przelew', 5, 0)
go
INSERT OR REPLACE INTO ProductGroup (GroupId, Name, IsActive) VALUES (1, 'Ogólna', 1)
go
INSERT OR REPLACE INTO ProductGroup (GroupId, Name, IsActive) VALUES (2, 'Napoje', 1)
go
INSERT OR REPLACE INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos) VALUES (1, 'Chleb pszenny', 'Chleb', 3, 1, 0, 1, 4.50, 0, 1, 0)
go
INSERT OR REPLACE INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos) VALUES (2, 'Masło 200 g', 'Masło', 3, 1, 0, 1, 7.99, 0, 1, 0)
go
INSERT OR REPLACE INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos) VALUES (3, 'Jabłka', 'Jabłka', 3, 2, 0, 1, 3.99, 3, 1, 0)
go
INSERT OR REPLACE INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos) VALUES (4, 'Woda mineralna 1,5 l', 'Woda', 1, 1, 0, 2, 2.49, 0, 1, 0)
go
INSERT OR REPLACE INTO Product (ProductId, Name, AbbrevName, VatRateId, UnitNameId, ProductType, GroupId, Price1, Precission, IsActive, HideOnPos) VALUES (5, 'Kawa czarna', 'Kawa', 1, 1, 2, 2, 8.00, 0, 1, 0)
go
INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (1, '5900000000017', 1, 1, 'Chleb pszenny', 0, 0)
go
INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (2, '5900000000024', 1, 1, 'Masło 200 g', 0, 0)
go
INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (3, '2000003', 1, 1, 'Jabłka', 0, 0)
go
INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (4, '5900000000048', 1, 1, 'Woda mineralna 1,5 l', 0, 0)
go
INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price) VALUES (5, '2000005', 1, 1, 'Kawa czarna', 0, 0)
go
INSERT INTO Operator (ProfileId, IsActive, Number, FirstName, FamilyName, LoginName, IsOffline, Password, IdCardCode, Description) SELECT 1, 1, (SELECT IFNULL(MAX(Number), 0) + 1 FROM Operator), 'Jan', 'Kowalski', 'kasjer', 0, 'E13408CF36FB26EC', '', 'Kasjer demonstracyjny' WHERE NOT EXISTS (SELECT 1 FROM Operator WHERE LoginName = 'kasjer')
go
