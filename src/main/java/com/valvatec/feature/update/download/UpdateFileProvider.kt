/*
 * Subclasses FileProvider with no added behaviour, so it can be declared under its own name.
 */
package com.valvatec.feature.update.download

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider() {}
