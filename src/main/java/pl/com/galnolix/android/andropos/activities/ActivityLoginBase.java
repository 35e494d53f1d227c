package pl.com.galnolix.android.andropos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.db.DatabaseException;
import app.ui.AppContext;
import app.util.ResultCallback;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Wspólna baza ekranów logowania (lista operatorów, login i hasło): układ podany przez klasę
 * pochodną, restart modułów na żądanie (extra "RestartAll") i przejście do ekranu właściwego dla
 * roli zalogowanego operatora.
 */
public abstract class ActivityLoginBase extends ActivityBase2 {

	/**
	 * Ustawiona, gdy ekran otwarto z extra "RestartAll"; moduły są wtedy uruchamiane ponownie, a
	 * flaga opada dopiero po ich restarcie (ActivityLoginSel czeka na nią przed odczytem listy).
	 */
	protected volatile boolean restartAll = false;

	// Pole statusu (zalogowany operator / restart modułów)
	protected TextView statusText;

	// restart modułów w toku (kolejne onResume go nie powtarzają)
	private volatile boolean restarting = false;

	/**
	 * @return identyfikator układu ekranu logowania
	 */
	protected abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		statusText = (TextView) findViewById(R.id.acty_login_opLogged);
		restartAll = getIntent().getBooleanExtra("RestartAll", false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Powrót z ustawień (navigateUpTo) z żądaniem restartu modułów
		if (intent.getBooleanExtra("RestartAll", false))
			restartAll = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (restartAll && !restarting)
			restartModules();
	}

	/**
	 * Restart modułów programu w osobnym wątku; po zakończeniu (z sukcesem lub błędem) zdejmuje
	 * flagę restartAll.
	 */
	private void restartModules() {
		restarting = true;
		getIntent().removeExtra("RestartAll");
		// Na czas restartu pole statusu pokazuje komunikat, potem wraca poprzedni tekst
		final CharSequence status = (statusText != null) ? statusText.getText() : null;
		if (statusText != null)
			statusText.setText(R.string.activity_login_restartModules);

		final ResultCallback finished = new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				restarted(status);
			}

			@Override
			public void onFailure(Object error) {
				AppContext.getLogger().log(Level.WARNING, "Restart modułów zakończony błędem: " + error);
				restarted(status);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TAppAndroPos.getInstance().restartModules(ActivityLoginBase.this, null, finished);
				} catch (Throwable e) {
					AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd restartu modułów", e);
					restarted(status);
				}
			}
		}, "RestartModules").start();
	}

	private void restarted(final CharSequence status) {
		restarting = false;
		restartAll = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusText != null)
					statusText.setText(status);
			}
		});
	}

	/**
	 * Otwiera ekran roli zalogowanego operatora: kasjer i nadzorca przechodzą do sprzedaży,
	 * menadżer i serwis do menu serwisowego.
	 */
	public void navigateByOperatorRole(Operator operator) throws DatabaseException {
		// Pobierz profil
		OperatorProfile profile = TAppAndroPos.getInstance().getDatabase().getOperatorProfiles().findById(operator.getProfileId());
		Intent intent;
		switch (profile.getRole()) {
			case Manager:
			case Service:
				intent = new Intent(this, ActivityMenuMaintenance.class);
				break;
			case Cashier:
			case Supervisor:
			default:
				intent = new Intent(this, ActivitySale.class);
				break;
		}
		AppContext.getLogger().log(Level.INFO, String.format("Logowanie operatora %s (%s) -> %s",
				operator.getFullName(), profile.getRole(), intent.getComponent().getShortClassName()));
		startActivity(intent);
	}
}
