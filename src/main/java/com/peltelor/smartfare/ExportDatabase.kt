/*
 * Runs a database export through DatabaseBackupHelper and reports it with toasts: a short one
 * before starting, then a long one with the user count and public path, or the error message.
 */
package com.peltelor.smartfare

import android.content.Context
import android.widget.Toast

suspend fun exportDatabase(context: Context) {
    Toast.makeText(context, "Exporting database...", Toast.LENGTH_SHORT).show()

    val result = DatabaseBackupHelper.exportDatabase(context)

    result.onSuccess { exportResult ->
        Toast.makeText(
            context,
            "Exported ${exportResult.usersCount} users to ${exportResult.publicUriPath}",
            Toast.LENGTH_LONG
        ).show()
    }

    result.onFailure { error ->
        Toast.makeText(
            context,
            "Export failed: ${error.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
