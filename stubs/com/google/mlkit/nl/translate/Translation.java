/*
 * Stand-in for ML Kit's on-device translation (com.google.mlkit:translate is not served here, and
 * no served package holds a translation model). Its tasks come from the real play-services-tasks
 * and complete later on the main thread; a "translation" is the text marked with its language
 * pair, such as "[en>es] Hello", so a page shows that it went through this stand-in.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public final class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override public Task<Void> downloadModelIfNeeded() {
                return Tasks.call(TaskExecutors.MAIN_THREAD, () -> null);
            }

            @Override public Task<String> translate(String text) {
                return Tasks.call(TaskExecutors.MAIN_THREAD,
                        () -> "[" + options.source + ">" + options.target + "] " + text);
            }

            @Override public void close() {}
        };
    }

    private Translation() {}
}
