package com.norrovel.android.review;

import io.noties.prism4j.annotations.PrismBundle;

/**
 * Carries only the @PrismBundle annotation, from which the prism4j bundler generates
 * ReviewGrammarLocator for the languages ReviewLanguage returns. The private constructor prevents
 * instances.
 */
@PrismBundle(
    include = {
        "makefile", "git", "groovy", "kotlin", "java", "scala", "javascript", "swift", "dart",
        "sql", "c", "cpp", "csharp", "go", "python", "css", "markup", "json", "yaml", "markdown"
    },
    grammarLocatorClassName = ".ReviewGrammarLocator"
)
public final class ReviewPrismBundle {
  private ReviewPrismBundle() {
  }
}
