package app.bridge

/**
 * IM state of one runtime generation: the attached monitor, the current room intent, its
 * credential lease, the connect / reset / room-recovery jobs and the single account query in
 * flight. Every operation names the generation it acts for; one from any other generation is
 * ignored (null, false or `applies = false`). Intents are compared by identity, so a copy made
 * while another caller replaced the intent never matches.
 */
internal class RoomStateStore<M : Any, I : Any, J : Any, D : Any> {

    /** A reserved slot; [previous] is the job it replaces once claimed. */
    inner class Reservation internal constructor(
        val generation: Long,
        val previous: J?,
        internal val intent: I?,
    )

    /** Permission to write credentials for one intent; superseded by the next lease. */
    inner class Lease internal constructor(val generation: Long, internal val intent: I)

    /** The account query of a generation; [deferred] is null when none runs. */
    inner class Flight internal constructor(val generation: Long, val deferred: D?)

    /**
     * attached is false when the reservation went stale; nothing in the store changed then.
     */
    data class AttachResult<I>(val attached: Boolean, val connectPending: Boolean, val intent: I?)
    /**
     * applies is false for a stale generation; cancelledJob is the dropped intent's room job,
     * which the caller must cancel.
     */
    data class FenceResult<M, J>(val cancelledJob: J?, val applies: Boolean, val monitor: M?)
    data class MonitorResult<M>(val applies: Boolean, val monitor: M?)
    /**
     * Everything the old generation held; the store neither cancels these jobs nor releases the
     * monitor, the caller does.
     */
    data class Released<M, J, D>(val connectJob: J?, val resetJob: J?, val roomJob: J?, val flight: D?, val monitor: M?)

    private var generation = 0L
    private var monitor: M? = null
    private var monitorReservation: Reservation? = null
    private var intent: I? = null
    /**
     * The join version the current intent opened with; fenceIntents drops the intent once the
     * fence passes it.
     */
    private var intentJoinVersion = 0L
    /**
     * Only rises (maxOf), so a lower fence arriving late changes nothing.
     */
    private var fence = 0L
    private var lease: Lease? = null
    private var connectJob: J? = null
    private var connectReservation: Reservation? = null
    private var resetJob: J? = null
    private var resetReservation: Reservation? = null
    private var roomJob: J? = null
    private var roomReservation: Reservation? = null
    private var flight: D? = null
    /**
     * Set by prepareExisting while no monitor exists, and handed to exactly one attachMonitor.
     */
    private var connectPending = false
    private var connectArmed = false
    private var resetting = false

    @Synchronized
    fun monitor(gen: Long): M? = if (gen == generation) monitor else null

    /** Reserves the empty monitor slot; null when it is filled or reserved already. */
    @Synchronized
    fun reserveMonitor(gen: Long): Reservation? {
        // A reservation keeps two callers from both building and attaching a monitor for one
        // generation.
        if (gen != generation || monitor != null || monitorReservation != null) return null
        return Reservation(gen, null, null).also { monitorReservation = it }
    }

    /** Fills the reserved slot and hands back a pending connect request and the current intent. */
    @Synchronized
    fun attachMonitor(reservation: Reservation, manager: M): AttachResult<I> {
        // Identity check: a reservation made before resetGeneration cleared the slot no longer
        // matches.
        if (reservation.generation != generation || monitorReservation !== reservation) return AttachResult(false, false, null)
        monitorReservation = null
        monitor = manager
        val pending = connectPending
        // Cleared so the pending connect is handed to this attach only.
        connectPending = false
        return AttachResult(true, pending, intent)
    }

    @Synchronized
    fun intent(gen: Long): I? = if (gen == generation) intent else null

    /** Replaces the intent only while it is still [expected]. */
    @Synchronized
    fun replaceIntent(gen: Long, expected: I, replacement: I): Boolean {
        if (gen != generation || intent !== expected) return false
        intent = replacement
        return true
    }

    /** Ends the intent once its room is joined (or its generation is gone). */
    @Synchronized
    fun completeIntent(gen: Long, done: I) {
        if (gen != generation || intent !== done) return
        intent = null
        lease = null
    }

    /** Raises the fence: intents joined below it are dropped and their recovery job handed back. */
    @Synchronized
    fun fenceIntents(gen: Long, newFence: Long): FenceResult<M, J> {
        if (gen != generation) return FenceResult(null, false, null)
        // Example: with the fence at 5, an intent joined at 4 is dropped, one joined at 7 is kept.
        fence = maxOf(fence, newFence)
        var cancelled: J? = null
        // Strictly below is enough: an intent only opens above the fence, and the clock never
        // repeats a value.
        if (intent != null && intentJoinVersion < fence) {
            intent = null
            lease = null
            cancelled = roomJob
            roomJob = null
            roomReservation = null
        }
        // The monitor is returned even when no intent was dropped, so the caller can raise the
        // fence on it.
        return FenceResult(cancelled, true, monitor)
    }

    /** Opens [opened] as the current intent unless a fence was raised past its join version. */
    @Synchronized
    fun openIntent(gen: Long, joinVersion: Long, opened: I): MonitorResult<M> {
        // Example: a join reserved as (fence 3, join 4) is refused if a fence of 5 was issued
        // before it opened, since 4 <= 5.
        if (gen != generation || joinVersion <= fence) return MonitorResult(false, null)
        intent = opened
        intentJoinVersion = joinVersion
        // A newly opened intent starts without a lease, so withLease for the previous intent's
        // lease returns null.
        lease = null
        return MonitorResult(true, monitor)
    }

    /** Starts a credential write for the current intent; supersedes any earlier lease. */
    @Synchronized
    fun beginCredentials(gen: Long, current: I): Lease? {
        if (gen != generation || intent !== current) return null
        // Leases are compared by identity, so whoever held the earlier lease gets null from
        // withLease from now on.
        return Lease(gen, current).also { lease = it }
    }

    /** Runs [block] under the store lock while [lease] is still the intent's lease; else null. */
    @Synchronized
    fun <T> withLease(lease: Lease, block: () -> T): T? {
        // Three checks: same generation, still the latest lease, and the intent unchanged since
        // the lease began.
        if (lease.generation != generation || this.lease !== lease || intent !== lease.intent) return null
        return block()
    }

    @Synchronized
    fun reserveConnect(gen: Long, manager: M): Reservation? {
        if (gen != generation || monitor !== manager) return null
        // A new reservation replaces connectReservation, so a claim by an earlier reservation
        // fails; previous is the job registered now.
        return Reservation(gen, connectJob, null).also { connectReservation = it }
    }

    @Synchronized
    fun claimConnect(reservation: Reservation, job: J): Boolean {
        // Clearing the reservation makes a second claim with it fail.
        if (reservation.generation != generation || connectReservation !== reservation) return false
        connectReservation = null
        connectJob = job
        return true
    }

    @Synchronized
    fun reserveReset(gen: Long, manager: M): Reservation? {
        if (gen != generation || monitor !== manager) return null
        return Reservation(gen, resetJob, null).also { resetReservation = it }
    }

    /** Claims only while the generation is still marked resetting. */
    @Synchronized
    fun claimReset(reservation: Reservation, job: J): Boolean {
        // Once resetting is cleared (teardownIm or a new generation), a late reset claim fails.
        if (reservation.generation != generation || resetReservation !== reservation || !resetting) return false
        resetReservation = null
        resetJob = job
        return true
    }

    @Synchronized
    fun reserveRoomRecovery(gen: Long, current: I): Reservation? {
        if (gen != generation || intent !== current) return null
        return Reservation(gen, roomJob, current).also { roomReservation = it }
    }

    @Synchronized
    fun claimRoomRecovery(reservation: Reservation, job: J): Boolean {
        // The intent must also be unchanged, so a replaced intent refuses even the latest
        // reservation's claim.
        if (reservation.generation != generation || roomReservation !== reservation || intent !== reservation.intent) return false
        roomReservation = null
        roomJob = job
        return true
    }

    @Synchronized
    fun takeConnectJob(gen: Long): J? {
        if (gen != generation) return null
        // Clearing the reservation makes a claim still on its way fail, so a job launched before
        // the take is never registered.
        connectReservation = null
        return connectJob.also { connectJob = null }
    }

    @Synchronized
    fun takeResetJob(gen: Long): J? {
        if (gen != generation) return null
        resetReservation = null
        return resetJob.also { resetJob = null }
    }

    @Synchronized
    fun takeRoomJob(gen: Long): J? {
        if (gen != generation) return null
        roomReservation = null
        return roomJob.also { roomJob = null }
    }

    @Synchronized
    fun singleFlight(gen: Long): Flight? = if (gen == generation) Flight(gen, flight) else null

    /** Installs [deferred] as the generation's query unless another caller installed one first. */
    @Synchronized
    fun claimFlight(current: Flight, deferred: D): Boolean {
        // Compare-and-set on the deferred seen by singleFlight; a null expectation matches only
        // while nothing is installed.
        if (current.generation != generation || flight !== current.deferred) return false
        flight = deferred
        return true
    }

    @Synchronized
    fun releaseFlight(gen: Long, deferred: D) {
        // Only the installed deferred clears the slot; releasing an older one has no effect.
        if (gen == generation && flight === deferred) flight = null
    }

    /** An existing-account query: with no monitor yet, the connect waits for the attach. */
    @Synchronized
    fun prepareExisting(gen: Long): MonitorResult<M> {
        if (gen != generation) return MonitorResult(false, null)
        // With a monitor present the caller connects itself, so nothing is recorded as pending.
        if (monitor == null) connectPending = true
        return MonitorResult(true, monitor)
    }

    @Synchronized
    fun setConnectArmed(gen: Long, armed: Boolean) {
        if (gen == generation) connectArmed = armed
    }

    @Synchronized
    fun isConnectArmed(gen: Long): Boolean = gen == generation && connectArmed

    @Synchronized
    fun markResetting(gen: Long, value: Boolean) {
        if (gen == generation) resetting = value
    }

    /** Moves the store to [gen] and hands back everything the older generation held. */
    @Synchronized
    fun resetGeneration(gen: Long): Released<M, J, D> {
        // The generation only moves forward: an equal or older value releases nothing and keeps
        // the state.
        if (gen <= generation) return Released(null, null, null, null, null)
        // Taken before the fields are cleared below.
        val released = Released(connectJob, resetJob, roomJob, flight, monitor)
        generation = gen
        monitor = null
        monitorReservation = null
        intent = null
        intentJoinVersion = 0L
        lease = null
        connectJob = null
        connectReservation = null
        resetJob = null
        resetReservation = null
        roomJob = null
        roomReservation = null
        flight = null
        connectPending = false
        connectArmed = false
        resetting = false
        return released
    }
}
