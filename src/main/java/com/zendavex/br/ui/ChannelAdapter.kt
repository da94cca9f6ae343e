package com.zendavex.br.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendavex.br.R
import com.zendavex.br.data.LiveStream
import com.zendavex.br.inject.ChannelListFocusGuard
import com.zendavex.br.inject.EpgPrefetchHelper
import com.zendavex.br.inject.LiveCategoryFocusHelper
import com.zendavex.br.inject.LiveChannelEqualizer
import com.zendavex.br.inject.LiveZapStabilizer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Adapter for the channel list: it binds each LiveStream into a row, keeps one selected row in
 * step with focus, handles D-pad and channel keys, and loads row logos on a shared background
 * pool. The epgLabel, onFocus and onConfirm callbacks let the host supply EPG text and react to
 * focus and confirmation.
 */
class ChannelAdapter(
    private val epgLabel: (LiveStream) -> String,
    private val onFocus: (channel: LiveStream, position: Int) -> Unit,
    private val onConfirm: (LiveStream) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private var items: List<LiveStream> = emptyList()
    /**
     * A value of -1 means no row is selected. submit, setSelectedIndex, the focus listener and the
     * payload bind all read or write this value.
     */
    private var selectedIndex = -1
    /**
     * Keyed by the ImageView instance, so each logo view has at most one tracked download that a
     * rebind or recycle can cancel.
     */
    private val inFlight = ConcurrentHashMap<ImageView, Future<*>>()

    init {
        // The stable ids come from getItemId, which uses each item's streamId.
        setHasStableIds(true)
    }

    /**
     * If the new list has the same streamIds in the same order, only the selection payload is sent
     * and rows are not fully rebound. For example, old [5, 9] and new [5, 9] with selected 1 only
     * toggle isSelected. Any other change, including an empty list, triggers notifyDataSetChanged.
     */
    fun submit(list: List<LiveStream>, selected: Int = -1) {
        val old = items
        items = list
        selectedIndex = selected
        if (old.isNotEmpty() && list.isNotEmpty() && old.size == list.size &&
            old.indices.all { old[it].streamId == list[it].streamId }
        ) {
            notifyItemRangeChanged(0, list.size, PAYLOAD_SELECTION)
        } else {
            notifyDataSetChanged()
        }
    }

    fun setSelectedIndex(position: Int) {
        // The early return skips redundant notifies. Otherwise only the previous row and the new
        // row are repainted, and -1 clears the selection.
        if (position == selectedIndex) return
        val old = selectedIndex
        selectedIndex = position
        if (old >= 0) notifyItemChanged(old, PAYLOAD_SELECTION)
        if (selectedIndex >= 0) notifyItemChanged(selectedIndex, PAYLOAD_SELECTION)
    }

    fun getSelectedIndex(): Int = selectedIndex

    /**
     * An out-of-range position falls back to the position itself as the id.
     */
    override fun getItemId(position: Int): Long = (items.getOrNull(position)?.streamId ?: position).toLong()

    fun itemAt(position: Int): LiveStream? = items.getOrNull(position)

    /**
     * Returns -1 when the id is absent, and the first match if ids repeat.
     */
    fun indexOfStream(streamId: Int): Int = items.indexOfFirst { it.streamId == streamId }

    fun notifyEpgChanged(streamId: Int) {
        val pos = indexOfStream(streamId)
        // Only the EPG text is refreshed, through the payload path.
        if (pos >= 0) notifyItemChanged(pos, PAYLOAD_EPG)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_row, parent, false)
        return VH(view)
    }

    /**
     * Listeners are replaced on every full bind and capture this item. They read
     * bindingAdapterPosition when an event fires because the bound position may have shifted since
     * then.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.number.text = item.streamId.toString()
        holder.name.text = item.name
        holder.epg.text = epgLabel(item)
        EpgPrefetchHelper.onChannelBound(holder.itemView, item)
        holder.itemView.isSelected = position == selectedIndex
        holder.itemView.nextFocusLeftId = R.id.categoryList
        // Only the first row names an up-focus target. Up presses on other rows are handled by the
        // key listener below.
        holder.itemView.nextFocusUpId = if (position == 0) R.id.btnCanais else View.NO_ID
        holder.itemView.nextFocusDownId = View.NO_ID
        holder.itemView.nextFocusRightId = View.NO_ID
        // The placeholder is set first so a reused row never shows the previous channel's logo
        // while its own logo loads.
        holder.logo.setImageResource(R.drawable.ic_channel_placeholder)
        loadLogo(holder.logo, item.streamIcon)

        holder.itemView.setOnClickListener { confirmSelection(holder.bindingAdapterPosition, item) }
        // Returning true consumes the key. Navigation acts on key press, while confirmation acts
        // on release.
        holder.itemView.setOnKeyListener { view, keyCode, event ->
            when (event.action) {
                KeyEvent.ACTION_DOWN -> when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                        val pos = holder.bindingAdapterPosition
                        // At row 0, or when the holder is unbound (-1), focus goes to the header
                        // instead.
                        if (pos > 0) {
                            moveChannelFocus(view, pos, -1)
                        } else {
                            ChannelListFocusGuard.focusHeaderFromView(view)
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                        moveChannelFocus(view, holder.bindingAdapterPosition, 1)
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Walk the context wrappers up to the hosting activity.
                        var context: Context? = view?.context
                        // Unwraps nested ContextWrappers until it reaches an Activity or a context
                        // that is not a wrapper. For example, a ContextThemeWrapper around the
                        // activity resolves in one step.
                        while (context !is Activity) {
                            if (context !is ContextWrapper) break
                            context = context.baseContext
                        }
                        if (context is Activity) {
                            LiveCategoryFocusHelper.focusSelectedCategory(context)
                        } else {
                            false
                        }
                    }
                    else -> false
                }
                KeyEvent.ACTION_UP -> {
                    if (TvKeyHelper.isEnter(keyCode)) {
                        confirmSelection(holder.bindingAdapterPosition, item)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (hasFocus && pos >= 0) {
                // Updates selectedIndex without notifying this row: isSelected is set directly,
                // and only the old row is repainted. onFocus still fires on every focus gain, even
                // when the row was already selected.
                if (pos != selectedIndex) {
                    val old = selectedIndex
                    selectedIndex = pos
                    if (old >= 0) notifyItemChanged(old, PAYLOAD_SELECTION)
                    holder.itemView.isSelected = true
                }
                onFocus(item, pos)
                LiveZapStabilizer.onGridFocus(holder.itemView, item)
            }
        }
        LiveChannelEqualizer.bindRow(holder.itemView, item)
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Empty payloads mean a full rebind. Payloads can arrive merged, so selection and EPG are
        // each checked independently.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        val item = items.getOrNull(position) ?: return
        if (payloads.contains(PAYLOAD_SELECTION)) {
            holder.itemView.isSelected = position == selectedIndex
        }
        if (payloads.contains(PAYLOAD_EPG)) {
            holder.epg.text = epgLabel(item)
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Cancels the pending download and clears the tag. Without the clear, a later loadLogo for
        // the same url could take the early-return path.
        inFlight.remove(holder.logo)?.cancel(true)
        holder.logo.tag = null
        super.onViewRecycled(holder)
        LiveChannelEqualizer.clearRow(holder.itemView)
    }

    private fun confirmSelection(position: Int, item: LiveStream) {
        // -1 means the holder is no longer bound, so the event is ignored.
        if (position < 0) return
        setSelectedIndex(position)
        onConfirm(item)
    }

    private fun moveChannelFocus(from: View, position: Int, step: Int): Boolean {
        // Returns true at the list ends so the key is swallowed instead of falling to default
        // focus search. With 10 items, position 9 and step 1 give target 10, which is outside
        // 0..9, so nothing moves. It returns false only when there is no RecyclerView parent or
        // layout manager.
        if (position < 0) return true
        val target = position + step
        if (target !in items.indices) return true
        val rv = from.parent as? RecyclerView ?: return false
        val lm = rv.layoutManager ?: return false
        val existing = lm.findViewByPosition(target)
        if (existing != null) {
            existing.isFocusable = true
            existing.requestFocus()
            return true
        }
        // The target row is not laid out yet, so the list scrolls first and focus is requested on
        // a later main-thread turn. If the row still does not exist by then, no focus change
        // happens.
        rv.scrollToPosition(target)
        rv.post {
            lm.findViewByPosition(target)?.apply {
                isFocusable = true
                requestFocus()
            }
        }
        return true
    }

    private fun loadLogo(imageView: ImageView, url: String?) {
        // Skips the load when this view is already downloading the same url. A finished or missing
        // future falls through and starts a new load.
        if (!url.isNullOrBlank() && imageView.tag == url && inFlight[imageView]?.isDone == false) return
        inFlight.remove(imageView)?.cancel(true)
        if (url.isNullOrBlank()) return

        // A cache hit sets the bitmap synchronously with no background work.
        logoCache[url]?.let {
            imageView.tag = url
            imageView.setImageBitmap(it)
            return
        }

        // The tag is set before submitting so the completion check can tell whether the view still
        // wants this url.
        imageView.tag = url
        // The target size is 29dp in pixels, floored at 48. At density 2.0 that is 58, and at
        // density 1.0 it is 29, raised to 48.
        val targetPx = (29f * imageView.resources.displayMetrics.density)
            .toInt()
            .coerceAtLeast(48)

        // Runs on the pool: downloads, caches, then posts back to the main thread. The tag check
        // there drops results for a view that has since been rebound to another url.
        val future = logoExecutor.submit {
            val bmp = downloadLogo(url, targetPx)
            if (bmp != null) logoCache.put(url, bmp)
            imageView.post {
                if (imageView.tag == url && bmp != null) imageView.setImageBitmap(bmp)
            }
        }
        // The entry stays after the task finishes. The isDone check at the top treats such entries
        // as idle.
        inFlight[imageView] = future
    }

    /**
     * Any exception yields null through runCatching, and the connection is disconnected in either
     * case.
     */
    private fun downloadLogo(url: String, maxSize: Int): Bitmap? {
        var conn: HttpURLConnection? = null
        return runCatching {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4_000
                readTimeout = 4_000
                instanceFollowRedirects = true
            }
            conn!!.inputStream.use { stream ->
                val bytes = stream.readBytes()
                // Decode downsampled to ~ target size to keep memory low.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Halves the resolution until both sides fit within twice maxSize. For a 512x512
                // source with maxSize 58 (limit 116), the sample goes 1, 2, 4, 8, giving 64x64. If
                // the bounds decode fails, the dimensions are negative and the sample stays 1.
                var sample = 1
                while (bounds.outWidth / sample > maxSize * 2 || bounds.outHeight / sample > maxSize * 2) {
                    sample *= 2
                }
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // The perf-mode hook is optional; a missing class or method is ignored.
                    try {
                        // The RGB_565 config is applied only when the hook returns exactly true.
                        if (Class.forName("com.zendavex.br.inject.UiPerfMode")
                                .getMethod("preferRgb565").invoke(null) == true
                        ) {
                            inPreferredConfig = Bitmap.Config.RGB_565
                        }
                    } catch (e: Throwable) {
                    }
                }
                // Returns null when the bytes cannot be decoded, so nothing is cached or shown.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            }
        }.getOrNull().also { runCatching { conn?.disconnect() } }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up each row's views once per inflated row so binds avoid repeated findViewById calls.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.txtChannelNumber)
        val name: TextView = view.findViewById(R.id.txtChannelName)
        val epg: TextView = view.findViewById(R.id.txtChannelEpg)
        val logo: ImageView = view.findViewById(R.id.imgChannelLogo)
    }

    companion object {
        /**
         * Payloads are matched with contains, which compares these strings by equality.
         */
        const val PAYLOAD_SELECTION = "selection"
        const val PAYLOAD_EPG = "epg"

        /**
         * The pool is created on first use and shared by all adapter instances. Its thread count
         * comes from the hook, defaults to 2 on any failure, and is clamped to 1..2.
         */
        private val logoExecutor: ExecutorService by lazy {
            val threads = runCatching {
                Class.forName("com.zendavex.br.inject.UiPerfMode")
                    .getMethod("logoThreads").invoke(null) as Int
            }.getOrElse { 2 }
            Executors.newFixedThreadPool(threads.coerceIn(1, 2))
        }

        private val logoCache = run {
            // Capacity is in KB: one sixteenth of the max heap, clamped to 2048..8192. A 256 MB
            // heap gives 16384, which is clamped to 8192. When the hook reports constrained, the
            // capacity is capped at 2048.
            var kb = (Runtime.getRuntime().maxMemory() / 1024 / 16).toInt().coerceIn(2048, 8192)
            runCatching {
                val constrained = Class.forName("com.zendavex.br.inject.UiPerfMode")
                    .getMethod("isConstrained").invoke(null) as Boolean
                if (constrained) kb = kb.coerceAtMost(2048)
            }
            object : LruCache<String, Bitmap>(kb) {
                /**
                 * Bitmap sizes are counted in KB to match the KB capacity.
                 */
                override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
            }
        }
    }
}
