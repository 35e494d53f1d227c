/*
 * Turns the XML text of a full-report answer into a ClientData object. The constructor lets
 * SoapResponse parse the XML into root and handler and stores the optional earlier person data. It
 * then builds the inner ReportFields, whose constructor reads root, handler and that stored data
 * to fill the client fields according to the report type. getResult hands out that ReportFields
 * instance. An empty or childless answer, or a report type with no case, ends in
 * NoSuchElementException, which RegonClient.getFullReport turns into a null result; other failures
 * surface as ClientLookupException.
 */
package regon;

import io.printer.connection.AppLogger;
import lombok.SneakyThrows;
import app.client.lookup.AbstractClientData;
import app.client.lookup.ClientData;
import app.client.lookup.ClientLookupException;
import regon.RegonClient.ReportType;
import fiscal.text.StringUtils;
import json.JsonNode;
import xml.PayloadCodec;

import java.util.NoSuchElementException;

/**
 * Represents a parsed GUS SOAP response containing client data.
 * Extends {@link SoapResponse} and provides typed access to the
 * result fields using the GUS-specific SOAP structure.
 */
class FullReport extends SoapResponse {

    /**
     * Earlier person data passed in by the caller, possibly null; read by ReportFields only in the
     * business-activity reports.
     */
    private final ClientData summary;
    private final ReportFields parser;

    FullReport(final String xmlStr, final ReportType rType, final ClientData guidingCriteria, final PayloadCodec f, final AppLogger printerSettings) {
        super(xmlStr, f, printerSettings);
        // Must be assigned before ReportFields is built on the next line, because that constructor
        // reads summary; swapping the two lines would make it see null.
        summary = guidingCriteria;
        parser = new ReportFields(rType);
    }

    /**
     * Returns the ReportFields built in the constructor; that object is what the caller receives
     * as the lookup result.
     */
    ClientData getResult() {
        return parser;
    }

    /**
     * Non-static inner class so its constructor can reach the outer root, handler and summary;
     * every field it sets is inherited from AbstractClientData.
     */
    private class ReportFields extends AbstractClientData {

        /**
         * Inserts a dash after the second character of a five-character code that has none, e.g.
         * "00950" becomes "00-950"; null, an already dashed code or another length such as "0095"
         * is returned unchanged.
         */
        private String formatPostalCode(final String s) {
            if (s != null && s.length() == 5 && !s.contains("-")) {
                return s.substring(0, 2) + "-" + s.substring(2, 5);
            } else {
                return s;
            }
        }

        @SneakyThrows
        private ReportFields(final ReportType rType) {
            try {
                // Copies the outer parsed tree and handler into fields of AbstractClientData
                // before any value is read.
                xmlDocument = root;
                transformer = handler;
                switch (rType) {
                    // Person report: only NIP and the names are read, with the two given names
                    // joined by joinWords; regon, address fields and valid are not set in this
                    // case.
                    case PublDaneRaportFizycznaOsoba: {
                        final JsonNode nfzNode = xmlDocument.getChild("dane");
                        nip = nfzNode.getChildValue("fiz_nip");
                        lastName = nfzNode.getChildValue("fiz_nazwisko");
                        firstName = StringUtils.joinWords(nfzNode.getChildValue("fiz_imie1"), nfzNode.getChildValue("fiz_imie2"));
                        break;
                    }
                    // The four business-activity reports share one layout of fiz_ fields, so one
                    // case body serves all of them.
                    case PublDaneRaportDzialalnoscFizycznejSolvoria:
                    case PublDaneRaportDzialalnoscFizycznejRolnicza:
                    case PublDaneRaportDzialalnoscFizycznejPozostala:
                    case PublDaneRaportDzialalnoscFizycznejWKrupgn: {
                        final JsonNode nfzNode = xmlDocument.getChild("dane");

                        // Reads fiz_regon9, whereas the legal-entity case reads praw_regon14.
                        regon = nfzNode.getChildValue("fiz_regon9");

                        // NIP and names come from the previously fetched person report
                        if (summary != null) {
                            // When summary is null these three fields keep whatever
                            // AbstractClientData holds, since nothing else in this case sets them.
                            nip = summary.getNip();
                            firstName = summary.getFirstName();
                            lastName = summary.getLastName();
                        }

                        // The following reads pair each registered-office (adSiedz) field with its
                        // correspondence (adKor) counterpart.
                        name = nfzNode.getChildValue("fiz_nazwa");
                        email = nfzNode.getChildValue("fiz_adresEmail");
                        website = nfzNode.getChildValue("fiz_adresStronyinternetowej");
                        phone = nfzNode.getChildValue("fiz_numerTelefonu");
                        fax = nfzNode.getChildValue("fiz_numerFaksu");
                        province = nfzNode.getChildValue("fiz_adSiedzWojewodztwo_Nazwa");
                        correspondenceProvince = nfzNode.getChildValue("fiz_adKorWojewodztwo_Nazwa");
                        county = nfzNode.getChildValue("fiz_adSiedzPowiat_Nazwa");
                        correspondenceCounty = nfzNode.getChildValue("fiz_adKorPowiat_Nazwa");
                        commune = nfzNode.getChildValue("fiz_adSiedzGmina_Nazwa");
                        correspondenceCommune = nfzNode.getChildValue("fiz_adKorGmina_Nazwa");
                        city = nfzNode.getChildValue("fiz_adSiedzMiejscowosc_Nazwa");
                        correspondenceCity = nfzNode.getChildValue("fiz_adKorMiejscowosc_Nazwa");
                        postOffice = nfzNode.getChildValue("fiz_adSiedzMiejscowoscPoczty_Nazwa");
                        correspondencePostOffice = nfzNode.getChildValue("fiz_adKorMiejscowoscPoczty_Nazwa");
                        postalCode = nfzNode.getChildValue("fiz_adSiedzKodPocztowy");
                        correspondencePostalCode = nfzNode.getChildValue("fiz_adKorKodPocztowy");
                        street = nfzNode.getChildValue("fiz_adSiedzUlica_Nazwa");
                        correspondenceStreet = nfzNode.getChildValue("fiz_adKorUlica_Nazwa");

                        houseNumber = nfzNode.getChildValue("fiz_adSiedzNumerNieruchomosci");
                        correspondenceHouseNumber = nfzNode.getChildValue("fiz_adKorNumerNieruchomosci");

                        apartmentNumber = nfzNode.getChildValue("fiz_adSiedzNumerLokalu");
                        correspondenceApartmentNumber = nfzNode.getChildValue("fiz_adKorNumerLokalu");

                        // Set only by the business-activity and legal-entity cases.
                        valid = true;

                        break;
                    }
                    // Legal-entity report: every value, including NIP, comes from praw_ fields,
                    // and no earlier person data is used.
                    case PublDaneRaportPrawna: {

                        final JsonNode nfzNode = xmlDocument.getChild("dane");
                        nip = nfzNode.getChildValue("praw_nip");
                        regon = nfzNode.getChildValue("praw_regon14");
                        // Names are set explicitly to empty strings for a legal entity.
                        firstName = "";
                        lastName = "";

                        name = nfzNode.getChildValue("praw_nazwa");
                        email = nfzNode.getChildValue("praw_adresEmail");
                        website = nfzNode.getChildValue("praw_adresStronyinternetowej");
                        phone = nfzNode.getChildValue("praw_numerTelefonu");
                        fax = nfzNode.getChildValue("praw_numerFaksu");
                        province = nfzNode.getChildValue("praw_adSiedzWojewodztwo_Nazwa");
                        correspondenceProvince = nfzNode.getChildValue("praw_adKorWojewodztwo_Nazwa");
                        county = nfzNode.getChildValue("praw_adSiedzPowiat_Nazwa");
                        correspondenceCounty = nfzNode.getChildValue("praw_adKorPowiat_Nazwa");
                        commune = nfzNode.getChildValue("praw_adSiedzGmina_Nazwa");
                        correspondenceCommune = nfzNode.getChildValue("praw_adKorGmina_Nazwa");

                        city = nfzNode.getChildValue("praw_adSiedzMiejscowosc_Nazwa");
                        correspondenceCity = nfzNode.getChildValue("praw_adKorMiejscowosc_Nazwa");
                        postOffice = nfzNode.getChildValue("praw_adSiedzMiejscowoscPoczty_Nazwa");
                        correspondencePostOffice = nfzNode.getChildValue("praw_adKorMiejscowoscPoczty_Nazwa");
                        postalCode = nfzNode.getChildValue("praw_adSiedzKodPocztowy");
                        correspondencePostalCode = nfzNode.getChildValue("praw_adKorKodPocztowy");
                        street = nfzNode.getChildValue("praw_adSiedzUlica_Nazwa");
                        correspondenceStreet = nfzNode.getChildValue("praw_adKorUlica_Nazwa");

                        houseNumber = nfzNode.getChildValue("praw_adSiedzNumerNieruchomosci");
                        correspondenceHouseNumber = nfzNode.getChildValue("praw_adKorNumerNieruchomosci");

                        apartmentNumber = nfzNode.getChildValue("praw_adSiedzNumerLokalu");
                        correspondenceApartmentNumber = nfzNode.getChildValue("praw_adKorNumerLokalu");

                        valid = true;

                        break;
                    }
                    // Any other ReportType, e.g. PublDaneRaportLokalnePrawnej, throws
                    // NoSuchElementException, which RegonClient.getFullReport turns into a null
                    // result.
                    default:
                        throw new NoSuchElementException();
                }

                // Runs for every handled type; the person-only report has no postal codes (null).
                postalCode = formatPostalCode(postalCode);
                correspondencePostalCode = formatPostalCode(correspondencePostalCode);
            } catch (final NoSuchElementException e) {
                throw e;
            } catch (final Exception e) {
                final String message = e.getMessage();
                // Any other failure becomes ClientLookupException carrying the original message
                // and cause.
                throw new ClientLookupException(message, e);
            }
        }
    }
}
