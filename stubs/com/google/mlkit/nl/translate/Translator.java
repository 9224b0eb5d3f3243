/*
 * Stand-in for ML Kit's on-device translator (com.google.mlkit:translate is not served here, and
 * no served package holds a translation model). See Translation for what it does.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;

public interface Translator {
    Task<Void> downloadModelIfNeeded();

    Task<String> translate(String text);

    void close();
}
