/*
 * Account, network and about entry screen. The network and about rows open their activities
 * directly. The account text and the target of the two account rows are refreshed in every
 * onResume, so they follow logins or logouts made on other screens. When the account is not ready,
 * the rows show not_login and open Login; otherwise they show the account and open AccDetail.
 */
package com.cyritia.cust.gardenlight.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.garden.About
import com.cyritia.cust.gardenlight.activity.garden.AccDetail
import com.cyritia.cust.gardenlight.activity.garden.Login
import com.cyritia.cust.gardenlight.activity.garden.Network

/**
 * “我的”-模块<br></br>
 * 三个按钮<br></br>
 */
class Mine : MeshFragment() {

    private lateinit var llAccount: LinearLayout
    private lateinit var tvAccount: TextView
    /**
     * Second account row that shares the same click listener as llAccount.
     */
    private lateinit var llAccount_: LinearLayout
    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.frag_mine, container, false)
        llAccount = root.findViewById(R.id.ll_account)
        tvAccount = root.findViewById(R.id.tv_account)
        llAccount_ = root.findViewById(R.id.ll_account_)
        val llNet = root.findViewById<LinearLayout>(R.id.ll_net)
        val llAbout = root.findViewById<LinearLayout>(R.id.ll_about)
        // 关于设置
        llAbout.setOnClickListener { startActivity(Intent(context, About::class.java)) }

        // 网络设置
        llNet.setOnClickListener { startActivity(Intent(context, Network::class.java)) }

        return root
    }

    override fun onResume() {
        super.onResume()
        // ready is captured once per resume, so a click opens the screen chosen at that moment
        // even if the state changes later.
        val ready = Manager.inst().isAccountReady
        tvAccount.text = if (!ready) getString(R.string.not_login) else Manager.inst().account

        val l = View.OnClickListener {
            startActivity(
                Intent(
                    context,
                    if (!ready) Login::class.java else AccDetail::class.java
                )
            )
        }

        // 帐号信息
        llAccount.setOnClickListener(l)

        // Both rows are given a new listener on every resume, which replaces the previous one.
        llAccount_.setOnClickListener(l)
    }
}
