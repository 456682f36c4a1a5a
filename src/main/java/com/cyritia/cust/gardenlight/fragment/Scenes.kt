/*
 * Scenes tab fragment that only inflates frag_scenes and adds no listeners or state beyond
 * MeshFragment.
 */
package com.cyritia.cust.gardenlight.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyritia.cust.gardenlight.R

/**
 * 场景Fragment<br></br>
 */
class Scenes : MeshFragment() {

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.frag_scenes, container, false)
        return root
    }
}
