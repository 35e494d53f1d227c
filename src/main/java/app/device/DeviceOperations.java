package app.device;

import app.tlv.PaymentTerminal.TransactionData;

/**
 * Wywołania zwrotne terminala DEMO w trakcie transakcji: pytania do kasjera (kod centrum
 * autoryzacji, hasło kierownika), wydruk paragonu i pokwitowania, potwierdzenie podpisu.
 */
interface DeviceOperations {

    /** Żądanie kontaktu z centrum autoryzacji i kolejnych kodów. */
    interface DeviceRequest {

        /** Numer telefonu centrum. */
        String getCommand();

        /** Pytanie o kod podany przez centrum. */
        boolean isSilent();

        /** Pytanie o "Commercial code". */
        boolean isVerbose();

        /** Pytanie o hasło kierownika. */
        boolean isDryRun();
    }

    /** Wynik autoryzacji karty: metoda weryfikacji posiadacza i dane transakcji. */
    interface DeviceResponse {

        CardholderVerification getResult();

        TransactionData getStatus();
    }

    /** Odpowiedź na żądanie: true, gdy transakcja ma zostać przerwana. */
    interface Checkable {

        boolean isEnabled();
    }

    Checkable prepareRequest(DeviceRequest options);

    /** Wydruk paragonu i pokwitowania; false przy błędzie wydruku. */
    boolean accepts(DeviceResponse response);

    /** Potwierdzenie podpisu (lub oderwania wydruku). */
    boolean isConnected();
}
