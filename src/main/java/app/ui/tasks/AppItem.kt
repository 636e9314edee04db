/*
 * Holds one installed app's package name, display label and optional icon.
 */
package app.ui.tasks

import android.graphics.drawable.Drawable

data class AppItem(val pkg: String, val label: String, val icon: Drawable?)
