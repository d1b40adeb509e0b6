/*
 * Runs named checks sequentially on one daemon worker thread, while a separate daemon timer
 * enforces an overall deadline. A shared busy flag rejects a new start while a run is active. Each
 * run has its own finished flag, shared by the timer and the worker, so the deadline message is
 * logged at most once and later checks stop once the deadline passes.
 */
package dev.dortafen.dortafen_client.vpn

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs app-side path checks one after another on a background thread, bounded
 * by an overall timeout; only one run is active at a time.
 */
internal class PathDiagnosticRunner(
    private val checks: List<Pair<String, () -> String>>,
    private val timeoutMs: Long = 15_000L,
) {
    /**
     * Cleared only in the worker's finally block, so a check that blocks past the deadline keeps
     * later starts skipped until it returns.
     */
    private val busy = AtomicBoolean(false)
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dortafen-path-diagnostics").apply { isDaemon = true }
    }
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "dortafen-diagnostics-timeout").apply { isDaemon = true }
    }

    fun start(isCurrent: () -> Boolean, log: (String) -> Unit) {
        if (!busy.compareAndSet(false, true)) {
            log("app_path skipped=previous_probe_still_running")
            return
        }
        val finished = AtomicBoolean(false)
        // lateinit because the worker's finally block cancels it. It is assigned before execute,
        // so it is initialized by then.
        lateinit var timeout: ScheduledFuture<*>
        timeout = timer.schedule({
            if (finished.compareAndSet(false, true)) {
                log("app_path result=deadline_exceeded session_current=${isCurrent()}")
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)
        worker.execute {
            try {
                for ((name, block) in checks) {
                    // continue rather than break: the remaining checks are skipped but the loop
                    // still runs to the end, then reaches finally.
                    if (finished.get() || !isCurrent()) continue
                    val start = System.nanoTime()
                    log("app_path check=$name result=started")
                    val result = try {
                        block()
                    } catch (error: Exception) {
                        "error=${error.javaClass.simpleName}"
                    }
                    // A result that arrives after the deadline is discarded, since the timeout
                    // message was already logged.
                    if (finished.get()) break
                    val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                    log("app_path check=$name $result elapsed_ms=$elapsedMs session_current=${isCurrent()}")
                }
            } finally {
                finished.set(true)
                timeout.cancel(false)
                busy.set(false)
            }
        }
    }
}
