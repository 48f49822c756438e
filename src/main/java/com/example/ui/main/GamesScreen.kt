package com.example.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The wheel's sectors in drawing order: sector i spans i * 60° .. (i + 1) * 60°, clockwise from 3 o'clock,
 * before the wheel turns; the pointer stands at the top (270°), where spinWheel brings the won sector's centre.
 */
private val WHEEL_SECTORS = listOf(1, 5, 10, 25, 50, 100)
internal val WHEEL_COLORS = listOf(
    Color(0xFF42A5F5), Color(0xFF66BB6A), Color(0xFFFFCA28), Color(0xFFFFA726), Color(0xFFEF5350), Color(0xFFAB47BC)
)
private const val DICE_FACES = "⚀⚁⚂⚃⚄⚅"
private const val MATH_SECONDS = 10f

/** Seconds as H:MM:SS. */
private fun formatCooldown(seconds: Int): String = "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * The zen-points games: the wheel of fortune, even/odd with a dice, and fast math. The status is
 * loaded when the tab opens, and the cooldowns count down while it stays open.
 */
@Composable
fun GamesScreen(state: MainState) {
    val scope = rememberCoroutineScope()
    val isGamesLoading = remember { mutableStateOf(false) }
    val localBalance = remember { mutableStateOf(state.userState.value?.zenPoints ?: 0f) }
    val wheelCooldownSec = remember { mutableStateOf(0) }
    val evenOddAttemptsLeft = remember { mutableStateOf(0) }
    val evenOddCooldownSec = remember { mutableStateOf(0) }
    val fastMathQuestionsLeft = remember { mutableStateOf(0) }
    val fastMathCooldownSec = remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        launchGamesStatusLoad(
            scope = scope, isGamesLoading = isGamesLoading, api = state.api, prefs = state.prefs,
            localBalance = localBalance, wheelCooldownSec = wheelCooldownSec, evenOddAttemptsLeft = evenOddAttemptsLeft,
            evenOddCooldownSec = evenOddCooldownSec, fastMathQuestionsLeft = fastMathQuestionsLeft,
            fastMathCooldownSec = fastMathCooldownSec
        )
    }
    LaunchedEffect(Unit) { tickGamesCooldowns(wheelCooldownSec, evenOddCooldownSec, fastMathCooldownSec) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Баланс: ${"%.2f".format(localBalance.value)} zP",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).testTag("games_balance")
            )
            if (isGamesLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        WheelCard(state, localBalance, wheelCooldownSec)
        EvenOddCard(state, localBalance, evenOddAttemptsLeft, evenOddCooldownSec)
        FastMathCard(state, localBalance, fastMathQuestionsLeft, fastMathCooldownSec)
    }
}

@Composable
private fun GameCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun CooldownText(seconds: Int, tag: String) {
    if (seconds > 0) Text("Доступно через ${formatCooldown(seconds)}", color = MaterialTheme.colorScheme.outline, modifier = Modifier.testTag(tag))
}

@Composable
private fun WheelCard(state: MainState, localBalance: MutableState<Float>, wheelCooldownSec: MutableState<Int>) {
    val scope = rememberCoroutineScope()
    val wheelRotation = remember { Animatable(0f) }
    val wheelWinMessage = remember { mutableStateOf<String?>(null) }
    val isSpinningWheel = remember { mutableStateOf(false) }
    GameCard("Колесо фортуны") {
        Box(contentAlignment = Alignment.TopCenter) {
            Canvas(
                Modifier.size(220.dp).testTag("wheel").semantics { contentDescription = "Колесо фортуны" }
            ) {
                val sweep = 360f / WHEEL_SECTORS.size
                val paint = android.graphics.Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = 16.sp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    isFakeBoldText = true
                }
                rotate(wheelRotation.value) {
                    WHEEL_SECTORS.forEachIndexed { i, value ->
                        drawArc(WHEEL_COLORS[i], startAngle = i * sweep, sweepAngle = sweep, useCenter = true)
                        val mid = Math.toRadians((i * sweep + sweep / 2).toDouble())
                        val r = size.minDimension * 0.33f
                        drawContext.canvas.nativeCanvas.drawText(
                            value.toString(),
                            center.x + r * kotlin.math.cos(mid).toFloat(),
                            center.y + r * kotlin.math.sin(mid).toFloat() + paint.textSize / 3,
                            paint
                        )
                    }
                }
                // The pointer at the top of the wheel.
                val w = 12.dp.toPx()
                drawPath(
                    Path().apply {
                        moveTo(center.x - w, 0f); lineTo(center.x + w, 0f); lineTo(center.x, 2 * w); close()
                    },
                    Color.Black
                )
                drawCircle(Color.White, radius = 10.dp.toPx(), center = Offset(center.x, center.y))
            }
        }
        wheelWinMessage.value?.let { Text(it, modifier = Modifier.testTag("wheel_message")) }
        CooldownText(wheelCooldownSec.value, "wheel_cooldown")
        Button(
            onClick = {
                isSpinningWheel.value = true
                wheelWinMessage.value = null
                scope.launch {
                    spinWheel(state.api, state.prefs, wheelRotation, localBalance, wheelCooldownSec, wheelWinMessage, isSpinningWheel)
                }
            },
            enabled = !isSpinningWheel.value && wheelCooldownSec.value <= 0,
            modifier = Modifier.testTag("wheel_spin_button")
        ) { Text(if (isSpinningWheel.value) "Крутится…" else "Крутить") }
    }
}

@Composable
private fun EvenOddCard(
    state: MainState,
    localBalance: MutableState<Float>,
    evenOddAttemptsLeft: MutableState<Int>,
    evenOddCooldownSec: MutableState<Int>
) {
    val scope = rememberCoroutineScope()
    val isRollingDice = remember { mutableStateOf(false) }
    val rollingDiceFace = remember { mutableStateOf(1) }
    val diceMessage = remember { mutableStateOf<String?>(null) }

    fun play(choice: String) {
        isRollingDice.value = true
        diceMessage.value = null
        scope.launch { rollDiceLoop(isRollingDice, rollingDiceFace) }
        scope.launch {
            try {
                val res = state.api.zpAction(state.prefs.userId, mapOf("action" to "even_odd_play", "choice" to choice))
                // The loop stops first, so the face it shows last is the server's throw.
                isRollingDice.value = false
                res.evenOddLeft?.let { evenOddAttemptsLeft.value = it }
                res.evenOddCooldown?.let { evenOddCooldownSec.value = it }
                if (res.success && res.dice != null) {
                    rollingDiceFace.value = res.dice
                    res.zenPoints?.let { localBalance.value = it }
                    diceMessage.value = if (res.won == true) "🎉 Выпало ${res.dice} — вы угадали! +${"%.2f".format(res.earned ?: 0f)} zP"
                    else "😔 Выпало ${res.dice} — не угадали"
                } else {
                    diceMessage.value = res.message ?: "Ошибка"
                }
            } catch (e: Exception) {
                diceMessage.value = "Ошибка подключения: ${e.localizedMessage}"
            } finally {
                isRollingDice.value = false
            }
        }
    }

    GameCard("Чёт или нечёт") {
        Text(DICE_FACES[rollingDiceFace.value - 1].toString(), fontSize = 64.sp, modifier = Modifier.testTag("dice_face"))
        Text("Осталось попыток: ${evenOddAttemptsLeft.value}", modifier = Modifier.testTag("even_odd_left"))
        diceMessage.value?.let { Text(it, modifier = Modifier.testTag("dice_message")) }
        CooldownText(evenOddCooldownSec.value, "even_odd_cooldown")
        val enabled = !isRollingDice.value && evenOddCooldownSec.value <= 0
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { play("even") }, enabled = enabled, modifier = Modifier.testTag("even_button")) { Text("Чёт") }
            OutlinedButton(onClick = { play("odd") }, enabled = enabled, modifier = Modifier.testTag("odd_button")) { Text("Нечёт") }
        }
    }
}

@Composable
private fun FastMathCard(
    state: MainState,
    localBalance: MutableState<Float>,
    fastMathQuestionsLeft: MutableState<Int>,
    fastMathCooldownSec: MutableState<Int>
) {
    val scope = rememberCoroutineScope()
    val mathActive = remember { mutableStateOf(false) }
    val mathTimerLeft = remember { mutableStateOf(MATH_SECONDS) }
    val mathIsSubmitting = remember { mutableStateOf(false) }
    val mathCorrectAnswer = remember { mutableStateOf(0) }
    val mathResultMessage = remember { mutableStateOf<String?>(null) }
    val mathQuestion = remember { mutableStateOf("") }
    val mathInput = remember { mutableStateOf("") }

    GameCard("Быстрый счёт") {
        Text("Осталось вопросов: ${fastMathQuestionsLeft.value}", modifier = Modifier.testTag("fast_math_left"))
        if (mathActive.value) {
            Text(mathQuestion.value, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.testTag("math_question"))
            LinearProgressIndicator(
                progress = { (mathTimerLeft.value / MATH_SECONDS).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = mathInput.value,
                onValueChange = { mathInput.value = it },
                label = { Text("Ответ") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.testTag("math_answer_field")
            )
            Button(
                onClick = {
                    // Stopping the round first keeps its timer from sending a second answer.
                    mathIsSubmitting.value = true
                    mathActive.value = false
                    val isCorrect = mathInput.value.trim().toIntOrNull() == mathCorrectAnswer.value
                    scope.launch {
                        submitFastMathAnswer(state.api, state.prefs, isCorrect, localBalance, fastMathQuestionsLeft,
                            fastMathCooldownSec, mathCorrectAnswer, mathResultMessage, mathIsSubmitting)
                    }
                },
                enabled = !mathIsSubmitting.value,
                modifier = Modifier.testTag("math_submit_button")
            ) { Text("Ответить") }
        } else {
            mathResultMessage.value?.let { Text(it, modifier = Modifier.testTag("math_message")) }
            CooldownText(fastMathCooldownSec.value, "fast_math_cooldown")
            Button(
                onClick = {
                    val a = (1..99).random()
                    val b = (1..99).random()
                    mathQuestion.value = "$a + $b = ?"
                    mathCorrectAnswer.value = a + b
                    mathInput.value = ""
                    mathResultMessage.value = null
                    mathTimerLeft.value = MATH_SECONDS
                    mathActive.value = true
                    scope.launch {
                        runFastMathRound(state.api, state.prefs, mathActive, mathTimerLeft, mathIsSubmitting, localBalance,
                            fastMathQuestionsLeft, fastMathCooldownSec, mathCorrectAnswer, mathResultMessage)
                    }
                },
                enabled = !mathIsSubmitting.value && fastMathCooldownSec.value <= 0,
                modifier = Modifier.testTag("math_start_button")
            ) { Text("Начать раунд") }
        }
    }
}
