/*
 * Static helpers shared by the app's activities. They capture a view's drawing cache to a PNG on
 * external storage and offer it through a share chooser, or bundle that image with a log dump into
 * one multi-attachment send. They also share text from result views, bump a stored measurement
 * counter, read an authorization key from the content the activity was opened with, show the Pro
 * and contest-result dialogs, check email syntax and send a recorded RR-interval file. Image files
 * go under a folder built from Global.getNAME() and are named with CalendarTime.getActualDate(),
 * so captures that get the same date string write to the same file. The class holds no state of
 * its own; shared values live in Global, Log and the default SharedPreferences.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

    /**
     * Captures the charts layout as PNG image and shares it.
     */
    public static boolean snapAndShare(Activity activity, View v) {
        // Passing null lets the three-argument form fall back to the activity's charts_layout; v
        // itself is never read there.
        return snapAndShare(activity, v, null);
    }

    /**
     * Only v2 is captured and v is ignored. Returns true once the chooser has been started, and
     * false when the file cannot be opened or any other exception occurs.
     */
    public static boolean snapAndShare(Activity activity, View v, View v2) {

        //prepare the screenshot
        if (v2 == null)
            v2 = activity.findViewById(R.id.charts_layout);

        //create bitmap screen capture
        v2.setDrawingCacheEnabled(true);
        Bitmap bitmap = v2.getDrawingCache();
        File imagePath = new File(Environment.getExternalStorageDirectory() + File.separator
                + "/StressLocator/" + Global.getNAME() + "/Screen");
        // Creates the per-user Screen folder so the stream below can open a file in it; the mkdirs
        // result is ignored, so a failure surfaces as FileNotFoundException.
        imagePath.mkdirs();
        String root = Environment.getExternalStorageDirectory().toString();
        File imageFile = new File(root, "/StressLocator/" + Global.getNAME() + "/Screen/StressLocatorResult_"
                + CalendarTime.getActualDate() + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // The file is exposed through the FileProvider whose authority is the
            // R.string.authority resource, so the receiving app gets a content URI rather than a
            // file path.
            Uri uri = FileProvider.getUriForFile(activity, activity.getResources().getString(R.string.authority), imageFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The drawing cache is switched back off only on this success path, after the PNG has
            // been written.
            v2.setDrawingCacheEnabled(false);
            activity.startActivity(Intent.createChooser(shareIntent, "Send options"));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception other than FileNotFoundException.
        return false;
    }


    /**
     * Saves a screenshot and a text log sharing one date-based base name, then offers both as
     * attachments in a single ACTION_SEND_MULTIPLE chooser with a fixed recipient. If there is no
     * charts layout, the activity's content root is captured instead. A failure while writing the
     * PNG is only printed: the log step still runs and the image URI is attached anyway.
     */
    public static void shareForDeveloper(Activity activity) {

        //prepare the screenshot
        View v2 = activity.findViewById(R.id.charts_layout);
        if (v2 == null) {
            v2 = activity.findViewById(android.R.id.content);
        }
        //create bitmap screen capture
        v2.setDrawingCacheEnabled(true);
        Bitmap bitmap = v2.getDrawingCache();
        File imagePath = new File(Environment.getExternalStorageDirectory() + File.separator
                + "/StressLocator/" + Global.getNAME() + "/Screen");
        imagePath.mkdirs();
        String root = Environment.getExternalStorageDirectory().toString();
        File imageFile = new File(root, "/StressLocator/" + Global.getNAME() + "/Screen/StressLocatorResult_"
                + CalendarTime.getActualDate() + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //create log
        File imagePath2 = new File(Environment.getExternalStorageDirectory() + File.separator
                + "/StressLocator/" + Global.getNAME() + "/Screen");
        imagePath2.mkdirs();
        File logFile = new File(root, "/StressLocator/" + Global.getNAME() + "/Screen/StressLocatorResult_"
                + CalendarTime.getActualDate() + ".txt");
        try {
            FileOutputStream fos2 = new FileOutputStream(logFile);
            // The log starts with a version line, followed by whatever Log.logdata holds at this
            // moment.
            String out = "version: StressLocator " + Global.strversion + '\n';
            out = out + Log.logdata.toString();
            fos2.write(out.getBytes());
            fos2.flush();
            fos2.close();

            final Intent EmailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            EmailIntent.setType("text/plain");
            EmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "StressLocator - Developer report");
            EmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@mail.example"});
            EmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please add your comment here: ");

            Uri u1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                u1 = FileProvider.getUriForFile(
                        activity,
                        activity.getResources().getString(R.string.authority),
                        logFile);
            } else {
                u1 = Uri.parse("file://" + logFile.getAbsolutePath());
            }

            Uri u2 = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                u2 = FileProvider.getUriForFile(
                        activity,
                        activity.getResources().getString(R.string.authority),
                        imageFile);
            } else {
                u2 = Uri.parse("file://" + imageFile.getAbsolutePath());
            }

            // The log comes first and the screenshot second; both go under EXTRA_STREAM as a list,
            // which is the form ACTION_SEND_MULTIPLE expects.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(u1);
            uris.add(u2);

            EmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            activity.startActivity(Intent.createChooser(EmailIntent, "Send options"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Share result.
     */
    public static boolean shareResult(Activity activity, View v2) {
        // Shares the text currently shown in html_text, followed by a store line. v2 is unused and
        // the method always returns true. If the activity has no html_text view, s is null and
        // getText throws.
        TextView s = (TextView) activity.findViewById(R.id.html_text);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator Biofeedback Contest Result");
        sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                s.getText()
                        + "\n\nGet it on Google Play - https://play.google.com/store/apps/details?id=com.zalvadex.stresslocatorfree");
        activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
        return true;
    }

    /**
     * Same flow as shareResult, but reads html_text_history and uses the history subject and the
     * Pro listing.
     */
    public static boolean shareResultHistory(Activity activity, View v2) {
        TextView s = (TextView) activity.findViewById(R.id.html_text_history);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator History");
        sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                s.getText()
                        + "\n\nGet it on Google Play - https://play.google.com/store/apps/details?id=com.zalvadex.stresslocatorpro");
        activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
        return true;
    }

    /**
     * Updates counter of measure
     */
    public static void updateMeasureCounter(Activity activity) {
        // Passing false applies the XML defaults without overwriting stored values, so the
        // preference file has its keys before it is read.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The new value is one above the in-memory Global.measure_index and is stored as a string;
        // for example, index 4 writes "5". The updated preferences are then passed to
        // Global.updatePreferences.
        int i = Global.measure_index + 1;
        editor.putString("measure_index", Integer.toString(i));
        editor.commit();
        Global.updatePreferences(prefs);
        android.util.Log.d("STLOC-INFO", "index of measure = " + i);
    }

    /**
     * Reads the intent data and returns a key, or "-" when there is no data, the content can't be
     * opened, the format doesn't match or an exception occurs. Each byte is cast to a char, and
     * the text is split on '='. Exactly two parts, with the first containing sl9, yield the second
     * part. For example, "sl9=ABC" returns "ABC", while "sl9=A=B" gives three parts and is
     * rejected. A trailing newline in the file stays on the key.
     */
    public static String readAndStoreKeyFromIntent(Activity activity) {
        android.util.Log.d("STLOC-", "readAndStoreKeyFromIntent SL9 from the file.");
        String key = "-";
        Intent intent = activity.getIntent();
        try {
            if (intent.getData() != null) {
                Uri myUri = intent.getData();
                ContentResolver cr = activity.getContentResolver();
                InputStream is;
                try {
                    is = cr.openInputStream(myUri);
                } catch (FileNotFoundException e) {
                    Toast.makeText(activity.getApplicationContext(), "This file is not supported", Toast.LENGTH_LONG).show();
                    return key;
                }
                StringBuilder buf = new StringBuilder();
                int i = 0;
                try {
                    // read at most 400 characters
                    while (true) {
                        int read = is.read();
                        // The limit is checked after each read, so a 401st byte is consumed but
                        // never appended.
                        if (read == -1 || i >= 400) break;
                        i++;
                        buf.append((char) read);
                    }
                    String text = buf.toString();
                    String[] params = text.split("=");
                    if (params.length == 2 && params[0].contains("sl9")) {
                        key = params[1];
                        Toast.makeText(activity.getApplicationContext(), "Authorization code (" + key + ") has been added", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "This file is not supported " + params[0] + " - " + i + " ," + params.length, Toast.LENGTH_LONG).show();
                        return key;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            android.util.Log.d("STLOC-ERROR", "error reading key");
        }
        return key;
    }

    public static void showCustomDialog(int nameId, int infoId, Activity activity) {
        // Delegates with a null nameT, so the title comes from the nameId resource.
        showCustomDialog(nameId, infoId, activity, null);
    }


    /**
     * Displays a dialog offering the Pro version of the application.
     *
     * @param nameId the name identifier
     * @param infoId the info identifier
     */
    public static void showCustomDialog(int nameId, int infoId,
                                        Activity activity, String nameT) {

        // When nameT is given it replaces the nameId title. An infoId of 0 hides the info text but
        // keeps its space, because INVISIBLE is used rather than GONE.
        final Dialog dialog = new Dialog(activity, R.style.popup_theme);
        dialog.setContentView(R.layout.charts_dialog_buypro);
        if (nameT == null) {
            dialog.setTitle(nameId);
        } else {
            dialog.setTitle(nameT);
        }
        TextView text = (TextView) dialog.findViewById(R.id.textDownload);
        if (infoId != 0) {
            text.setText(infoId);
        } else {
            text.setVisibility(View.INVISIBLE);
        }
        text.setTextColor(Color.WHITE);

        Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // One listener serves both the image button and the shop button: it opens the Pro
        // version's store page and then dismisses the dialog.
        View.OnClickListener oc = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.zalvadex.stresslocatorpro"));
                activity.startActivity(browserIntent);
                dialog.dismiss();
            }
        };
        // these buttons open the Pro version in the store
        ImageButton dialogButton2 = (ImageButton) dialog.findViewById(R.id.proImageButton1);
        dialogButton2.setVisibility(View.VISIBLE);
        dialogButton2.setOnClickListener(oc);
        Button dialogButton3 = (Button) dialog.findViewById(R.id.DialogButtonEshop);
        dialogButton3.setVisibility(View.VISIBLE);
        dialogButton3.setOnClickListener(oc);

        dialog.show();
    }


    /**
     * Displays the contest result; the first line of the text is the position.
     *
     * @param infoId the result text
     */
    public static void showResultDialog(String infoId,
                                        final Activity activity) {
        // The text before the first newline is parsed as the finishing position; for example,
        // "2\nYou scored" gives 2. A non-numeric first line, or text without a newline (where
        // substring gets -1), leaves pos at -1.
        int pos = -1;
        try {
            pos = Integer.parseInt(infoId.substring(0, infoId.indexOf('\n')).trim());
        } catch (Exception e) {
            // position stays -1
        }
        final Dialog dialog = new Dialog(activity, R.style.popup_theme);
        dialog.setContentView(R.layout.charts_dialog_contest_result);

        // The hh field is a 12-hour clock with no AM/PM marker, so 14:05 is shown as 02:05.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "dd/M/yyyy hh:mm");
        TextView textT = (TextView) dialog.findViewById(R.id.texttimestamp);
        textT.setText(sdf.format(new Date()));

        TextView text = (TextView) dialog.findViewById(R.id.textDownload);
        // The body starts at the newline itself, so the shown text begins with that line break.
        text.setText(infoId.substring(infoId.indexOf('\n')));
        ImageView im = (ImageView) dialog.findViewById(R.id.medal);
        // Positions 1 to 3 get their medal image; any other value, including -1 from a failed
        // parse, hides the medal.
        switch (pos) {
            case 1:
                im.setImageResource(R.drawable.position1);
                break;
            case 2:
                im.setImageResource(R.drawable.position2);
                break;
            case 3:
                im.setImageResource(R.drawable.position3);
                break;
            default:
                im.setVisibility(View.INVISIBLE);
        }

        Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        Button shareButton = (Button) dialog.findViewById(R.id.DialogButtonShare);
        // if button is clicked, share a snapshot of the result
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the dialog's own graphlayout rather than the activity's charts, by
                // passing it as the explicit third argument.
                Tools.snapAndShare(activity, null, dialog.findViewById(R.id.graphlayout));
            }
        });
        dialog.show();
    }


    public static boolean isValidEmail(final String email) {

        Pattern pattern;
        Matcher matcher;

        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();

    }

    /**
     * sends the raw file that contains RR intervals
     *
     * @param activity the activity
     */
    public static void sendRRData(IOxiData oxiData, Activity activity) {

        // Does nothing for null data or when no RR lines have been counted.
        if (oxiData == null) return;

        Log.d("STLOC-RR", "sendRRData - oxiData.rrLines = " + oxiData.getRRLines());

        if (oxiData.getRRLines() == 0) return;
        // The counter is reset before sending, so a repeat call with no new lines returns early
        // even if this send fails.
        oxiData.setRRLines(0);
        try {
            final Intent EmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            EmailIntent.setType("text/plain");
            EmailIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator - RR intervals");
            EmailIntent.putExtra(Intent.EXTRA_TEXT, "Please add your comment here: ");

            File f = new File(oxiData.getRRLogFilename());
            Uri u1 = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                u1 = FileProvider.getUriForFile(
                        activity,
                        activity.getResources().getString(R.string.authority),
                        f);
            } else {
                u1 = Uri.parse("file://" + f.getAbsolutePath());
            }
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(u1);

            EmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            activity.startActivity(Intent.createChooser(EmailIntent, "Send options"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
