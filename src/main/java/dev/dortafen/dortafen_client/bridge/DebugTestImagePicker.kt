package dev.dortafen.dortafen_client.bridge

import java.io.File

/**
 * Returns the test image file only in debug builds and only if it exists.
 */
fun debugTestImagePickerFile(
    debugBuild: Boolean,
    candidate: File = File("/data/local/tmp/test_screen.png"),
): File? = if (debugBuild && candidate.isFile) candidate else null
