/*
 * Binds a fixed list of screens to focusable cards in a RecyclerView. Each card shows the name, an
 * aspect badge, a colored status and a preview. Previews load through RemoteImageLoader, and the
 * placeholder text stays visible unless a load succeeds. Inactive screens are dimmed, not
 * focusable and ignore clicks. A click on an active screen hands it to onSelected.
 */
package com.tortelio.studio.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tortelio.studio.tv.databinding.ItemScreenBinding

class ScreenAdapter(
    private val items: List<TvScreen>,
    private val onSelected: (TvScreen) -> Unit
) : RecyclerView.Adapter<ScreenAdapter.Holder>() {

    class Holder(val binding: ItemScreenBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemScreenBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val screen = items[position]
        holder.binding.screenName.text = screen.nombre
        // Only "vertical" gives the 9:16 badge; any other or null orientation shows 16:9.
        holder.binding.orientationBadge.text = if (screen.orientacion == "vertical") "9:16" else "16:9"
        // Inactivity is checked before use, so an inactive screen that is in use still reads
        // INACTIVA; the color below follows the same order.
        holder.binding.status.text = when {
            !screen.isActive -> "INACTIVA"
            screen.inUse -> "EN USO"
            else -> "DISPONIBLE"
        }
        val statusColor = when {
            !screen.isActive -> "#B43A32"
            screen.inUse -> "#D06A18"
            else -> "#23805A"
        }
        holder.binding.status.setTextColor(android.graphics.Color.parseColor(statusColor))
        val fallbackColor = "#17364D"
        // A null or unparsable background color falls back to fallbackColor instead of letting
        // parseColor throw.
        val backgroundColor = runCatching {
            android.graphics.Color.parseColor(screen.backgroundColor ?: fallbackColor)
        }.getOrElse {
            android.graphics.Color.parseColor(fallbackColor)
        }
        holder.binding.screenPreview.setBackgroundColor(backgroundColor)
        // Holders are recycled, so the previous image, placeholder state and pending load (the
        // view's tag) are reset before a new load.
        holder.binding.screenPreview.setImageDrawable(null)
        holder.binding.screenPreview.tag = null
        holder.binding.previewPlaceholder.visibility = View.VISIBLE
        holder.binding.previewPlaceholder.text = if (screen.backgroundType == "video") "▶  VIDEO" else "QMENU"
        // A non-blank previewUrl wins. Otherwise backgroundValue is used only for image
        // backgrounds, so a video screen without previewUrl keeps its placeholder.
        val previewPath = screen.previewUrl?.takeIf { it.isNotBlank() }
            ?: screen.backgroundValue?.takeIf { screen.backgroundType == "imagen" && it.isNotBlank() }
        if (previewPath != null) {
            RemoteImageLoader.load(holder.binding.screenPreview, previewPath) { loaded ->
                holder.binding.previewPlaceholder.visibility = if (loaded) View.GONE else View.VISIBLE
            }
        }
        holder.binding.root.alpha = if (screen.isActive) 1f else 0.58f
        holder.binding.root.isFocusable = screen.isActive
        // On focus the card scales to 104.5% and rises 12 in Z, and it animates back when focus
        // leaves, both over 140 ms.
        holder.binding.root.setOnFocusChangeListener { view, hasFocus ->
            view.animate()
                .scaleX(if (hasFocus) 1.045f else 1f)
                .scaleY(if (hasFocus) 1.045f else 1f)
                .translationZ(if (hasFocus) 12f else 0f)
                .setDuration(140)
                .start()
        }
        holder.binding.root.setOnClickListener { if (screen.isActive) onSelected(screen) }
    }
}
