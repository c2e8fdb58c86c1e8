/*
 * Password-login page that fills the username field and opens customer service on request. Its
 * binding is valid only between onCreateView and onDestroyView.
 */
package com.belvafen.yfbpd.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belvafen.yfbpd.databinding.FragmentPwdLoginBinding
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.Utils

class PwdLoginFragment : Fragment() {
    var binding: FragmentPwdLoginBinding? = null
    private var isLoaded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPwdLoginBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed view is not held; any binding!! after this throws.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefilled = arguments?.getString("prefill_username").orEmpty()
        val cached = MmkvDataManager.getUserName().orEmpty()
        // The argument wins over the cache: prefill "user1" with cache "user2" shows "user1", and
        // a blank prefill shows "user2". When both are blank, the field keeps its layout text.
        val finalName = if (prefilled.isNotBlank()) prefilled else cached
        if (finalName.isNotBlank()) {
            binding!!.etUsername.setText(finalName)
        }
        binding!!.tvCustomerService.setOnClickListener { Utils.openCustomerService(requireActivity()) }
    }
}
