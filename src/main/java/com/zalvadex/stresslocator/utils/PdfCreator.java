/*
 * Draws the app's assessment and training reports onto Android PdfDocument pages and saves each
 * one as a fixed-name PDF in a PDFSample folder under external storage, returning the file's
 * absolute path or null. Every public create*ReportPDF method follows the same route: start a
 * page, draw a header with createHeader or createTwoLineHeader, optionally add a results table and
 * explanation text, draw createFooter, finish the page, then write and close the document.
 * insertTable builds a TableData grid from header labels and value rows, colours the value cells
 * through HrvTools.colorOfReference, and passes the grid to addBgToTable, createTable and
 * addDataToTable, which draw it transposed. The static Typeface tf is shared state: the header
 * methods reload it from assets and later drawing code reads it. The activity part only renders
 * one page of a fixed PDF into an ImageView.
 */
package com.zalvadex.stresslocator.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvadex.stresslocatorhrv.model.HrvTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds static report builders and one instance method, render; the builders need a Context for
 * assets but no activity instance.
 */
public class PdfCreator extends AppCompatActivity {
    private Button openPDF;
    int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;
    /**
     * Zero-based page index handed to PdfRenderer.openPage; render clamps it to 0..pageCount-1
     * before use, so the starting value 1 shows the second page of a multi-page file and index 0
     * of a one-page file.
     */
    private int currentPage = 1;
    /**
     * Target of render: its current width and height size the bitmap, so it must already be laid
     * out, and its image matrix is used as the render transform.
     */
    private ImageView imageView;

    /**
     * Shared asset font: createHeader and createTwoLineHeader reload it from fonts/arial.ttf on
     * every call, and the builders read it afterwards for bold and regular text. Before any header
     * call it is null, and Typeface.create(null, style) then uses the default family.
     */
    static Typeface tf;
    /**
     * Page size in PostScript points (1/72 inch), as PdfDocument expects; width exceeds height, so
     * these pages are landscape. createHeader and createFooter take their positions from the
     * canvas they are given, not from these constants.
     */
    private static final int A4_WIDTH = 892;
    private static final int A4_HEIGHT = 595;

    /**
     * Builds the one-page report, writes it to <external storage>/PDFSample/RTReport.pdf and
     * returns that path, or null when the file can't be opened or written. So do the other
     * create*ReportPDF methods with their own file names.
     */
    public static String createRTReportPDF(String surname, String gender,
                                           String code, String email, String age, Context ctx,
                                           String[] header, ArrayList<String[]> lines) {
        // Each builder owns its own PdfDocument and closes it on every exit path, including both
        // failure returns below.
        PdfDocument pd = new PdfDocument();

        // Create new page
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        // PdfDocument allows one open page at a time; a page must be finished with finishPage
        // before the next startPage and before writeTo, which is why every builder finishes each
        // page before starting another or saving.
        PdfDocument.Page page = pd.startPage(pi);
        // All drawing below goes to this canvas, whose origin is the page's top-left corner; the y
        // given to drawText is a text baseline.
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        // Runs before the bold line below because it reloads tf, which that line reads.
        createHeader(canvas, "Relaxation Training Report", surname, gender,
                code, age, email, ctx);

        // below the user fields at baselines 120 and 140
        insertTable(age, header, lines, canvas, 170, 45);

        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
        // Drawn at the default text size of this fresh Paint, at baseline 400, below a table that
        // starts at 170; its left edge matches the table's left of 45.
        canvas.drawText("For detailed explanations of the results please refer to the “Result Guide” in the “Information” section  ", 45f, 400f, paint);

        // createFooter puts its baseline 50 points above the canvas bottom, so on this 595-high
        // page it lands at 545.
        createFooter(canvas);

        // finish page
        pd.finishPage(page);
        // The folder and file steps below have the same shape in every create*ReportPDF method;
        // only the file name changes.
        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        // mkdir creates only this last folder and its result is not checked; if the folder still
        // doesn't exist, opening the FileOutputStream below throws and the method returns null.
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        // The trailing slash makes no difference to File(parent, child), which joins the two with
        // a separator either way.
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        File file = new File(targetPdf, "RTReport" + ".pdf");
        // A failed createNewFile is only logged; the method goes on and lets the FileOutputStream
        // open decide whether writing is possible.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        // The path is taken before writing.
        String RTPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            // FileOutputStream truncates an existing file, so each call replaces the previous
            // RTReport.pdf rather than adding to it.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            // writeTo serialises every finished page; an IOException here leaves an empty or
            // partly written file on disk and makes the method return null.
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        // Closing frees the document's native resources; the document can't be drawn to or written
        // again afterwards.
        pd.close();
        // The path is returned only when the file was written; otherwise null.
        return RTPdfPath;
    }

    /**
     * Two-page report: page one holds only the title header, user fields and footer; page two
     * holds the results table at top 100 and seven explanation lines. It saves RFTReport.pdf and
     * returns the path or null the same way createRTReportPDF does.
     */
    public static String createRFTReportPDF(String surname, String gender,
                                            String code, String email, String age, Context ctx,
                                            String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();

        // Create new page
        // Page 1 is 720 high and page 2 is 800, so they differ from A4_HEIGHT and from each other;
        // createFooter places its line from each canvas's own height.
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, 720, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        createHeader(canvas,"Resonant Frequency Test Report", surname, gender,
                code, age, email, ctx);

        // Only page one gets a footer; page two is finished without createFooter.
        createFooter(canvas);

        // finish page
        pd.finishPage(page);

        // Create new page
        pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, 800, 2).create();

        // Page two draws no header, so this is the only load of tf for its text; it gives the same
        // asset font that createHeader loaded for page one.
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        page = pd.startPage(pi);
        canvas = page.getCanvas();
        // With no header on this page the table can start higher, at y 100, than the 170 used
        // below a header.
        insertTable(age, header, lines, canvas, 100, 45);

        // Only the typeface is set; the text size stays at Paint's default for all seven lines.
        paint.setTypeface(tf);
        String text = "This chart tracks the impact of breathing at different paces on your heart rate variability (SDNN),\n" +
                "Engagement index (MF/LF) & mid frequency (MF).\n" +
                "The pace of breathing that is accompanied by the highest SDNN is selected as training pace\n" +
                " for 200 training minutes of Engagement Training.\n" +
                "Your current personal optimal breathing pace for your Engagement Training is re-assessed every 200 training minutes.\n" +
                "SDNN is a measure for optimal rhythm, flexibility and adaptability of the autonomic nervous system.\n" +
                "SDNN is also a key predictor for emotional and physical health and performance.";
        // split keeps empty pieces between two newlines but drops trailing empty ones; this text
        // has neither, so each of the seven pieces is one drawn line.
        String[] lines2 = text.split("\n");
        for (int i = 0; i < lines2.length; i++) {
            canvas.drawText(lines2[i], 45f, 400f + i * paint.getTextSize() + 5, paint);
        }

        // finish page
        pd.finishPage(page);
        // Saving follows createRTReportPDF step by step and writes RFTReport.pdf.
        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        File file = new File(targetPdf, "RFTReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String RFTPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return RFTPdfPath;
    }

    /**
     * Maps an exact table label to the plain-language name drawn beside it in the table's first
     * column. Matching is exact, so the range text, units and trailing spaces must be identical to
     * a case label. Any other label yields an empty string.
     */
    public static String returnTranslation(String field)
    {
        // Logs every label that is looked up at debug level, which shows when a label fails to
        // match because of a trailing space or different range text.
        Log.d("returnTranslation",field);
        switch (field)
        {
            // Labels with reference ranges keep them, written with a decimal comma as in
            // "1,3-4,8"; the plain variants further down cover the same measures without a range.
            case "HR [bpm] (49-82)":
                return "Heart Rate";
            case "SDNN [ms] (21-91)":
                return "Heart Rate Variability";
            case "VLF [ms²] ":
                return "Autonomic vitality";
            case "LF [ms²] (193-1009)":
                return "Strain / Mobilisation";
            case "MF [ms²] ":
                return "Engagement / Flow";
            case "HF [ms²] (82-3630)":
                return "Recovery / Relaxation";
            case "LF/HF [-] (1,3-4,8)":
                return "Autonomic balance*";
            case "MF/LF [%] ":
                return "Engagement Ratio";
            case "HF/(LF+HF) [%] ":
                return "Relaxation ratio";
            case "HR [bpm]":
                return "Heart rate";
            case "SDNN [ms]":
                return "Heart rate variability";
            case "MF [ms²]":
                return "Engagement / Flow";
            case "MF/LF [%]":
                return "Engagement Ratio";
        }
        // An empty string rather than null means addDataToTable stores a non-null line2 for every
        // label and draws it, so an unmatched label shows no translation.
        return "";
    }

    /**
     * A square 720 × 720 first page with header, black-only table and footer, then a 720 × 800
     * second page holding only the seven explanation lines, saved as RFAReport.pdf.
     */
    public static String createRFAReportPDF(String surname, String gender,
                                            String code, String email, String age, Context ctx,
                                            String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();

        // Create new page
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(720, 720, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        createHeader(canvas,"Resonant Frequency Assessment Report", surname, gender,
                code, age, email, ctx);

        // Left edge 10 keeps a table of up to 700 points width inside the 720-wide page; blackOnly
        // gives every data cell a white background, whatever its reference range.
        insertTable(age, header, lines, canvas, 170, 10,true);
        createFooter(canvas);

        // finish page
        pd.finishPage(page);

        // Create new page
        pi = new PdfDocument.PageInfo.Builder(720, 800, 2).create();

        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        // Page two gets no header and no footer; the explanation lines are its only content.
        page = pd.startPage(pi);
        canvas = page.getCanvas();

        paint.setTypeface(tf);
        String text = "This chart tracks the impact of breathing at different paces on your heart rate variability (SDNN),\n" +
                "Engagement index (MF/LF) & mid frequency (MF).\n" +
                "The pace of breathing that is accompanied by the highest SDNN is selected as training pace\n" +
                " for 200 training minutes of Engagement Training.\n" +
                "Your current personal optimal breathing pace for your Engagement Training is re-assessed every 200 training minutes.\n" +
                "SDNN is a measure for optimal rhythm, flexibility and adaptability of the autonomic nervous system.\n" +
                "SDNN is also a key predictor for emotional and physical health and performance.";
        String[] lines2 = text.split("\n");
        for (int i = 0; i < lines2.length; i++) {
            canvas.drawText(lines2[i], 45f, 400f + i * paint.getTextSize() + 5, paint);
        }

        // finish page
        pd.finishPage(page);
        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as RFAReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "RFAReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String RFAPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return RFAPdfPath;
    }

    /**
     * One-page report with header, a black-only results table, a two-line intro, a bold lead-in
     * and a block of explanation lines whose last line is bold, saved as ETReport.pdf.
     */
    public static String createETReportPDF(String surname, String gender,
                                           String code, String email, String age, Context ctx,
                                           String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();

        // Create new page
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = pd.startPage(pi);


        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        createHeader(canvas, "Engagement Training Report", surname, gender,
                code, age, email, ctx);

        // blackOnly forces white cell backgrounds, so this report applies no reference-range
        // colouring.
        insertTable(age, header, lines, canvas, 170, 50, true);

        // This Paint has no typeface yet, so the intro uses the default family; the second intro
        // line sits one text size plus one point below the first.
        canvas.drawText("The training helps to increase the Engagement Ratio MF/LF and MF over time. This leads to an improvement of emotional and physical health potential", 50f, 325f, paint);
        canvas.drawText("and the capacity to perform well under pressure in most people.", 50f, 325f + paint.getTextSize() + 1, paint);
        // The bold tf comes from the createHeader call above; the regular tf set right after
        // applies to the paragraph loop.
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
        canvas.drawText("The Engagement Training Report tracks the effect of your training sessions on your physiology:", 50f, 350f, paint);
        paint.setTypeface(tf);

        String text = "SDNN – measures the variation of the pace of the heart; the heart beat’s rhythmic speeding up and slowing down. It reflects\n" +
                "the overall autonomic activity on\n" +
                "the heart and is a measure for the flexibility, adaptability and youthfulness of your body. It can therefore also indicate\n" +
                "the capacity to draw on your physiology for peak performance.\n" +
                "\n" +
                "MF/LF – relationship between MF mid-frequency (engagement) and LF low frequency (strain). When practicing Engagement \n" +
                "Training, performing an engaging activity and/or experiencing positive emotions, the MF/LF rises. MF may be predominantly vagal;\n" +
                "in contrast the non-MF part of LF is predominantly sympathetic. MF/LF is increased when a person\n" +
                "experiences stimulating positive emotions such as enthusiasm, passion, empathy, compassion, appreciation or gratitude. It is \n" +
                "also increased when one is actively engaged or in a sustained peak performance state (flow).\n" +
                "\n" +
                "For detailed explanation of the results, please refer to the ‘Information’ Section in the ‘Result Guide’.";

        // The empty strings between paragraphs stay in the array and are drawn as blank lines,
        // which leaves a gap of one line height.
        String[] lines2 = text.split("\n");
        for (int i = 0; i < lines2.length; i++) {
            // Only the last line, the pointer to the result guide, switches to bold; the earlier
            // lines keep the regular tf.
            if (i == lines2.length - 1) {
                paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
            }
            // Baseline is 370 + i × textSize + 5, which starts just below the bold lead-in at 350.
            canvas.drawText(lines2[i], 50f, 370 + i * paint.getTextSize() + 5, paint);
        }

        createFooter(canvas);

        // finish page
        pd.finishPage(page);
        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as ETReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "ETReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String ETPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return ETPdfPath;
    }

    /**
     * Shorthand that colours the value cells from reference ranges, with blackOnly false.
     */
    private static void insertTable(String age, String[] header,
                                    ArrayList<String[]> lines, Canvas canvas, int top, int left) {
        insertTable(age, header, lines, canvas, top, left, false);
    }

    /**
     * Builds a TableData grid of header labels and up to five value rows, picks a background
     * colour for each value cell, then draws fills, grid lines and text in that order. The grid is
     * indexed [label][row] and drawn transposed: each header label becomes a drawn row and each
     * entry of lines becomes a drawn column, so every line array is read position by position
     * against header.
     */
    private static void insertTable(String age, String[] header,
                                    ArrayList<String[]> lines, Canvas canvas, int top, int left,boolean blackOnly) {
        // A null list draws nothing at all, not even the labels; an empty list still draws the
        // label column.
        if (lines == null) return;
        // One extra row holds the labels; 3 value lines give 4, while 8 lines are cut to 6, so
        // only the first 5 lines are shown.
        int rowCount = (lines.size() + 1);
        if (rowCount > 6) {
            rowCount = 6; //max number of rows
        }

        // The first index follows header and the second the rows, with row 0 holding the labels;
        // addBgToTable and addDataToTable read the grid in this [label][row] order.
        TableData[][] table = new TableData[header.length][rowCount];

        for (int i = 0; i < rowCount; i++)
        {
            for (int j = 0; j < header.length; j++)
            {
                // Every cell gets a fresh TableData, so each has line1, line2 and color fields
                // even when it stays empty.
                table[j][i] = new TableData();
                if  (i == 0) //column headers
                {
                    if (j < header.length ) table[j][i].line1 = header[j];
                    else table[j][i].line1 = "";
                }
                else
                {
                    // The first test always holds because i stays below rowCount; the effective
                    // limit is the length of the first line, and positions past it get an empty
                    // cell.
                    if (((i-1) < rowCount-1) && j < (lines.get(0).length))
                    { // -1 due to row with headers
                        table[j][i].line1 = lines.get(i-1)[j];
                        Log.d("STLOC-","header[j] = "+header[j]+", lines.get(i - 1)[j] = "+lines.get(i-1)[j] + ", age = "+age);
                        header[j].indexOf(']');
                        try
                        {
                            String value = lines.get(i - 1)[j];
                            // Decimal commas become points and prepareNumber cuts ranges: "1,5"
                            // parses as 1.5 and "28+" as 28, while "-2 to +2" becomes an empty
                            // string and throws NumberFormatException.
                            double valueD = Double.parseDouble(prepareNumber(value.replace(",", ".")));
                            // A non-numeric age throws here as well, so no value cell gets a
                            // reference colour when the age can't be parsed.
                            int userAge =  Integer.parseInt(age);
                            // The label text in header[j] is passed on unchanged, so its exact
                            // wording decides which reference HrvTools applies.
                            int colorCode = HrvTools.colorOfReference(header[j], valueD, userAge);
                            // The colour rules run in order: blackOnly turns any result into
                            // black, a red result becomes a yellow fill, black ends up as a white
                            // fill, and any other colour is used as the fill itself.
                            if(blackOnly) colorCode = Color.BLACK;
                            if (colorCode == Color.RED) colorCode = Color.YELLOW;
                            if (colorCode != Color.BLACK) table[j][i].color = colorCode;
                            else table[j][i].color = Color.WHITE;
                        }
                        catch (NumberFormatException nfe)
                        {
                            // unparsable values keep the default cell colour
                        }
                    }
                    else  table[j][i].line1 = "";
                }
            }
        }

        // background first so the grid lines stay visible; the cell loops use fixed upper bounds
        // and skip the cells past the table
        addBgToTable(table, 30, 13, 100, 20, canvas, left, top);
        // Arguments go in as (labels, rows) to match the transposed layout: header.length bands of
        // 20 points down and rowCount columns across.
        createTable(canvas, left, top, header.length, rowCount);
        // Text is drawn last so it lies over both the fills and the grid lines.
        addDataToTable(table, 30, 13, 100, 20, canvas, left, top);
    }

    /**
     * Reduces a table value to the text before the first "-" or "+", so range bands are compared
     * by their lower bound.
     */
    private static String prepareNumber(String in)
    {
        // cut off the part after a range or "+" sign, e.g. "10-13" -> "10"
        String out;
        // The minus test runs first, so a leading minus yields an empty string: "-5" and "-2 to
        // -12" both become "", which then fails to parse.
        if (in.contains("-"))
        {
            out = in.substring(0,in.indexOf("-"));
            return out;
        }
        else if (in.contains("+"))
        {
            // Reached only when there is no minus; "20+" gives "20".
            out = in.substring(0,in.indexOf("+"));
            return out;
        }
        else return in;
    }

    /**
     * Draws the colour legend and the autonomic-balance footnote at fixed coordinates from
     * baseline 470, between the table and the footer at 545 on a 595-high page. Every width comes
     * from measureText with the bold tf at Paint's default size, so the entries move if the font
     * or size changes.
     */
    private static void insertLegend(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));

        // The widths of the first two legend entries decide where the next entries start on the
        // same baseline.
        Float legG = paint.measureText("GREEN – Good");
        Float legR = paint.measureText("RED – Not good");

        int marginleft = 100, marginTop = 470;
        int verticalShift = 5;
        int legendRedShift = 10;
        int legendBlackShift = 120;
        int footNoteShift = 15;

        canvas.drawText("Legend", marginleft, marginTop, paint);
        paint.setColor(Color.parseColor("#1f9b2d"));
        // All colour entries share one baseline, one text size plus 5 below the heading.
        canvas.drawText("GREEN – Good", marginleft, marginTop + paint.getTextSize() + verticalShift, paint);
        paint.setColor(Color.RED);
        // The red entry starts 10 points after the end of the green one: x = 100 + green width +
        // 10.
        canvas.drawText("RED – Not good", marginleft + legG + legendRedShift, marginTop + paint.getTextSize() + verticalShift, paint);
        paint.setColor(Color.BLACK);
        // x = 120 + green width + red width; unlike the red entry, this adds no marginleft.
        canvas.drawText("BLACK – no reference range", legendBlackShift + legG + legR, marginTop + paint.getTextSize() + verticalShift, paint);

        Float footR = paint.measureText("Strain / Mobilisation: > 4.8");
        Float footY = paint.measureText("Balance: 1.3-4.8");

        // The footnote heading sits two text sizes plus 10 below 470, and its three ranges one
        // more text size plus 5 lower.
        canvas.drawText("*Autonomic balance:", marginleft, marginTop + paint.getTextSize() * 2 + 10, paint);
        canvas.drawText("Recovery / Relaxation: < 1.3", marginleft, marginTop + paint.getTextSize() * 3 + footNoteShift, paint);
        // Same spacing rule as the colour row, measured from footR, the width of the strain entry.
        canvas.drawText("Balance: 1.3-4.8", marginleft + footR + legendRedShift, marginTop + paint.getTextSize() * 3 + footNoteShift, paint);
        canvas.drawText("Strain / Mobilisation: > 4.8", legendBlackShift + footR + footY, marginTop + paint.getTextSize() * 3 + footNoteShift, paint);
    }

    /**
     * Two-page DASS-21 report: page one holds the user's scores and a fixed severity-band
     * reference table, and page two a notice text whose first two lines are red. Both pages sit
     * under a two-line title header. Saved as DASSReport.pdf.
     */
    public static String createDASSReportPDF(String surname,
                                             String gender, String code, String email, String age,
                                             Context ctx, String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        // createTwoLineHeader takes email before age, the reverse of createHeader, so switching
        // between the two needs the arguments reordered.
        createTwoLineHeader(canvas, "Emotional Heath Assessment", "Depression, Anxiety & Stress Scales (DASS-21) Report", surname, gender,
                code, email, age, ctx);
        insertTable(age, header, lines, canvas, 200, 70);

        ArrayList<String[]> lines2;
        // Because tables are drawn transposed, these four labels become the drawn rows and the
        // five bands below become the columns.
        String header2[] = {"DASS", "Depression", "Anxiety", "Stress"};

        lines2 = new ArrayList<String[]>();
        lines2.clear();
        // The band ranges go through insertTable's parsing, so each cell is coloured by its lower
        // bound: "14-20" as 14 and "34+" as 34.
        String[] line = {"Normal", "0-9", "0-7", "0-14"};
        lines2.add(line);
        line = new String[]{"Mild", "10-13", "8-9", "15-18"};
        lines2.add(line);
        line = new String[]{"Moderate", "14-20", "10-14", "19-25"};
        lines2.add(line);
        line = new String[]{"Severe", "21-27", "15-19", "26-33"};
        lines2.add(line);
        // Five bands plus the label row make exactly six, the most insertTable draws; a sixth band
        // would be dropped.
        line = new String[]{"Extremely sev.", "28+", "20+", "34+"};
        lines2.add(line);

        // Top 360 leaves room below the score table; 4 labels × 20 make this table 80 high, and 6
        // columns make it 700 wide, from x 70 to 770.
        insertTable(age, header2, lines2, canvas, 360, 70);

        createFooter(canvas);

        // finish page

        pd.finishPage(page);

        pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 2).create();
        // Reloaded before page two; createTwoLineHeader reloads it again right after.
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        page = pd.startPage(pi);
        canvas = page.getCanvas();
        // Page two repeats the two-line header above the text, which starts at baseline 203.
        createTwoLineHeader(canvas,"Emotional Heath Assessment", "Depression, Anxiety & Stress Scales (DASS-21) Report", surname, gender,
                code,email,age, ctx);

        String text = "If the intensity of your symptoms should be moderate or above, then please consult with your health professional\n" +
                "and/or therapist,\n" +
                "\n" +
                "The DASS-21 has been developed and published by Lovibond, S.H. & Lovibond, P.F. (1995).\u00a0\u00a0Manual for the Depression Anxiety Stress Scales. (2nd.\n" +
                "Ed.)\u00a0\u00a0Sydney: Psychology Foundation.\n" +
                "\n" +
                "Everybody experiences some feelings/thoughts of depression, anxiety and stress to some degree, but if you are experiencing \n" +
                "them frequently and strongly, then you should consider seeking professional help.\n" +
                "\n" +
                "\n" +
                "Automated interpretations can be misleading and potentially dangerous. The test is offered to highlight potential problems and also \n" +
                "to audit progress and the efficacy of interventions on your emotional health. The automated DASS-21 should not be used to \n" +
                "diagnose mental or emotional health problems. This can only be done by a qualified health professional.\n" +
                "\n" +
                "\n" +
                "Should you score symptoms with moderate intensity and above, then interpretation of the DASS-21 should be carried out by \n" +
                "individuals with appropriate training in psychological science, including emotion, psychopathology and assessment.\n" +
                "When the DASS-21 is administered to individuals who have sought professional help, or who are displaying high levels of distress,\n" +
                "interpretation should be carried out by an appropriately qualified health professional such as a clinical psychologist\n" +
                "or medical doctor.\n" +
                "\n" +
                "The automated DASS-21 should not be used with children below the age of 14 years because it is likely that some children\n" +
                "would not fully understand all of the terms used.\n";


        String[] textLines = text.split("\n");
        for (int i = 0; i < textLines.length; i++) {
            // Only indices 0 and 1 are red bold at size 14; from index 2 on, the colour and size
            // go back to black and 12.
            if (i < 2) {
                paint.setColor(Color.RED);
                paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
                paint.setTextSize(14f); //big red text in the first two lines only
            } else {
                paint.setColor(Color.BLACK);
                paint.setTextSize(12f); //rest should fit to one page
            }
            // The baseline uses the current line's size: index 0 at 203, index 1 at 200 + 14 + 3 =
            // 217, index 2 at 200 + 24 + 3 = 227, then 12 apart.
            canvas.drawText(textLines[i], 5f, 200 + i * paint.getTextSize() + 3, paint);
        }

        createFooter(canvas);


        // finish A4 page
        pd.finishPage(page);

        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as DASSReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "DASSReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String DASSPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return DASSPdfPath;
    }

    /**
     * Two-page energy and engagement report: page one holds the user's table and a three-band
     * reference table, and page two wraps nine long paragraphs to the page width. Saved as
     * EEAReport.pdf.
     */
    public static String createEEAReportPDF(String surname,
                                            String gender, String code, String email, String age,
                                            Context ctx, String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        createTwoLineHeader(canvas, "Energy & Engagement Assessment", "Energy, Engagegent", surname, gender,
                code, email, age, ctx);
        insertTable(age, header, lines, canvas, 200, 70);

        ArrayList<String[]> lines2;
        // The empty first label gives the band names a blank heading in the drawn label column.
        String header2[] = {"", "Energy (Vigour)", "Engagement (Dedication)"};

        lines2 = new ArrayList<String[]>();
        lines2.clear();
        // None of these band strings parse: "2 to 12" is not a number and the minus variants are
        // cut to an empty string, so these cells keep TableData's default colour.
        String[] line = {"high", "2 to 12", "2 to 12"};
        lines2.add(line);
        line = new String[]{"average", "-2 to +2", "-2 to +2"};
        lines2.add(line);
        line = new String[]{"low", "-2 to -12", "-2 to -12"};
        lines2.add(line);

        insertTable(age, header2, lines2, canvas, 360, 70);

        createFooter(canvas);

        // finish page

        pd.finishPage(page);

        pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 2).create();
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        page = pd.startPage(pi);
        canvas = page.getCanvas();
        createTwoLineHeader(canvas,"Energy & Engagement Assessment", "Energy, Engagegent", surname, gender,
                code,email,age, ctx);

        String text = "This assessment is based on The Oldenburg Burnout Inventory and uses a 16-item self-reported questionnaire to assess levels of Energy and Engagement. The Oldenburg Burnout Inventory is a validated assessment that has been developed by Professor Evangelia Demerouti, University Utrecht. The test results have strong implications for resilience, performance and productivity.\n" +
                "Prolonged periods of stress can lead to health consequences such as burnout. It is a consequence of being exposed to long term stress. Long term work stress can lead to an accumulation of feelings of fatigue and to distance towards work. Fatigue and distance are often accompanied by poor concentration or attention and enhanced emotional reactions (irritation or frustration). The individual is no longer able and motivated to do his/her work successfully.\n" +
                "Burnout prevention and treatment need to be addressed from several angles: via the work environment; but also by reducing the negative impact of stress/tension and activating recovery and building coping mechanism and emotional resilience.\n" +
                "The two core components of the burnout syndrome are emotional exhaustion and disengagement. These are the two key elements of Oldenburg Burnout Inventory’s two factor structure.\n" +
                "1. Exhaustion is defined as a consequence of intensive physical, affective and cognitive strain that is a long-term consequence of exposure to job demands.\n" +
                "2. Disengagement is defined as distancing of an individual from their work\n" +
                "The counteracting, resilience creating factors against burnout are Energy (Vigour) and Engagement (Dedication). Energy (Vigour) counteracts Exhaustion and Engagement (Dedication) counteracts Disengagement.\n" +
                "With the Oldenburg Burnout Inventory, we assess levels Energy (Vigour) and Engagement (Dedication). This is particularly important as it will help us to recommend the appropriate training for you. Low levels of energy or vigour and risk of emotional exhaustion are best improved with the help of one of the two relaxation trainings (AT or PMR).\n" +
                "Low levels of engagement or dedication are best treated with the Engagement Training.\n";

        String[] textLines = text.split("\n");
        // Each paragraph is wider than the page, so it is wrapped to the page width and the next
        // one starts below its last line.
        float y = 190;
        for (int i = 0; i < textLines.length; i++) {
            // The first two paragraphs are red bold at size 14, the rest black at 12.
            if (i < 2) {
                paint.setColor(Color.RED);
                paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
                paint.setTextSize(14f); //big red text in the first two lines only
            } else {
                paint.setColor(Color.BLACK);
                paint.setTextSize(12f); //rest should fit to one page
            }
            // Wrapped to the canvas width minus 10 (882 on this page), with spacing multiplier 1,
            // no extra spacing and no font padding; new TextPaint(paint) copies the paint, so the
            // layout keeps this paragraph's colour and size.
            StaticLayout paragraph = new StaticLayout(textLines[i], new TextPaint(paint), canvas.getWidth() - 10,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // StaticLayout draws from its own top-left at the origin, so the canvas is moved to
            // (5, y) and then restored, leaving later drawing, the footer included, in page
            // coordinates.
            canvas.save();
            canvas.translate(5f, y);
            paragraph.draw(canvas);
            canvas.restore();
            // The next paragraph starts right below this one's full wrapped height; no blank line
            // is added between paragraphs.
            y += paragraph.getHeight();
        }

        createFooter(canvas);


        // finish A4 page
        pd.finishPage(page);

        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as EEAReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "EEAReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String EEAPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return EEAPdfPath;
    }

    /**
     * Two-page autonomic health report: page one has the header, a colour-coded results table and
     * the legend, and page two a centred title and a long notice text. Saved as AHAReport.pdf.
     */
    public static String createAHAReportPDF(String surname,
                                            String gender, String code, String email, String age,
                                            Context ctx, String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        createHeader(canvas, "Autonomic Health Assessment", surname, gender,
                code, age, email, ctx);
        // Colours come from reference ranges here, unlike in the blackOnly reports, which is why
        // insertLegend follows to explain them.
        insertTable(age, header, lines, canvas, 200, 10);
        // The legend starts at baseline 470, so the table above must end before it: with top 200
        // and 20 points per label, 13 labels end at 460.
        insertLegend(canvas);


        createFooter(canvas);

        // finish page

        pd.finishPage(page);

        pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 2).create();
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        page = pd.startPage(pi);
        canvas = page.getCanvas();

        String text = "For detailed explanations of the results please refer to the “Result Guide” in the “Information” section\n" +
                "\n" +
                "THE ABOVE OUTLINED FACTORS CAN BE SIGNIFICANTLY IMPROVED THROUGH LIFE STYLE CHANGES,\n" +
                "EMOTIONAL MANAGEMENT EXERCISES, ENGAGEMENT, ATTENTIVENESS & RELAXATION TRAINING AND/OR OTHER\n" +
                "THERAPEUTIC INTERVENTION.\n" +
                "\n" +
                "This App is not a diagnostic tool. It is intended to audit health and wellbeing; the impact of interventions; and may supplement\n" +
                "clinical decision making.\n" +
                "\n" +
                "The purpose of this Autonomic Health Assessment is to provide information about your wellbeing, health potential and health risk;\n" +
                "and performance.\n" +
                "\n" +
                "This assessment is not intended to replace the relationship you have with your various healthcare providers. No medical advice\n" +
                "is given or implied in this App. The results and scores are not substitutes for visiting your doctor. We assume no responsibility\n" +
                "for how you use the information provided in this report. Please contact a qualified health professional, if you are concerned about\n" +
                "your health. You should always notify a qualified health professional prior to starting any new treatment or with any questions you\n" +
                "may have about your medical condition. This assessment is designed for clients age 18 years or older. It is not intended for children.\n" +
                "\n" +
                "All reports have been produced without any medical information. The autonomic data is best interpreted in the context of the\n" +
                "medical and psychological history and any clinical diagnosis, if such should exist.\n" +
                "Any interpretation of the autonomic data may have to be complemented by other health assessments that rule out other medical or\n" +
                " psychological problems including, but not limited to, anaemia, under- and over-function of the thyroid, and mental health problems.\n" +
                "Reports should be interpreted in the context of these basic health assessments.\n" +
                "It is advised to consult a health professional or therapist in the case of suspected physical or mental illness and also in case of\n" +
                "autonomic assessments, that indicate results that deviate from the healthy statistical norm to rule out any current underlying health\n" +
                "problems.\n" +
                "\n" +
                "Recommendations:\n" +
                "It may be important to rule out any significant health concerns. A standard blood screen, including FBC, PV, TFT, Ferritin, U&Es,\n" +
                "Calcium, intracellular magnesium, suprarenal activity (DHEA, Cortisol) and Vitamin D3 may be indicated. Please discuss this with\n" +
                "your health professional, if appropriate.\n" +
                "\n" +
                "The Autonomic Health Assessment is an advanced assessment of the autonomic nervous system. The interpretation of the results\n" +
                "and the recommended interventions are based on international comparison data from clinical research and more than five years of\n" +
                "clinical experience of the developer of the app.";

        String[] lines2 = text.split("\n");
        // Loaded before the loop because this page has no header call to load it.
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        for (int i = 0; i < lines2.length; i++) {
            // Indices 0 to 6 are bold: the result-guide pointer, the capitalised paragraph with
            // the blank lines around it, and the not-a-diagnostic-tool line. The rest use the
            // regular face.
            if (i < 7) {
                paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
            } else paint.setTypeface(tf);
            // Baselines are 80 + i × textSize + 5 at Paint's default size.
            canvas.drawText(lines2[i], 45f, 80 + i * paint.getTextSize() + 5, paint);
        }
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
        // CENTER alignment makes the x given below the text's midpoint, so half the canvas width
        // centres the title; it is set after the loop, so the body text stays left-aligned.
        paint.setTextAlign(Paint.Align.CENTER);
        // Baseline 45 puts the title above the body, which starts at 85.
        canvas.drawText("Autonomic Health Assessment", canvas.getWidth() / 2, 45f, paint);

        createFooter(canvas);


        // finish A4 page
        pd.finishPage(page);

        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as AHAReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "AHAReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String AHAPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return AHAPdfPath;
    }

    /**
     * One-page attentiveness training report with header, a reference-coloured table at top 180
     * and a bold pointer line, saved as ATReport.pdf.
     */
    public static String createATReportPDF(String surname, String gender,
                                           String code, String email, String age, Context ctx,
                                           String[] header, ArrayList<String[]> lines) {
        PdfDocument pd = new PdfDocument();

        // Create new page
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        // The font is loaded here into a local rather than taken from tf; the bold variant
        // replaces it at once, so the pointer line below is bold.
        Typeface tfN = Typeface.createFromAsset(ctx.getAssets(), "fonts/arial.ttf");
        paint.setTypeface(tfN);
        Typeface tfB = Typeface.create(tfN, Typeface.BOLD);
        paint.setTypeface(tfB);

        createHeader(canvas, "Attentiveness Training Report", surname, gender,
                code, age, email, ctx);

        insertTable(age, header, lines, canvas, 180, 50);

        // Baseline 500 leaves the table room for up to 16 labels, since 180 + 16 × 20 = 500.
        canvas.drawText("For detailed explanations of the results please refer to the \"Result Guide\" in the \"Information\" section", 53f, 500f, paint);

        createFooter(canvas);

        // finish page
        pd.finishPage(page);
        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as ATReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "ATReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String ATPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return ATPdfPath;
    }

    /**
     * Header variant with two centred title lines, the logo, a blue box and user fields in three
     * columns at x 53, 300 and 500 on baselines 120 and 140. Its argument order puts email before
     * age, unlike createHeader. Like createHeader, it reloads tf from assets.
     */
    static void createTwoLineHeader(Canvas canvas, String textFirstLine, String textSecondLine, String userName, String gender, String patientCode,
                                    String email, String age, Context ctx) {
        tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/arial.ttf");
        Paint paint = new Paint();
        PdfDocument pd = new PdfDocument();

        int height = 1080;
        int width = 720;

        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(width, height, 1).create();

        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
        pd.startPage(pi);

        Rect bounds = new Rect();
        canvas.getClipBounds(bounds);

        // CENTER alignment makes headX the midpoint, so both title lines are centred on the canvas
        // without measuring them.
        paint.setTextAlign(Paint.Align.CENTER);
        int headX = canvas.getWidth() / 2;
        int headY = 80;
        canvas.drawText(textFirstLine, headX, headY, paint);

        // The second title line sits one text size plus 10 below the first, at Paint's default
        // size, since only the typeface has changed.
        canvas.drawText(textSecondLine, headX, headY + paint.getTextSize() + 10, paint);

        // Load the logo
        InputStream imgIS = null;
        try {
            // A missing or unreadable logo asset only prints the IOException; the rest of the
            // header is still drawn.
            imgIS = ctx.getAssets().open("img/sl_icon_pro.png");
            Bitmap bmp = BitmapFactory.decodeStream(imgIS);
            // Integer division shrinks each side to a twelfth; a 600 × 300 image becomes 50 × 25,
            // drawn with its top-left corner at (53, 60).
            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 12, bmp.getHeight() / 12, false);
            canvas.drawBitmap(newBmp, 53, 60, paint);

        } catch (IOException e) {
            e.printStackTrace();
        }
        paint.setColor(Color.GRAY);

        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);

        paint.setTextAlign(Paint.Align.CENTER);

        // The box uses the local width 720 rather than the canvas width, so on every page size it
        // spans x 50 to 670 and y 109 to 150, framing the field baselines 120 and 140.
        int recLL = 50;
        int recLT = 109;
        int recBR = width - 50;
        int recBT = 150;
        canvas.drawRect(new Rect(recLL, recLT, recBR, recBT), paint);

        paint.setTextAlign(Paint.Align.LEFT);
        // Fixed columns for label and value pairs; each value starts at its column plus the
        // measured width of its label.
        int txtX0 = 53;
        int txtX1 = 300;
        int txtX2 = 500;
        canvas.getClipBounds(bounds);
        int txtY0 = 120;
        int txtY1 = 140;

        paint.setStyle(Paint.Style.FILL);
        // The paint is switched back to fill and set to size 10 before any field text is drawn.
        paint.setTextSize(10f);
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
        // The label is measured at the final size and bold face, so the value follows directly
        // after it.
        float id_wi = paint.measureText("Surname / Code: ");

        canvas.drawText("Surname / Code: ", txtX0, txtY0, paint);
        // A negative skew slants the value to the right like italics; it is reset after the name
        // so the gender line stays upright.
        paint.setTextSkewX(-.25f);
        canvas.drawText(userName, txtX0 + id_wi, txtY0, paint);
        paint.setTextSkewX(0);

        float sex_wi = paint.measureText("Gender: ");
        canvas.drawText("Gender: ", txtX0, txtY1, paint);
        canvas.drawText(gender, txtX0 + sex_wi, txtY1, paint);

        // The empty label measures 0, so the code value starts exactly at x 300.
        float em_wi = paint.measureText("");
        canvas.drawText("", txtX1, txtY0, paint);
        paint.setTextSkewX(-.25f);
        canvas.drawText(patientCode, txtX1 + em_wi, txtY0, paint);
        paint.setTextSkewX(0);

        float acc_wi = paint.measureText("Age: ");
        canvas.drawText("Age: ", txtX1, txtY1, paint);
        canvas.drawText(age, txtX1 + acc_wi, txtY1, paint);

        // The skew stays on from here, so both the email label and its value are slanted.
        paint.setTextSkewX(-.25f);
        float E_wi = paint.measureText("Email: ");
        canvas.drawText("Email: ", txtX2, txtY0, paint);
        canvas.drawText(email, txtX2 + E_wi, txtY0, paint);
    }

    /**
     * Draws the centred title, the logo and three columns of user fields (x = 53, 400 and 192
     * before the right edge) on two baselines (120, 140). It reloads the shared tf, which callers
     * read afterwards.
     */
    static void createHeader(Canvas canvas, String textHead, String userName, String gender, String patientCode,
                             String age, String email, Context ctx) {
        tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/arial.ttf");
        Paint paint = new Paint();
        PdfDocument pd = new PdfDocument();

        int height = A4_HEIGHT;
        int width = A4_WIDTH;

        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(width, height, 1).create();
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));

        pd.startPage(pi);

        InputStream imgIS = null;
        try {
            // Same 1/12-scaled logo at (53, 60) as in createTwoLineHeader; an IOException only
            // leaves it out.
            imgIS = ctx.getAssets().open("img/sl_icon_pro.png");
            Bitmap bmp = BitmapFactory.decodeStream(imgIS);

            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 12, bmp.getHeight() / 12, false);
            canvas.drawBitmap(newBmp, 53, 60, paint);

        } catch (IOException e) {
            e.printStackTrace();
        }
        paint.setColor(Color.GRAY);

        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);

        paint.setTextAlign(Paint.Align.CENTER);
        // Positions from here on use the actual canvas width, so the title and the age column
        // adapt to the 720-wide and 892-wide pages.
        width = canvas.getWidth();
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds2 = new Rect();

        canvas.getClipBounds(bounds2);

        // centre the title horizontally on the page
        paint.getTextBounds(textHead, 0, textHead.length(), bounds2);
        float headX = (width / 2f) - (bounds2.width() / 2f) - bounds2.left;

        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(10f);
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));

        // Title baseline 89 at size 10 bold, above the field rows at 120 and 140.
        canvas.drawText(textHead, headX, 89, paint);

        int txtX0 = 53;
        int txtX1 = 400;
        // 700 on the 892-wide pages, 528 on the 720-wide one, so the age stays on the page
        int txtX2 = width - 192;
        int txtY0 = 120;
        int txtY1 = 140;

        float id_wi = paint.measureText("Surname / Code: ");

        canvas.drawText("Surname / Code: ", txtX0, txtY0, paint);
        paint.setTextSkewX(-.25f);
        canvas.drawText(userName, txtX0 + id_wi, txtY0, paint);
        paint.setTextSkewX(0);

        float sex_wi = paint.measureText("Gender: ");
        canvas.drawText("Gender: ", txtX0, txtY1, paint);
        canvas.drawText(gender, txtX0 + sex_wi, txtY1, paint);

        // measureText("") is 0, so the code is drawn right at x 400, above the email line.
        float em_wi = paint.measureText("");
        canvas.drawText("", txtX1, txtY0, paint);
        paint.setTextSkewX(-.25f);
        canvas.drawText(patientCode, txtX1 + em_wi, txtY0, paint);
        paint.setTextSkewX(0);

        float E_wi = paint.measureText("Email: ");
        canvas.drawText("Email: ", txtX1, txtY1, paint);
        canvas.drawText(email, txtX1 + E_wi, txtY1, paint);

        // The skew is left on, so the age label and value are both slanted.
        paint.setTextSkewX(-.25f);
        float acc_wi = paint.measureText("Age: ");
        canvas.drawText("Age: ", txtX2, txtY0, paint);
        canvas.drawText(age, txtX2 + acc_wi, txtY0, paint);
    }

    /**
     * Draws the grid for insertTable's transposed layout: lineNumber is the number of labels,
     * drawn as 20-point rows, and colNumber the number of table rows, drawn as 100-point columns
     * after a 200-point label column.
     */
    private static void createTable(Canvas canvas, int left, int top, int lineNumber, int colNumber) {
        Paint paint = new Paint();
        // the first lines are drawn bold
        int hlineBold = 3;

        // Total width, in which the label column counts double; 4 columns give (4 + 1) × 100 =
        // 500.
        int hlineSize = (colNumber + 1) * 100;
        // Total height; 4 labels give 80.
        int vlineSize = lineNumber * 20;

        //horizontal lines
        for (int i = 0; i < lineNumber + 1; i++) {
            // Lines with index 0, 1 and 2 and the bottom line are 2.5 wide, the others 1.
            if ((i >= hlineBold) && (i != lineNumber)) {
                paint.setStrokeWidth(1);
            } else paint.setStrokeWidth(2.5f);
            paint.setColor(Color.BLACK);
            canvas.drawLine(left, top + i * 20, left + hlineSize, top + i * 20, paint);
            // bold segment under the first column
            paint.setStrokeWidth(2.5f);
            // Every horizontal line is then redrawn bold across the 200-point label column, so
            // that column's borders are always heavy.
            canvas.drawLine(left, top + i * 20, left + 200, top + i * 20, paint);
        }
        //vertical lines
        for (int i = 0; i < colNumber + 1; i++) {
            // Shifting left by 100 at the second line makes the first column 200 wide; with left
            // 50 the vertical lines fall at 50, 250, 350, 450 and so on.
            if (i == 1) left += 100;
            // The outer lines and the line after the label column are bold, and the inner lines
            // between data columns thin.
            if ((i >= 2) && (i != colNumber)) {
                paint.setStrokeWidth(1);
            } else paint.setStrokeWidth(2.5f);
            canvas.drawLine(left + i * 100, top, left + i * 100, top + vlineSize, paint);
        }
    }

    /**
     * Fills each cell's rectangle with its stored colour. The caller's rows=30 and cols=13 act
     * only as loop limits: i walks the grid's first index (labels) downward in 20-point steps and
     * c its second index (table rows) across in 100-point steps.
     */
    static void addBgToTable(TableData[][] pole, int rows, int cols, int hlineSize, int vlineSize, Canvas canvas, int left, int top) {
        // fill the cell backgrounds with the colour stored in each cell
        Paint paint = new Paint();
        for (int c = 0; c < cols - 1; c++) {
            // From the second column on, positions shift right by 100 so data cells line up after
            // createTable's 200-wide label column; with left 50, column 1 spans 250 to 350.
            if (c == 1) left += hlineSize;
            for (int i = 0; i < rows - 1; i++) {
                try {
                    paint.setStyle(Paint.Style.FILL);

                    // only the table's own cells are filled; the loop bounds reach past them
                    if (i < pole.length && c < pole[i].length) {
                        // The colour is whatever insertTable set, or TableData's default for
                        // labels and for values that didn't parse.
                        paint.setColor(pole[i][c].color);
                        canvas.drawRect(new Rect(c * hlineSize + left, top + i * vlineSize, (c + 1)
                                * hlineSize + left, top + (i + 1) * vlineSize), paint);
                    }
                } catch (IndexOutOfBoundsException ib) {
                    ib.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes each cell's text: labels go in the first column with their translation from
     * returnTranslation beside them, and values are centred in their 100-wide cells. The loop
     * limits and the column shift match addBgToTable, so the text lands on the filled rectangles.
     */
    static void addDataToTable(TableData[][] tab, int rows, int cols, int hlineSize, int vlineSize, Canvas canvas, int left, int top) {
        // write the cell values into the table
        Paint paint = new Paint();
        int fontSize1 = 8;
        for (int c = 0; c < cols - 1; c++) {
            if (c == 1) left += hlineSize;
            for (int i = 0; i < rows - 1; i++) {
                try {
                    if (i < tab.length && c < tab[i].length) {
                        paint.setColor(Color.BLACK);
                        if (c == 0) {
                            paint.setTypeface(Typeface.DEFAULT);
                            // For c = 0 the x term is 0, so labels start 5 points inside the left
                            // edge; the baseline is the row top plus 3 plus the text size.
                            canvas.drawText(tab[i][c].line1, c * hlineSize / 2f + (left + 5), 3 + top + vlineSize * i + paint.getTextSize(), paint);
                            // The translation is looked up once and cached in the label cell's
                            // line2.
                            if (tab[i][0].line2 == null)
                                tab[i][0].line2 = returnTranslation(tab[i][0].line1);
                            if (tab[i][c].line2 != null) {
                                paint.setTextSize(fontSize1);
                                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                // The translation is drawn bold at size 8 in the second half of
                                // the label column, 100 points right of its left edge.
                                canvas.drawText(tab[i][c].line2, c * hlineSize + left + 100, 3 + top + vlineSize * i + paint.getTextSize(), paint);
                            }
                        } else
                            canvas.drawText(tab[i][c].line1, c * hlineSize + left + hlineSize / 2f - paint.measureText(tab[i][c].line1) / 2, 3 + top + vlineSize * i + paint.getTextSize(), paint);
                    }
                } catch (IndexOutOfBoundsException ib) {
                    ib.printStackTrace();
                    Log.e("Error", "Mimo existujici indexy pole - i = " + i + ", c = " + c);
                }
            }
        }
    }

    /**
     * Draws three fixed strings on one baseline 50 points above the canvas bottom: one at x 53,
     * one centred and one ending 53 points from the right edge. All positions come from the
     * canvas, so they follow each page's size.
     */
    static void createFooter(Canvas canvas) {
        Paint paint = new Paint();
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        // This gives 545 on the 595-high pages and 670 on the 720-high one.
        int y = height - 50;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(10);
        canvas.drawText("Sample Vendor App", 53, y, paint);
        float fw_wi = paint.measureText("© " + "Sample Vendor Ltd 2018");
        // Centred as half the width minus half the text width; width / 2 is integer division, 446
        // on an 892-wide page.
        canvas.drawText("© " + "Sample Vendor Ltd 2018", (width / 2) - (fw_wi / 2), y, paint);
        // Right-aligned by subtracting its own width from width - 53.
        canvas.drawText("www.vendor.example", width - 53 - paint.measureText("www.vendor.example"), y, paint);
    }

    /**
     * Two-page expert view: page one has the header, a black-only table at top 200 and the footer;
     * page two repeats the header and draws six fixed text lines. Saved as EAReport.pdf.
     */
    public static String createEAReportPDF(String surname, String gender,
                                           String code, String email, String age, Context ctx,
                                           String[] header, ArrayList<String[]> lines) {
        Paint paint = new Paint();
        PdfDocument pd = new PdfDocument();

        // Create new page
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = pd.startPage(pi);
        Canvas canvas = page.getCanvas();
        createHeader(canvas, "Expert View", surname, gender,
                code, age, email, ctx);
        insertTable(age, header, lines, canvas, 200, 50, true);
        createFooter(canvas);

        // finish page
        pd.finishPage(page);

        // Create new page
        pi = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 2).create();
        tf = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/arial.ttf");
        page = pd.startPage(pi);
        canvas = page.getCanvas();
        // The header is repeated so page two carries the same title and user fields.
        createHeader(canvas, "Expert View", surname, gender,
                code, age, email, ctx);

        // This Paint has no typeface or size set, so the page-two text uses Paint's defaults in
        // black.
        canvas.drawText("For detailed explanations of the results please refer to the “Result Guide” in the “Information” section", 30f, 300, paint);
        canvas.drawText("The purpose of the Expert Assessment is to provide information about the impact resting activities\nand interventions ", 30f, 375, paint);
        // The text lines are placed by hand on baselines 15 apart, from 375 to 435.
        canvas.drawText("on the autonomic nervous system in real time. The Expert Assessment is an advanced assessment of the autonomic ", 30f, 390, paint);
        canvas.drawText("nervous system. The interpretation of the results is based on international comparison data from clinical research ", 30f, 405, paint);
        canvas.drawText("and more than five years of clinical experience of the developer of the appThis is not a diagnostic tool and it ", 30f, 420, paint);
        canvas.drawText("does not replace your relationship with your health professional and/or therapist.", 30f, 435, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);

        createFooter(canvas);

        // finish page
        pd.finishPage(page);
        String targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample";
        File fDir = new File(targetPdf);
        if (!fDir.exists()) {
            fDir.mkdir();
        }
        targetPdf = Environment.getExternalStorageDirectory()
                + "/PDFSample/";
        // Saved as EAReport.pdf with the same steps as createRTReportPDF.
        File file = new File(targetPdf, "EAReport" + ".pdf");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Creating", "Error creating pdf file");
            }
        }
        String EAPdfPath = file.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        try {
            pd.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            pd.close();
            return null;
        }

        pd.close();
        return EAPdfPath;
    }

    /**
     * Shows the page at currentPage of PDFSample/sample.pdf in imageView. The bitmap matches the
     * view's current size, so the view must be laid out; any exception, such as one from a zero
     * size or a missing file, is printed and leaves the view as it was.
     */
    @TargetApi(21)
    private void render() {
        try {
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            // ARGB_4444 uses half the memory of ARGB_8888, at a lower colour depth.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            File file = new File(Environment.getExternalStorageDirectory() + "/PDFSample/sample.pdf");
            // PdfRenderer needs API 21, matching @TargetApi, and reads the file through a
            // read-only descriptor.
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            // keep the page index inside the document
            if (currentPage < 0) {
                currentPage = 0;
            } else if (currentPage >= renderer.getPageCount()) {
                currentPage = renderer.getPageCount() - 1;
            }
            // The view's own image matrix is used as the page transform and is set back on the
            // view afterwards.
            Matrix matrix = imageView.getImageMatrix();
            Rect rect = new Rect(0, 0, width, height);
            // The opened page is rendered in display mode into the bitmap over the rectangle (0,
            // 0, width, height).
            renderer.openPage(currentPage).render(bitmap, rect, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageMatrix(matrix);
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
