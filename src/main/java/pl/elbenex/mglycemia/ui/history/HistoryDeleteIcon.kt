package pl.elbenex.mglycemia.ui.history

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import pl.elbenex.mglycemia.R

/**
 * The delete (×) icon for a history annotation row.
 */
internal val annotationDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, stringResource(R.string.annotation_delete),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
