/*
 * Chooses between a nested directory tree and a flat file list sorted by path.
 */
package com.norrovel.android.review

enum class ReviewNavigatorMode { TREE, FLAT }
