/*
 * Translates a web page's visible text between English and Spanish on the device with ML Kit, and
 * can later put the page's own text back. A job works in three steps. First it asks an asset
 * script, evaluated in the WebView, to read the page's texts, and checks them against the caps.
 * Next it downloads the model if needed and translates the texts in batches. Last it hands the
 * results back to the script to apply. Only one job lives at a time, in pending, and every
 * asynchronous callback goes through active first, so a cancelled or stale job does nothing. The
 * translated map holds, per page, the token of the translation now applied; the notice row, the
 * menu label and the restore action all read it.
 */
package com.calrolia.crowwing;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKit;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PageTranslation {
    /**
     * Texts sent to the translator together before waiting for all of them; 14 texts run as ranges
     * 0–6, 6–12 and 12–14.
     */
    private static final int BATCH_SIZE = 6;
    /** Caps on what a page may hand over for translation. */
    private static final int MAX_TEXTS = 240;
    /**
     * A total across all texts, spent down in read, separate from the 4000-character limit on each
     * text.
     */
    private static final int MAX_CHARS = 36_000;

    /** MlKit is initialized once per process, before the first client is created. */
    private static boolean kitInitialized;

    private final Activity activity;
    /**
     * Weak keys let discarded WebViews drop out on their own; the value is the token of the job
     * whose translation is on that page.
     */
    private final Map<WebView, String> translated = new WeakHashMap<>();

    /**
     * The single running job, or null; a job compares itself with this to learn whether it is
     * still live.
     */
    private Job pending;
    /**
     * Cached after the first successful load; run does nothing while this is null.
     */
    private String script;
    private View notice;
    /**
     * Set together with notice, so refreshNotice only reads it after buildNotice has run.
     */
    private Supplier<WebView> noticePage;

    PageTranslation(Activity activity) {
        this.activity = activity;
    }

    /** Built once and shown only while the current page is translated. */
    View buildNotice(BrowserTheme theme, Supplier<WebView> currentPage) {
        noticePage = currentPage;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(2), dp(12), dp(2));
        row.setBackgroundColor(theme.accentSurface);

        TextView text = new TextView(activity);
        text.setText(R.string.translation_credit);
        text.setTextSize(13);
        text.setTextColor(theme.text);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView original = new TextView(activity);
        original.setText(R.string.translation_original_short);
        original.setContentDescription(activity.getString(R.string.translation_original));
        original.setGravity(Gravity.CENTER);
        original.setPadding(dp(9), 0, dp(9), 0);
        original.setMinHeight(dp(48));
        original.setTextSize(14);
        original.setTextColor(theme.accent);
        // The click re-reads the current page and passes a check against it to choose, so a tab
        // switch in between makes choose return early; since the page is marked translated, choose
        // restores it.
        original.setOnClickListener(button -> {
            WebView page = currentPage.get();
            if (page != null && translated.containsKey(page)) {
                choose(page, () -> page == currentPage.get());
            }
        });
        row.addView(original, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Hidden until refreshNotice finds the current page marked translated.
        row.setVisibility(View.GONE);
        notice = row;
        return row;
    }

    void refreshNotice() {
        if (notice != null) {
            notice.setVisibility(translated.containsKey(noticePage.get()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Menu label for the page: the restore text when a translation is applied, otherwise the
     * translate text.
     */
    int label(WebView page) {
        return translated.containsKey(page)
                ? R.string.translation_original : R.string.translate_page;
    }

    /**
     * Restores the original text of a translated page; otherwise offers the
     * translation directions and starts the chosen one.
     */
    void choose(WebView page, BooleanSupplier stillCurrent) {
        if (!stillCurrent.getAsBoolean()) {
            return;
        }
        // A stored token means the page shows a translation, so this call restores instead of
        // offering directions.
        String token = translated.get(page);
        if (token != null) {
            run(page, "restore", token, null, ignored -> {
                // The mark goes only if it still holds this token, so a newer translation applied
                // before the restore answer is not cleared.
                if (token.equals(translated.get(page))) {
                    translated.remove(page);
                    refreshNotice();
                }
            });
            return;
        }
        String[] directions = {
                activity.getString(R.string.translation_to_spanish),
                activity.getString(R.string.translation_to_english)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.translate_page)
                .setItems(directions, (dialog, which) -> start(
                        page, stillCurrent, which == 0 ? "en" : "es", which == 0 ? "es" : "en"))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A document swap drops the translation mark and cancels any job running on that page. */
    void documentChanged(WebView page) {
        if (translated.remove(page) != null) {
            refreshNotice();
        }
        // Only a job on this page is cancelled; a job on another page keeps running.
        if (pending != null && pending.page == page) {
            cancel();
        }
    }

    /** Drops any in-flight job and asks the page to restore its original text. */
    void cancel() {
        if (pending == null) {
            return;
        }
        endJob(true);
    }

    /**
     * Clears pending first, so callbacks arriving later find their job inactive; then closes the
     * translator and dismisses the progress dialog.
     */
    private void endJob(boolean restoreIfTranslated) {
        Job job = pending;
        pending = null;
        if (job.translator != null) {
            job.translator.close();
        }
        job.progress.dismiss();
        if (restoreIfTranslated) {
            // The restore uses the job's own token, so the script can undo that job's changes.
            run(job.page, "restore", job.token, null, ignored -> {});
        }
    }

    private void start(WebView page, BooleanSupplier stillCurrent, String source, String target) {
        // Pages whose address WebAddress.webUrl rejects with null are not translated.
        if (!stillCurrent.getAsBoolean() || WebAddress.webUrl(page.getUrl()) == null) {
            return;
        }
        // Any earlier job is cancelled, which also asks its page to restore.
        cancel();
        if (!loadScript()) {
            toast(R.string.translation_failed);
            return;
        }
        Job job = new Job(page, stillCurrent);
        // Both the cancel button and dismissing the dialog end the job.
        job.progress = new AlertDialog.Builder(activity)
                .setTitle(R.string.translate_page)
                .setMessage(R.string.translation_preparing)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancel())
                .setOnCancelListener(dialog -> cancel())
                .show();
        // Set only once progress exists, because endJob dismisses it.
        pending = job;
        // The read step returns the page's texts as JSON; a failed evaluation arrives as null and
        // read rejects it.
        run(page, "read", job.token, null, envelope -> {
            if (!active(job)) {
                return;
            }
            if (!read(job, envelope)) {
                finish(job, R.string.translation_failed);
                return;
            }
            if (job.originals.isEmpty()) {
                finish(job, R.string.translation_empty);
                return;
            }
            try {
                if (!kitInitialized) {
                    MlKit.initialize(activity.getApplicationContext());
                    kitInitialized = true;
                }
                job.translator = Translation.getClient(new TranslatorOptions.Builder()
                        .setSourceLanguage(source)
                        .setTargetLanguage(target)
                        .build());
                // The model download must succeed before batch 0 starts; a failed download ends
                // the job with the model message.
                job.translator.downloadModelIfNeeded()
                        .addOnSuccessListener(ignored -> translateBatch(job, 0))
                        .addOnFailureListener(error -> finish(
                                job,
                                R.string.translation_model_failed
                        ));
            } catch (RuntimeException error) {
                finish(job, R.string.translation_failed);
            }
        });
    }

    /** The page is untrusted, so its envelope is checked against the caps again here. */
    private boolean read(Job job, String envelope) {
        // Oversize envelopes are rejected before any parsing.
        if (envelope == null || envelope.length() > 217060) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(envelope);
            JSONArray texts = object.getJSONArray("texts");
            if (texts.length() > MAX_TEXTS) {
                return false;
            }
            // Remaining budget: with ten texts of 4000 characters, eight leave 4000, the ninth
            // leaves 0, and the tenth fails, rejecting the whole read.
            int chars = MAX_CHARS;
            for (int index = 0; index < texts.length(); index++) {
                Object value = texts.opt(index);
                // Any non-string entry, JSON null included, fails the whole read.
                if (!(value instanceof String)) {
                    return false;
                }
                String text = (String) value;
                if (text.length() > chars || text.length() > 4000) {
                    return false;
                }
                chars -= text.length();
                job.originals.add(text);
            }
            // A missing flag reads as false; true later turns the outcome into the partial
            // message.
            job.limited = object.optBoolean("limited");
            return true;
        } catch (JSONException error) {
            return false;
        }
    }

    private void translateBatch(Job job, int start) {
        if (!active(job)) {
            return;
        }
        // Reaching the end of originals means every batch is done, so the results are applied.
        if (start == job.originals.size()) {
            // Translations in the order the page reported its texts.
            JSONArray values = new JSONArray();
            for (String original : job.originals) {
                // Duplicate texts get the same result, since results is keyed by the text itself.
                values.put(job.results.get(original));
            }
            // The script answers with the number of texts it applied, as a string.
            run(job.page, "apply", job.token, values, stored -> {
                if (!active(job)) {
                    return;
                }
                int count = 0;
                try {
                    count = Integer.parseInt(stored);
                } catch (NumberFormatException ignored) {
                    // A non-numeric result counts as nothing applied.
                }
                // Only a nonzero count marks the page translated, so restore is offered only when
                // something changed.
                if (count > 0) {
                    translated.put(job.page, job.token);
                    refreshNotice();
                }
                // With 20 originals, a count of 18 gives the partial message; so does 20 if
                // limited is set; 0 gives the empty message.
                finish(job, count == 0 ? R.string.translation_empty
                        : job.limited || count < job.originals.size()
                        ? R.string.translation_partial : R.string.translation_done);
            });
            return;
        }
        // With 14 texts and start 12, end is 14.
        int end = Math.min(start + BATCH_SIZE, job.originals.size());
        job.progress.setMessage(activity.getString(R.string.translation_progress, start, job.originals.size()));
        List<Task<String>> inFlight = new ArrayList<>(BATCH_SIZE);
        List<String> awaited = new ArrayList<>(BATCH_SIZE);
        try {
            for (String original : job.originals.subList(start, end)) {
                // Texts already done in an earlier batch or repeated in this one are skipped,
                // which keeps awaited and inFlight index-aligned.
                if (job.results.containsKey(original) || awaited.contains(original)) {
                    continue;
                }
                awaited.add(original);
                inFlight.add(job.translator.translate(original));
            }
            // whenAllComplete succeeds once every task has finished, failed or not, so each task
            // is checked; a failed text sets limited instead of ending the job.
            Tasks.whenAllComplete(inFlight).addOnSuccessListener(tasks -> {
                if (!active(job)) {
                    return;
                }
                for (int index = 0; index < inFlight.size(); index++) {
                    Task<String> task = inFlight.get(index);
                    if (task.isSuccessful()) {
                        job.results.put(awaited.get(index), task.getResult());
                    } else {
                        job.limited = true;
                    }
                }
                // Continues with the next range; the final call applies the results.
                translateBatch(job, end);
            });
        } catch (RuntimeException error) {
            finish(job, R.string.translation_failed);
        }
    }

    /**
     * A job stops being active when another job replaced it, the activity is going away, its tab
     * is no longer current or the page URL has changed since it began; the last three also cancel
     * it.
     */
    private boolean active(Job job) {
        if (pending != job) {
            return false;
        }
        if (activity.isDestroyed() || activity.isFinishing()
                || !job.stillCurrent.getAsBoolean() || !Objects.equals(job.url, job.page.getUrl())) {
            cancel();
            return false;
        }
        return true;
    }

    private void finish(Job job, int message) {
        if (!active(job)) {
            return;
        }
        // Restores unless this job's token is the page's mark; after a nonzero apply the page
        // keeps its translation, and after a zero count or a failure any partial changes are
        // undone.
        endJob(!job.token.equals(translated.get(job.page)));
        toast(message);
    }

    private boolean loadScript() {
        if (script != null) {
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("page-translation.js"), StandardCharsets.UTF_8))) {
            StringBuilder source = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                source.append(line).append('\n');
            }
            // Trimming drops the final newline so the semicolon check sees the real last
            // character.
            String body = source.toString().trim();
            // Stripped because the source is wrapped into a call expression.
            script = body.endsWith(";") ? body.substring(0, body.length() - 1) : body;
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /** Calls the page script with the action, the token and optional JSON texts;
     * a failed evaluation reports null to the callback. */
    private void run(WebView page, String action, String token, JSONArray texts, ValueCallback<String> done) {
        if (script == null) {
            return;
        }
        // U+2028 and U+2029 are escaped because older JavaScript engines treat them as line breaks
        // inside string literals.
        String arguments = texts == null
                ? "null"
                : texts.toString()
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        // Builds (script)("action","token",texts), with action and token quoted as JSON strings.
        String expression = "(" + script + ")(" + JSONObject.quote(action)
                + "," + JSONObject.quote(token) + "," + arguments + ")";
        try {
            page.evaluateJavascript(expression, done);
        } catch (RuntimeException error) {
            // Reporting null lets each caller end the job: read rejects null, and the apply step's
            // parseInt of null counts as zero applied.
            done.onReceiveValue(null);
        }
    }

    private void toast(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // 12 dp at density 2.75 rounds to 33 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static final class Job {
        final WebView page;
        final String url;
        final BooleanSupplier stillCurrent;
        /**
         * Fresh for each job; the script gets it with every action, and it is the value stored in
         * translated.
         */
        final String token = UUID.randomUUID().toString();
        /**
         * Keeps the page's order and any duplicates; results maps each distinct text to its
         * translation.
         */
        final ArrayList<String> originals = new ArrayList<>();
        final Map<String, String> results = new HashMap<>();
        AlertDialog progress;
        Translator translator;
        boolean limited;

        Job(WebView page, BooleanSupplier stillCurrent) {
            this.page = page;
            this.url = page.getUrl();
            this.stillCurrent = stillCurrent;
        }
    }
}
