/*
 * An IOException with a fixed message asking for a restore or an empty folder.
 */
package pl.elbenex.mglycemia

import java.io.IOException

class ExistingBackupFolderException : IOException(
    "Folder is not empty. Restore its backup or choose an empty folder.",
)
