package com.tortelio.studio.tv

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.tortelio.studio.tv.databinding.ActivityScreenSelectionBinding
import com.tortelio.studio.tv.databinding.DialogQmenuTvBinding
import com.tortelio.studio.tv.databinding.ItemCompanyScreensBinding

/**
 * Lists the user's screens grouped by company, claims the chosen one for this device and opens the
 * player. Also offers the profile (sign-out) and the app update.
 */
class ScreenSelectionActivity : AppCompatActivity() {
    private lateinit var binding: ActivityScreenSelectionBinding
    private lateinit var session: SessionManager
    private lateinit var appUpdater: AppUpdateManager
    private var availableUpdate: AppUpdateInfo? = null
    private val gson = Gson()
    private val heroHandler = Handler(Looper.getMainLooper())
    private var heroSlide = 0
    private val heroTicker = object : Runnable {
        override fun run() {
            showHeroSlide((heroSlide + 1) % HERO_SLIDES.size)
            heroHandler.postDelayed(this, HERO_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.initialize(this)
        session = SessionManager(this)
        appUpdater = AppUpdateManager(this)
        binding = ActivityScreenSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.screenList.layoutManager = LinearLayoutManager(this)
        binding.retryButton.setOnClickListener { loadScreens() }
        binding.searchButton.setOnClickListener { loadScreens() }
        binding.profileButton.setOnClickListener { showProfile() }
        binding.updateButton.setOnClickListener { startUpdate() }
        showHeroSlide(0)
        heroHandler.postDelayed(heroTicker, HERO_INTERVAL_MS)
        loadScreens()
        appUpdater.check { result ->
            runOnUiThread {
                availableUpdate = result.available
                binding.updateBadge.isVisible = result.available != null
            }
        }
    }

    override fun onDestroy() {
        heroHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun loadScreens() {
        binding.retryButton.isVisible = false
        ApiClient.get("api/tv/pantallas", object : ApiClient.ResultCallback {
            override fun onSuccess(body: String) = runOnUiThread {
                val response = runCatching { gson.fromJson(body, ScreenListResponse::class.java) }.getOrNull()
                when {
                    response == null || !response.ok -> showMessage(response?.error ?: "Respuesta inválida del servidor.", true)
                    // Gson leaves a missing list null, whatever the declared default.
                    response.pantallas.isNullOrEmpty() -> showMessage("No hay pantallas disponibles.", true)
                    else -> showScreens(response.pantallas)
                }
            }

            override fun onError(code: Int, message: String) = runOnUiThread {
                if (code == 401) {
                    session.clearAuth()
                    startActivity(Intent(this@ScreenSelectionActivity, LoginActivity::class.java)
                        .putExtra("message", "La sesión expiró. Inicia sesión nuevamente."))
                    finish()
                } else showMessage(message, true)
            }
        })
    }

    private fun showScreens(screens: List<TvScreen>) {
        binding.message.isVisible = false
        binding.retryButton.isVisible = false
        binding.screenList.isVisible = true
        // groupBy keeps the order in which the companies first come.
        binding.screenList.adapter = CompanyAdapter(screens.groupBy { it.companyId }.values.toList())
    }

    private fun showMessage(text: String, failedLoad: Boolean) {
        binding.message.text = text
        binding.message.isVisible = true
        if (failedLoad) {
            binding.retryButton.isVisible = true
            binding.screenList.isVisible = false
            binding.retryButton.requestFocus()
        }
    }

    private fun choose(screen: TvScreen) {
        if (!screen.inUse) return claim(screen)
        showDialog("PANTALLA EN USO", screen.nombre,
            "Esta pantalla se está reproduciendo en ${screen.deviceInUse ?: "otro dispositivo"}. " +
                "¿Quieres reproducirla en este televisor?",
            "Usar aquí", "Cancelar") { claim(screen) }
    }

    private fun claim(screen: TvScreen) {
        val json = gson.toJson(mapOf("pantalla_id" to screen.id, "dispositivo_id" to DeviceIdentity.id(this)))
        ApiClient.post("api/tv/seleccionar", json, object : ApiClient.ResultCallback {
            override fun onSuccess(body: String) = runOnUiThread {
                val reply = runCatching { gson.fromJson(body, PingResponse::class.java) }.getOrNull()
                if (reply?.ok != true) return@runOnUiThread showMessage(reply?.error ?: "Respuesta inválida del servidor.", false)
                session.activeScreenId = screen.id
                session.activeScreenName = screen.nombre
                session.activeScreenOrientation = screen.orientacion
                Diagnostics.log(this@ScreenSelectionActivity, "Pantalla elegida: ${screen.id} ${screen.nombre}")
                startActivity(Intent(this@ScreenSelectionActivity, PlayerActivity::class.java))
                finish()
            }

            override fun onError(code: Int, message: String) = runOnUiThread { showMessage(message, false) }
        })
    }

    private fun showProfile() {
        showDialog("PERFIL", session.userName, session.roleName, "Cerrar sesión", "Cancelar") {
            session.clearAll()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun showDialog(eyebrow: String, title: String, message: String, primary: String, secondary: String, onPrimary: () -> Unit) {
        val dialogBinding = DialogQmenuTvBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogBinding.dialogEyebrow.text = eyebrow
        dialogBinding.dialogTitle.text = title
        dialogBinding.dialogMessage.text = message
        dialogBinding.dialogPrimary.text = primary
        dialogBinding.dialogSecondary.text = secondary
        dialogBinding.dialogPrimary.setOnClickListener { dialog.dismiss(); onPrimary() }
        dialogBinding.dialogSecondary.setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialogBinding.dialogSecondary.requestFocus()
    }

    private fun startUpdate() {
        val update = availableUpdate
            ?: return Toast.makeText(this, "La aplicación está actualizada.", Toast.LENGTH_SHORT).show()
        if (!appUpdater.canInstallPackages()) return appUpdater.requestInstallPermission()
        appUpdater.downloadAndInstall(update) { _, message ->
            runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
        }
    }

    private fun showHeroSlide(index: Int) {
        heroSlide = index
        val (image, title, body) = HERO_SLIDES[index]
        binding.heroImage.setImageResource(image)
        binding.heroTitle.text = title
        binding.heroBody.text = body
        binding.heroDotOne.setBackgroundResource(if (index == 0) R.drawable.carousel_dot_active else R.drawable.carousel_dot_inactive)
        binding.heroDotTwo.setBackgroundResource(if (index == 1) R.drawable.carousel_dot_active else R.drawable.carousel_dot_inactive)
    }

    private inner class CompanyAdapter(private val companies: List<List<TvScreen>>) :
        RecyclerView.Adapter<CompanyAdapter.Holder>() {
        inner class Holder(val binding: ItemCompanyScreensBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(ItemCompanyScreensBinding.inflate(layoutInflater, parent, false))
            holder.binding.companyScreenList.layoutManager =
                LinearLayoutManager(this@ScreenSelectionActivity, RecyclerView.HORIZONTAL, false)
            return holder
        }

        override fun getItemCount(): Int = companies.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val screens = companies[position]
            holder.binding.companyTitle.text = screens.first().companyName
            holder.binding.companyCount.text = if (screens.size == 1) "1 pantalla" else "${screens.size} pantallas"
            // The placeholder stays when the logo is blank or fails to load.
            holder.binding.companyLogo.setImageResource(R.drawable.ic_store)
            RemoteImageLoader.load(holder.binding.companyLogo, screens.first().companyLogoUrl)
            holder.binding.companyScreenList.adapter = ScreenAdapter(screens) { choose(it) }
        }
    }

    private companion object {
        const val HERO_INTERVAL_MS = 7_000L
        val HERO_SLIDES = listOf(
            Triple(R.drawable.hero_point_of_sale, "Tu menú en cada pantalla",
                "Elige la pantalla que mostrará este televisor."),
            Triple(R.drawable.hero_technology, "Contenido siempre al día",
                "Los cambios que publiques llegan solos a tus pantallas."))
    }
}
