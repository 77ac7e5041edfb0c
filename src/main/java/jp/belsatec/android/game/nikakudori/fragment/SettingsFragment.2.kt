package jp.belsatec.android.game.nikakudori.fragment

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.belsatec.android.game.nikakudori.R

/**
 * Shows the settings screen; all persistence is left to the two callbacks.
 */
@Composable
fun SettingsScreen(
    seFlag: Boolean,
    onSooundEffectChange: (Boolean) -> Unit,
    onContinuasDataClear: () -> Unit,
) {
    // The switch state is seeded from seFlag only on first composition; a later change to seFlag
    // is not reflected here, because remember has no key.
    val state = remember {
        mutableStateOf(seFlag)
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = stringResource(R.string.lbl_settings), modifier = Modifier.padding(10.dp), fontWeight = FontWeight.Bold, fontSize = 32.sp)
            // The green rounded border wraps both the sound row and the clear button as one
            // settings group.
            Column(modifier = Modifier.border(width = 2.dp, color = Color.Green, shape = RoundedCornerShape(10.dp)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Sound effect on/off
                Row(modifier = Modifier.padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The weight of 1f makes the label take the remaining width, pushing the
                    // switch to the end of the row.
                    Text(
                        text = stringResource(id = R.string.chk_sound_effect_on), modifier = Modifier
                            .padding(10.dp)
                            .weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp
                    )
                    // Local state is updated before the callback so the switch moves at once,
                    // whatever the caller does with the new value.
                    Switch(checked = state.value, onCheckedChange = {
                        state.value = it
                        onSooundEffectChange(it)
                    })
                }
                SettingsButton(modifier = Modifier.wrapContentSize(), text = stringResource(R.string.btn_data_clear), onClick = onContinuasDataClear)
            }
        }
    }
}

@Composable
private fun SettingsButton(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)? = null,
) {
    // The button is always enabled; with a null onClick a tap does nothing.
    Button(
        onClick = {
            onClick?.let { it() }
        },
        modifier = modifier.padding(10.dp), colors = ButtonDefaults.textButtonColors(
            backgroundColor = Color.LightGray,
            contentColor = Color.White,
            disabledContentColor = Color.Gray)
    ) {
        // The label colour is set here, so it overrides the white contentColor from the button
        // colours.
        Text(
            text = text,
            fontSize = 16.sp,
            color = Color.Black
        )
    }
}

@Preview
@Composable
private fun DefaultPreview() {
    SettingsScreen(seFlag = false, onSooundEffectChange = {}, onContinuasDataClear = {})
}
