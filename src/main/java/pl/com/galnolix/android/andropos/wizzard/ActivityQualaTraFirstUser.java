/*
 * Collects the first administrator's first name, surname, login and a password typed twice, then
 * builds an Operator with the lowest free operator number. It checks number and login against
 * existing operators, validates and persists the operator, and opens the login wizard screen.
 * onCreate must bind the five fields before onBtnProceed runs. Any failure after the form checks
 * is shown as an info alert and keeps the user on this form.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.db.PosDatabase;
import app.db.DatabaseException;
import app.catalog.CodedException;
import app.catalog.EntityList;
import app.catalog.Operator;
import app.catalog.ValueType2;
import app.ui.AppContext;

import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityQualaTraFirstUser extends ActivityBase2 {

	private EditText adminNameField = null;
	private EditText adminLastnameField = null;
	private EditText loginField = null;
	private EditText pass1Field = null;
	private EditText pass2Field = null;

	// find the first gap
	private int findFreeNumber(PosDatabase db) {
		EntityList operators = null;
		boolean foundMatch;
		int nextNumber, i;

		try {
			operators = db.getOperators(false, true, true);
		} catch (DatabaseException e) {
			// After this error no list is available, so no free number is returned.
			AppContext.getAlertService().showError(this, R.string.alertUi_error, e);
			// Returns 0 when the operator list cannot be read; onBtnProceed assigns the value as
			// given.
			return 0;
		}
		
		nextNumber = 1;
        // n+1 passes test candidates 1 through n+1, and n operators hold at most n of them, so a
        // free number is found inside the loop. With numbers 1, 2, 4 the passes find 1, then 2,
        // then miss 3 and return 3; an empty list returns 1.
        for(i=0; i<operators.size() + 1; ++i){
            foundMatch = false;
            for (Operator operator : (List<Operator>) operators.getItems()) {
                if(nextNumber == operator.getNumber()) {
                    foundMatch = true;
                    break;
                }
            }
            if(foundMatch){
                ++nextNumber;
            }   else {
                return nextNumber;
            }
        }

		return 0;

	}
	
	private void validateUniqueUser(PosDatabase db, Operator user) throws DatabaseException, CodedException {
		// Operators are listed once and scanned twice, so a number clash is always reported before
		// a login clash.
		EntityList operators = db.getOperators(false, true, false);
		
		for (Operator op : (List<Operator>) operators.getItems()) {
			// An operator with the same id is skipped, so an existing record is not reported as
			// clashing with itself.
			if(op.getId() != user.getId()) {
				if(op.getNumber() == user.getNumber()) {
					throw new CodedException(
						getString(R.string.lt_dialog_mem_op_numberExists) + ": \"" + op.getName() + "\".", ValueType2.vt01_Number.getCode());
				}
			}
		}
				
		for (Operator op : (List<Operator>) operators.getItems()) {
			if(op.getId() != user.getId()) {
				// compareTo is case-sensitive, so "Admin" and "admin" count as different logins.
				if(op.getLoginName().compareTo(user.getLoginName()) == 0) {
					throw new CodedException(getString(R.string.lt_dialog_mem_op_loginExists), ValueType2.vt04_Login.getCode());
				}
			}
		}
	}
	
	
	public void onBtnCancel(View view) {
		onBackPressed();
	}

	public void onBtnProceed(View view) {

		// First name and login must be non-blank after trimming; the surname is checked as typed,
		// without trimming.
		if (adminNameField.getText().toString().trim().isEmpty()
				|| adminLastnameField.getText().toString().isEmpty()
				|| loginField.getText().toString().trim().isEmpty()) {
			AppContext.getAlertService().showWarning(
					this,
					getString(R.string.alertUi_warning),
					getString(R.string.lt_nc_configure_emptyFilelsWarning));
			return;
		}
		
		// Passwords are compared exactly, without trimming; two empty fields pass this check.
		if (!pass1Field.getText().toString()
				.equals(pass2Field.getText().toString())) {
			AppContext.getAlertService().showWarning(
					this,
					getString(R.string.alertUi_warning),
					getString(R.string.lt_nc_configure_passwordsMatchWarning));				
			return;
		}
		
		Operator user = new Operator();
		user.setFirstName(adminNameField.getText().toString().trim());
		user.setFamilyName(adminLastnameField.getText().toString().trim());
		user.setProfileId(3);
		user.setLoginName(loginField.getText().toString().trim());
		// The number is chosen before validation, and validateUniqueUser checks it again against
		// the stored operators.
		user.setNumber(findFreeNumber(TAppAndroPos.getInstance().getDatabase2()));		
		
		boolean errors = false;
		try {
			user.setPassword(pass1Field.getText().toString());
			
			validateUniqueUser(TAppAndroPos.getInstance().getDatabase2(), user);
			user.validate();
			TAppAndroPos.getInstance().getDatabase2().persist(user, false);
		} catch(Exception e) {
			errors = true;
			AppContext.getAlertService().showInfo(this, getString(R.string.alertUi_info), e.getMessage());
		}	
		
		// Only a persisted operator leads forward; this screen is not finished, so back returns to
		// the form.
		if(!errors) {
			Intent intent = new Intent(this, ActivityQualaTraLogin.class);
			intent.putExtra("ShowOmmitBtn", true);
			startActivity(intent);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_qualatra_configure);

		setTheme(TAppAndroPos.getInstance().getThemeResId(true));
		
		// Bound here because onBtnProceed reads all five fields without null checks.
		adminNameField = (EditText)findViewById(R.id.et_qualatra_configure_adminName);
		adminLastnameField = (EditText)findViewById(R.id.et_qualatra_configure_adminLastname);
		loginField = (EditText)findViewById(R.id.et_qualatra_configure_login);			
		pass1Field = (EditText)findViewById(R.id.et_qualatra_configure_pass1);
		pass2Field = (EditText)findViewById(R.id.et_qualatra_configure_pass2);
	}
}
