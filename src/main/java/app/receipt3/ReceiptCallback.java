package app.receipt3;

import app.util.ResultCallback;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Wynik odtworzenia bazy z archiwum (nosnik, chmura, baza demonstracyjna): po udanym odtworzeniu
 * program startuje od nowa, aby wczytac odtworzone dane i ustawienia. Niepowodzenie pokazuje juz
 * samo odtwarzanie, wiec nic wiecej sie nie dzieje.
 */
public class ReceiptCallback implements ResultCallback {

    @Override
    public void onSuccess(Object data) {
        TAppAndroPos.getInstance().restartApp();
    }

    @Override
    public void onFailure(Object error) {
    }
}
