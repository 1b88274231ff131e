/*
 * Subclasses FileProvider with no overrides, so it acts like the library provider under its own
 * class name.
 */
package com.raldatia.app

import androidx.core.content.FileProvider

internal class UpdateFileProvider : FileProvider()
