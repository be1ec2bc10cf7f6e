/*
 * Handles the user's age check, the profile dialogs and the server registration of the stored
 * email, and keeps an sl9 cloud id in the default SharedPreferences. registerEmail and the
 * Activity form of checkSL9 each read the "Email" preference and pass it to RSACipher.encrypt.
 * They post the result to the register URL on an AsyncTask, store the reply body in the shared
 * static strResponse, and hand it to a Handler that picks an IPostAction callback. A boolean
 * preference keyed by the email itself marks it as sent, so later calls skip the request and
 * report ok at once. The dialog methods wrap these calls: a timeout dialog retries registration,
 * and the cloud id dialog runs the server check and reports through IPositiveOrNegative.
 */
package com.zalvadex.stresslocator.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.crypt.RSACipher;
import com.zalvadex.stresslocator.view.activity.common.Tools;
import com.zalvadex.stresslocatorcommon.model.MultiUsersManager;
import com.zalvadex.stresslocatorcommon.model.User;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserTool {
    /**
     * Base register endpoint; it already carries ver=1, so every request appends its other
     * parameters with "&".
     */
    private static final String URL = Settings.domain + "/maps/register?ver=1";

    /**
     * Holds the text last typed into the cloud id dialog of checkSL9.
     */
    private static String m_Text = "";
    /**
     * Body of the most recent server reply, written on the background thread and read by the
     * Handler; null marks a failed request, which both handlers turn into timeOut.
     */
    public static String strResponse = "";

    /**
     * Returns true when a non-negative age is stored; otherwise it shows UserDialog for nextClass
     * and returns false, so a caller should not move on when it gets false.
     */
    public static boolean checkUserInfo(SharedPreferences sharedPreferences, final Activity activity, Class<?> nextClass, boolean anonymous) {
        String sAge = sharedPreferences.getString("Age", "-1");
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        int iAge = -1;
        // isDigitsOnly rejects the sign in the default "-1". An empty string, or a number too
        // large for int, passes it, but parseInt then throws and the empty catch keeps -1.
        if (TextUtils.isDigitsOnly(sAge)) {
            try {
                iAge = Integer.parseInt(sAge);
            } catch (NumberFormatException nfe) {
            }
        }

        if (!anonymous) {
            // Without an sl9, derive a short one from the user's name
            String sl9 = sharedPreferences.getString("sl9", "0");
            // Only sl9 values shorter than two characters get here, such as the default "0".
            // Example: name "Alexander" with selected_user 2 writes "Alex" under both sl9 and
            // sl92.
            if (sl9.length() < 8 && sl9.length() < 2) {
                String sName = sharedPreferences.getString("Name", "Name");
                int iUser = sharedPreferences.getInt("selected_user", 0);
                if (sName.length() > 4)
                    sName = sName.substring(0, 4);
                editor.putString("sl9", sName);
                editor.putString("sl9" + iUser, sName);
                editor.commit();
            }
        }
        Log.d("STLOC-INFO", "checkUserInfo, age = " + iAge + ", svek = " + sAge);

        // Only the stored age decides the result; the sl9 step above has already run whether or
        // not the dialog is shown.
        if (iAge >= 0) {
            return true;
        } else {
            UserDialog userDialog = new UserDialog(activity, nextClass);

            userDialog.show();
            return false;
        }
    }

    /**
     * Registers the stored email and on success saves the sl9 and opens nextClass. If the server
     * reports the email as known, it first asks for the cloud id through the dialog form of
     * checkSL9 and opens nextClass only after a confirmed id.
     */
    private static void register(final Activity activity, final Class<?> nextClass, final SharedPreferences.Editor editor) {
        IPostAction postAction = new IPostAction() {
            @Override
            public void ok(String sl9) {
                editor.putString("sl9", sl9);
                editor.commit();
                Intent intent = new Intent(activity, nextClass);
                activity.startActivity(intent);
            }

            @Override
            public void existingEmail(final String sl9) {
                MultiUsersManager muManager = new MultiUsersManager(PreferenceManager.getDefaultSharedPreferences(activity));
                checkSL9(sl9, activity, muManager, new IPositiveOrNegative() {
                    @Override
                    public void ok() {
                        // The dialog's ok() has set the confirmed id on this manager's selected
                        // user, so that value, not the sl9 argument, is what gets saved.
                        editor.putString("sl9", muManager.getSelectedUser().getSl9());
                        editor.commit();
                        Intent intent = new Intent(activity, nextClass);
                        activity.startActivity(intent);

                    }

                    @Override
                    public void cancel() {
                    }
                });
            }

            @Override
            public void timeOut(IPostAction postAction) {
                Log.d("STLOC-", "timeOut (1)");
                // The same callback object is passed on, so a Reconnect in the dialog retries with
                // identical handling.
                dialogTimeout(activity, postAction);
            }

            @Override
            public void wrongSl9() {
                Log.d("STLOC-", "wrongSl9");
            }
        };
        registerEmail(activity, postAction);
    }

    /**
     * Opens UserDialog on the selected user for editing and always returns false; iUserDialogCLose
     * is handed to the dialog, which decides when to call it.
     */
    public static boolean editUserInfo(MultiUsersManager muManager, Activity activity, IUserDialogCLose iUserDialogCLose) {
        User user = muManager.getSelectedUser();
        UserDialog userDialog = new UserDialog(activity, user, iUserDialogCLose);
        userDialog.show();
        return false;
    }

    /**
     * Offers a retry after a failed request. Reconnect calls registerEmail again, which sends a
     * new request unless the email is already marked as sent with a full sl9.
     */
    private static void dialogTimeout(final Activity activity, final IPostAction postAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Unable to connect server for register/login your email.");
        builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registerEmail(activity, postAction);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("STLOC-", "timeOut cancel (1)");
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Asks the user to type the cloud id for an email the server already knows and checks it
     * through the Activity overload. It ends in iPoN.ok() on a confirmed id, or in iPoN.cancel()
     * on a wrong id, a failed request or Cancel. The context must be an Activity because the check
     * casts it.
     */
    public static void checkSL9(final String sl9, final Context activity, final MultiUsersManager muManager, final IPositiveOrNegative iPoN) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Your email is registerd, write your cloud id.");

// Set up the input
        final EditText input = new EditText(activity);
// Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_Text = input.getText().toString();
                // the server checks the typed ID; the register answer does not carry it
                checkSL9((Activity) activity, m_Text, new IPostAction() {
                    @Override
                    public void ok(String sl9) {
                        // Only the in-memory selected user gets the new sl9 here; the caller's
                        // ok() is what writes it to the sl9 preference.
                        muManager.getSelectedUser().setSl9(sl9);
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        final String email = defaultSharedPreferences.getString("Email", "xxx");
                        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                        // Marks this email as sent, so later registerEmail and checkSL9 calls skip
                        // the server and report ok at once.
                        editor.putBoolean(email, true);
                        editor.commit();

                        Toast.makeText(activity, "Correct code, congratulation!", Toast.LENGTH_LONG).show();
                        iPoN.ok();
                    }

                    @Override
                    public void wrongSl9() {
                        Toast.makeText(activity, "Wrong code! Please check your cloud id (sl9).", Toast.LENGTH_LONG).show();
                        iPoN.cancel();
                    }

                    @Override
                    public void timeOut(IPostAction postAction) {
                        Toast.makeText(activity, "Unable to connect server for register/login your email.", Toast.LENGTH_LONG).show();
                        iPoN.cancel();
                    }

                    @Override
                    public void existingEmail(String substring) {
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iPoN.cancel();
                dialog.cancel();
                Log.d("STLOC-", "timeOut cancel (2)");
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Returns null when the input is acceptable, otherwise a message to show. The checks run in
     * the order email, age, name, so only the first one that fails is reported; an age from 0 to
     * 130 counts as valid.
     */
    public static String validate(Activity activity, String sName, String sEmail, int iAge) {
        Log.d("STLOC-" + sName, sName.matches("[a-zA-Z]+") + " a " + sName.length());
        // Cleaning runs only for names that are not purely ASCII letters or fall outside 2 to 29
        // characters. The cleaned value stays local and only feeds the empty-name check below.
        // Example: "Jo3" fails the pattern, keeps length 3 and is accepted, while "" stays empty
        // and yields the fill-the-name message.
        if (!sName.matches("[a-zA-Z]+") || sName.length() >= 30 || sName.length() <= 1) {
            if (sName.length() > 0) {
            } else {
                sName = "";

            }
            if (sName.length() >= 30)
                sName = sName.substring(0, 29);
            sName = sName.replace("/", "-").replace("\\", "-").replace("&", "-").replace("'", "-").replace("\"", "-");
        }
        if (!Tools.isValidEmail(sEmail)) {
            Log.d("STLOC-", "checkUserInfo - email not valid");
            return activity.getResources().getString(R.string.emailNotValid);
        } else if (iAge >= 0 && iAge <= 130) {
            if (sName.length() == 0) {
                Log.d("STLOC-", "checkUserInfo - name wrong");
                return ("Please, fill the name.");
            } else
                return null;
        } else {
            Log.d("STLOC-", "checkUserInfo - age wrong");
            return activity.getResources().getString(R.string.age_required_to_assess_the_level_of_stress_);
        }
    }

    /**
     * Sends the stored email for registration unless it is already marked as sent, then reports
     * through postAction. A null postAction makes the handler skip both the reply handling and the
     * callback.
     */
    public static void registerEmail(final Activity activity, final IPostAction postAction) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final String email = defaultSharedPreferences.getString("Email", "xxx");
        boolean wasSend = defaultSharedPreferences.getBoolean(email, false);
        String sl9 = defaultSharedPreferences.getString("sl9", "x");
        // A stored sl9 under nine characters forces a new request even for an email marked as
        // sent; the default "x" always does.
        if (sl9.length() < 9) {
            wasSend = false;
        }
        final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        Log.d("STLOC-UserDialog", "strResponse?? wasSend = " + wasSend + ", email = " + email + ", sl9 = " + sl9);
        if (!wasSend) {
            new AsyncTask<Void, Void, Void>() {
                // Created with the task object on the calling thread, so handleMessage runs on
                // that thread's looper, where callbacks can show views and start activities. The
                // message code is not read.
                Handler HtmlHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (postAction != null) {
                            // A null reply means the request failed; a reply of eight characters
                            // or fewer counts as a wrong sl9.
                            if (strResponse == null) {
                                postAction.timeOut(postAction);
                            } else if (strResponse.length() > 8) {
                                // A leading digit means a new sl9 was issued; otherwise the email is already registered
                                if (strResponse.charAt(0) >= '0'
                                        && strResponse.charAt(0) <= '9') {
                                    // Example: reply "123456789..." stores "123456789" as sl9 and
                                    // marks the email as sent, committed before ok runs, so the
                                    // callback already sees the saved values.
                                    String newSl9 = strResponse.substring(0, 9);
                                    editor.putString("sl9", newSl9);
                                    editor.putBoolean(email, true);
                                    editor.commit();
                                    postAction.ok(newSl9);
                                } else {
                                    editor.putString("sl9", "x");
                                    // Skips the leading non-digit character: reply "X123456789"
                                    // passes "123456789" to existingEmail.
                                    String newSl9 = strResponse.substring(1, 10);


                                    postAction.existingEmail(newSl9);

                                }
                            } else {
                                postAction.wrongSl9();
                            }
                        }
                        Log.d("STLOC-UserDialog", "xxxxx - strResponse = doInBackground " + String.valueOf(strResponse).replace('\n', ';'));
                    }
                };

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Log.d("STLOC-UserDialog", "iiii strResponse = doInBackground");
                        InputStream in;
                        HttpClient httpclient = new DefaultHttpClient();
                        in = getClass().getResourceAsStream("/public.key");
                        try {
                            String encryptedCode = RSACipher.encrypt(email, in, "RSA/ECB/PKCS1Padding",
                                    "UTF-8", activity);


                            Resources res = activity.getResources();
                            res.getString(R.string.app_name);
                            Locale current = res.getConfiguration().locale;

                             // Adds the locale's country code, the package name, the app version
                             // and the encrypted code; the package name and the code are
                             // URL-encoded so they fit as query parameters.
                             String sURL = URL + "&lang=" + current.getCountry() + "&appname=" + URLEncoder.encode(Global.strpackage, "UTF-8") + "&apver=" + Global.version + "&code=" + URLEncoder.encode(encryptedCode, "UTF-8");
                            HttpPost httpPost = new HttpPost(
                                    sURL);
                            HttpResponse httpResponse = httpclient.execute(httpPost);
                            HttpEntity entity = httpResponse.getEntity();
                            // Stored before any message is sent, so the Handler reads this reply.
                            strResponse = EntityUtils.toString(entity);
                            Log.d("STLOC-UserDialog", "strResponse = " + strResponse);
                            // Both message codes reach the same handler path, which looks only at
                            // strResponse.
                            if (entity != null) {
                                HtmlHandler.sendEmptyMessage(0);
                            } else {
                                HtmlHandler.sendEmptyMessage(1);
                            }
                        } catch (GeneralSecurityException gse) {
                            Log.d("STLOC-INFO", "strResponse = " + gse.getMessage());

                            Log.d("STLOC-", "timeOut (3)");
                            strResponse = null; // the handler offers the retry on the UI thread
                            HtmlHandler.sendEmptyMessage(0);
                            gse.printStackTrace();
                        }

                    } catch (ClientProtocolException cpe) {
                        Log.d("STLOC-INFO", "strResponse = " + cpe.getMessage());
                        // null makes the handler take the timeOut branch, the same as for the
                        // encryption failure above.
                        strResponse = null;
                        HtmlHandler.sendEmptyMessage(0);
                        cpe.printStackTrace();
                    } catch (IOException ioe) {
                        Log.d("STLOC-INFO", "strResponse = " + ioe.getMessage());
                        strResponse = null;
                        HtmlHandler.sendEmptyMessage(0);
                        ioe.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } else {
            // The email is already marked as sent and has a full-length sl9, so the stored value
            // is reported without contacting the server.
            if (postAction != null) {
                postAction.ok(sl9);
            }
        }
    }


    /**
     * Asks the server whether sl9 belongs to the stored email and reports ok(sl9), wrongSl9 or
     * timeOut. Values under nine characters are rejected locally, calling wrongSl9 on postAction
     * directly, so postAction must not be null for them.
     */
    public static void checkSL9(final Activity activity, final String sl9, final IPostAction postAction) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final String email = defaultSharedPreferences.getString("Email", "xxx");
        boolean wasSend = defaultSharedPreferences.getBoolean(email, false);
        if (sl9.length() < 9) {
            Log.d("STLOC-INFO", "UserTool -  sl9.length() < 9 = wrongSl9");
            postAction.wrongSl9();
            return;
        }
        defaultSharedPreferences.edit();
        Log.d("STLOC-INFO", "UserTool - strResponse?? wasSend = " + wasSend + ", email = " + email);
        // When the email is already marked as sent, sl9 is accepted as given without a server
        // check.
        if (!wasSend) {
            new AsyncTask<Void, Void, Void>() {
                Handler HtmlHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (postAction != null) {
                            if (strResponse == null) {
                                postAction.timeOut(postAction);
                            } else if (strResponse.contains("correct")) {
                                postAction.ok(sl9);
                            } else {
                                postAction.wrongSl9();
                            }
                        }
                        Log.d("STLOC-INFO", "UserTool -  - strResponse = doInBackground " + String.valueOf(strResponse).replace('\n', ';'));
                    }
                };

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Log.d("STLOC-INFO", "UserTool -  strResponse = doInBackground");
                        InputStream in;
                        HttpClient httpclient = new DefaultHttpClient();
                        in = getClass().getResourceAsStream("/public.key");
                        try {
                            String encryptedCode = RSACipher.encrypt(email, in, "RSA/ECB/PKCS1Padding",
                                    "UTF-8", activity);


                            Resources res = activity.getResources();
                            res.getString(R.string.app_name);
                            Locale current = res.getConfiguration().locale;

                            // The same request as registration, plus check=1 and the URL-encoded
                            // sl9.
                            HttpPost httpPost = new HttpPost(
                                    URL + "&check=1&sl9=" + URLEncoder.encode(sl9, "UTF-8") + "&lang=" + current.getCountry() + "&appname=" + URLEncoder.encode(Global.strpackage, "UTF-8") + "&apver=" + Global.version + "&code=" + URLEncoder.encode(encryptedCode, "UTF-8"));
                            HttpResponse httpResponse = httpclient.execute(httpPost);
                            HttpEntity entity = httpResponse.getEntity();
                            strResponse = EntityUtils.toString(entity);
                            Log.d("STLOC-INFO", "UserTool - httpPost = " + httpPost.toString());
                            Log.d("STLOC-INFO", "UserTool - strResponse = " + strResponse);
                            if (entity != null) {
                                HtmlHandler.sendEmptyMessage(0);
                            } else {
                                HtmlHandler.sendEmptyMessage(1);
                            }
                        } catch (GeneralSecurityException gse) {
                            Log.d("STLOC-INFO", "UserTool - strResponse = " + gse.getMessage());

                            Log.d("STLOC-", "timeOut (3)");
                            strResponse = null; // the handler offers the retry on the UI thread
                            HtmlHandler.sendEmptyMessage(0);
                            gse.printStackTrace();
                        }

                    } catch (ClientProtocolException cpe) {
                        Log.d("STLOC-INFO", "UserTool - strResponse = " + cpe.getMessage());
                        strResponse = null;
                        HtmlHandler.sendEmptyMessage(0);
                        cpe.printStackTrace();
                    } catch (IOException ioe) {
                        Log.d("STLOC-INFO", "UserTool - strResponse = " + ioe.getMessage());
                        strResponse = null;
                        HtmlHandler.sendEmptyMessage(0);
                        ioe.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } else {
            if (postAction != null) {
                postAction.ok(sl9);
            }
        }
    }

    public static User createAnonymousUser(Activity activity, IPostAction action) {
        User user = new User();
        user.setGuid(UUID.randomUUID().toString());
        user.setEmail(user.getGuid()+"@anonymous.com");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit =sharedPreferences.edit();
        edit.putString("Email",user.getEmail());
        edit.commit();
        registerEmail(activity, action);
        return user;
    }
}
