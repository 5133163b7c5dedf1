/*
 * Final FileProvider subclass with no overrides, so androidx FileProvider behaviour applies
 * unchanged.
 */
package de.dradatec.appstow;

import androidx.core.content.FileProvider;

public final class AppStowFileProvider extends FileProvider {
}
