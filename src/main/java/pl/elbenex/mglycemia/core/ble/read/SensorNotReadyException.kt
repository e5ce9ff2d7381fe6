package pl.elbenex.mglycemia.core.ble.read

import pl.elbenex.mglycemia.core.domain.model.SensorPhase

/**
 * Rzucany, gdy czujnik nie jest gotowy do odczytu glukozy.
 *
 * [phase] opisuje faze czujnika, a [remainingMinutes] pozostaly czas
 * w minutach, jesli jest znany.
 */
class SensorNotReadyException(
    message: String,
    val phase: SensorPhase = SensorPhase.UNKNOWN,
    val remainingMinutes: Int? = null,
) : Exception(message)
