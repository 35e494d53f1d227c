package app.receipt;

/**
 * Description types stored by numeric code. Codes are not contiguous, for example 47, 48 and 50
 * have no constant, so never derive a code from ordinal().
 */
public enum DescriptionType {
    DescDefault(0),
    /**
     * Komentarz do dokumentu
     */
    DescDocumentTextComment(1),

    DescReceipRefundCashOutDescription(2),

    DescInvoiceAddtionalInfoRegistrationNumber(3),

    DescInvoiceAddtionalInfoName(4),

    DescInvoiceAddtionalInfoMeterInfo(5),

    DescInvoiceAddtionalInfoComment(6),

    DescInvoiceAddtionalInfoCarType(7),
    /**
     * Źródło, z którego pochodzi dokument
     */
    DescDocumentSource(8),
    /**
     * Czas zmiany
     */
    DescZmianaTime(9),

    DescTextInfo(10),

    DescKitchenInfo(11),

    DescExportedReceipt(12),

    DescSendedPart(13),

    DescPcmCustomerId(14),

    DescNotChangeStockOnPcmSynchronization(15),

    DescAirlineTicket(16),

    DescReceiptQuestion(17),

    DescKitchenComment(18),

    DescGastroTableNumber(19),

    DescRecEditorInfo(20),

    DescTandems(21),

    DescExtRecInfo(22),

    DescExtRecItemsInfo(23),

    DescChangedByFifo(24),

    DescUpdatetByPcm(25),

    DescGastroComments(26),

    DescReceiptPaymentHistory(27),

    DescReclamationReason(28),

    DescReclamationRealisation(29),

    DescReclamationDecision(30),

    DescOperationDateAfterAccept(31),

    DescFrozenKitchenOrderStatus(32),

    DescInventoryLotCleared(33),
    DescCustomerNip(34),
    DescApplicationType(35),
    DescReturnType(36),
    DescItemTandemGroup(37),
    DescItemTandemParent(38),
    DescKitchenInfoPosNo(39),
    DescKitchenInfoOrderNo(40),
    DescKitchenInfoOrderTime(41),
    DescFrozenKOSOrderStatus(42),
    DescFrozenKOSOperatorLogin(43),
    DescFrozenKOSDoneMessage(44),

    DescReceiptRefundComment2(45),
    DescTransactionUUID(46),
    /**
     * Identyfikator ze zgłoszenia serwisowego
     */
    ServiceRequestId(49),
    /**
     * Data i czas wysłania wiadomości przez sms
     */
    DescSmsSentDateTime(51),

    DescFrozenReceiptLastEditedPosId(53),

    DescLockedForEditionGastro(57),

    DescDrukNazwa(59),
    DescDrukNIP(60),
    DescDrukUlica(61),
    DescDrukKod(62),
    DescDrukMiasto(63),
    DescDrukAdres(64),
    DescDrukBank(65),
    DescDrukKonto(66),
    DescDrukNrDomu(67),
    DescDrukNrLokalu(68),
    DescDrukWojewodztwo(69),
    DescDrukPowiat(70),
    DescDrukGmina(71),
    DescDrukPoczta(72),
    DescDrukKrajNazwa(73),
    DescDrukKrajKod(74),

    DescPlatnikDrukNazwa(75),
    DescPlatnikDrukNIP(76),
    DescPlatnikDrukUlica(77),
    DescPlatnikDrukKod(78),
    DescPlatnikDrukMiasto(79),
    DescPlatnikDrukAdres(80),
    DescPlatnikDrukBank(81),
    DescPlatnikDrukKonto(82),
    DescPlatnikDrukNrDomu(83),
    DescPlatnikDrukNrLokalu(84),
    DescPlatnikDrukWojewodztwo(85),
    DescPlatnikDrukPowiat(86),
    DescPlatnikDrukGmina(87),
    DescPlatnikDrukPoczta(88),
    DescPlatnikDrukKrajNazwa(89),
    DescPlatnikDrukKrajKod(90),

    DescCashierShiftType(91),

    AndroBillerFlag(94),

    DescRandomText1(101),
    DescRandomText2(102),
    DescRandomText3(103),
    DescRandomText4(104),
    DescRandomText5(105),
    DescRandomText6(106),
    DescRandomText7(107),
    DescRandomText8(108),
    DescRandomText9(109),
    DescRandomText10(110),
    DescDateRealizationShoper(126),
    DescReceiptAdvanceID(132),
    DescPhraseId(133),
    DescPhraseText(134),
    DescStockReservation(137),
    DescComplement(142),
    DescLastUpdateFromPCMarket(143),
    DescInventInfo(171),
    DescInventDocSendStatus(173),
    DescEStorageBrateVex(174),
    DescNrSesjiKsef(186),
    /**
     * Nr referencyjny KSeF
     */
    DescNrReferencyjnyKsef(187),
    /**
     * Nr referencyjny elementu KsEF
     */
    DescNrReferencyjnyElementuKseF(188),
    /**
     * Błąd KSeF
     */
    DescBladKsef(189),
    /**
     * Status wysyłki KSeF
     */
    DescStatusWysylkiKsef(190),
    /**
     * Data przekazania do przetworzenia w systemie KSeF
     */
    DescAcquisitionTimestampKsef(191),
    /**
     * Numer faktury nadany przez KsEF
     */
    DescNrFakturyKSeF(192),
    /**
     * Numer UPO
     */
    DescNrUPO(194),
    DescRodzajWysylkiDokumentuDoKsef(195),
    DescDiningOption(214),
    DescPeopleAtTable(215),
    DescSalesWithoutStock(217),
    DescCompleter(222),

    /**
     * Dokument powiązany
     */
    DescRelatedDocument(223),
    /**
     * Powiązane numery paragonów
     */
    DescRelatedReceiptNo(224),
    /**
     * Cel dokumentu
     */
    DescDocumentPurpose(225),
    /**
     * DRS Kod frakcji
     */
    DescDRSFractionCode(226),
    /**
     * DRS Kod opakowania
     */
    DescDRSPackBagCode(227),
    /**
     * DRS Data zamknięcia opakowania
     */
    DescDRSPackBagDateClose(228),
    /**
     * Typ dokumentu docelowego
     */
    DescTargetDocType(229),
    /**
     * DRS Komunikat błędu przy wysyłce
     */
    DescDRSSendErrorMessage(230),
    /**
     * DRS Oznaczenie, czy został wyemitowany kupon
     */
    DescDRSCouponEmitted(231),

    /**
     * DRS mieszane frakcje
     */
    DescDRSMixFractions(233),

    /**
     * Powiązanie faktury z KSeF
     */
    DescLinkFakturyKsef(237),

    /**
     * Status wysyłki kuponu DRS
     */
    DescDRSCouponSendStatus(239),

    /**
     * Obrót opakowań DRS - nazwa dokumentu
     */
    DescObrotOpakDrsDocName(245),

    /**
     * Catch-all for codes that have no constant; 9999 itself is never returned by getCode, which
     * reports the last unmatched code instead.
     */
    DescNotKnown(9999);

    /**
     * Kod zapamiętany dla DescNotKnown, gdy żaden typ nie pasuje
     */
    private int unknownCode = 0;

    /**
     * Kod liczbowy typu opisu
     */
    private final int code;

    DescriptionType(int code) {
        this.code = code;
    }

    /**
     * Linear scan over values(), which builds a new array on every call. The first constant whose
     * code matches is returned.
     */
    public static DescriptionType fromCode(int code) {
        for (DescriptionType eleC : DescriptionType.values()) {
            if (eleC.code == code) {
                return eleC;
            }
        }
        // Falls back for any code with no constant, negative numbers included. Looking up 9999
        // itself matches DescNotKnown in the loop without setting unknownCode, so getCode then
        // reports whatever code was stored before, or 0 if none was.
        DescriptionType r = DescNotKnown;
        r.unknownCode = code;
        return r;
    }

    public int getCode() {
        // Only DescNotKnown has code 9999, so every other constant returns its own fixed code.
        return code == 9999 ? unknownCode : code;
    }

}
