/*
 * Stand-in for ML Kit's TranslatorOptions (com.google.mlkit:translate is not served here): the
 * source and target language tags of a translator.
 */
package com.google.mlkit.nl.translate;

public final class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static final class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            target = language;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(source, target);
        }
    }
}
