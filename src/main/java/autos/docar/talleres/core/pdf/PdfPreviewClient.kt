/*
 * Runs PDF inspection and page rendering in PdfPreviewService through Messenger requests that
 * carry file descriptors. Each request takes the mutex, binds on the main thread if needed,
 * registers a deferred under a new id, waits for the service Messenger and sends the message.
 * Replies come back through the replies handler and complete the matching deferred. The ready
 * deferred and the waiting map are shared by the connection callbacks, request and close, and fail
 * completes both exceptionally. After close, every request throws.
 */
package autos.docar.talleres.core.pdf

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PdfPreviewClient(context: Context) : AutoCloseable {
    private val context = context.applicationContext
    /**
     * Completes only once, so after a failure every later await rethrows the same exception.
     */
    private val ready = CompletableDeferred<Messenger>()
    /**
     * Each entry is removed by the reply handler, by fail, or by the finally block in request.
     */
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()
    private val sequence = AtomicInteger()
    private val mutex = Mutex()
    private var bound = false
    @Volatile
    private var closed = false

    // Replies carry the request id in arg1.
    internal val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        waiting.remove(message.arg1)?.complete(message.data)
        true
    })
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) { ready.complete(Messenger(binder)) }
        override fun onServiceDisconnected(name: ComponentName) = fail()
        override fun onNullBinding(name: ComponentName) = fail()
        override fun onBindingDied(name: ComponentName) = fail()
    }

    /**
     * Sets "unavailable" on the connection and on every pending reply. If ready is already
     * complete, completeExceptionally has no effect.
     */
    private fun fail() {
        ready.completeExceptionally(PdfPreviewException("unavailable"))
        waiting.values.forEach { it.completeExceptionally(PdfPreviewException("unavailable")) }
        waiting.clear()
    }

    /**
     * The reply must report a "pages" value from 1 to 2000.
     */
    suspend fun inspect(file: File): Bundle = request(1, file)

    /**
     * Validates the service's PNG before decoding it. It must be 1 to 25,165,824 bytes, each side
     * must be 1 to 4096, and the area must be at most 4,000,000, so 2000x2000 passes and 2001x2000
     * fails.
     */
    suspend fun render(file: File, page: Int, width: Int): Bitmap = withContext(Dispatchers.IO) {
        val raster = File.createTempFile("pdf-raster-", ".png", context.cacheDir)
        try {
            try {
                request(2, file, page, width, raster)
                if (raster.length() !in 1L..25_165_824L) throw PdfPreviewException("invalid")
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // A bounds-only decode reads the size without allocating pixels. An unreadable
                // file leaves a nonpositive width, which fails the range check.
                BitmapFactory.decodeFile(raster.path, bounds)
                if (bounds.outWidth !in 1..4096 || bounds.outHeight !in 1..4096 ||
                    bounds.outWidth.toLong() * bounds.outHeight > 4_000_000L
                ) throw PdfPreviewException("invalid")
                BitmapFactory.decodeFile(raster.path) ?: throw PdfPreviewException("invalid")
            } catch (_: OutOfMemoryError) {
                throw PdfPreviewException("memory")
            }
        } finally {
            // The temp file is removed on success, on failure and on cancellation.
            raster.delete()
        }
    }

    private suspend fun request(kind: Int, file: File, page: Int = 0, width: Int = 1000, raster: File? = null): Bundle {
        // Holding the mutex through the reply lets only one request run at a time.
        mutex.withLock {
            if (closed) throw PdfPreviewException("unavailable")
            // closed is checked again on the main thread because close may run between the two
            // checks.
            withContext(Dispatchers.Main.immediate) {
                if (closed) throw PdfPreviewException("unavailable")
                if (!bound) {
                    bound = context.bindService(Intent(context, PdfPreviewService::class.java), connection, Context.BIND_AUTO_CREATE)
                    if (!bound) throw PdfPreviewException("unavailable")
                }
            }
            val id = sequence.incrementAndGet()
            val response = CompletableDeferred<Bundle>()
            waiting[id] = response
            try {
                // The 30-second limit covers both the wait for the connection and the wait for the
                // reply.
                return withTimeout(30_000L) {
                    val service = ready.await()
                    withContext(Dispatchers.IO) {
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { source ->
                            // The raster file is opened for writing and truncated.
                            raster?.let {
                                // For inspect, raster is null, so "output" is stored as null.
                                ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)
                            }.use { output ->
                                val message = Message.obtain(null, kind)
                                message.arg1 = id
                                message.replyTo = replies
                                message.data = Bundle().apply {
                                    putParcelable("source", source)
                                    putParcelable("output", output)
                                    putInt("page", page); putInt("width", width)
                                }
                                service.send(message)
                            }
                        }
                    }
                    response.await().apply {
                        getString("error")?.let { throw PdfPreviewException(it) }
                        if (kind == 1 && getInt("pages") !in 1..2000) throw PdfPreviewException("invalid")
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // A timeout or send failure closes the whole client, so later requests fail with
                // "unavailable".
                close()
                throw PdfPreviewException("timeout")
            } catch (_: RemoteException) {
                close()
                throw PdfPreviewException("unavailable")
            } finally {
                waiting.remove(id)
            }
        }
    }

    /**
     * closed is set first so that new requests stop. Errors from unbindService are swallowed.
     */
    override fun close() {
        closed = true
        fail()
        if (bound) runCatching { context.unbindService(connection) }
        bound = false
    }
}
