/*
 * Shows a share screen with a QR code for the share URL, the share rule, a share code, a
 * recommendation count and a recommendation time in hours. Values cached in MMKV stores are shown
 * first, from onCreate and onResume. onResume also asks MenuViewModel for fresh data, and the
 * reportResult observers write each reply back to the stores and update the views. shareUrl and
 * shareContent are public so that ShareDialogClickListener can read them when its button is
 * pressed. The share-image button builds or reuses a PNG off the main thread and shares it through
 * a FileProvider URI.
 */
package com.belvafen.yfbpd.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.databinding.FragmentShareBinding
import com.belvafen.yfbpd.model.ShareInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.menu.MenuViewModel
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.QRUtils
import com.belvafen.yfbpd.util.TimeUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.FragmentResultObserver

class ShareFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws a NullPointerException
     * if it is read outside that window.
     */
    private var _binding: FragmentShareBinding? = null
    val binding get() = _binding!!
    /**
     * Stays empty until cached share info or a reply sets it, and the copy and image actions read
     * whatever it holds when they run.
     */
    var shareUrl: String = ""
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Read from the stores in onCreate so the views have values before any reply arrives.
     */
    private var recommendNumber = 0
    private var recommendTime = 0L
    var shareContent = ""

    /**
     * Scoped to this fragment, and built by the factory with the hosting activity.
     */
    private val menuViewModel: MenuViewModel by viewModels {
        ShareMenuViewModelFactory(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The user store may be missing, so the count falls back to 0, while the time comes from
        // the encrypted store.
        recommendNumber = MmkvDataManager.getUserMmkv()?.decodeInt("RECOMMEND_NUMBER", 0) ?: 0
        recommendTime = MmkvDataManager.getEncryptedStore().getLong("RECOMMEND_TIME", 0L)

        // Created disabled. onResume enables it and onPause disables it, so it only intercepts
        // back presses while this fragment is resumed.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                try {
                    val bottomNavigationView =
                        requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                    // If the view is not found, nothing happens and the press is still consumed.
                    bottomNavigationView?.selectedItemId = R.id.nav_home
                } catch (_: Exception) {
                    // The callback is disabled before back is dispatched again, so the default
                    // handling runs instead of re-entering this callback.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShareBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept.
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        backPressedCallback.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        backPressedCallback.isEnabled = true
        // Passing null shows the code already in the store, such as one saved from an earlier
        // reply.
        showShareCode(null)

        val shareResult = MmkvDataManager.getLineInfoMmkv()
            ?.decodeParcelable("SHARE_INFO", ShareInfo.Result::class.java)
        // With no cached info, the reportResult observers fill the QR code, rule, code and content
        // once the request returns.
        if (shareResult == null) {
            menuViewModel.sendRequest(true)
            return
        }

        shareUrl = shareResult.share.url
        try {
            // Each lambda centres the code by returning half the free space: a container 600 wide
            // with a QR code 400 wide gives an offset of 100.
            val qrCodeBitmap = QRUtils.createQrCodeBitmap(
                requireContext(),
                shareUrl,
                R.drawable.share_qrcode_bg,
                0.66,
                { containWidth, qrcodeWidth -> (containWidth - qrcodeWidth) / 2 },
                { containHeight, qrcodeHeight -> (containHeight - qrcodeHeight) / 2 }
            )
            // A null bitmap and a thrown exception both fall back to home_logo.
            if (qrCodeBitmap != null) {
                binding.shareQrCode.setImageBitmap(qrCodeBitmap)
            } else {
                binding.shareQrCode.setImageResource(R.drawable.home_logo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            binding.shareQrCode.setImageResource(R.drawable.home_logo)
        }
        binding.shareRule.text = shareResult.share.rule
        shareContent = shareResult.share.content
        // The screen already shows cached data, so this refresh runs without the loading dialog.
        menuViewModel.sendRequest(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )

        showShareCode(null)
        // Shows the values read in onCreate until a reply replaces them.
        binding.recommendNumber.text = recommendNumber.toString()
        binding.recommendTime.text = TimeUtils.formatHours(recommendTime)

        // FragmentResultObserver's share branch sets the URL and QR code from the same reply.
        menuViewModel.reportResult.observe(viewLifecycleOwner, FragmentResultObserver(this, 2))
        menuViewModel.reportResult.observe(viewLifecycleOwner) { result ->
            // The reply is MenuRepository's kotlin Result<ShareInfo?>.
            val shareInfo = (result as Result<*>).getOrNull() as ShareInfo?
            when {
                shareInfo != null -> {
                    val shareResult = shareInfo.result
                    recommendNumber = shareResult.recommendNumber
                    recommendTime = shareResult.recommendTime
                    // Stored so that the next onCreate and onResume start from these values.
                    MmkvDataManager.getUserMmkv()?.encode("RECOMMEND_NUMBER", recommendNumber)
                    MmkvDataManager.getEncryptedStore().putLong("RECOMMEND_TIME", recommendTime)
                    binding.recommendNumber.text = recommendNumber.toString()
                    binding.recommendTime.text = TimeUtils.formatHours(recommendTime)
                    MmkvDataManager.getLineInfoMmkv()
                        ?.encode("SHARE_INFO", shareResult)
                    binding.shareRule.text = shareResult.share.rule
                    // When codeInfo or its code is null, showShareCode keeps showing the stored
                    // code.
                    showShareCode(shareResult.codeInfo?.code)
                    shareContent = shareResult.share.content
                }

                else -> {
                    LogUtils.e("ShareService: Failed to get share URL: $result")
                }
            }
        }

        binding.shareCopy.setOnClickListener {
            // The confirm-labelled button copies (ShareDialogClickListener.onCancel).
            val dialog = CommonDialogFragment.newInstance(getString(R.string.dialog_title),
                "$shareContent\n$shareUrl", getString(R.string.cancel), getString(R.string.share_copy),
                ShareDialogClickListener(this@ShareFragment))
            // The listener holds this fragment and reads shareContent and shareUrl when the button
            // is pressed, not when the dialog opens.
            dialog.show(parentFragmentManager, null)
        }

        // Share image
        binding.shareFriend.setOnClickListener {
            // File work runs on the IO dispatcher. Any exception, including those from
            // createQrCodeFile and from shareCachedFile on the main thread, ends in the error
            // toast.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val cacheDir = File(requireContext().applicationContext.cacheDir, "images")
                    cacheDir.mkdirs()
                    val cacheFile = File(cacheDir, "yunbao_share.png")
                    // Reuse the cached image if present, otherwise generate a new one
                    val imageFile = cacheFile.takeIf { it.exists() && it.length() > 0L } ?: createQrCodeFile(this@ShareFragment, shareUrl)
                    withContext(Dispatchers.Main) {
                        shareCachedFile(imageFile)
                    }
                } catch (_: Exception) {
                    withContext(Dispatchers.Main) {
                        Toaster.show(getString(R.string.error_share_qr))
                    }
                }
            }
        }
    }

    /**
     * A null or blank code falls back to the stored code, then to an empty string. A non-blank
     * code that differs from the stored one is saved first. For example, with "A" stored, " "
     * shows A, while "B" saves and shows B.
     */
    fun showShareCode(shareCode: String?) {
        val cachedCode = MmkvDataManager.getShareCode()
        val providedCode = shareCode?.takeIf { it.isNotBlank() }
        val displayCode = providedCode ?: cachedCode ?: ""
        val shouldCache = providedCode != null && providedCode != cachedCode
        if (shouldCache && shareCode != null) {
            MmkvDataManager.setShareCode(shareCode)
        }
        // R.string.share_code is used as a format template with the code substituted.
        binding.shareCode.setText(getString(R.string.share_code).format(displayCode))
    }

    /**
     * Runs on the main thread after the image is ready, because it starts an activity.
     */
    private fun shareCachedFile(imageFile: File) {
        if (!imageFile.exists()) {
            Toaster.show(getString(R.string.error_share_image))
            return
        }
        // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
        // provider's configured paths, and the caller's catch turns that into the error toast.
        val contentUri =
            FileProvider.getUriForFile(requireContext(), "com.belvafen.yfbpd.fileprovider", imageFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            val contentResolver = requireActivity().contentResolver
            var mimeType = contentResolver.getType(contentUri)
            if (mimeType == null) {
                val ext = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())
                mimeType = when (ext?.lowercase()) {
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "gif" -> "image/gif"
                    else -> "image/*"
                }
            }
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_TEXT, shareContent)
            type = mimeType
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val shareIntent = Intent.createChooser(intent, "Share image via")
        val resInfoList = requireActivity().packageManager.queryIntentActivities(
            shareIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // Besides the read flag on the intent, every activity that resolves the chooser intent is
        // granted read access to the URI directly.
        for (info in resInfoList) {
            val packageName = info.activityInfo.packageName
            requireActivity().grantUriPermission(packageName, contentUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(shareIntent)
        Toaster.show(getString(R.string.share_success))
    }

    companion object {
        /**
         * Runs on the IO dispatcher from the share click. It draws the URL's QR code on
         * qrcode_share_bg with 0.45 in place of onResume's 0.66, centred the same way, and saves
         * it with QRUtils.saveShareImage. A null save becomes an IOException and a null bitmap
         * becomes an IllegalStateException. Every exception is printed and rethrown to the
         * caller's catch.
         */
        @Throws(IOException::class)
        private fun createQrCodeFile(fragment: ShareFragment, url: String): File {
            try {
                val bitmap = QRUtils.createQrCodeBitmap(
                    fragment.requireContext(),
                    url,
                    R.drawable.qrcode_share_bg,
                    0.45,
                    { containWidth, qrcodeWidth -> (containWidth - qrcodeWidth) / 2 },
                    { containHeight, qrcodeHeight -> (containHeight - qrcodeHeight) / 2 }
                )
                if (bitmap != null) {
                    val saved = QRUtils.saveShareImage(fragment.requireContext(), bitmap)
                    return saved ?: throw IOException("Failed to cache QR code")
                } else {
                    throw IllegalStateException("Failed to generate QR code")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
    }
}
