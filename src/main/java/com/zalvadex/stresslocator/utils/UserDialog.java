/*
 * Edits a user's profile in a dialog: name, age, email, gender and an optional anonymized ID kept
 * as sl9. It saves the profile through MultiUsersManager and registers it through UserTool. The
 * constructors bind the views, with trial packages dropping the gender and anonymization widgets.
 * showUserData fills the views from the User, and the OK button runs validate. validate can make
 * two asynchronous calls: checkSL9 for an anonymized user, which on success runs validate again
 * with sl9Checked set, then registerEmail, whose callbacks save the user, dismiss the dialog,
 * notify IUserDialogCLose and may start nextClass. dotazNaVlastniID lets the user type an ID or
 * ask the server for a new one.
 */
package com.zalvadex.stresslocator.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.model.MultiUsersManager;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.model.User;

import java.util.UUID;

/**
 * Dialog state lives in the fields below, and the server callbacks of validate and
 * dotazNaVlastniID write back into them, so the user, sl9 and the views must stay consistent
 * across asynchronous answers.
 */
class UserDialog extends Dialog {

	/**
	 * Activity started after a successful registration; null means the dialog just closes.
	 */
	private Class<?> nextClass=null;

	private String input_nick="";

	private String input_email="";
	/**
	 * Read from textViewSL9 in validate or set by server callbacks; it is copied into the user
	 * only when longer than 8 characters.
	 */
	private String sl9="";
	// set while validate() runs again after the server accepted the anonymized ID
	private boolean sl9Checked=false;
	/**
	 * Replaced in validate whenever the gender radio group exists; trial packages keep this
	 * default.
	 */
	private String gender="other";
	/**
	 * -1 marks an age that could not be parsed; trial packages force 30 in validate.
	 */
	private Integer age =-1;

	private final TextView textEmail;
	public TextView alertSl9;
	public TextView ageInfo;
	private User user;
	public EditText editName;
	public EditText editAge;
	public EditText editSl9;
	public EditText editEmail;
	public RadioGroup radioGender;
	public TextView textViewSL9;
	public CheckBox checkBoxAnonymization;
	private final MultiUsersManager muManager;
	private RelativeLayout loadingPanel;

	private IUserDialogCLose iUserDialogClose;
	private Activity activity;

	/**
	 * Binds views only; user and the close listener are set by the public constructors, which is
	 * why showUserData is not called here.
	 */
	private UserDialog(final Activity activity) {
		super(activity);
		Log.d("STLOC-UserDialog","UserDialog(Activity activity)");
		this.activity=activity;

		setContentView(R.layout.main_dialog_user_info);
		setTitle(R.string.please_insert);

		ageInfo = (TextView) findViewById(R.id.alert);
		ageInfo.setVisibility(View.GONE);

		alertSl9 = (TextView)findViewById(R.id.alertSl9);
		alertSl9.setVisibility(View.GONE);

		loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);

		// set the custom dialog components - text, image and button
		editName =  (EditText) findViewById(R.id.editName);
		editAge=  (EditText) findViewById(R.id.editAge);
		// editSl9 stays null; the ID is shown and read through textViewSL9 instead.
		editSl9=null;

		// Packages whose name contains "glg" hide the cloud button, so the listener attached below
		// never fires for them.
		if(activity.getPackageName().contains("glg")){
			Button buttonCloud=(Button)findViewById(R.id.buttonCloud);
			if(buttonCloud!=null) {
				buttonCloud.setVisibility(View.GONE);
			}
		}

		Button buttonCloud=(Button)findViewById(R.id.buttonCloud);
		if(buttonCloud!=null){
			Log.d("STLOC-UserDialog","DialogButtonRegister setOnClick");
			// Opens a registration web page in the browser through ACTION_VIEW, using the host
			// activity to start it.
			buttonCloud.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.d("STLOC-UserDialog","DialogButtonRegister");

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/registration-to-server/"));
					UserDialog.this.activity.startActivity(browserIntent);
				}

			});
		}

		editEmail = (EditText)findViewById(R.id.editEmail);
		textEmail= (TextView)findViewById(R.id.emailOptional);

		// Trial packages get null gender and anonymization widgets; later code guards each use
		// with a null check, the package name or a catch.
		if(activity.getPackageName().contains("trial")) {
			radioGender=null;

			textViewSL9=null;
			checkBoxAnonymization=null;
		}else{
			radioGender=(RadioGroup) findViewById(R.id.genderRadioGroup);

			textViewSL9=(TextView) findViewById(R.id.textViewSL9);

			checkBoxAnonymization=(CheckBox)findViewById(R.id.checkBoxAnonymization);
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// Users are stored in the default shared preferences through this manager.
		muManager =new MultiUsersManager(sp);
	}

	public UserDialog(
			final Activity activity, final User user,
			final IUserDialogCLose iUserDialogClose
	) {

		this(activity);

		Log.d("STLOC-UserDialog","UserDialog(final Activity activity, final User user, final IUserDialogCLose iUserDialogClose)");

		// A null user becomes a new User so showUserData and validate always have an object to
		// read and write.
		if(user == null) {
			this.user = new User();
		}else{
			this.user=user;
		}

		this.iUserDialogClose=iUserDialogClose;

		// Must run after user is assigned, since it reads every field of it.
		showUserData();

		// validate the input when OK is clicked
		Log.d("STLOC-UserDialog","set onClick DialogButtonOK");
		Button buttonOK=(Button)findViewById(R.id.DialogButtonOK);
		buttonOK.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d("STLOC-UserDialog","DialogButtonOK");

				validate();

			}
		});
	}

	/**
	 * Opens with no existing user and no listener; nextClass is set after this(...) returns, which
	 * works because only validate's callbacks read it.
	 */
	public UserDialog(final Activity activity,Class<?> nextClass){
		this(activity,null,null);
		Log.d("STLOC-UserDialog","UserDialog(Activity activity, Class<?> nextClass)");
		this.nextClass=nextClass;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	private void validate(){

		Log.d("STLOC-UserDialog","validate()");


		// Each read falls back to a default if it throws, e.g. in trial packages textViewSL9 is
		// null, so the read fails and sl9 becomes "".
		try{input_email= editEmail.getText().toString();}catch (Exception e) {input_email="";}
		try{sl9 = textViewSL9.getText().toString();}catch (Exception e) {sl9="";}
		try{if(radioGender!=null){
			int selectedId = radioGender.getCheckedRadioButtonId();

			if(selectedId==R.id.radioButtonMale)gender="male";
			else if(selectedId==R.id.radioButtonFemale)gender="female";
			else gender="others";
		}}catch (Exception e) {gender="others";}

		try{input_nick= editName.getText().toString();}catch (Exception e) {input_nick="";}
		// Empty or non-numeric text such as "abc" makes Integer.valueOf throw, leaving age at -1
		// for UserTool.validate to judge.
		try{age= Integer.valueOf(editAge.getText().toString());}catch (Exception e){age=-1;}

		if(activity.getPackageName().contains("trial")){
			age=30;
		}

		Log.d("STLOC-" + input_nick, input_nick.matches("[a-zA-Z]+")+" a "+input_nick.length());
		// A name that is not 2 to 29 letters is cut to 29 characters and has / \ & ' " replaced by
		// '-', e.g. "Jo/Ann" becomes "Jo-Ann"; UserTool.validate still decides if it is accepted.
		if(!input_nick.matches("[a-zA-Z]+")||input_nick.length()>=30||input_nick.length()<=1){
			if(input_nick.length()>0){
			}else{
				input_nick="";
			}

			if (input_nick.length()>=30)input_nick=input_nick.substring(0,29);

			input_nick=input_nick.replace("/","-");
			input_nick=input_nick.replace("\\","-");
			input_nick=input_nick.replace("&","-");
			input_nick=input_nick.replace("'","-");
			input_nick=input_nick.replace("\"","-");
		}

		// A one-element array lets the anonymous callbacks write the result. An anonymized ID is
		// checked first: the server's answer shows its message, or ok runs validate() again.
		final String[] validateResult = new String[1];
		// UserTool.validate returns null when the input is accepted, otherwise the message shown
		// in ageInfo.
		validateResult[0] =UserTool.validate(this.activity, input_nick, input_email, age);

		// anonymizovany user
		if(this.checkBoxAnonymization!=null
				&&validateResult[0]==null
				&&checkBoxAnonymization.isChecked()
				&&!sl9Checked) {

			// Every checkSL9 callback below hides this panel again.
			loadingPanel.setVisibility(View.VISIBLE);

			UserTool.checkSL9(this.activity, sl9, new IPostAction() {
				@Override
				public void existingEmail(String substring) {
					Log.d("STLOC-UserDialog","validate() - (checkBoxAnonymization != null) existingEmail(String substring) substring="+substring);
					validateResult[0] = "Existing email";
					ageInfo.setText(validateResult[0]);
					ageInfo.setVisibility(View.VISIBLE);

					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void timeOut(IPostAction postAction) {
					Log.d("STLOC-UserDialog","validate() - (checkBoxAnonymization != null) timeOut(IPostAction postAction)=");
					validateResult[0] = "Connectivity Error";
					ageInfo.setText(validateResult[0]);
					ageInfo.setVisibility(View.VISIBLE);

					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void wrongSl9() {
					Log.d("STLOC-UserDialog","validate() - (checkBoxAnonymization != null) wrongSl9()");
					validateResult[0] = "Wrong ID";
					ageInfo.setText(validateResult[0]);
					ageInfo.setVisibility(View.VISIBLE);
					// After a rejected ID the prompt reopens so the user can enter another or
					// request a new one.
					dotazNaVlastniID();

					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void ok(String sl9) {
					Log.d("STLOC-UserDialog","validate() - (checkBoxAnonymization != null) ok(String sl9) sl9="+sl9);
					UserDialog.this.sl9 = sl9;

					UserDialog.this.user.setSl9(sl9);

					loadingPanel.setVisibility(View.GONE);
					sl9Checked = true;
					// The second pass skips this block because sl9Checked is true, then reaches
					// the save and registration step.
					validate();
				}
			});
			return;
		}
		// Reset so the next OK click checks the anonymized ID with the server again.
		sl9Checked = false;

		Global.strpackage.contains("glg");

		if(validateResult[0]==null){

			Log.d("STLOC-UserDialog", "checkUserInfo - OK!!!");

			user.setName(input_nick);
			user.setAge(age);
			user.setEmail( input_email);

			if(this.checkBoxAnonymization!=null) {
				user.setAnonymized(this.checkBoxAnonymization.isChecked());
			}

			// Only IDs longer than 8 characters are stored: a 9-character value is saved, an
			// 8-character one is not.
			if(sl9.length()>8){
				user.setSl9(sl9);
			}

			user.setGender(gender);

			// The user is saved locally before the server call, so the edits are kept whatever
			// registerEmail answers.
			muManager.updateUser(user);

			Log.d("STLOC-UserDialog", "user isAnonymized = " + user.isAnonymized() + ", user.name = " + user.getName());


			UserTool.registerEmail(activity, new IPostAction() {
				@Override
				public void wrongSl9() {
					// A rejected ID closes the dialog without notifying the listener or starting
					// nextClass.
					Log.d("STLOC-UserDialog","registerEmail wrong sl9");
					dismiss();
				}

				@Override
				public void ok(String sl9) {
					Log.d("STLOC-UserDialog", "registerEmail ok(String sl9), iUserDialogClose = " + iUserDialogClose);
					if (iUserDialogClose != null) {
						iUserDialogClose.dialogClosed();
					}

					// The server's ID replaces the stored one only when longer than 8 characters;
					// the user is saved again either way.
					if(sl9.length()>8) {
						UserDialog.this.user.setSl9(sl9);
					}
					muManager.updateUser(UserDialog.this.user);

					dismiss();

					if(nextClass!=null){
						Intent intent = new Intent(activity, nextClass);
						activity.startActivity(intent);
					}
				}

				@Override
				public void existingEmail(String sl9) {
					Log.d("STLOC-UserDialog","registerEmail existingEmail()");

					// For an email the server already knows, this checkSL9 overload asks the user
					// whether to keep that account: cancel removes the selected user, ok adopts
					// its ID.
					UserTool.checkSL9(sl9,activity, muManager, new IPositiveOrNegative() {
						@Override
						public void cancel() {
							Log.d("STLOC-UserDialog","registerEmail existingEmail() cancel()");
							muManager.removeSelectedUser();
							if (iUserDialogClose != null) {
								iUserDialogClose.dialogClosed();
							}
							dismiss();
						}

						@Override
						public void ok() {
							Log.d("STLOC-UserDialog","registerEmail existingEmail() ok()");
							// the ID the server confirmed, kept in the user record too
							UserDialog.this.user.setSl9(muManager.getSelectedUser().getSl9());
							muManager.updateUser(UserDialog.this.user);
							// The confirmed ID is also written to the shared settings model, and
							// commit stores that change.
							SLSettingsModel.getInstance().setSl9(UserDialog.this.user.getSl9());
							SLSettingsModel.getInstance().commit();

							if (iUserDialogClose != null) {
								iUserDialogClose.dialogClosed();
							}
							dismiss();
							if(nextClass!=null){
								Intent intent = new Intent(activity, nextClass);
								activity.startActivity(intent);
							}
						}
					});
				}

				@Override
				public void timeOut(IPostAction p) {
					Log.d("STLOC-UserDialog","registerEmail timeOut()");
					Log.d("STLOC-", "timeOut (2)");
					// The same callback object is passed on, so a reconnect lands in these
					// handlers again.
					UserDialog.dialogTimeout(activity, p);
				}
			});

		}else{
			// A validation message keeps the dialog open for correction.
			ageInfo.setText(validateResult[0]);
			ageInfo.setVisibility(android.view.View.VISIBLE);
		}

	}

	/**
	 * Reconnect calls registerEmail again with the given callbacks; Cancel closes only this alert,
	 * leaving the user dialog open.
	 */
	private static void dialogTimeout(final Activity activity, final IPostAction postAction){

		Log.d("STLOC-UserDialog","dialogTimeout(final Activity activity, final IPostAction postAction)");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Unable to connect server for register/login your email.");

		builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserTool.registerEmail(activity, postAction);dialog.cancel();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("STLOC-", "timeOut cancel (1)");
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Copies the user into the views and picks the email or ID layout from the user's anonymized
	 * flag.
	 */
	private void showUserData(){
		Log.d("STLOC-UserDialog","showUserData()");

		if(!activity.getPackageName().contains("trial")) {
			radioGender.getCheckedRadioButtonId();

			// Gender is matched against the values validate() and the settings list store.
			if (user.getGender().equals("male")) {
				radioGender.check(R.id.radioButtonMale);
			} else if (user.getGender().equals("female")) {
				radioGender.check(R.id.radioButtonFemale);
			} else {
				radioGender.check(R.id.radioButtonOthers);
			}
		}else{
			radioGender=null;
		}

		editName.setText(user.getName());
		if(!activity.getPackageName().contains("trial")) {
			// Trial packages leave the age field as it is, since validate forces the age there.
			editAge.setText(String.valueOf(user.getAge()));
		}
		editEmail.setText(user.getEmail());

		Log.d("STLOC-","user isAnonymized = "+user.isAnonymized());

		if(this.checkBoxAnonymization!=null) {
			checkBoxAnonymization.setChecked(user.isAnonymized());
		}
		// Anonymized users see their ID under the ID label with the email field hidden; others see
		// the email field.
		if(user.isAnonymized()){

			if(this.textViewSL9!=null){
				textViewSL9.setText(user.getSl9());
				textViewSL9.setVisibility(View.VISIBLE);
			}

			editEmail.setVisibility(View.GONE);
			textEmail.setText( getContext().getResources().getString(R.string.yourID));
		}else{

			textEmail.setText( getContext().getResources().getString(R.string.your_email));

			if(this.textViewSL9!=null) {
				textViewSL9.setText(user.getSl9());
				textViewSL9.setVisibility(View.GONE);
			}

			editEmail.setVisibility(View.VISIBLE);
			editEmail.setText(user.getEmail());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){

		Log.d("STLOC-UserDialog","onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);

		if(this.checkBoxAnonymization!=null) {
			this.checkBoxAnonymization.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.d("STLOC-UserDialog","onCreate(Bundle savedInstanceState) - onCheckedChanged(CompoundButton buttonView, boolean isChecked)");
					if (isChecked) {

						if (textViewSL9 != null) {
							textViewSL9.setText(getContext().getResources().getString(R.string.waitingForId));
							textViewSL9.setVisibility(View.VISIBLE);
						}

						editEmail.setVisibility(View.GONE);
						textEmail.setText(getContext().getString(R.string.yourID));
						// A stored ID of at least 8 characters is shown; otherwise the user is
						// asked to enter or request one.
						if (user != null && user.getSl9().length() >= 8) {

							if(textViewSL9 != null){
								textViewSL9.setText(user.getSl9());
							}

						} else {
							dotazNaVlastniID();
						}


					} else {
						textEmail.setText("Your email");
						if(textViewSL9 != null){textViewSL9.setVisibility(View.GONE);}
						editEmail.setVisibility(View.VISIBLE);
						if (user != null) {
							editEmail.setText(user.getEmail());
						}
					}

				}
			});
		}else if(this.textViewSL9!=null && this.user!=null) {

         this.textViewSL9.setText(this.user.getSl9());
         this.textViewSL9.setVisibility(View.VISIBLE);
      }
	}



	/**
	 * Prompts for an ID: OK takes the typed ID with a fresh random GUID and an email built from
	 * it, while the negative button asks the server for a new anonymous user.
	 */
	private void dotazNaVlastniID(){
		Log.d("STLOC-UserDialog","dotazNaVlastniID()");


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getContext().getString(R.string.inputOrGetNewId));

		// Set up the input
		final EditText input = new EditText(activity);
		// Plain text input for the user's own ID
		input.setInputType(InputType.TYPE_CLASS_TEXT );
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("STLOC-UserDialog","dotazNaVlastniID() - OK");

				if(UserDialog.this.user==null) UserDialog.this.user=new User();

				// Each OK makes a new GUID, so the generated email changes with every
				// confirmation.
				UserDialog.this.user.setGuid(UUID.randomUUID().toString());

				UserDialog.this.user.setEmail(UserDialog.this.user.getGuid()+"@anonymous.com");
				UserDialog.this.editEmail.setText(UserDialog.this.user.getEmail());

				UserDialog.this.sl9 = input.getText().toString();

				UserDialog.this.user.setSl9(UserDialog.this.sl9);

				UserDialog.this.textViewSL9.setText(UserDialog.this.sl9);
			}
		});
		builder.setNegativeButton(getContext().getResources().getString(R.string.getNewId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				loadingPanel.setVisibility(View.VISIBLE);

				if(UserDialog.this.user==null) UserDialog.this.user=new User();

				// createAnonymousUser returns a User at once; its email and GUID are copied below,
				// while the server's ID arrives later through ok.
				User user=UserTool.createAnonymousUser(activity, new IPostAction() {
					@Override
					public void wrongSl9() {
						Log.d("STLOC-UserDialog","dotazNaVlastniID() - Get new ID - wrongSl9");
						// A rejected ID and a timeout both show a connectivity error in the ID
						// view instead of an ID.
						textViewSL9.setText("Connectivity Error");

						loadingPanel.setVisibility(View.GONE);
					}

					@Override
					public void ok(String sl9) {
						Log.d("STLOC-UserDialog","dotazNaVlastniID() - Get new ID - ok");
						textViewSL9.setText(sl9);
						UserDialog.this.user.setSl9(sl9);

						editEmail.setText(UserDialog.this.user.getEmail());

						loadingPanel.setVisibility(View.GONE);
					}

					@Override
					public void existingEmail(String substring) {
						Log.d("STLOC-UserDialog","dotazNaVlastniID() - Get new ID - existingEmail");
						textViewSL9.setText("Existing email");

						loadingPanel.setVisibility(View.GONE);
					}

					@Override
					public void timeOut(IPostAction postAction) {
						Log.d("STLOC-UserDialog","dotazNaVlastniID() - Get new ID - timeout");
						textViewSL9.setText("Connectivity Error");

						loadingPanel.setVisibility(View.GONE);
					}
				}

				);

				// These copies run right after the call returns, not in a callback, so they do not
				// wait for the server's answer.
				UserDialog.this.user.setEmail(user.getEmail());
				UserDialog.this.user.setGuid(user.getGuid());

			}
		});

		builder.show();
	}

}
