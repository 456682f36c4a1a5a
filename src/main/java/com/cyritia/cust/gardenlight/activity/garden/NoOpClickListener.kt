package com.cyritia.cust.gardenlight.activity.garden

import android.view.View

/** 空的点击监听，点击时不做任何处理 */
internal val noOpClickListener = View.OnClickListener { }
