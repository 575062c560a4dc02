package com.norrovel.android.update

/** Package identity compared before installing an update. */
data class UpdatePackageIdentity(
    val name: String,
    val version: String?,
    val code: Long,
    val signers: Set<String>,
)
