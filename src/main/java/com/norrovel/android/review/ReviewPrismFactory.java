/*
 * Builds the Markwon code-highlighting plugin from a new Prism4j backed by ReviewGrammarLocator.
 * It uses the Darkula theme when darkTheme is true and the default theme otherwise, creating both
 * anew on each call.
 */
package com.norrovel.android.review;

import io.noties.markwon.syntax.Prism4jSyntaxHighlight;
import io.noties.markwon.syntax.Prism4jThemeDarkula;
import io.noties.markwon.syntax.Prism4jThemeDefault;
import io.noties.prism4j.Prism4j;

public final class ReviewPrismFactory {
  private ReviewPrismFactory() {
  }

  public static Prism4jSyntaxHighlight create(boolean darkTheme) {
    return Prism4jSyntaxHighlight.create(
        new Prism4j(new ReviewGrammarLocator()),
        darkTheme ? Prism4jThemeDarkula.create() : Prism4jThemeDefault.create()
    );
  }
}
