package pl.elbenex.mglycemia.ui.restore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pl.elbenex.mglycemia.R

// Treść przycisku anulowania w oknie podglądu przywracania.
private val cancelButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.btn_cancel)) }
