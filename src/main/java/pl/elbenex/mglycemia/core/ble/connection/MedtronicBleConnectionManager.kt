package pl.elbenex.mglycemia.core.ble.connection

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.core.domain.pump.PumpCredentialProvider

/**
 * Chooses the advertising mode for a (re)connect. A paired peer advertises [AdvertisingMode.RECONNECT];
 * [forceFirstPair] keeps FIRST_PAIR even when paired.
 */
fun advertisingModeFor(paired: Boolean, forceFirstPair: Boolean): AdvertisingMode =
    if (paired && !forceFirstPair) AdvertisingMode.RECONNECT else AdvertisingMode.FIRST_PAIR

/**
 * Connection state machine toward the pump. The phone is the peripheral: [startSession] opens the
 * GATT server and advertises under [currentLocalName]; the pump connects, subscribes to the SAKE
 * characteristic and runs the handshake over it (see SakeSession.kt). All state changes run on
 * [worker]; timeouts are timed in [scope].
 *
 * States: advertising for a pairing is SCANNING, advertising for the paired pump RECONNECTING;
 * link up CONNECTING; SAKE subscribed AUTHENTICATING; handshake done CONNECTED.
 */
class MedtronicBleConnectionManager(
    private val peripheral: MedtronicPeripheral,
    private val credentials: PumpCredentialProvider,
    private val worker: SerialWorker,
    private val scope: CoroutineScope,
    localName: String,
) : PeripheralListener {

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** Cause of the last failed attempt; cleared when a new session starts. */
    private val _fault = MutableStateFlow<MedtronicConnectionFault?>(null)
    val fault: StateFlow<MedtronicConnectionFault?> = _fault.asStateFlow()

    /** The pump on the current link, for the GATT client; null without a link. */
    @Volatile
    var connectedPumpDevice: BluetoothDevice? = null
        private set

    /** Non-null only after a successful handshake on the current link. */
    @Volatile
    var sakeSession: SakeSession? = null
        private set

    @Volatile
    var currentLocalName: String = localName
        private set

    @Volatile
    private var diagnosticSink: (String) -> Unit = {}

    // State of the current attempt; touched only on the worker.
    private var pairing = false
    private var pumpAddress: String? = null
    private var handshake: SakeHandshake? = null
    private var attempt = 0
    private var timeoutJob: Job? = null

    /** Name for the next advertising; a running session keeps its name. */
    fun setLocalName(name: String) {
        currentLocalName = name
    }

    /** Receives one line per link event; it is only called from the worker. */
    fun setDiagnosticSink(sink: (String) -> Unit) {
        diagnosticSink = sink
    }

    /** Starts advertising: [doPair] advertises for a first pairing even when a pump is paired. */
    fun startSession(doPair: Boolean) = worker.post {
        teardown()
        if (!peripheral.isSupported) return@post fail(MedtronicConnectionFault.PERIPHERAL_UNSUPPORTED, ConnectionState.DISCONNECTED)
        _fault.value = null
        pairing = doPair
        val mode = advertisingModeFor(credentials.isPaired(), forceFirstPair = doPair)
        _connectionState.value =
            if (mode == AdvertisingMode.FIRST_PAIR) ConnectionState.SCANNING else ConnectionState.RECONNECTING
        diag("advertising $mode as $currentLocalName")
        peripheral.start(mode, currentLocalName, this)
        if (doPair) armTimeout(PAIRING_TIMEOUT_MS, MedtronicConnectionFault.PAIRING_TIMEOUT)
    }

    fun reconnectIfPaired() {
        if (credentials.isPaired()) startSession(doPair = false)
    }

    fun disconnect() = worker.post {
        teardown()
        _connectionState.value = ConnectionState.DISCONNECTED
        diag("disconnected")
    }

    /** Drops the link, removes the system bond and forgets the pairing. */
    fun unpair() = worker.post {
        val address = credentials.getPairedAddress() ?: pumpAddress
        teardown()
        if (address != null) diag("remove bond $address: ${peripheral.removeBond(address)}")
        credentials.clearPairing()
        credentials.clearJpakeCredentials()
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    override fun onAdvertiseStarted(mode: AdvertisingMode) = worker.post { diag("advertising started ($mode)") }

    override fun onAdvertiseFailed(errorCode: Int) = worker.post {
        diag("advertising failed ($errorCode)")
        fail(MedtronicConnectionFault.ADVERTISE_FAILED, ConnectionState.DISCONNECTED)
    }

    override fun onPumpConnected(address: String, bondedAtLinkUp: Boolean) = worker.post {
        diag("pump $address connected, bonded=$bondedAtLinkUp")
        // The paired pump coming back without a bond to this phone has been paired elsewhere since.
        if (!pairing && !bondedAtLinkUp) return@post fail(MedtronicConnectionFault.BOUND_ELSEWHERE_SUSPECTED, ConnectionState.DISCONNECTED)
        pumpAddress = address
        connectedPumpDevice = peripheral.connectedDevice()
        _connectionState.value = ConnectionState.CONNECTING
        armTimeout(HANDSHAKE_TIMEOUT_MS, MedtronicConnectionFault.HANDSHAKE_TIMEOUT)
    }

    override fun onPumpDisconnected(status: Int) = worker.post {
        // A link this manager dropped itself was already torn down.
        if (pumpAddress == null) return@post
        diag("pump disconnected ($status)")
        teardown()
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    override fun onSakeSubscribed() = worker.post {
        if (pumpAddress == null) return@post
        handshake = SakeHandshake()
        _connectionState.value = ConnectionState.AUTHENTICATING
    }

    override fun onSakeUnsubscribed() = worker.post { diag("SAKE unsubscribed") }

    override fun onSakeWrite(value: ByteArray) = worker.post {
        val current = handshake ?: return@post
        when (val step = current.onPumpMessage(value)) {
            is SakeHandshake.Step.Reply -> peripheral.sendSakeNotification(step.payload)
            SakeHandshake.Step.Done -> authenticated(current)
            SakeHandshake.Step.Failed -> fail(MedtronicConnectionFault.AUTH_FAILED, ConnectionState.AUTH_FAILED)
        }
    }

    override fun onBondStateChanged(state: Int, previousState: Int, reason: Int) = worker.post {
        diag("bond $previousState -> $state ($reason)")
        if (pairing && state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDING) {
            fail(MedtronicConnectionFault.PAIRING_FAILED, ConnectionState.DISCONNECTED)
        }
    }

    override fun onDiagnostic(line: String) = worker.post { diag(line) }

    private fun authenticated(done: SakeHandshake) {
        val address = pumpAddress ?: return
        timeoutJob?.cancel()
        handshake = null
        sakeSession = SakeSession(address)
        if (pairing) credentials.savePairing(address, done.pairingCode)
        pairing = false
        diag("authenticated with $address")
        _connectionState.value = ConnectionState.CONNECTED
    }

    /** Ends the attempt; the fault is set before the state so observers see both. */
    private fun fail(fault: MedtronicConnectionFault, state: ConnectionState) {
        teardown()
        _fault.value = fault
        _connectionState.value = state
        diag("failed: $fault")
    }

    private fun teardown() {
        attempt++
        timeoutJob?.cancel()
        timeoutJob = null
        handshake = null
        sakeSession = null
        connectedPumpDevice = null
        pumpAddress = null
        peripheral.dropPeerLink()
        peripheral.stop()
    }

    private fun armTimeout(ms: Long, fault: MedtronicConnectionFault) {
        timeoutJob?.cancel()
        val armedFor = attempt
        timeoutJob = scope.launch {
            delay(ms)
            worker.post { if (attempt == armedFor && sakeSession == null) fail(fault, ConnectionState.DISCONNECTED) }
        }
    }

    private fun diag(line: String) = diagnosticSink(line)

    private companion object {
        const val PAIRING_TIMEOUT_MS = 120_000L
        const val HANDSHAKE_TIMEOUT_MS = 30_000L
    }
}
