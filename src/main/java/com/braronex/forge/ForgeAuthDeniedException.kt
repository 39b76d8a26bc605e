/*
 * An IOException subtype with the fixed message "Forge auth denied", so any IOException handler
 * also catches it.
 */
package com.braronex.forge

import java.io.IOException

class ForgeAuthDeniedException : IOException("Forge auth denied")
