package com.norrovel.android.review;

/**
 * Has no members, and the private constructor prevents instances.
 */
public final class ReviewPrismBundle {
  private ReviewPrismBundle() {
  }
}
