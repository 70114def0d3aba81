/*
 * Static helpers that start other apps through intents: e-mail, the browser and the store page.
 * Each catches or checks for a missing handler so the app does not crash. When e-mail cannot
 * start, an OK-only alert is shown; a failed web or store page is only logged. The bug report and
 * debug log both use describeReport for their body, which puts app and device lines ahead of the
 * text UserDataManager gives. The class also captures a view as a bitmap and maps a membership to
 * its title string.
 */
package co.lantavio.cardiomez.logging;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;

import androidx.core.content.FileProvider;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.userdata.UserDataManager;

import timber.log.Timber;

import java.io.File;

/**
 * Alerts, support e-mails and web pages of the app. The support address and the web pages are
 * strings of the app (support_email, website_url, privacy_policy_url).
 */
public class SupportUtils {

    /**
     * Only static members, so the class is never instantiated.
     */
    private SupportUtils() {
    }

    public static void showAlert(String title, String message, Context context) {
        // A null listener on the OK button just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * An alert titled with the app's name.
     */
    public static void showAppAlert(Context context, String message) {
        showAlert(context.getString(R.string.app_name), message, context);
    }

    /**
     * Same result as showAlert, with the same argument order.
     */
    public static void showDialog(String title, String message, Context context) {
        showAlert(title, message, context);
    }

    public static void sendFeedbackEmail(Context context) {
        // ACTION_SENDTO with a mailto URI carries the address in the URI itself and is answered
        // only by apps that handle mailto.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject));
        startEmail(intent, context);
    }

    /**
     * The body describes the user's settings and the device, for the support reply.
     */
    public static void sendBugReport(Context context, UserDataManager userManager) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.bug_report_email_subject));
        // Html.fromHtml turns the <br/> markup from describeReport into styled line breaks.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(describeReport(context, userManager)));
        startEmail(intent, context);
    }

    public static void sendDebugLogEmail(Context context, UserDataManager userManager, File debugLogFile) {
        // A false result means no app could take the e-mail. The same error alert as startEmail is
        // then shown, since this path checks up front instead of catching.
        if (!sendEmailWithAttachment(
                context.getString(R.string.support_email),
                context.getString(R.string.debug_log_email_subject),
                describeReport(context, userManager),
                debugLogFile,
                context)) {
            showAlert(context.getString(R.string.error), context.getString(R.string.error_no_email_application), context);
        }
    }

    /**
     * Offers the file to the e-mail apps through the app's FileProvider. An empty address or body
     * is left out. Returns false when no app handles the e-mail.
     */
    public static boolean sendEmailWithAttachment(String to, String subject, String body, File attachment, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // ACTION_SEND carries the file in EXTRA_STREAM. Apps that accept the text/plain type can
        // answer, not just mailto handlers.
        intent.setType("text/plain");
        if (!to.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!body.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        // The authority must equal the FileProvider authority declared for the app, its package
        // name plus ".fileprovider". A file outside that provider's configured paths makes
        // getUriForFile throw IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", attachment);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without the read grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checked before starting, because startActivity would throw ActivityNotFoundException
        // when nothing resolves.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Timber.w("No application to send e-mail with attachment.");
            return false;
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email_chooser_title)));
        return true;
    }

    public static void openHomepage(Context context) {
        openWebsite(context, context.getString(R.string.website_url));
    }

    public static void openPrivacyPolicy(Context context) {
        openWebsite(context, context.getString(R.string.privacy_policy_url));
    }

    public static void openWebsite(Context context, String url) {
        try {
            // A failure is only logged, so the user sees nothing happen.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Timber.w("No application to open %s", url);
        }
    }

    /**
     * The app's page in the store app, else in the browser.
     */
    public static void openGooglePlay(Context context) {
        try {
            // The market: scheme is handled by the store app. When none is installed, the
            // exception sends the same package id to the web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openWebsite(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * Draws the view at its current size onto the given background colour.
     */
    public static Bitmap captureView(View view, int backgroundColor) {
        // Math.max(1, …) keeps createBitmap from throwing on a zero size. A view not yet laid out
        // yields a 1×1 bitmap holding only the background colour.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The colour is filled first, so transparent parts of the view show the background instead
        // of transparent pixels.
        canvas.drawColor(backgroundColor);
        view.draw(canvas);
        return bitmap;
    }

    public static String getMembershipTitle(MembershipType membership, Context context) {
        // Null and any constant not listed both give the free title.
        if (membership == null) {
            return context.getString(R.string.membership_title_free);
        }
        switch (membership) {
            case TRIAL:
                return context.getString(R.string.membership_title_trial);
            case MONTHLY:
                return context.getString(R.string.membership_title_monthly);
            case YEARLY:
                return context.getString(R.string.membership_title_yearly);
            case PRO:
                return context.getString(R.string.membership_title_pro);
            default:
                return context.getString(R.string.membership_title_free);
        }
    }

    public static boolean isNotEmulator() {
        // Only negates Utils.isRunningInEmulator.
        return !Utils.isRunningInEmulator();
    }

    private static void startEmail(Intent intent, Context context) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showAlert(context.getString(R.string.error), context.getString(R.string.error_no_email_application), context);
        }
    }

    private static String describeReport(Context context, UserDataManager userManager) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The report still goes out when the package lookup fails; the version reads "?".
            version = "?";
        }
        // The HTML body holds the version line, then maker, model and Android release on one line,
        // then an empty line, then describeUserInformation's text appended unchanged.
        return String.format("App version: %s<br/>Device: %s %s, Android %s<br/><br/>",
                version, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)
                + userManager.describeUserInformation();
    }
}
